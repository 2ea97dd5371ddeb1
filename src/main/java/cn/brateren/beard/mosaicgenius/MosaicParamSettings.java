/*
 * Holds the mosaic settings in one lazily created instance shared by every caller of getInstance.
 * Blur radius and mosaic size are stored 5 above the slider value. Automation may only be on while
 * face detection is on.
 */
package cn.brateren.beard.mosaicgenius;

public class MosaicParamSettings {
    private static MosaicParamSettings mosaicParamSettings = null;

    public int blur_radius = 10;
    public int mosaic_size = 15;
    public boolean enabled_face_detector = true;
    public int mosaic_on_face_position = 1;
    public boolean enabled_automation = false;

    public static MosaicParamSettings getInstance() {   //单例模式
        if (mosaicParamSettings == null) {
            mosaicParamSettings = new MosaicParamSettings();
        }
        return mosaicParamSettings;
    }

    /**
     * Stores the value plus 5. For example, setBlur_radius(10) leaves 15 in the field, and
     * getBlur_radius then returns 10.
     */
    public void setBlur_radius(int blur_radius) {
        this.blur_radius = blur_radius + 5;
    }

    public int getBlur_radius() {
        return this.blur_radius - 5;
    }

    public void setMosaic_size(int mosaic_size) {
        this.mosaic_size = mosaic_size + 5;
    }

    public int getMosaic_size() {
        return this.mosaic_size - 5;
    }

    /**
     * A request for true is turned into false while face detection is off.
     */
    public void setEnabled_automation(boolean enabled_automation) {
        this.enabled_automation = this.enabled_face_detector ? enabled_automation : false;
    }

    /**
     * Switching detection off also clears automation, keeping that rule when the order of calls
     * differs.
     */
    public void setEnabled_face_detector(boolean enabled_face_detector) {
        this.enabled_face_detector = enabled_face_detector;
        if (!this.enabled_face_detector) {
            this.enabled_automation = false;
        }
    }
}
