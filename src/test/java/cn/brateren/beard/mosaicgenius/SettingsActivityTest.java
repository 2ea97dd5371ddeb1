/*
 * Drives SettingsActivity through Robolectric by changing its seek bars, switches and radio
 * buttons and clicking its about button. Each test checks both the views and the shared
 * MosaicParamSettings singleton that the activity writes to. Every test builds the activity with
 * setup(), so it has gone through its start-up callbacks before any view is touched. Two tests
 * first copy the app's assets with AssetCopyer so the face detector can load, and one of them then
 * overwrites the eye cascade with text so that loading fails.
 */
package cn.brateren.beard.mosaicgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class SettingsActivityTest extends AppTestCase {
    @Test
    public void slidersStoreFiveAboveAndShowItAgain() {
        // setup() runs create, start, resume and visible, so the seek bar listeners are attached
        // before progress is set.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SeekBar) activity.findViewById(R.id.blurRadiusSeekBar)).setProgress(3);
        ((SeekBar) activity.findViewById(R.id.mosaicSizeSeekBar)).setProgress(20);
        // Progress values 3 and 20 reach the singleton as 8 and 25, which is the slider value plus
        // five.
        assertEquals(8, MosaicParamSettings.getInstance().blur_radius);
        assertEquals(25, MosaicParamSettings.getInstance().mosaic_size);

        // A fresh activity has to read the singleton and subtract five to show 3 and 20 again, so
        // the values outlive the first activity.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.blurRadiusSeekBar)).getProgress());
        assertEquals(20, ((SeekBar) activity.findViewById(R.id.mosaicSizeSeekBar)).getProgress());
    }

    @Test
    public void faceDetectionSwitchLocksAutomationAndPosition() throws Exception {
        AssetCopyer.getInstance(RuntimeEnvironment.getApplication()).copy();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch faceDetector = (Switch) activity.findViewById(R.id.enabledFaceDetectorSwitch);
        Switch automation = (Switch) activity.findViewById(R.id.enabledAutomationSwitch);
        // Automation is switched on first so that the test can show that disabling face detection
        // clears the setting, and not only the switch's enabled state.
        automation.setChecked(true);
        assertTrue(MosaicParamSettings.getInstance().enabled_automation);

        faceDetector.setChecked(false);
        assertFalse(automation.isChecked());
        assertFalse(automation.isEnabled());
        assertFalse(activity.findViewById(R.id.onFaceRadioButton).isEnabled());
        assertFalse(MosaicParamSettings.getInstance().enabled_automation);

        faceDetector.setChecked(true);
        assertTrue(automation.isEnabled());
        assertTrue(activity.findViewById(R.id.onEyesRadioButton).isEnabled());
        assertTrue(MosaicParamSettings.getInstance().enabled_face_detector);
        // A null toast shows that the detector loaded from the copied assets without the failure
        // message that the next test provokes.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unusableDetectorTurnsTheSwitchOffWithAToast() throws Exception {
        AssetCopyer.getInstance(RuntimeEnvironment.getApplication()).copy();
        // The copied eye cascade is overwritten with plain text after the copy, so the detector
        // cannot be built from it.
        FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "haarcascade_eye.xml"));
        out.write("no detector".getBytes());
        out.close();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch faceDetector = (Switch) activity.findViewById(R.id.enabledFaceDetectorSwitch);
        // The switch is set off first so that the following setChecked(true) is a real change of
        // state, which is what fires a CompoundButton's listener.
        faceDetector.setChecked(false);

        faceDetector.setChecked(true);

        // A failed load must undo the user's choice: the toast appears, the switch goes back off,
        // the setting stays false, and the dependent automation switch and face button stay
        // disabled.
        assertEquals(activity.getString(R.string.face_detector_initial_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(faceDetector.isChecked());
        assertFalse(MosaicParamSettings.getInstance().enabled_face_detector);
        assertFalse(activity.findViewById(R.id.enabledAutomationSwitch).isEnabled());
        assertFalse(activity.findViewById(R.id.onFaceRadioButton).isEnabled());
    }

    @Test
    public void faceOrEyesChoiceChangesThePictureAndAboutOpens() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ImageView picture = (ImageView) activity.findViewById(R.id.onFaceOrEyesImageView);
        // The first bitmap is kept for comparison; sameAs compares pixels, so the check after the
        // click fails only if the new picture is identical.
        Bitmap eyes = ((BitmapDrawable) picture.getDrawable()).getBitmap();

        activity.findViewById(R.id.onFaceRadioButton).performClick();

        // Choosing the face button stores position 0 in the singleton.
        assertEquals(0, MosaicParamSettings.getInstance().mosaic_on_face_position);
        assertFalse(eyes.sameAs(((BitmapDrawable) picture.getDrawable()).getBitmap()));
        activity.findViewById(R.id.settingsAboutBtn).performClick();
        // Robolectric records started activities instead of launching them, so the about intent is
        // read back from the activity's shadow.
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
