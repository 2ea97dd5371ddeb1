/*
 * Drives MainActivity under Robolectric through its start, picking with the real picker, a shot
 * through a fake camera, a file that is not a picture, and ending its worker on destroy. Most
 * tests start the screen with startMain, which waits until the worker has set the face detector
 * up, then hand results back through shadowOf(...).receiveResult in place of the picker, camera or
 * save screen. Pictures open on the worker, so checks after a result poll with waitUntil instead
 * of reading the views at once. The save helper clicks Done and returns the intent of the save
 * screen it starts.
 */
package cn.brateren.beard.mosaicgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import me.nereo.imagechoose.MultiImageSelectorActivity;

public class MainActivityTest extends AppTestCase {
    @Test
    public void startShowsWelcomeAndSetsUpFaceDetector() throws Exception {
        MainActivity activity = startMain();

        // Some picture is already shown before any is picked.
        assertTrue(((ImageView) activity.findViewById(R.id.imageview)).getDrawable() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.captureBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.galleryBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.doneBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mosaicModeSelectView).getVisibility());
        // Face detection is on in fresh settings; tests that need an unchanged picture turn it off
        // before picking.
        assertTrue(MosaicParamSettings.getInstance().enabled_face_detector);
        // The detector's data must already be copied out of the assets into the files folder once
        // hasCheckFaceDetector is set.
        assertTrue(new File(activity.getFilesDir(), "haarcascade_frontalface_alt.xml").exists());
        assertNull(ShadowToast.getTextOfLatestToast());
        // A PopupMenu only supplies an empty Menu for the activity to fill; no popup is shown.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.imageview)).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(menu.findItem(R.id.action_settings) != null);
    }

    @Test
    public void pickerReturnsChosenPathsAndTheSecondOpensAfterNext() throws Exception {
        // Two copies of the same picture: what is checked is their order in the result, not their
        // content.
        String first = writePicture("first.png");
        String second = writePicture("second.png");
        final MainActivity activity = startMain();
        MosaicParamSettings.getInstance().setEnabled_face_detector(false);

        activity.findViewById(R.id.galleryBtn).performClick();
        // The request intent is kept so the real MultiImageSelectorActivity can be built from it
        // and its answer later delivered against it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, request).setup().get();
        // In the picker's layout, child 1 is the picture list and child 0 the view whose click
        // commits the choice, as the clicks below use them.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) layout.getChildAt(1);
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> pictures = (ArrayAdapter<String>) list.getAdapter();
        // Choosing second before first checks that the result keeps the order of choosing rather
        // than the list's order.
        list.performItemClick(null, pictures.getPosition(second), 0);
        list.performItemClick(null, pictures.getPosition(first), 0);
        layout.getChildAt(0).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Arrays.asList(second, first), result.getStringArrayListExtra("select_result"));

        // Only the first path of the result, second.png, opens now; the other waits for the next
        // request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        waitUntil(() -> activity.findViewById(R.id.doneBtn).getVisibility() == View.VISIBLE);
        // The 1280x800 test picture is shown at half size, 640x400.
        assertEquals(640, preview(activity).getWidth());
        assertEquals(400, preview(activity).getHeight());
        assertEquals(View.GONE, activity.findViewById(R.id.galleryBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mosaicModeSelectView).getVisibility());
        // INVISIBLE, not GONE: the bar hides but keeps its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(activity.findViewById(R.id.imageview).getBackground() instanceof BitmapDrawable);

        // Opening a picture must leave every welcome bitmap unrecycled, unlike the earlier
        // preview, which is recycled further down.
        for (int welcome : new int[]{R.drawable.welcome_logo, R.drawable.welcome_logo_1, R.drawable.welcome_logo_2, R.drawable.welcome_logo_3}) {
            assertFalse(((BitmapDrawable) activity.getDrawable(welcome)).getBitmap().isRecycled());
        }

        final Bitmap shown = preview(activity);
        // Answers the save screen with the chooseNextBtn id as result code, asking for the next
        // picked picture, here first.png.
        shadowOf(activity).receiveResult(save(activity), R.id.chooseNextBtn, null);
        // Polls up to 3000 times 10 ms, about 30 s, without running the main looper, until the
        // worker has stored the next preview in mosaicPreviewImg.
        for (int wait = 0; ReflectionHelpers.getField(activity, "mosaicPreviewImg") == shown && wait < 3000; wait++) {
            Thread.sleep(10);   // the worker has opened the next picture; its message is not handled yet
        }
        // Until the main looper handles the worker's message, the old bitmap is still on screen,
        // so it must not be recycled yet; once handled, it is.
        assertFalse(shown.isRecycled());
        waitUntil(() -> preview(activity) != shown);
        assertTrue(shown.isRecycled());
        // The second save reports first.png, the picture chosen second.
        assertTrue(save(activity).getStringExtra("SaveAsPath").endsWith("/first.png"));
    }

    @Test
    public void destroyEndsTheWorker() throws Exception {
        // Built directly instead of through startMain so the controller stays at hand for the
        // lifecycle steps below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> ReflectionHelpers.getStaticField(MainActivity.class, "hasCheckFaceDetector"));
        // The same worker type AppTestCase stops after each test; here it has to end on its own.
        Thread worker = ReflectionHelpers.getField(controller.get(), "workingThread");

        // Pausing, stopping and destroying must end the worker; join waits up to 10 s and the
        // thread must then be dead.
        controller.pause().stop().destroy();

        worker.join(10000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void cancelledPickOpensNothing() throws Exception {
        MainActivity activity = startMain();
        activity.findViewById(R.id.galleryBtn).performClick();
        // The bar shows while the picker is open and hides again once the pick is cancelled.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.galleryBtn).getVisibility());
    }

    @Test
    public void cameraShotOpensAndCancelledShotIsDeleted() throws Exception {
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        final MainActivity activity = startMain();
        activity.findViewById(R.id.captureBtn).performClick();
        // With no activity resolving ACTION_IMAGE_CAPTURE, the capture button only shows a toast.
        assertEquals(activity.getString(R.string.msg_no_camera), ShadowToast.getTextOfLatestToast());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // A fake camera registered for the capture intent, so the next click can start it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        activity.findViewById(R.id.captureBtn).performClick();
        Intent shot = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The file named by EXTRA_OUTPUT exists before the camera runs, so a cancelled shot would
        // leave an empty file behind unless the activity deletes it.
        File cancelled = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(cancelled.exists());
        shadowOf(activity).receiveResult(shot, Activity.RESULT_CANCELED, null);
        assertFalse(cancelled.exists());

        activity.findViewById(R.id.captureBtn).performClick();
        shot = shadowOf(activity).getNextStartedActivityForResult().intent;
        File output = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Puts a real picture at the output path, as a camera would, before answering OK with no
        // data intent; the activity then reads the picture from that path.
        assertTrue(new File(writePicture("shot.png")).renameTo(output));
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
        waitUntil(() -> activity.findViewById(R.id.doneBtn).getVisibility() == View.VISIBLE);
        // Half of the picture's 1280 width.
        assertEquals(640, preview(activity).getWidth());
    }

    @Test
    public void fileThatIsNoPictureTellsTheUser() throws Exception {
        // A picture's name with text inside, so decoding it fails on the worker.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "broken.jpg");
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write("not a picture".getBytes());
        out.close();
        final MainActivity activity = startMain();
        activity.findViewById(R.id.galleryBtn).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new java.util.ArrayList<String>(Arrays.asList(file.getPath()))));
        // The failure comes as a toast posted from the worker, so the test polls for it.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.open_image_failed), ShadowToast.getTextOfLatestToast());
        // After the failure the screen is back as it was before picking.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.galleryBtn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    /** Done, then the save screen that it starts. */
    static Intent save(final MainActivity activity) throws Exception {
        activity.findViewById(R.id.doneBtn).performClick();
        // Done saves on the worker, so the save screen's start is polled with peek, which leaves
        // it queued until get takes it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }
}
