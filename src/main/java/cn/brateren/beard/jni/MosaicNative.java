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
    public static native int imageFaceAddMosaic(byte[] pixels, int h, int w, int channel);

    public static native int imageOpen(String filename, byte[] pixels, int h, int w);
    public static native int imageSave(String save_as_path);

    // mosaic single area which wants to mosaic
    public static native int
    imageAddMosaic(int left, int top, int right, int bottom, byte[] pixels, int h, int w, int edge);

    public static native int mosaicDoneHistory(int index, byte[] pixels);

    // Face detect settings
    public static native int faceDetectorInitial(String model_path, String config_path);
    public static native int overlayImgInitial(String img_path);

    public static native int damiBlurFast(byte[] pixels, int h, int w, int channel, int cropped_img_size, int blur_radius);
    /**
     * Callers pass -1 for the value they leave unchanged.
     */
    public static native int setMosaicParams(int damiBlurRadius, int damiMosaicSize);
}
