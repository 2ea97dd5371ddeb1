package cn.brateren.beard.mosaicgenius;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start, not a test: starts MainActivity as the launcher does, lets its worker set the
 * face detector up, draws the window into target/main-screen.png and prints that path and any toast.
 */
public class AppStart extends AppTestCase {
    @Test
    public void start() throws Exception {
        MainActivity activity = startMain();

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Main screen drawn into " + png.getAbsolutePath());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
