/*
 * Lets the user pick or shoot pictures and paint mosaic or blur over them, with undo and redo,
 * saving, an optional face mosaic pass and a batch mode for several pictures. The UI thread turns
 * clicks and touches into tasks on one MosaicWorkingThread, which runs them in order through
 * MosaicNative over the shared dst_buf pixel buffer and copies the result into mosaicPreviewImg.
 * Each finished task posts (operation << 8) + code to updatedPreviewImgHander, which updates the
 * view and buttons and, in batch mode, chains open, face mosaic and save for each queued path.
 * Batch progress text goes through a second handler that picks its action from the message what.
 */
package cn.brateren.beard.mosaicgenius;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.brateren.beard.jni.MosaicNative;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

import me.nereo.imagechoose.MultiImageSelectorActivity;
import me.nereo.imagechoose.utils.FileUtils;

/**
 * Fields such as previewImgWidth, previewImgHeight, mosaicPreviewImg, paddingLeft and paddingTop
 * are written by the worker thread and read on the UI thread, so a change to one side must keep
 * the other in mind.
 */
public class MainActivity extends AppCompatActivity {
    private final static String TAG = "MainActivity";

    private ImageView previewImgView = null;
    /**
     * Created in onCreate, so it runs on the UI thread; it splits each worker message into the
     * operation in the upper byte of what and the result code in the lower byte.
     */
    private Handler updatedPreviewImgHander = null;
    /**
     * Bitmap shown in previewImgView; the worker creates it at the opened image's preview size and
     * refills it from dst_buf after each native call that changes pixels.
     */
    private Bitmap mosaicPreviewImg = null;

    private MosaicWorkingThread workingThread = null;
    /**
     * Passed to the native calls as the mosaic type; the touch handler queues strokes only when it
     * is 0 or 1.
     */
    private int add_mosaic_type = 0;
    /**
     * Width and height given to each stroke rectangle, in preview pixels, since touches are mapped
     * to preview coordinates first.
     */
    private int mosaic_brush_radius = 5;
    /**
     * Index of the highlighted mode item, set by setMosaicModeSelect and passed with every stroke
     * and face pass.
     */
    private int add_mosaic_mode = 1;

    /**
     * Task kinds for the worker; the same values form the upper byte of the message what, and
     * FaceDetectorInitial is only ever sent as a message.
     */
    private final int OperationImageOpen = 0;
    private final int OperationAddMosaic = 1;
    private final int OperationDoneHistory = 2;
    private final int OperationImageSave = 3;
    private final int FaceDetectorInitial = 4;
    private final static String TAG_ICM = "ImageChooserManager";

    /**
     * Static, so the face detector setup is tried once per process even when the activity is
     * created again.
     */
    private static boolean hasCheckFaceDetector = false;
    private int chooserType;
    private String filePath;

    private int previewImgViewWidth = 0;
    private int previewImgViewHeight = 0;
    /**
     * Preview size in pixels: set from the native open result, passed back as the size for the
     * next open, and used by the touch mapping as the divisor.
     */
    int previewImgWidth = 360;
    int previewImgHeight = 640;

    /**
     * One pixel buffer that every native call reads and writes and that the worker copies into
     * mosaicPreviewImg; its size is fixed here from the initial height squared times four bytes,
     * 640 * 640 * 4 = 1,638,400.
     */
    byte[] dst_buf = new byte[previewImgHeight * previewImgHeight * 4];

    /**
     * Paths still to open after the first chosen picture, taken in order by the Next result from
     * SaveActivity and by the batch chain.
     */
    private Queue<String> neededAddMosaicImagesList = new LinkedBlockingDeque<String>();
    private boolean shouldCreateThumbnails = false;
    private String originalFilePath;
    private String thumbnailFilePath;
    private String thumbnailSmallFilePath;

    private final int REQUEST_PICK_PICTURE = 0x123;
    private final int REQUEST_CAPTURE_PICTURE = 0x126;

    /**
     * Full path of the latest save, used for the media scan broadcast and handed to SaveActivity.
     */
    private String mosaicPicSaveAsPath = null;
    private String mosaicPicSaveAsDirName = "MosaicGenius";
    /**
     * Null until the first save creates Pictures/MosaicGenius; set back to null when that fails so
     * the next save tries again.
     */
    private String mosaicPicSaveAsDirectory = null;

    private Button captureBtn = null;
    private Button galleryBtn = null;
    private ImageButton settingBtn = null;

    /**
     * Pairs of drawables per mode item: the normal image at index 2i and the selected image at 2i
     * + 1.
     */
    private int[] mosaicModeImageRes;
    private int[] welcomeSplashImages;
    private HorizontalScrollView mosaicModeSelectView = null;
    private LinearLayout mosaicModeSelectViewLayout = null;
    private LayoutInflater mosaicModeItemInflater = null;

    private ImageButton historyBackBtn = null;
    private ImageButton historyForwardBtn = null;
    private ImageButton doneBtn = null;
    /**
     * -1 for back and 1 for forward; sent as the done code and read again when the result arrives
     * to decide which history buttons to enable.
     */
    private int historyBackOrForwardFlag = 0;
    private ProgressBar progressBar = null;

    private AssetCopyer assetCopyerForFaceDetector = null;

    /**
     * Number of pictures in the current pick when automation is on; batch steps run only while it
     * is above 1, and the -1 batch log message sets it back to 0.
     */
    private int batchPicturesTotalNum = 0;
    private long batchTaskBeginTime = 0;
    private DecimalFormat batchTaskCostedTimeFormat = new DecimalFormat("#0.00");
    private TextView batchTaskLogTextView = null;
    private Handler updatedbatchTaskLogHander = null;
    private final String batchTaskLogKey = "batch_log";

    /**
     * -1 means no mode item has been highlighted yet, so the first selection has nothing to
     * unhighlight.
     */
    private int lastSelectedMosaicModeIndex = -1;

    private final int maxPictureSelectCount = 16;

    /**
     * Reused by every touch event; the worker receives its own copy per task.
     */
    private MosaicRect mosaicRect = new MosaicRect(0, 0, 0, 0);
    private MosaicPoint lastTouchPoint = new MosaicPoint(0, 0);
    private MosaicPoint curTouchPoint = new MosaicPoint(0, 0);
    private int expectPreviewImgViewWidth = 0;
    private int expectPreviewImgViewHeight = 0;

    /**
     * Offsets of the fitted image inside the view; both at -1 mean the mapping is stale and
     * mosaicOnTouchEvent recomputes it on the next touch.
     */
    private int paddingLeft = -1;
    private int paddingTop = -1;
    /**
     * 0 from a down event until the up event sets 1; passed to the worker as onTouchUpFlag.
     */
    private int touch_action_event = 0;


