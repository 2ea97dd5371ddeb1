package cn.brateren.beard.mosaicgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class MainActivityTest extends AppTestCase {
    @Test
    public void startShowsWelcomeAndSetsUpFaceDetector() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ReflectionHelpers.getStaticField(MainActivity.class, "hasCheckAppUpdate"));

        assertTrue(((ImageView) activity.findViewById(R.id.imageview)).getDrawable() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.captureBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.galleryBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.doneBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mosaicModeSelectView).getVisibility());
        assertTrue(MosaicParamSettings.getInstance().enabled_face_detector);
        assertTrue(new File(activity.getFilesDir(), "haarcascade_frontalface_alt.xml").exists());
        assertNull(ShadowToast.getTextOfLatestToast());
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.imageview)).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(menu.findItem(R.id.action_settings) != null);
    }
}
