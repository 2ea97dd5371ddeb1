package cn.brateren.beard.mosaicgenius;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cn.brateren.beard.jni.MosaicNative;

/**
 * Copies the face and eye detectors' data out of the assets into the app's files folder, and sets
 * the native face detector up with those files.
 */
public class AssetCopyer {
    private static AssetCopyer assetCopyer = null;

    private static final String FACE_DETECTOR_MODEL = "haarcascade_frontalface_alt.xml";
    private static final String EYES_DETECTOR_MODEL = "haarcascade_eye.xml";

    private Context context;

    private AssetCopyer(Context context) {
        this.context = context;
    }

    public static AssetCopyer getInstance(Context context) {   //单例模式
        if (assetCopyer == null) {
            assetCopyer = new AssetCopyer(context.getApplicationContext());
        }
        return assetCopyer;
    }

    /**
     * True when both files stand in the files folder afterwards; an unreadable asset throws.
     */
    public boolean copy() throws IOException {
        byte[] buffer = new byte[8192];
        for (String name : new String[]{FACE_DETECTOR_MODEL, EYES_DETECTOR_MODEL}) {
            InputStream in = context.getAssets().open(name);
            OutputStream out = new FileOutputStream(modelFile(name));
            try {
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
        }
        return modelFile(FACE_DETECTOR_MODEL).exists() && modelFile(EYES_DETECTOR_MODEL).exists();
    }

    public boolean faceDetectorInitial() {
        return MosaicNative.faceDetectorInitial(modelFile(FACE_DETECTOR_MODEL).getAbsolutePath(),
                modelFile(EYES_DETECTOR_MODEL).getAbsolutePath()) == 0;
    }

    private File modelFile(String name) {
        return new File(context.getFilesDir(), name);
    }
}
