package cn.brateren.beard.jni;

/**
 * Wrapper for the DamiMosaic native library. If loading fails the error is swallowed, so the first
 * native call then throws UnsatisfiedLinkError instead of class loading failing.
 */
public class MosaicNative {
    // load the native *.so library in the first step
    static {
        String libname = "DamiMosaic";
        try {
            System.loadLibrary(libname);
        } catch (UnsatisfiedLinkError e) {
            // a missing library is ignored here
        }
    }

    // Multi mosaic settings
    public static native int imageFaceAddMosaic(byte[] pixels, int mosaic_type, int mosaic_mode, int on_face_position);

    public static native int imageOpen(String filename, byte[] pixels, int w, int h);
    public static native int imageSave(String save_as_path);

    // mosaic single area which wants to mosaic
    public static native int
    imageAddMosaic(int x, int y, int width, int height, byte[] pixels, int mosaic_type, int mosaic_mode, int on_touch_up_flag);

    public static native int mosaicDoneHistory(int done_code, byte[] pixels);

    // Face detect settings
    public static native int faceDetectorInitial(String model_path, String config_path);
    public static native int overlayImgInitial(String img_path);

    public static native int damiBlurFast(byte[] pixels, int length, int w, int h, int blur_level, int blur_type);
    /**
     * Callers pass -1 for the value they leave unchanged.
     */
    public static native int setMosaicParams(int damiBlurRadius, int damiMosaicSize);
}
