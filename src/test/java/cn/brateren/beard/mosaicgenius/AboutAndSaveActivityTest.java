/*
 * Drives the about screen and the save screen under Robolectric, each built with setup() so it is
 * created, started and resumed, and checks what they show and what their buttons and up item do.
 * The save screen is built twice from one intent: first with only a file path, then with a folder
 * added.
 */
package cn.brateren.beard.mosaicgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class AboutAndSaveActivityTest extends AppTestCase {
    @Test
    public void aboutShowsNameAndVersionAndUpCloses() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = ((TextView) activity.findViewById(R.id.versionTextView)).getText().toString();

        assertTrue(version, version.startsWith(activity.getString(R.string.display_app_name)));
        // (?s) lets .* cross the line break, so any text may come before the CRLF; the text must
        // then end with "Ver " and three dot-separated numbers, such as "Ver 1.2.3".
        assertTrue(version, version.matches("(?s).*\\r\\nVer \\d+\\.\\d+\\.\\d+"));
        // android.R.id.home is the id of the up arrow's item; selecting it must finish the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveScreenShowsThePathSharesAndGoesToTheNext() {
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Intent intent = new Intent().putExtra("SaveAsPath", "/sdcard/Pictures/MosaicGenius/a.jpg");
        SaveActivity activity = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        // The shown text is the string resource, one space, then the path.
        assertEquals(activity.getString(R.string.savePathTextViewText) + " /sdcard/Pictures/MosaicGenius/a.jpg",
                ((TextView) activity.findViewById(R.id.savePathTextView)).getText().toString());

        activity.findViewById(R.id.sharedToBtn).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(Uri.parse("file:///sdcard/Pictures/MosaicGenius/a.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.chooseNextBtn).performClick();
        // The result code is the button's own view id, which the main screen takes as the request
        // for the next picked picture.
        assertEquals(R.id.chooseNextBtn, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // putExtra changes the same intent object, so the second build keeps SaveAsPath and adds
        // SaveAsDir, and the folder then takes the path's place in the text.
        intent.putExtra("SaveAsDir", "/sdcard/Pictures/MosaicGenius");
        activity = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.savePathTextViewText) + " /sdcard/Pictures/MosaicGenius",
                ((TextView) activity.findViewById(R.id.savePathTextView)).getText().toString());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
