package me.nereo.imagechoose.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/** Stand-in for the image chooser library's file helper: the camera's output file. */
public class FileUtils {
    /** A new, empty, uniquely named .jpg file in the pictures folder of external storage. */
    public static File createTmpFile(Context context) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        try {
            return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", dir);
        } catch (IOException e) {
            throw new IllegalStateException("cannot create a file in " + dir, e);
        }
    }
}
