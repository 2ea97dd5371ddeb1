// Stand-in for the DamiMosaic native library that cn.brateren.beard.jni.MosaicNative loads: the
// original is not in the repository and no registry serves it. Built on OpenCV by tools/prepare.sh
// into libDamiMosaic.so. One picture is open at a time; its edits are kept as steps (effect,
// parameters and shapes in preview pixels), so the preview and the full-size save apply the same
// steps at their own scale. Pixel buffers are RGBA, 4 bytes a pixel, rows packed.
#include <jni.h>

#include <algorithm>
#include <mutex>
#include <string>
#include <vector>

#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

namespace {

struct Segment {
    cv::Point from, to;
    int radius;
};

struct Step {
    int mode, blurRadius, mosaicSize;
    std::vector<Segment> segments;   // brush strokes
    std::vector<cv::Rect> rects;     // faces or eyes
};

std::mutex lock;
cv::Mat full;          // the picture at full size, BGR
cv::Mat previewBase;   // the picture at preview size, RGBA, without edits
cv::Mat preview;       // previewBase with the current steps applied
std::vector<Step> steps;
size_t current = 0;    // steps applied; those past it were undone
bool strokeActive = false;
cv::Point lastPoint;
cv::Mat strokeBefore, strokeEffect;
int blurRadius = 10, mosaicSize = 15;
cv::CascadeClassifier faceDetector, eyesDetector;

// Writes the effect of mode on src's roi into dst (a copy of src): 0 blurs, 1 averages square
// cells, 2 does so with every other row of cells shifted by half a cell, 3 draws each cell as a
// dot of its average colour on black.
void effect(const cv::Mat &src, cv::Mat &dst, cv::Rect roi, int mode, int radius, int cell) {
    dst = src.clone();
    cv::Rect image(0, 0, src.cols, src.rows);
    roi &= image;
    if (roi.empty()) return;
    if (mode == 0) {
        int r = std::max(1, radius);
        cv::Rect area = cv::Rect(roi.x - 2 * r, roi.y - 2 * r, roi.width + 4 * r, roi.height + 4 * r) & image;
        cv::Mat blurred;
        cv::blur(src(area), blurred, cv::Size(2 * r + 1, 2 * r + 1));
        cv::blur(blurred, blurred, cv::Size(2 * r + 1, 2 * r + 1));
        blurred(roi - area.tl()).copyTo(dst(roi));
        return;
    }
    cell = std::max(2, cell);
    for (int row = roi.y / cell; row * cell < roi.y + roi.height; row++) {
        int shift = (mode == 2 && row % 2) ? cell / 2 : 0;
        for (int x = (roi.x - shift) / cell * cell + shift - cell; x < roi.x + roi.width; x += cell) {
            cv::Rect box = cv::Rect(x, row * cell, cell, cell) & image;
            if (box.empty()) continue;
            cv::Scalar mean = cv::mean(src(box));
            if (mode == 3) {
                dst(box).setTo(cv::Scalar(0, 0, 0, 255));
                cv::circle(dst, cv::Point(x + cell / 2, row * cell + cell / 2), cell / 2, mean, cv::FILLED);
            } else {
                dst(box).setTo(mean);
            }
        }
    }
}

// Draws the step's shapes, scaled from preview to image pixels, into a mask of the image's size.
cv::Mat stepMask(const Step &step, cv::Size size, double scale) {
    cv::Mat mask = cv::Mat::zeros(size, CV_8U);
    for (const Segment &s : step.segments) {
        cv::line(mask, s.from * scale, s.to * scale, 255, std::max(1, (int) (2 * s.radius * scale + 1)));
    }
    for (const cv::Rect &r : step.rects) {
        cv::rectangle(mask, cv::Rect(r.tl() * scale, r.br() * scale), 255, cv::FILLED);
    }
    return mask;
}

// Applies a finished step to image, whose pixels are scale times the preview's.
void applyStep(cv::Mat &image, const Step &step, double scale) {
    cv::Mat mask = stepMask(step, image.size(), scale), effected;
    effect(image, effected, cv::boundingRect(mask), step.mode,
           (int) (step.blurRadius * scale + 0.5), (int) (step.mosaicSize * scale + 0.5));
    effected.copyTo(image, mask);
}

void renderPreview() {
    preview = previewBase.clone();
    for (size_t i = 0; i < current; i++) applyStep(preview, steps[i], 1.0);
}

// Copies the preview into the Java buffer; false when the buffer is too small.
bool writePreview(JNIEnv *env, jbyteArray buf) {
    size_t bytes = preview.total() * preview.elemSize();
    if (buf == nullptr || (size_t) env->GetArrayLength(buf) < bytes) return false;
    env->SetByteArrayRegion(buf, 0, (jsize) bytes, reinterpret_cast<const jbyte *>(preview.data));
    return true;
}

// Drops the undone steps and adds a new one.
void addStep(const Step &step) {
    steps.resize(current);
    steps.push_back(step);
    current = steps.size();
}

std::string javaString(JNIEnv *env, jstring s) {
    if (s == nullptr) return "";
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

}  // namespace

#define JNI_METHOD(name) JNIEXPORT jint JNICALL Java_cn_brateren_beard_jni_MosaicNative_##name

extern "C" {

JNI_METHOD(imageOpen)(JNIEnv *env, jclass, jstring path, jbyteArray buf, jint w, jint h) {
    std::lock_guard<std::mutex> guard(lock);
    cv::Mat image = cv::imread(javaString(env, path), cv::IMREAD_COLOR);
    if (image.empty()) return -1;
    double scale = (double) std::max(w, h) / std::max(image.cols, image.rows);
    cv::Size size(std::max(1, (int) (image.cols * scale + 0.5)), std::max(1, (int) (image.rows * scale + 0.5)));
    cv::Mat small;
    cv::resize(image, small, size, 0, 0, scale < 1 ? cv::INTER_AREA : cv::INTER_LINEAR);
    full = image;
    cv::cvtColor(small, previewBase, cv::COLOR_BGR2RGBA);
    steps.clear();
    current = 0;
    strokeActive = false;
    renderPreview();
    if (!writePreview(env, buf)) return -2;
    return (size.width << 16) | size.height;
}

JNI_METHOD(imageAddMosaic)(JNIEnv *env, jclass, jint x, jint y, jint rw, jint rh, jbyteArray buf,
                           jint, jint mode, jint touchUp) {
    std::lock_guard<std::mutex> guard(lock);
    if (previewBase.empty()) return -1;
    cv::Point point(x, y);
    if (!strokeActive) {
        steps.resize(current);
        steps.push_back(Step{mode, blurRadius, mosaicSize, {}, {}});
        strokeBefore = preview.clone();
        effect(strokeBefore, strokeEffect, cv::Rect(0, 0, preview.cols, preview.rows), mode, blurRadius, mosaicSize);
        lastPoint = point;
        strokeActive = true;
    }
    steps.back().segments.push_back(Segment{lastPoint, point, std::max<int>(rw, rh)});
    preview = strokeBefore.clone();
    strokeEffect.copyTo(preview, stepMask(steps.back(), preview.size(), 1.0));
    lastPoint = point;
    if (touchUp == 1) {
        strokeActive = false;
        current = steps.size();
    }
    return writePreview(env, buf) ? 0 : -2;
}

JNI_METHOD(imageFaceAddMosaic)(JNIEnv *env, jclass, jbyteArray buf, jint, jint mode, jint position) {
    std::lock_guard<std::mutex> guard(lock);
    if (faceDetector.empty() || eyesDetector.empty()) return -1;
    if (previewBase.empty()) return -2;
    cv::Mat gray;
    cv::cvtColor(previewBase, gray, cv::COLOR_RGBA2GRAY);
    cv::equalizeHist(gray, gray);
    std::vector<cv::Rect> faces;
    faceDetector.detectMultiScale(gray, faces, 1.1, 3, 0, cv::Size(24, 24));
    Step step{mode, blurRadius, mosaicSize, {}, {}};
    for (const cv::Rect &face : faces) {
        if (position == 0) {
            step.rects.push_back(face);
            continue;
        }
        std::vector<cv::Rect> eyes;
        eyesDetector.detectMultiScale(gray(face), eyes, 1.1, 3);
        for (const cv::Rect &eye : eyes) step.rects.push_back(eye + face.tl());
    }
    if (step.rects.empty()) return 1;   // nothing to cover: no step
    strokeActive = false;
    addStep(step);
    renderPreview();
    return writePreview(env, buf) ? 0 : -3;
}

JNI_METHOD(mosaicDoneHistory)(JNIEnv *env, jclass, jint step, jbyteArray buf) {
    std::lock_guard<std::mutex> guard(lock);
    if (previewBase.empty() || strokeActive) return -1;
    if (step < 0) {
        if (current == 0) return -2;
        current--;
    } else {
        if (current == steps.size()) return -2;
        current++;
    }
    renderPreview();
    if (!writePreview(env, buf)) return -3;
    return (step < 0 ? current == 0 : current == steps.size()) ? 1 : 0;
}

JNI_METHOD(imageSave)(JNIEnv *env, jclass, jstring path) {
    std::lock_guard<std::mutex> guard(lock);
    if (full.empty()) return -1;
    cv::Mat image = full.clone();
    double scale = (double) full.cols / previewBase.cols;
    for (size_t i = 0; i < current; i++) applyStep(image, steps[i], scale);
    try {
        return cv::imwrite(javaString(env, path), image) ? 0 : -2;
    } catch (const cv::Exception &) {
        return -3;
    }
}

JNI_METHOD(faceDetectorInitial)(JNIEnv *env, jclass, jstring modelPath, jstring configPath) {
    std::lock_guard<std::mutex> guard(lock);
    try {
        bool faces = faceDetector.load(javaString(env, modelPath));
        bool eyes = eyesDetector.load(javaString(env, configPath));
        return faces && eyes ? 0 : -1;
    } catch (const cv::Exception &) {   // a file that is no detector
        return -2;
    }
}

JNI_METHOD(setMosaicParams)(JNIEnv *, jclass, jint radius, jint size) {
    std::lock_guard<std::mutex> guard(lock);
    if (radius != -1) blurRadius = radius;
    if (size != -1) mosaicSize = size;
    return 0;
}

JNI_METHOD(damiBlurFast)(JNIEnv *env, jclass, jbyteArray buf, jint length, jint width, jint height,
                         jint level, jint) {
    if (buf == nullptr || length < width * height * 4 || env->GetArrayLength(buf) < width * height * 4) return -1;
    jbyte *data = env->GetByteArrayElements(buf, nullptr);
    cv::Mat image(height, width, CV_8UC4, data), blurred;
    effect(image, blurred, cv::Rect(0, 0, width, height), 0, level, 0);
    blurred.copyTo(image);
    env->ReleaseByteArrayElements(buf, data, 0);
    return 0;
}

}  // extern "C"
