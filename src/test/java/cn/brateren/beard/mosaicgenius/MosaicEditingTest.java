/*
 * Opens generated or copied pictures in MainActivity and edits them through touches, the mode
 * strip, the history buttons and Done, then reads the result from the preview bitmap or the saved
 * file. Coordinates passed to stroke and the checks are preview pixels, the 640x400 half-size view
 * of the 1280x800 test picture; AppTestCase.touch maps them to view coordinates and original maps
 * them back to full size. Strokes, face detection and saving run on the worker, so each check
 * first waits with waitUntil for the effect. The helpers at the end test whether a block is one
 * flat colour, whether a strip item shows a given icon, and how long a run of one colour is.
 */
package cn.brateren.beard.mosaicgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Editing through MainActivity and the native library. */
public class MosaicEditingTest extends AppTestCase {
    @Test
    public void strokeCoversItsPlaceAndEnablesBack() throws Exception {
        MainActivity activity = openPicture("stroke.png");
        // A freshly opened picture has no history, so back starts disabled.
        assertFalse(activity.findViewById(R.id.historyBackBtn).isEnabled());

        // A stroke along y 200 from x 300 to 340: the point between, 320, must change, while 40
        // pixels below, at 240, must not.
        stroke(activity, 300, 200, 340, 200);

        assertFalse(original(preview(activity), 320, 200));
        assertTrue(original(preview(activity), 300, 240));
        assertTrue(activity.findViewById(R.id.historyBackBtn).isEnabled());
    }

    @Test
    public void strokeOnPictureThatFillsTheViewExactly() throws Exception {
        // The picture's ratio is the view's own, four times its size each way, so touch computes
        // no margin above it: the case where the picture fills the view exactly.
        final MainActivity activity = startMain();
        MosaicParamSettings.getInstance().setEnabled_face_detector(false);
        View view = activity.findViewById(R.id.imageview);
        pick(activity, writePicture("fits.png", view.getWidth() * 4, view.getHeight() * 4));
        // A copy keeps the colours from before the touch to compare against.
        Bitmap before = preview(activity).copy(Bitmap.Config.ARGB_8888, false);
        int x = before.getWidth() / 2, y = before.getHeight() / 2;

        // Down and up at one point, a stroke of length zero; with no moved pixel to watch, the
        // wait is on the back button.
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        waitUntil(() -> activity.findViewById(R.id.historyBackBtn).isEnabled());

        assertFalse(preview(activity).getPixel(x, y) == before.getPixel(x, y));
        // Row 2, near the top edge, lies far from the touched spot and must stay as it was.
        assertTrue(preview(activity).getPixel(x, 2) == before.getPixel(x, 2));
    }

    @Test
    public void modeStripSelectsTheEffectOfTheNextStroke() throws Exception {
        MainActivity activity = openPicture("mode.png");
        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.mosaicModeSelectViewLayout);
        // Item 2 of the strip starts selected, shown by its selected icon, and its effect leaves
        // flat 6x6 cells, checked at 301, 96 next to the stroke.
        assertTrue(shows(activity, strip, 2, R.drawable.mosaic_item_mosaic_1_select));
        stroke(activity, 300, 100, 340, 100);
        assertTrue(flat(preview(activity), 301, 96));

        ((ViewGroup) strip.getChildAt(0)).getChildAt(0).performClick();
        // The click above selects item 0 before this stroke; the picture must then change without
        // flat cells, and the selected icon moves from item 2 to item 0.
        stroke(activity, 300, 300, 340, 300);

