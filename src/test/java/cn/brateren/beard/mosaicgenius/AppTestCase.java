package cn.brateren.beard.mosaicgenius;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import cn.brateren.beard.jni.MosaicNative;

/**
 * Each test starts as a fresh process would: the app's singletons and the native settings are
 * reset, and the workers of earlier tests' activities are stopped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    @Before
    public void resetApp() {
        ReflectionHelpers.setStaticField(MosaicParamSettings.class, "mosaicParamSettings", null);
        ReflectionHelpers.setStaticField(AssetCopyer.class, "assetCopyer", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "hasCheckAppUpdate", false);
        MosaicNative.setMosaicParams(10, 15);
    }

    @After
    public void stopWorkers() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MainActivity.MosaicWorkingThread) {
                thread.interrupt();
                thread.join(10000);
            }
        }
    }

    /** Runs the main looper until the condition holds, while the worker thread goes on. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        fail("timed out");
    }

    /** A checkered PNG in the pictures folder of external storage; no face in it. */
    static String writePicture(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, ((x / 4 + y / 4) % 2 == 0) ? Color.rgb(250, 40, 40) : Color.rgb(20, 60, 240));
            }
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }
}
