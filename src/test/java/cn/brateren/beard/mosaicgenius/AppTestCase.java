package cn.brateren.beard.mosaicgenius;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
        ReflectionHelpers.setStaticField(MainActivity.class, "hasCheckFaceDetector", false);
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

    /** Starts the main screen and waits until its worker has set the face detector up. */
    static MainActivity startMain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ReflectionHelpers.getStaticField(MainActivity.class, "hasCheckFaceDetector"));
        return activity;
    }

    /** The main screen with the test picture open, face detection off. */
    static MainActivity openPicture(String name) throws Exception {
        MainActivity activity = startMain();
        MosaicParamSettings.getInstance().setEnabled_face_detector(false);
        pick(activity, writePicture(name));
        return activity;
    }

    /** Gallery, then the picker's answer with these paths; waits until the first is shown. */
    static void pick(final MainActivity activity, String... paths) throws Exception {
        final ImageView view = (ImageView) activity.findViewById(R.id.imageview);
        final Drawable shown = view.getDrawable();
        activity.findViewById(R.id.galleryBtn).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<String>(Arrays.asList(paths))));
        waitUntil(() -> view.getDrawable() != shown && activity.findViewById(R.id.doneBtn).getVisibility() == View.VISIBLE);
    }

    static Bitmap preview(MainActivity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageview)).getDrawable()).getBitmap();
    }

    /** A touch on the preview at a point of the picture (the picture is wider than the view). */
    static void touch(MainActivity activity, int action, int x, int y) {
        View view = activity.findViewById(R.id.imageview);
        Bitmap preview = preview(activity);
        float scale = (float) view.getWidth() / preview.getWidth();
        float top = (view.getHeight() - preview.getHeight() * scale) / 2;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * scale, top + y * scale, 0));
    }

    /** A stroke from one point of the picture to another; waits until it is drawn. */
    static void stroke(final MainActivity activity, final int x0, final int y0, final int x1, final int y1) throws Exception {
        touch(activity, MotionEvent.ACTION_DOWN, x0, y0);
        waitUntil(() -> !original(preview(activity), x0, y0));
        touch(activity, MotionEvent.ACTION_UP, x1, y1);
        waitUntil(() -> !original(preview(activity), x1, y1));
    }

    /** The test picture's colour at a pixel of its full size: 4 pixel squares, each of its own colour. */
    static int colour(int x, int y) {
        return Color.rgb(x / 4 * 67 & 255, y / 4 * 101 & 255, (x / 4 + y / 4) * 29 & 255);
    }

    /** Whether a bitmap of the test picture, at any size, still holds its own colour at x, y (in either byte order). */
    static boolean original(Bitmap bitmap, int x, int y) {
        int scale = 1280 / bitmap.getWidth();
        int pixel = bitmap.getPixel(x, y), expected = colour(x * scale, y * scale);
        return pixel == expected || Color.rgb(Color.blue(pixel), Color.green(pixel), Color.red(pixel)) == expected;
    }

    /** The 1280x800 test picture, a PNG in the pictures folder; no face in it. */
    static String writePicture(String name) throws Exception {
        return writePicture(name, 1280, 800);
    }

    static String writePicture(String name, int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = colour(i % width, i / width);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }
}