        assertTrue(shows(activity, strip, 0, R.drawable.mosaic_item_blur_select));
        assertTrue(shows(activity, strip, 2, R.drawable.mosaic_item_mosaic_1));
        assertFalse(original(preview(activity), 301, 301));
        assertFalse(flat(preview(activity), 301, 301));
    }

    @Test
    public void backAndForwardUndoAndRedo() throws Exception {
        final MainActivity activity = openPicture("history.png");
        stroke(activity, 300, 200, 340, 200);

        // Undoing the only stroke restores its pixel, enables forward and leaves nothing more to
        // undo.
        activity.findViewById(R.id.historyBackBtn).performClick();
        waitUntil(() -> original(preview(activity), 320, 200));
        waitUntil(() -> activity.findViewById(R.id.historyForwardBtn).isEnabled());
        assertFalse(activity.findViewById(R.id.historyBackBtn).isEnabled());

        activity.findViewById(R.id.historyBackBtn).performClick();   // nothing left to undo
        // This undo leaves the picture as it is; MainActivity only logs the native call's failure
        // with ret = 2, and that log line is the sign the click was handled.
        waitUntil(() -> ShadowLog.getLogsForTag("MainActivity").toString().contains("mosaicDoneHistory called failed, ret = 2"));
        assertTrue(original(preview(activity), 320, 200));
        assertTrue(activity.findViewById(R.id.historyForwardBtn).isEnabled());

        // Redo brings the stroke back, enables back and leaves nothing to redo.
        activity.findViewById(R.id.historyForwardBtn).performClick();
        waitUntil(() -> !original(preview(activity), 320, 200));
        waitUntil(() -> activity.findViewById(R.id.historyBackBtn).isEnabled());
        assertFalse(activity.findViewById(R.id.historyForwardBtn).isEnabled());
    }

    @Test
    public void doneSavesTheFullSizePictureAndOpensTheSaveScreen() throws Exception {
        MainActivity activity = openPicture("save.png");
        stroke(activity, 300, 200, 340, 200);

        Intent saveScreen = MainActivityTest.save(activity);

        // Done writes into a MosaicGenius folder under the pictures folder, keeping the picture's
        // own name.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MosaicGenius/save.png");
        assertEquals(SaveActivity.class.getName(), saveScreen.getComponent().getClassName());
        assertEquals(saved.getPath(), saveScreen.getStringExtra("SaveAsPath"));
        // The application's first broadcast carries the saved file's URI as its data.
        assertEquals(Uri.fromFile(saved), shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getData());
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // The saved file has the full 1280x800 size, not the 640x400 preview's.
        assertEquals(1280, picture.getWidth());
        assertEquals(800, picture.getHeight());
        // At full size the stroke from preview 300..340, 200 lies at 600..680, 400, so 640, 400 is
        // covered, while 640, 480, 80 pixels below, and 10, 10 are not.
        assertFalse(original(picture, 640, 400));
        assertTrue(original(picture, 640, 480));
        assertTrue(original(picture, 10, 10));
    }

    @Test
    public void faceDetectionCoversTheFaceOrOnlyTheEyes() throws Exception {
        // Detection stays on here, as startMain left it.
        String face = copyFace("face.jpg");
        final MainActivity activity = startMain();
        // Position 0 covers the whole face, so the mouth lies in a flat cell and the hair not;
        // position 1 covers only the eyes.
        MosaicParamSettings.getInstance().mosaic_on_face_position = 0;
        pick(activity, face);
        // The detector's mosaic enables back, so its end is awaited through that button.
        waitUntil(() -> activity.findViewById(R.id.historyBackBtn).isEnabled());
        assertTrue(flat(preview(activity), 300, 300));    // the mouth
        assertFalse(flat(preview(activity), 300, 30));    // the hair

        MosaicParamSettings.getInstance().mosaic_on_face_position = 1;
        // Picking the same file again reopens it without the earlier mosaic before the eyes-only
        // pass.
        pick(activity, face);
        waitUntil(() -> activity.findViewById(R.id.historyBackBtn).isEnabled());
        assertTrue(flat(preview(activity), 245, 182));    // an eye
        assertFalse(flat(preview(activity), 300, 300));
    }

    @Test
    public void batchSavesEveryPictureAndShowsTheFolder() throws Exception {
        final MainActivity activity = startMain();
        // With automation on, picking several pictures processes and saves each one without
        // touches, then starts the save screen with the folder.
        MosaicParamSettings.getInstance().setEnabled_automation(true);
        // One picture with a face and two without; all three must be saved.
        String[] pictures = {copyFace("batch0.jpg"), writePicture("batch1.png"), writePicture("batch2.png")};

        pick(activity, pictures);
        // The batch's end shows as the save screen's start, peeked so it stays queued for the
        // check below.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MosaicGenius");
        assertEquals(folder.getPath(), shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("SaveAsDir"));
        for (String name : new String[]{"batch0.jpg", "batch1.png", "batch2.png"}) {
            assertTrue(name, new File(folder, name).exists());
        }
        String log = ((TextView) activity.findViewById(R.id.batchTaskLogTextView)).getText().toString();
        // The log gives the count before its text, a step for the third picture and the final
        // message.
        assertTrue(log, log.contains("3" + activity.getString(R.string.batch_task_pictures_will_be_proced)));
        assertTrue(log, log.contains(activity.getString(R.string.batch_task_proc_picture) + "3..."));
        assertTrue(log, log.contains(activity.getString(R.string.batch_task_all_has_done)));
    }

    @Test
    public void mosaicSizeSliderEnlargesTheNextStrokesCells() throws Exception {
        MainActivity activity = openPicture("cells.png");
        // A stroke along y 100 from x 100 to 300 at the size in force before the slider moves.
        stroke(activity, 100, 100, 300, 100);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SeekBar) settings.findViewById(R.id.mosaicSizeSeekBar)).setProgress(25);
        stroke(activity, 100, 300, 300, 300);

        // The longest run of one colour along a stroke's row reflects its cell width: at most 15
        // for the first stroke, more than 15 after the slider moved.
        assertTrue(longestRun(preview(activity), 100) <= 15);
        assertTrue(longestRun(preview(activity), 300) > 15);
    }

    /** The face crop (from astronaut.png, public domain) copied into the pictures folder. */
    private static String copyFace(String name) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        // Read from the root of the test classpath.
        InputStream in = MosaicEditingTest.class.getResourceAsStream("/face.jpg");
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        // Copies until read returns -1 at the end of the stream.
        for (int count; (count = in.read(buffer)) > 0; ) out.write(buffer, 0, count);
        in.close();
        out.close();
        return file.getPath();
    }

    /** Whether the 6x6 block at x, y holds one colour, as a mosaic cell does. */
    private static boolean flat(Bitmap bitmap, int x, int y) {
        // Compares each pixel of the 6x6 block starting at x, y with its corner; one difference
        // means no single cell covers it, and the block must lie inside the bitmap.
        for (int dy = 0; dy < 6; dy++) {
            for (int dx = 0; dx < 6; dx++) {
                if (bitmap.getPixel(x + dx, y + dy) != bitmap.getPixel(x, y)) return false;
            }
        }
        return true;
    }

    private static boolean shows(MainActivity activity, ViewGroup strip, int item, int drawable) {
        // Each strip item is a group whose first child is its icon; sameAs compares pixels, so a
        // different drawable with the same picture still matches.
        ImageView icon = (ImageView) ((ViewGroup) strip.getChildAt(item)).getChildAt(0);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(((BitmapDrawable) activity.getDrawable(drawable)).getBitmap());
    }

    /** The longest run of one colour along row y between x 120 and 280. */
    private static int longestRun(Bitmap bitmap, int y) {
        int longest = 0;
        // Starts at 121 so x - 1 never goes below 120; run grows by one for each equal neighbour
        // and falls back to 1 on a change, so a cell 20 pixels wide yields a run of 20.
        for (int x = 121, run = 1; x < 280; x++) {
            run = bitmap.getPixel(x, y) == bitmap.getPixel(x - 1, y) ? run + 1 : 1;
            longest = Math.max(longest, run);
        }
        return longest;
    }
}
