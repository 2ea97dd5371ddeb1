/*
 * Tests MosaicParamSettings directly, without an activity: the offset between its public fields
 * and its getters and setters, and the rule that automation needs face detection.
 */
package cn.brateren.beard.mosaicgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MosaicParamSettingsTest {
    @Test
    public void slidersAreStoredFiveAboveAndReadBack() {
        MosaicParamSettings settings = new MosaicParamSettings();
        assertEquals(5, settings.getBlur_radius());
        settings.setBlur_radius(0);
        settings.setMosaic_size(25);
        // Setting 0 and 25 leaves 5 and 30 in the fields, because each setter stores the value
        // plus five and each getter takes the five off again.
        assertEquals(5, settings.blur_radius);
        assertEquals(30, settings.mosaic_size);
        assertEquals(25, settings.getMosaic_size());
    }

    @Test
    public void automationOnlyWhileFaceDetectionIsOn() {
        MosaicParamSettings settings = new MosaicParamSettings();
        settings.setEnabled_automation(true);
        assertTrue(settings.enabled_automation);
        settings.setEnabled_face_detector(false);
        // Turning face detection off clears automation, and a later request to enable automation
        // is ignored while detection stays off.
        assertFalse(settings.enabled_automation);
        settings.setEnabled_automation(true);
        assertFalse(settings.enabled_automation);
    }
}