    class MosaicPoint {
        public int x;
        public int y;

        public MosaicPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    class MosaicRect {
        public int x;
        public int y;

        public int width;
        public int height;

        public MosaicRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Runs queued tasks one at a time in first-in, first-out order; tasks come from the UI thread
     * and from run itself, through a LinkedBlockingDeque that both threads may use at once.
     */
    class MosaicWorkingThread extends Thread{
        /**
         * One queued request; only the fields used by its workingThreadOperation are filled in.
         */
        class TaskParams {
            public int workingThreadOperation;
            public String imgPath = null;
            public byte[] previewBuf = null;
            public int previewWidth = 0;
            public int previewHeight = 0;

            public MosaicRect mrect;
            public int mosaicType = 0;
            public int mosaicMode = 0;
            public int onTouchUpFlag = 0;

            public int doneCode;

            public String saveImgPath = null;
        }

        private TaskParams tp = null;
        private Queue<TaskParams> taskParamsList = new LinkedBlockingDeque<TaskParams>();
        /**
         * Result of the latest native call, reused across tasks and turned into a small
         * non-negative code before it is packed into a message.
         */
        private int ret = -1;

        public MosaicWorkingThread() {
            super();
        }

        /**
         * Queues an open of imgPath, to be decoded into previewBuf with the given preview size.
         */
        public void addImageOpenTask(String imgPath, byte[] previewBuf, int previewWidth, int previewHeight) {
            final TaskParams tp = new TaskParams();
            tp.imgPath = imgPath;
            tp.previewBuf = previewBuf;
            tp.previewWidth = previewWidth;
            tp.previewHeight = previewHeight;
            tp.workingThreadOperation = OperationImageOpen;

            taskParamsList.offer(tp);
        }

        /**
         * Queues a brush stroke at rect. While any task is still waiting in the queue, down and
         * move events are dropped with a log, so a lagging worker makes strokes skip points; an up
         * event, flag 1, is always queued. Example: a move that arrives while the previous move is
         * still queued is dropped, and the up after it is kept.
         */
        public void addDoneMosaicTask(MosaicRect rect, byte[] previewBuf, int mosaicType, int mosaicMode, int onTouchUpFlag) {
            if (!taskParamsList.isEmpty() && onTouchUpFlag != 1) {
                Log.e(TAG, "setWorkingThreadOperation: working thread was busy.");
                return;
            }

            final TaskParams tp = new TaskParams();
            // The task keeps a copy of the rect: the touch handler passes the same mosaicRect every
            // time and changes it on the next event, maybe before the worker runs this task.
            tp.mrect = new MosaicRect(rect.x, rect.y, rect.width, rect.height);
            tp.previewBuf = previewBuf;
            tp.mosaicType = mosaicType;
            tp.mosaicMode = mosaicMode;
            tp.onTouchUpFlag = onTouchUpFlag;
            tp.workingThreadOperation = OperationAddMosaic;

            taskParamsList.offer(tp);
        }

        /**
         * Queues a face mosaic pass; the null rect is what makes run call imageFaceAddMosaic
         * instead of imageAddMosaic.
         */
        public void addDoneMosaicTask(byte[] previewBuf, int mosaicType, int mosaicMode) {
            final TaskParams tp = new TaskParams();
            tp.mrect = null;
            tp.previewBuf = previewBuf;
            tp.mosaicType = mosaicType;
            tp.mosaicMode = mosaicMode;
            tp.workingThreadOperation = OperationAddMosaic;

            taskParamsList.offer(tp);
        }

        /**
         * Queues one undo or redo step; doneCode is -1 or 1 as set by the history buttons.
         */
        public void addDoneHistoryTask(int doneCode, byte[] previewBuf) {
            final TaskParams tp = new TaskParams();
            tp.doneCode = doneCode;
            tp.previewBuf = previewBuf;
            tp.workingThreadOperation = OperationDoneHistory;

            taskParamsList.offer(tp);
        }

        /**
         * A null or blank path queues nothing; otherwise the trimmed path is stored.
         */
        public void addImageSaveTask(String saveImgPath) {
            if (saveImgPath != null && saveImgPath.trim().length() > 0) {
                final TaskParams tp = new TaskParams();
                tp.saveImgPath = saveImgPath.trim();
                tp.workingThreadOperation = OperationImageSave;

                taskParamsList.offer(tp);
            }
        }

        @Override
        public void run() {
            // Ends once the activity is destroyed (see onDestroy) and the queued tasks are done.
            while (!isInterrupted() || !taskParamsList.isEmpty()) {
                if (!taskParamsList.isEmpty()) {
                    this.tp = this.taskParamsList.poll();
                    if (this.tp != null) {
                        switch (tp.workingThreadOperation) {
                            case OperationImageOpen: {
                                ret = MosaicNative.imageOpen(tp.imgPath, tp.previewBuf, tp.previewWidth, tp.previewHeight);
                                // A positive result means the open worked; any other result takes
                                // the failure branch and is logged.
                                if (ret > 0) {
                                    // on success the native call returns (width << 16) | height
                                    previewImgWidth = ret >> 16;
                                    // Example: ret 23,593,600 is 0x1680280, giving width 0x168 =
                                    // 360 and height 0x280 = 640.
                                    previewImgHeight = ret & 0x0FFFF;
                                    // A new preview bitmap is made at the new size. The previous
                                    // one is still shown, so the handler's recycleImageView
                                    // recycles it when the new one replaces it. The padding is
                                    // reset so the touch mapping is recomputed.
                                    if (mosaicPreviewImg != null && !mosaicPreviewImg.isRecycled()) {
                                        paddingLeft = paddingTop = -1;
                                        mosaicPreviewImg = null;
                                    }
                                    if (mosaicPreviewImg == null) {
                                        mosaicPreviewImg = Bitmap.createBitmap(previewImgWidth, previewImgHeight, Bitmap.Config.ARGB_8888);
                                    }
                                    // copyPixelsFromBuffer reads the whole bitmap, width * height
                                    // * 4 bytes, from the start of previewBuf.
                                    mosaicPreviewImg.copyPixelsFromBuffer(ByteBuffer.wrap(tp.previewBuf));
                                    // Success is reported to the UI as code 0.
                                    ret = 0;

                                    // With face detection on, a face pass is queued right after
                                    // the open, behind any waiting tasks, so its result message
                                    // comes after the open message sent below.
                                    if (MosaicParamSettings.getInstance().enabled_face_detector) {
                                        addDoneMosaicTask(dst_buf, add_mosaic_type, add_mosaic_mode);
                                    }
                                } else {
                                    Log.e(TAG, "DamiMosaicNative.imageOpen called failed, return " + ret);
                                }
                                // Failure codes are sent as positive numbers: -3 becomes 3 and
                                // what becomes 3, which the handler reads as operation 0, code 3,
                                // and reports through onError.
                                if (ret < 0) ret = -ret;

                                updatedPreviewImgHander.sendEmptyMessage((tp.workingThreadOperation << 8) + ret);
                            } break;
                            case OperationAddMosaic: {
                                if (tp.mrect != null) {
                                    ret = MosaicNative.imageAddMosaic(tp.mrect.x, tp.mrect.y, tp.mrect.width, tp.mrect.height, tp.previewBuf, tp.mosaicType, tp.mosaicMode, tp.onTouchUpFlag);
                                } else {
                                    ret = MosaicNative.imageFaceAddMosaic(tp.previewBuf, tp.mosaicType, tp.mosaicMode, MosaicParamSettings.getInstance().mosaic_on_face_position);
                                }

                                // The bitmap is refreshed whatever the result, from what the
                                // native call left in the buffer.
                                if (mosaicPreviewImg != null) {
                                    mosaicPreviewImg.copyPixelsFromBuffer(ByteBuffer.wrap(tp.previewBuf));
                                }
                                if (ret < 0) ret = -ret;

                                updatedPreviewImgHander.sendEmptyMessage((tp.workingThreadOperation << 8) + ret);
                            } break;
                            case OperationDoneHistory: {
                                // The native step writes the restored pixels into previewBuf; the
                                // bitmap is refreshed only for a non-negative result.
                                ret = MosaicNative.mosaicDoneHistory(tp.doneCode, tp.previewBuf);
                                if (ret >= 0 && mosaicPreviewImg != null) {
                                    mosaicPreviewImg.copyPixelsFromBuffer(ByteBuffer.wrap(tp.previewBuf));
                                }
                                // Any failure is sent as code 2, which the handler only logs; 0
                                // and 1 are the codes it acts on.
                                if (ret < 0) ret = 2;
                                updatedPreviewImgHander.sendEmptyMessage((tp.workingThreadOperation << 8) + ret);
                            } break;
                            case OperationImageSave: {
                                ret = MosaicNative.imageSave(tp.saveImgPath);
                                // As for the other operations, a negative result is sent as its
                                // absolute value, and only code 0 counts as a saved file.
                                if (ret < 0) ret = -ret;

                                updatedPreviewImgHander.sendEmptyMessage((tp.workingThreadOperation << 8) + ret);
                            } break;
                        }
                    }
                } else {
                    // Runs only once per process, when the queue first goes idle, because
                    // hasCheckFaceDetector is static. The assets are copied first and the detector
                    // is initialised only if the copy succeeds. Any failure, including an
                    // IOException, turns the face detector setting off and sends 4 << 8 to the UI
                    // so it can show a toast.
                    if (!MainActivity.hasCheckFaceDetector) {
                        boolean faceDetectorInitialResult = false;
                        try {
                            // The detector is only initialised after its assets were copied.
                            if(MainActivity.this.assetCopyerForFaceDetector.copy()){
                                faceDetectorInitialResult = MainActivity.this.assetCopyerForFaceDetector.faceDetectorInitial();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if(!faceDetectorInitialResult){
                            MosaicParamSettings.getInstance().setEnabled_face_detector(false);
                            MainActivity.this.updatedPreviewImgHander.sendEmptyMessage((FaceDetectorInitial << 8));
                        }

                        MainActivity.hasCheckFaceDetector = true;
                    } else {
                        // Idle poll every 10 ms; SystemClock.sleep does not throw on interrupt, so
                        // the loop condition is what ends the thread.
                        SystemClock.sleep(10);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait only; the touch mapping caches the view size once and does not follow later
        // size changes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // The status bar is made translucent on KitKat and later so the layout can draw under
            // it.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_main);

        batchTaskLogTextView = (TextView) findViewById(R.id.batchTaskLogTextView);
        // Lets the batch log scroll when it grows past its height.
        batchTaskLogTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        batchTaskLogTextView.setVisibility(View.INVISIBLE);
        if (batchTaskLogTextView.getBackground() != null) {
            batchTaskLogTextView.getBackground().setAlpha(0);
        }

        // Batch log handler on the UI thread: what 1 clears and shows the log and disables Done,
        // -1 ends a batch by resetting the count and enabling Done, -2 only hides the progress bar
        // and returns; any other value, and also 1 and -1, then appends the text from the bundle.
        updatedbatchTaskLogHander = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String content = "";
                switch (msg.what) {
                    case 1: {
                        batchTaskLogTextView.setText("");
                        batchTaskLogTextView.setVisibility(View.VISIBLE);

                        doneBtn.setEnabled(false);
                    } break;
                    case -1: {
                        batchPicturesTotalNum = 0;
                        doneBtn.setEnabled(true);
                    } break;
                    case -2: {
                        if (progressBar.getVisibility() == View.VISIBLE) progressBar.setVisibility(View.INVISIBLE);
                        return;
                    }
                }

                // peekData is enough here because makeBatchLogMessage always attaches a bundle.
                Bundle data = msg.peekData();
                content = data.getString(batchTaskLogKey);

                appendBatchTaskLog(content);
            }
        };

        previewImgView = (ImageView) findViewById(R.id.imageview);
        previewImgView.setBackgroundColor(Color.WHITE);
        previewImgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Every touch is consumed so the view keeps receiving the move and up events of a stroke.
        previewImgView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mosaicOnTouchEvent(event);
                return true;
            }
        });

        updatedPreviewImgHander = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Example: what 0x300, or 768, decodes as operation 3, the save, and code 0,
                // success.
                int operation = (msg.what >> 8) & 0xFF;
                int operation_code = msg.what & 0xFF;

                if (operation == OperationImageOpen ) {
                    progressBar.setVisibility(View.INVISIBLE);
                    switch (operation_code) {
                        // Code 0 with a bitmap means the open worked: show the editing controls
                        // with both history buttons off, recycle the old view bitmaps, then show
                        // the new image over a blurred copy as the background.
                        case 0: {
                            if(mosaicPreviewImg != null){
                                ctrlAreaSwitch(1);
                                MainActivity.this.setHistoryForwardEnable(false);
                                MainActivity.this.setHistoryBackEnable(false);

                                recycleImageView(previewImgView);
                                previewImgView.setImageBitmap(mosaicPreviewImg);
                                // setBackground needs API 16; older devices keep the plain
                                // background color.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    previewImgView.setBackground(Blur(mosaicPreviewImg, 30, 1));
                                }
                            }
                        } break;
                        // Any other code goes to onError, which hides the progress bar and shows a
                        // toast.
                        default: {
                            Log.e(TAG, "DamiMosaicNative.imageOpen called failed, ret = " + operation_code);
                            onError("DamiMosaicNative.imageOpen called failed, ret = " + operation_code);
                        } break;
                    }
                } else if (operation == OperationAddMosaic) {
                    switch (operation_code) {
                        // A new stroke enables undo and disables redo.
                        case 0: {
                            MainActivity.this.setHistoryForwardEnable(false);
                            MainActivity.this.setHistoryBackEnable(true);

                            if (mosaicPreviewImg != null) {
                                previewImgView.setImageBitmap(mosaicPreviewImg);
                            }
                        } break;
                        default: {
                            Log.e(TAG, "DamiMosaicNative.imageAddMosaic called failed, ret = " + operation_code);
                        } break;
                    }

                    // In batch mode every add-mosaic result, such as the face pass queued after
                    // each open, starts the save of the current picture, whatever its code.
                    if (MosaicParamSettings.getInstance().enabled_automation && batchPicturesTotalNum > 1) {
                        addSaveImageTaskForBatch();
                    }
                } else if (operation == OperationDoneHistory) {
                    switch (operation_code) {
                        // Codes 0 and 1 both show the restored pixels; 1 disables the button for
                        // the direction just taken and enables the other, 0 only enables the
                        // opposite button. Example: forward with code 1 turns forward off and back
                        // on.
                        case 0:
                        case 1: {
                            if (mosaicPreviewImg != null) {
                                previewImgView.setImageBitmap(mosaicPreviewImg);
                            }

                            if (operation_code == 1) {
                                if (historyBackOrForwardFlag == 1) {
                                    MainActivity.this.setHistoryForwardEnable(false);
                                    MainActivity.this.setHistoryBackEnable(true);
                                } else {
                                    MainActivity.this.setHistoryBackEnable(false);
                                    MainActivity.this.setHistoryForwardEnable(true);
                                }
                            } else {
                                if (historyBackOrForwardFlag == 1) {
                                    MainActivity.this.setHistoryBackEnable(true);
                                } else {
                                    MainActivity.this.setHistoryForwardEnable(true);
                                }
                            }
                        } break;
                        default: {
                            Log.e(TAG, "DamiMosaicNative.mosaicDoneHistory called failed, ret = " + operation_code);
                        } break;
                    }

                } else if (operation == OperationImageSave) {
                    progressBar.setVisibility(View.INVISIBLE);

                    switch (operation_code) {
                        // A successful save turns both history buttons off, asks the media scanner
                        // to index the file and, outside batch mode, opens SaveActivity.
                        case 0: {
                            MainActivity.this.setHistoryForwardEnable(false);
                            MainActivity.this.setHistoryBackEnable(false);

                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mosaicPicSaveAsPath)));

                            // In batch mode the save screen is not opened here; the block below
                            // moves on to the next picture.
                            if (batchPicturesTotalNum > 1 && MosaicParamSettings.getInstance().enabled_automation) {

                            } else {
                                gotoSaveActivity();
                            }
                        } break;
                        default: {
                            Log.e(TAG, "DamiMosaicNative.imageSave called failed, ret = " + operation_code);
                        } break;
                    }

                    // Runs after every save result in batch mode, failed or not: with no paths
                    // left it logs the total time and opens SaveActivity with the folder,
                    // otherwise it logs one finished job and opens the next picture. Example:
                    // 12,340,000,000 ns elapsed prints 12.34s.
                    if (MosaicParamSettings.getInstance().enabled_automation && batchPicturesTotalNum > 1) {
                        if (neededAddMosaicImagesList.isEmpty()) {
                            long costedTime = System.nanoTime() - batchTaskBeginTime;
                            double costedTimeInSecond = costedTime / 1000000000.0;
                            makeBatchLogMessage(getString(R.string.batch_task_all_has_done) + batchTaskCostedTimeFormat.format(costedTimeInSecond) + "s.", -1);
                            gotoSaveActivity(1);
                        } else {
                            makeBatchLogMessage(getString(R.string.batch_task_one_job_done));
                            addImageOpenTaskForBatch();
                        }
                    }
                } else if (operation == FaceDetectorInitial) {
                    // Shown when the worker's one-time face detector setup failed and turned the
                    // setting off.
                    Toast.makeText(getBaseContext(), getString(R.string.face_detector_initial_failed), Toast.LENGTH_LONG).show();
                }
            }
        };

        assetCopyerForFaceDetector = AssetCopyer.getInstance(this);  // used by the working thread to set up the face detector
        if (workingThread == null) {
            workingThread = new MosaicWorkingThread();
        }
        // Started here only; onDestroy interrupts it.
        workingThread.start();

        captureBtn = (Button) findViewById(R.id.captureBtn);
        captureBtn.getBackground().setAlpha(0);
        captureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        galleryBtn = (Button) findViewById(R.id.galleryBtn);
        galleryBtn.getBackground().setAlpha(0);
        galleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseImage();
            }
        });

        settingBtn = (ImageButton) findViewById(R.id.settingsBtn);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSettingsActivity();
            }
        });
        settingBtn.getBackground().setAlpha(0);

        mosaicModeSelectView = (HorizontalScrollView) findViewById(R.id.mosaicModeSelectView);
        mosaicModeSelectView.setHorizontalScrollBarEnabled(false);
        mosaicModeSelectViewLayout = (LinearLayout) findViewById(R.id.mosaicModeSelectViewLayout);
        mosaicModeItemInflater = LayoutInflater.from(this);

        mosaicModeImageRes = new int[] {
                R.drawable.mosaic_item_blur, R.drawable.mosaic_item_blur_select,
                R.drawable.mosaic_item_mosaic_0, R.drawable.mosaic_item_mosaic_0_select,
                R.drawable.mosaic_item_mosaic_1, R.drawable.mosaic_item_mosaic_1_select,
                R.drawable.mosaic_item_mosaic_2, R.drawable.mosaic_item_mosaic_2_select,
        };

        // Half the array length gives the item count, since each item has two drawables: 8 entries
        // make 4 items.
        int mosaicModeItemLength = mosaicModeImageRes.length >> 1;
        for (int i = 0; i < mosaicModeItemLength; i ++) {
            View view = mosaicModeItemInflater.inflate(R.layout.mosaic_mode_item, mosaicModeSelectViewLayout, false);

            ImageView modeItem = (ImageView) view.findViewById(R.id.modeImageView);
            modeItem.setImageResource(mosaicModeImageRes[i << 1]);
            // The item index is stored as the content description and parsed back on click.
            modeItem.setContentDescription(i + "");

            modeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMosaicModeSelect(Integer.parseInt(v.getContentDescription().toString()));
                }
            });

            mosaicModeSelectViewLayout.addView(view);
        }

        // With 4 items this selects index 2.
        setMosaicModeSelect(mosaicModeItemLength > 2 ? 2 : 0);

        historyBackBtn = (ImageButton) findViewById(R.id.historyBackBtn);
        historyBackBtn.getBackground().setAlpha(0);
        historyBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyBackOrForwardFlag = -1;
                // The history step uses the same dst_buf as strokes, so the restored pixels
                // replace the shown ones once the task runs.
                workingThread.addDoneHistoryTask(historyBackOrForwardFlag, dst_buf);
            }
        });

        historyForwardBtn = (ImageButton) findViewById(R.id.historyForwardBtn);
        historyForwardBtn.getBackground().setAlpha(0);
        historyForwardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyBackOrForwardFlag = 1;
                workingThread.addDoneHistoryTask(historyBackOrForwardFlag, dst_buf);
            }
        });

        doneBtn = (ImageButton) findViewById(R.id.doneBtn);
        doneBtn.getBackground().setAlpha(0);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs the output folder: it is made once under the public Pictures
                // directory, and if it can't be made the save is dropped with a toast.
                if (mosaicPicSaveAsDirectory == null) {
                    mosaicPicSaveAsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                    mosaicPicSaveAsDirectory = mosaicPicSaveAsDirectory + "/" + mosaicPicSaveAsDirName;
                    File dir = new File(mosaicPicSaveAsDirectory);
                    boolean dirHasCreated = dir.exists();
                    if (!dirHasCreated) dirHasCreated = dir.mkdirs();
                    if (!dirHasCreated) {
                        Toast.makeText(getApplicationContext(), "Created directory for saving image failed.", Toast.LENGTH_LONG).show();
                        mosaicPicSaveAsDirectory = null;
                        return;
                    }
                }

                // The saved file keeps the picked file's name: /sdcard/DCIM/a.jpg is saved as
                // Pictures/MosaicGenius/a.jpg. Without a picked path nothing is queued.
                if (originalFilePath != null && originalFilePath.trim().length() > 0) {
                    String[] imgPaths = originalFilePath.split("/");
                    mosaicPicSaveAsPath = mosaicPicSaveAsDirectory + "/" + imgPaths[imgPaths.length - 1];
                    progressBar.setVisibility(View.VISIBLE);
                    workingThread.addImageSaveTask(mosaicPicSaveAsPath);
                }
            }
        });
        // Start with only the capture and gallery buttons visible.
        ctrlAreaSwitch(0);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        welcomeSplashImages = new int[] {
                R.drawable.welcome_logo, R.drawable.welcome_logo_1,
                R.drawable.welcome_logo_2, R.drawable.welcome_logo_3,
        };

        long random_key = System.nanoTime();
        // Picks one of the four splash images from nanoTime modulo the array length.
        int welcomeSplashImagesIndex = (int) (random_key % welcomeSplashImages.length);
        // A bitmap of its own, not the resources' cached one, as the first open recycles it.
        previewImgView.setImageBitmap(BitmapFactory.decodeResource(getResources(), welcomeSplashImages[welcomeSplashImagesIndex]));
        previewImgView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
    }

    /**
     * Highlights the mode item at index and makes it the mode passed to later strokes.
     * Out-of-range indexes are clamped, so 9 with four items becomes 3, and picking the current
     * item again does nothing. Each item's root must be a LinearLayout whose first child is its
     * ImageView, as the casts assume.
     */
    private void setMosaicModeSelect(int index) {
        int mosaicModeItemLength = mosaicModeImageRes.length >> 1;
        if (mosaicModeItemLength > 0) {
            if (index >= mosaicModeItemLength) index = mosaicModeItemLength - 1;
            if (index < 0) index = 0;

            if (index != lastSelectedMosaicModeIndex) {
                if (lastSelectedMosaicModeIndex >= 0 && lastSelectedMosaicModeIndex < mosaicModeItemLength) {
                    ImageView imageView = (ImageView) ((LinearLayout)mosaicModeSelectViewLayout.getChildAt(lastSelectedMosaicModeIndex)).getChildAt(0);
                    imageView.setImageResource(mosaicModeImageRes[lastSelectedMosaicModeIndex << 1]);
                }

                ImageView imageView = (ImageView) ((LinearLayout)mosaicModeSelectViewLayout.getChildAt(index)).getChildAt(0);
                imageView.setImageResource(mosaicModeImageRes[(index << 1) + 1]);
                lastSelectedMosaicModeIndex = index;

                add_mosaic_mode = lastSelectedMosaicModeIndex;
            }
        }
    }

    /**
     * Keeps the icon and the enabled state in step, so a disabled button also looks disabled.
     */
    private void setHistoryBackEnable(boolean enable) {
        if (enable) {
            historyBackBtn.setImageResource(R.mipmap.ic_menu_back);
        } else {
            historyBackBtn.setImageResource(R.mipmap.ic_menu_back_disabled);
        }

        historyBackBtn.setEnabled(enable);
    }

    private void setHistoryForwardEnable(boolean enable) {
        if (enable) {
            historyForwardBtn.setImageResource(R.mipmap.ic_menu_forward);
        } else {
            historyForwardBtn.setImageResource(R.mipmap.ic_menu_forward_disabled);
        }

        historyForwardBtn.setEnabled(enable);
    }

    /**
     * Code 0 shows the start controls, capture and gallery; any other code shows the editing
     * controls.
     */
    private void ctrlAreaSwitch(int code) {
        if (code == 0) {
            mosaicModeSelectView.setVisibility(View.GONE);
            historyBackBtn.setVisibility(View.GONE);
            historyForwardBtn.setVisibility(View.GONE);
            doneBtn.setVisibility(View.GONE);

            captureBtn.setVisibility(View.VISIBLE);
            galleryBtn.setVisibility(View.VISIBLE);
        } else {
            captureBtn.setVisibility(View.GONE);
            galleryBtn.setVisibility(View.GONE);
            mosaicModeSelectView.setVisibility(View.VISIBLE);
            historyBackBtn.setVisibility(View.VISIBLE);
            historyForwardBtn.setVisibility(View.VISIBLE);
            doneBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the multi-image picker with up to 16 pictures; the paths come back as select_result in
     * onActivityResult, which hides the progress bar shown here.
     */
    private void chooseImage() {
        Intent intent = new Intent(MainActivity.this, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", true);
        intent.putExtra("show_text", false);
        intent.putExtra("max_select_count", maxPictureSelectCount);
        intent.putExtra("select_count_mode", 1);

        startActivityForResult(intent, REQUEST_PICK_PICTURE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void takePicture() {
        showCameraAction();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG_ICM, "OnActivityResult");
        // A cancelled pick only hides the progress bar.
        if (requestCode == REQUEST_PICK_PICTURE) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> selectedPath = data.getStringArrayListExtra("select_result");
                onImagesChosen(selectedPath);
            }

            progressBar.setVisibility(View.INVISIBLE);
        }

        // The camera wrote into mTmpFile; when it was cancelled the temp file is deleted instead
        // of opened.
        if (requestCode == REQUEST_CAPTURE_PICTURE) {
            if (resultCode == RESULT_OK) {
                if (mTmpFile != null) {
                    onImageChosen(mTmpFile.getAbsolutePath());
                }
            } else {
                if (mTmpFile != null && mTmpFile.exists()) mTmpFile.delete();
            }

            progressBar.setVisibility(View.INVISIBLE);
        }

        // This compares the result code, not the request code, with the save screen's Next code,
        // so it is checked for any request. It opens the next queued picture, or brings the
        // chooser back when the queue is empty.
        if (resultCode == SaveActivity.SaveActivity_NEXT_BTN_RESULT_CODE) {
            if (!neededAddMosaicImagesList.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);

                originalFilePath = neededAddMosaicImagesList.poll();
                workingThread.addImageOpenTask(originalFilePath, dst_buf, previewImgWidth, previewImgHeight);
                Log.i(TAG, "Chosen Image path '" + originalFilePath + "' from neededAddMosaicImagesList last time.");
            } else {
                chooseImage();
            }
        }
    }

    /**
     * Opens the next queued path and, with automation on, logs its 1-based position: with 5
     * pictures and 3 left after the poll it logs picture 2.
     */
    private void addImageOpenTaskForBatch() {
        if (!neededAddMosaicImagesList.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);

            originalFilePath = neededAddMosaicImagesList.poll();
            workingThread.addImageOpenTask(originalFilePath, dst_buf, previewImgWidth, previewImgHeight);
            Log.i(TAG, "Chosen Image path '" + originalFilePath + "' from neededAddMosaicImagesList last time.");

            if (MosaicParamSettings.getInstance().enabled_automation) {
                makeBatchLogMessage(getString(R.string.batch_task_proc_picture) + (batchPicturesTotalNum - neededAddMosaicImagesList.size()) + "...");
            }
        }
    }

    /**
     * Same folder setup and file naming as the Done button, but started by the batch chain instead
     * of a click.
     */
    private void addSaveImageTaskForBatch() {
        if (mosaicPicSaveAsDirectory == null) {
            mosaicPicSaveAsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            mosaicPicSaveAsDirectory = mosaicPicSaveAsDirectory + "/" + mosaicPicSaveAsDirName;
            File dir = new File(mosaicPicSaveAsDirectory);
            boolean dirHasCreated = dir.exists();
            if (!dirHasCreated) dirHasCreated = dir.mkdirs();
            if (!dirHasCreated) {
                Toast.makeText(getApplicationContext(), "Created directory for saving image failed.", Toast.LENGTH_LONG).show();
                mosaicPicSaveAsDirectory = null;
                return;
            }
        }

        if (originalFilePath != null && originalFilePath.trim().length() > 0) {
            String[] imgPaths = originalFilePath.split("/");
            mosaicPicSaveAsPath = mosaicPicSaveAsDirectory + "/" + imgPaths[imgPaths.length - 1];
            progressBar.setVisibility(View.VISIBLE);
            workingThread.addImageSaveTask(mosaicPicSaveAsPath);
        }
    }

    private void appendBatchTaskLog(String log) {
        batchTaskLogTextView.append(log + "\r\n");
    }

    /**
     * Falls back to the /sdcard form when the file is not found: /storage/emulated/0/DCIM/a.jpg
     * becomes /sdcard/DCIM/a.jpg. A null or blank path queues nothing.
     */
    private void onImageChosen(final String imagePath) {
        Log.i(TAG_ICM, "Chosen Image: path - " + imagePath);

        originalFilePath = imagePath;
        if (originalFilePath != null && originalFilePath.trim().length() > 0) {
            if (!fileExists(originalFilePath)) {
                originalFilePath = originalFilePath.replace("/storage/emulated/0", "/sdcard");
            }
            Log.i(TAG_ICM, "Chosen Image: originalFilePath - " + originalFilePath);
            workingThread.addImageOpenTask(originalFilePath, dst_buf, previewImgWidth, previewImgHeight);
        }
    }

    /**
     * Sends -2 so the batch handler hides the progress bar, then shows the open-failed toast.
     */
    public void onError(String reason) {
        makeBatchLogMessage("", -2);
        Toast.makeText(this, R.string.open_image_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Starts a new selection: the queue is cleared, the first path is opened at once and the rest
     * are queued. With automation on, the start time and total are recorded before any log
     * message, and the batch log starts only for two or more pictures.
     */
    private void onImagesChosen(final ArrayList<String> imagesPath) {
        if (neededAddMosaicImagesList.size() > 0) neededAddMosaicImagesList.clear();

        if (MosaicParamSettings.getInstance().enabled_automation) {
            batchTaskBeginTime = System.nanoTime();
            batchPicturesTotalNum = imagesPath.size();
        }

        for (int i = 0; i < imagesPath.size(); i++) {
            if (i == 0) {
                onImageChosen(imagesPath.get(i));
            } else {
                String filePath = imagesPath.get(i);
                if (filePath != null) {
                    if (!fileExists(filePath)) {
                        filePath = filePath.replace("/storage/emulated/0", "/sdcard");
                    }

                    neededAddMosaicImagesList.offer(filePath);
                }
            }
        }

        Log.i(TAG_ICM, "onImagesChosen - chosen images size - " + imagesPath.size());

        if (MosaicParamSettings.getInstance().enabled_automation && batchPicturesTotalNum > 1) {
            makeBatchLogMessage(getString(R.string.label_batch) + getString(R.string.batch_task_enabled), 1);
            makeBatchLogMessage(batchPicturesTotalNum + getString(R.string.batch_task_pictures_will_be_proced));
            makeBatchLogMessage(getString(R.string.batch_task_proc_picture) + (batchPicturesTotalNum - neededAddMosaicImagesList.size()) + "...");
        }
    }

    /**
     * Sends what 0, which only appends the line, through the handler so the text view is changed
     * on the UI thread.
     */
    private void makeBatchLogMessage(String log) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        msg.what = 0;
        bundle.putString(batchTaskLogKey, log);
        updatedbatchTaskLogHander.sendMessage(msg);
    }

    /**
     * what picks the extra action in the batch log handler: 1 starts the log, -1 ends the batch,
     * -2 only hides the progress bar.
     */
    private void makeBatchLogMessage(String log, int what) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        msg.what = what;
        bundle.putString(batchTaskLogKey, log);
        updatedbatchTaskLogHander.sendMessage(msg);
    }

    static Bitmap blur_bitmap = null;
    /**
     * The blur is done in place, in src_buf. Only one blurred bitmap is kept in the static field,
     * and the previous one is recycled before it is replaced. A blur level of 0 or less becomes 13.
     * A nonzero native result returns null.
     */
    public static Drawable Blur(Bitmap bitmap, int blur_level, int blur_type) {
        if (bitmap == null) return null;
        if (blur_level <= 0) blur_level = 13;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowbytes = bitmap.getRowBytes();
        // rowBytes * height covers all pixel data, including any padding at the end of each row.
        ByteBuffer src_buffer = ByteBuffer.allocate(rowbytes * height);
        bitmap.copyPixelsToBuffer(src_buffer);
        byte[] src_buf = src_buffer.array();
        int ret = MosaicNative.damiBlurFast(src_buf, src_buf.length, width, height, blur_level, blur_type);
        if (ret != 0) return null;

        if (blur_bitmap != null && !blur_bitmap.isRecycled()) {
            blur_bitmap.recycle();
            blur_bitmap = null;
        }
        blur_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blur_bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(src_buf));
        return new BitmapDrawable(blur_bitmap);
    }

    /**
     * Recycles the bitmaps behind the view's image and background; the image is detached first so
     * the view never draws a recycled bitmap. Since the background set in the open handler is the
     * static blur bitmap, Blur later finds it recycled and skips its own recycle.
     */
    public static void recycleImageView(View view) {
        if(view != null && view instanceof ImageView){
            Drawable d = ((ImageView)view).getDrawable();
            if(d instanceof BitmapDrawable){
                Bitmap b = ((BitmapDrawable)d).getBitmap();
                if(b !=null && !b.isRecycled()){
                    ((ImageView)view).setImageBitmap(null);
                    b.recycle();
                }
            }

            Drawable d2 = ((ImageView)view).getBackground();
            if(d2!=null && d2 instanceof BitmapDrawable){
                Bitmap b2 = ((BitmapDrawable)d2).getBitmap();
                if(b2!=null && !b2.isRecycled()){
                    ((ImageView)view).setImageBitmap(null);
                    b2.recycle();
                }
            }
        }
    }

    /**
     * Maps a touch on the fitted image into preview pixels and queues a brush stroke: on down, on
     * moves of more than two pixels, and on up with the up flag.
     */
    private void mosaicOnTouchEvent(MotionEvent event) {
        if (mosaicPreviewImg != null) {
            int x = 0;
            int y = 0;

            // Computed once per image: the image fills one axis of the view and is centred on the
            // other, so only one of the two paddings is nonzero.
            if (paddingLeft < 0 && paddingTop < 0) {
                Log.d("1111", "11111111111111111111111111111111");
                if (previewImgViewWidth == 0 || previewImgViewHeight == 0) {
                    previewImgViewWidth = previewImgView.getWidth();
                    previewImgViewHeight = previewImgView.getHeight();
                }

                paddingTop = 0;
                paddingLeft = 0;

                // Width the image takes at full view height. Example: view 1080x1600 and image
                // 360x640 give 1600 * 360 / 640 = 900, which fits, so paddingLeft = (1080 - 900) /
                // 2 = 90.
                expectPreviewImgViewWidth = previewImgViewHeight * previewImgWidth / previewImgHeight;
                if (expectPreviewImgViewWidth <= previewImgViewWidth) {
                    paddingLeft = (previewImgViewWidth - expectPreviewImgViewWidth) >> 1;
                } else {
                    // Example: image 640x360 in a 1080x1920 view would be 3413 wide, so its height
                    // is 1080 * 360 / 640 = 607 and paddingTop = (1920 - 607) / 2 = 656.
                    expectPreviewImgViewHeight = previewImgViewWidth * previewImgHeight / previewImgWidth;
                    paddingTop = (previewImgViewHeight - expectPreviewImgViewHeight) >> 1;
                }
            }
            Log.d("1111","pading:" + paddingLeft + "," + paddingTop + "; imageView: " + previewImgViewWidth + "," + previewImgViewHeight + " - " + previewImgView.getWidth() + "," + previewImgView.getHeight() + "; image: " + previewImgWidth + "," + previewImgHeight);

            // Touch coordinates are rounded and shifted by the padding so that 0 is the image's
            // left and top edge.
            curTouchPoint.x = floatToInt(event.getX()) - paddingLeft;
            curTouchPoint.y = floatToInt(event.getY()) - paddingTop;

            // Clamps only the far edge of the padded axis, then scales both axes by the same
            // factor. Example: touch (540, 800) in the 1080x1600 case becomes (450, 800), and
            // times 640 / 1600 gives (180, 320), the image centre.
            if (expectPreviewImgViewWidth <= previewImgViewWidth) {
                if (curTouchPoint.x >= expectPreviewImgViewWidth) curTouchPoint.x = expectPreviewImgViewWidth - 1;

                curTouchPoint.x = (curTouchPoint.x * previewImgHeight) / previewImgViewHeight;
                curTouchPoint.y = (curTouchPoint.y * previewImgHeight) / previewImgViewHeight;
            } else {
                // Example: touch (540, 960) in the 1080x1920 case becomes (540, 304), and times
                // 640 / 1080 gives (320, 180), the image centre.
                if (curTouchPoint.y >= expectPreviewImgViewHeight) curTouchPoint.y = expectPreviewImgViewHeight - 1;

                curTouchPoint.x = (curTouchPoint.x * previewImgWidth) / previewImgViewWidth;
                curTouchPoint.y = (curTouchPoint.y * previewImgWidth) / previewImgViewWidth;
            }

            x = curTouchPoint.x;
            y = curTouchPoint.y;

            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    // A new stroke starts with flag 0, which stays set for its moves.
                    touch_action_event = 0;

                    if (add_mosaic_type == 0) {
                        mosaicRect.x = x;
                        mosaicRect.y = y;
                        mosaicRect.width = mosaicRect.height = mosaic_brush_radius;
                        workingThread.addDoneMosaicTask(mosaicRect, dst_buf, add_mosaic_type, add_mosaic_mode, touch_action_event);
                    } else if (add_mosaic_type == 1) {
                        mosaicRect.x = x;
                        mosaicRect.y = y;
                        mosaicRect.width = mosaicRect.height = mosaic_brush_radius;
                        workingThread.addDoneMosaicTask(mosaicRect, dst_buf, add_mosaic_type, add_mosaic_mode, touch_action_event);
                    }

                    lastTouchPoint.x = x;
                    lastTouchPoint.y = y;

                    Log.d("mosaicOnTouchEvent", "ACTION_DOWN - " + event.getX() + "," + event.getY());
                } break;
                case MotionEvent.ACTION_MOVE: {
                    // Only moves of more than two preview pixels are sent: a step of (3, 0) gives
                    // 9 and is queued, (1, 1) gives 2 and is not.
                    if (sqr(x - lastTouchPoint.x) + sqr(y - lastTouchPoint.y) > 4) {
                        if (add_mosaic_type == 0) {
                            mosaicRect.x = x;
                            mosaicRect.y = y;
                            mosaicRect.width = mosaicRect.height = mosaic_brush_radius;
                            workingThread.addDoneMosaicTask(mosaicRect, dst_buf, add_mosaic_type, add_mosaic_mode, touch_action_event);
                        } else if (add_mosaic_type == 1) {
                            mosaicRect.x = x;
                            mosaicRect.y = y;
                            mosaicRect.width = mosaicRect.height = mosaic_brush_radius;
                            workingThread.addDoneMosaicTask(mosaicRect, dst_buf, add_mosaic_type, add_mosaic_mode, touch_action_event);
                        }

                        lastTouchPoint.x = x;
                        lastTouchPoint.y = y;
                    }

                    Log.d("mosaicOnTouchEvent", "ACTION_MOVE - " + event.getX() + "," + event.getY());
                } break;
                case MotionEvent.ACTION_UP: {
                    // The up event sends flag 1, which addDoneMosaicTask always queues even when
                    // the worker is busy.
                    touch_action_event = 1;

                    if (add_mosaic_type == 0) {
                        mosaicRect.x = x;
                        mosaicRect.y = y;
                        mosaicRect.width = mosaicRect.height = mosaic_brush_radius;
                        workingThread.addDoneMosaicTask(mosaicRect, dst_buf, add_mosaic_type, add_mosaic_mode, touch_action_event);
                    } else if (add_mosaic_type == 1) {
                        mosaicRect.x = x;
                        mosaicRect.y = y;
                        mosaicRect.width = mosaicRect.height = mosaic_brush_radius;
                        workingThread.addDoneMosaicTask(mosaicRect, dst_buf, add_mosaic_type, add_mosaic_mode, touch_action_event);
                    }

                    lastTouchPoint.x = x;
                    lastTouchPoint.y = y;

                    Log.d("mosaicOnTouchEvent", "ACTION_UP - " + event.getX() + "," + event.getY());
                } break;
                // Cancel and extra pointers only log; a cancelled stroke sends no up event.
                case MotionEvent.ACTION_CANCEL: {
                    Log.d("mosaicOnTouchEvent", "ACTION_CANCEL - " + event.getX() + "," + event.getY());
                } break;
                case MotionEvent.ACTION_POINTER_DOWN: {
                    Log.d("mosaicOnTouchEvent", "ACTION_POINTER_DOWN - " + event.getX() + "," + event.getY());
                } break;
                case MotionEvent.ACTION_POINTER_UP: {
                    Log.d("mosaicOnTouchEvent", "ACTION_POINTER_UP - " + event.getX() + "," + event.getY());
                } break;
                default: { }
            }
        }
    }

    File mTmpFile = null;
    /**
     * Starts the camera writing to a new temp file from FileUtils, whose path is read back in
     * onActivityResult. Without a camera app it only shows a toast.
     */
    private void showCameraAction() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            mTmpFile = FileUtils.createTmpFile(this);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpFile));
            startActivityForResult(cameraIntent, REQUEST_CAPTURE_PICTURE);
        } else {
            Toast.makeText(this, R.string.msg_no_camera, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings menu item is consumed without action; the settings screen opens from
        // settingsBtn.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rounds half up using only the first decimal: 12.46 gives 124 tenths, 12 with remainder 4, so
     * 12; 12.5 gives 125, so 13. Later digits are dropped, so 12.49 also gives 12.
     */
    private int floatToInt(float value) {
        value *= 10.0f;
        int intValue = (int)value;

        int result = intValue / 10;
        result += (((intValue % 10) < 5) ? 0 : 1);

        return result;
    }

    private int sqr(int value) {
        return value * value;
    }

    /**
     * Any exception from File counts as the file not existing.
     */
    private boolean fileExists(String strFile) {
        boolean bFile = false;
        try {
            File file = new File(strFile);
            if (file.exists()) {
                bFile = true;
            }
        } catch (Exception e) {}

        return bFile;
    }

    private void gotoSettingsActivity() {
        Intent i = new Intent(this, SettingsActivity.class);
        this.startActivity(i);
    }

    /**
     * Request code 0; onActivityResult checks the result code for the Next button, not this
     * request code.
     */
    private void gotoSaveActivity() {
        Intent i = new Intent(this, SaveActivity.class);

        i.putExtra("SaveAsPath", mosaicPicSaveAsPath);

        this.startActivityForResult(i, 0);
    }

    /**
     * A nonzero fromBatchTask also passes the output folder as SaveAsDir.
     */
    private void gotoSaveActivity(int fromBatchTask) {
        Intent i = new Intent(this, SaveActivity.class);

        if (fromBatchTask != 0) {
            i.putExtra("SaveAsDir", mosaicPicSaveAsDirectory);
        }

        i.putExtra("SaveAsPath", mosaicPicSaveAsPath);

        this.startActivityForResult(i, 0);
    }

    @Override
    protected void onDestroy() {
        // After the interrupt the worker still runs every task already queued before its loop
        // ends.
        workingThread.interrupt();
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Clears and hides the batch log when the activity stops, such as when SaveActivity covers
        // it.
        if (this.batchTaskLogTextView.length() > 0) {
            this.batchTaskLogTextView.setText("");
            this.batchTaskLogTextView.setVisibility(View.INVISIBLE);
        }

        super.onStop();
    }
}
