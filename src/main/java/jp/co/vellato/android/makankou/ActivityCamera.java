/*
 * Shoots fifteen portrait frames from the camera preview, one per touch or one after another while
 * the preview area stays pressed, saves each as a JPEG in the app's files directory and then opens
 * ActivityDecor. A touch on the container posts mTaskTakePicture on mHandler; that task asks the
 * preview for one frame, whose callback converts it with OpenCV and fills the shared mBitmap. A
 * worker thread then writes the file and either advances mIndexPicture and restarts the preview,
 * or after frame 15 closes the camera and leaves. The isTakingFrame flag keeps one frame in
 * flight. mPreview, mHandler and mSoundPool are created in onResume and dropped in onPause, so the
 * posted Runnables check mPreview before they touch the camera. The chosen camera and each
 * camera's availability live in SettingManager, and an optional camera add-on mode selector
 * appears only when its library loads.
 */
package jp.co.vellato.android.makankou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.sonymobile.camera.addon.capturingmode.CapturingModeSelector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.makankou.widget.SodaCameraPreview;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * Camera screen that drives the fifteen-frame capture. The class also acts as the touch listener
 * of the preview container.
 */
@SuppressLint("NewApi")
public class ActivityCamera extends SherlockActivity implements OnTouchListener {

    /**
     * Mode name handed to CapturingModeSelector.open when the add-on selector button is clicked.
     */
    public static final String MODE_NAME = "manga_app";
    /**
     * Colour passed to setColorFilter to tint the mode selector button while it is pressed.
     */
    private static final int PRESSED_COLOR_FILTER = 0x66000000;

    /**
     * Kept so the Intent built inside the nested worker Runnable can name this activity as its
     * context.
     */
    private Activity          mCurrentActivity      = this;
    /**
     * Single-channel buffer for one NV21 preview frame: 640 columns by 720 rows, that is 480 luma
     * rows plus 240 rows of interleaved chroma.
     */
    private Mat               mYuv;
    /**
     * Four-channel BGRA result of the colour conversion, 640 wide and 480 high, before rotation.
     */
    private Mat               mMatDstHorizontal;
    /**
     * Rotated portrait frame, 300 wide and 400 high. It is reused in place for the BGRA to RGBA
     * swap.
     */
    private Mat               mMatDstVertical;
    /**
     * Shared 300 x 400 ARGB_8888 bitmap that each frame is copied into and that the worker thread
     * saves. It is reused for every frame.
     */
    private Bitmap            mBitmap;
    private GuiHelper         mGuiHelper            = new GuiHelper(this);
    private SoundPool         mSoundPool            = null;
    /**
     * Sound id returned by SoundPool.load for the shutter sound, played on each shot.
     */
    private int               mSoundId;
    private ProgressBar       mProgressBar;
    /**
     * Main-thread handler created in onResume and set to null in onPause; mTaskTakePicture is
     * posted on it.
     */
    private Handler           mHandler;
    /**
     * Fifteen target files, 0.jpg to 14.jpg. Frame number n (1-based) is written to index n - 1.
     */
    private File[]            mTmpFiles;
    /**
     * Set on the first touch and never cleared in this class. Later touches therefore post the
     * shot task instead of resetting mIndexPicture to 1.
     */
    private boolean           isTakingPhoto         = false;
    /**
     * True from the moment a frame is requested until its worker thread finishes. While it is
     * true, new touches and task posts are ignored.
     */
    private boolean           isTakingFrame         = false;
    private TextView          mRecIcon;
    /**
     * 1-based number of the frame being shot, from 1 to 15. It is advanced on the worker thread
     * after each save.
     */
    private int               mIndexPicture;
    private SettingManager    mSettingManager;
    private final static int  MENU_CAMERA_FOCUS     = 0;
    private final static int  MENU_CAMERA_DIRECTION = 1;
    /**
     * Menu kept from onCreateOptionsMenu so the direction item can be enabled, shown and re-iconed
     * later. It stays null until the menu is created.
     */
    private Menu              mMainMenu;

    private FrameLayout       mCameraContainer;
    /**
     * Current camera preview view. It is null whenever no camera is open, and the shooting code
     * checks this.
     */
    private SodaCameraPreview mPreview;

    /**
     * Sony camera add-on selector. It stays null when the add-on classes cannot be loaded.
     */
    private CapturingModeSelector mCapturingModeSelector;
    private ImageButton           mModeSelectorButton;

    /**
     * Starts one shot. It runs on the main thread via mHandler, from a touch or from the previous
     * frame's completion while the container stays pressed.
     */
    private Runnable          mTaskTakePicture      = new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // isTakingFrame allows one frame in flight at a
                                                            // time. It stays true from here until the worker
                                                            // thread has saved the frame, so mBitmap and the
                                                            // shared Mats are not refilled while they are being
                                                            // written out. Nothing is shot while no camera is
                                                            // open (startCamera failed, or onPause closed it).
                                                            if (!isTakingFrame && mPreview != null) {
                                                                isTakingFrame = true;
                                                                // Drops any further posts of this task that repeated
                                                                // touches queued, so they do not fire after this
                                                                // frame.
                                                                mHandler.removeCallbacks(mTaskTakePicture);
                                                                // Requests the next preview frame once;
                                                                // mOneShotPreviewCallback below receives it.
                                                                mPreview.setOneShotPreviewCallback(mOneShotPreviewCallback);
                                                                // 音を鳴らす
                                                                mSoundPool.play(mSoundId, 0.4f, 0.4f, 1, 0, 1.0f);
                                                                // Shows the number of the frame being taken, 1 for
                                                                // the first and 15 for the last.
                                                                mProgressBar.setProgress(mIndexPicture);
                                                                Animation anim = AnimationUtils.loadAnimation(ActivityCamera.this, R.anim.camera_anim);
                                                                // Keeps the icon in the animation's end state once
                                                                // it stops, instead of snapping back.
                                                                anim.setFillAfter(true);
                                                                // The icon starts hidden at alpha 0 (see initViews)
                                                                // and is made fully opaque before the blink
                                                                // animation.
                                                                mRecIcon.setAlpha(1);
                                                                mRecIcon.startAnimation(anim);
                                                            }
                                                        }
                                                    };
    /**
     * Receives the requested preview frame and turns it into the 300 x 400 RGBA bitmap. Saving and
     * the follow-up step then run on a new thread.
     */
    private Camera.PreviewCallback mOneShotPreviewCallback = new Camera.PreviewCallback() {
                                                                @Override
                                                                public void onPreviewFrame(byte[] data, Camera camera) {
                                                                    // Copies the raw NV21 bytes into mYuv. For a 640 x
                                                                    // 480 preview that is 640 * 480 * 1.5 = 460800
                                                                    // bytes, which fills the 640 x 720 Mat exactly.
                                                                    mYuv.put(0, 0, data);
                                                                    // NV21 to four-channel BGRA, giving the 640 x 480
                                                                    // landscape frame.
                                                                    Imgproc.cvtColor(mYuv, mMatDstHorizontal, Imgproc.COLOR_YUV2BGR_NV21, 4);
                                                                    // Turns the landscape frame into the 300 x 400
                                                                    // portrait frame, mirrored for the front camera.
                                                                    rotate(mMatDstHorizontal, mMatDstVertical);
                                                                    // Utils.matToBitmap expects RGBA channel order, so
                                                                    // the BGRA result is reordered in place.
                                                                    Imgproc.cvtColor(mMatDstVertical, mMatDstVertical, Imgproc.COLOR_BGRA2RGBA, 4);
                                                                    // The Mat and the bitmap are both 300 wide and 400
                                                                    // high, as matToBitmap requires.
                                                                    Utils.matToBitmap(mMatDstVertical, mBitmap);

                                                                    // JPEG encoding and file writing run off the main
                                                                    // thread so the preview and UI keep responding.
                                                                    new Thread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Writes the frame numbered mIndexPicture; for
                                                                            // example, frame 1 goes to 0.jpg and frame 15 to
                                                                            // 14.jpg.
                                                                            saveImage(mBitmap, mIndexPicture);

                                                                            // Frame 15 fills the last of the fifteen files, so
                                                                            // the capture ends here.
                                                                            if (mIndexPicture == 15) {
                                                                                // 最終ページ到達

                                                                                if (mPreview != null) {
                                                                                    // Releases the camera and clears isCameraInit and
                                                                                    // mPreview, so startCamera would open a fresh
                                                                                    // preview and pending tasks see no camera.
                                                                                    mPreview.closeCamera();
                                                                                    isCameraInit = false;
                                                                                    mPreview = null;

                                                                                    runOnUiThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            // Views can only be removed on the main thread, so
                                                                                            // this step is posted there.
                                                                                            mCameraContainer.removeAllViews();
                                                                                        }
                                                                                    });
                                                                                    // Opens the decoration screen and closes this one;
                                                                                    // the saved files are left in the files directory.
                                                                                    startActivity(new Intent(mCurrentActivity, ActivityDecor.class));
                                                                                    finish();
                                                                                }
                                                                            } else {
                                                                                // Moves to the next frame number before the preview
                                                                                // restarts, so the next shot writes the next file.
                                                                                ++mIndexPicture;

                                                                                // The rest runs on the UI thread, so that onPause
                                                                                // cannot close the preview or drop mHandler halfway.
                                                                                runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        if (mPreview == null) {
                                                                                            // onPause closed it; onResume opens a new one.
                                                                                            return;
                                                                                        }
                                                                                        try {
                                                                                            // Restarts the preview for the next frame. A failure
                                                                                            // is shown as a toast and the capture stops
                                                                                            // advancing until the next touch.
                                                                                            mPreview.startPreview();
                                                                                        } catch (IOException e) {
                                                                                            mGuiHelper.raiseToast(e.getMessage());
                                                                                            e.printStackTrace();
                                                                                        }

                                                                                        // 次が長押しなのであれば
                                                                                        if (mCameraContainer.isPressed()) {
                                                                                            // The task ignores posts while isTakingFrame is
                                                                                            // true, so the flag is cleared before the next shot
                                                                                            // is posted.
                                                                                            isTakingFrame = false;
                                                                                            mHandler.post(mTaskTakePicture);
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                            // Reached on both branches, after the save; touches
                                                                            // are accepted again from here.
                                                                            isTakingFrame = false;
                                                                        }
                                                                    }).start();
                                                                }
                                                            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared settings object holding the chosen camera id and the checked availability of each
        // camera.
        mSettingManager = SettingManager.getInstance(this);
        mTmpFiles = new File[15];
        for (int i = 0; i < mTmpFiles.length; i++) {
            // Files go in the app's private files directory and are named by zero-based index.
            mTmpFiles[i] = new File(getFilesDir(), i + ".jpg");
        }

        // アクションバー
        initActionBar();
        setContentView(R.layout.activity_camera);

        initViews();

        // Sized for a 640 x 480 NV21 frame: 1080 * 2 / 3 = 720 rows and 1280 / 2 = 640 columns.
        mYuv = new Mat(1080 * 2 / 3, 1280 / 2, CvType.CV_8UC1);
        mMatDstHorizontal = new Mat(480, 1280 / 2, CvType.CV_8UC1);
        // Target portrait size: 600 * 2 / 3 = 400 rows and 450 * 2 / 3 = 300 columns, matching
        // destW and destH in rotate.
        mMatDstVertical = new Mat(600 * 2 / 3, 450 * 2 / 3, CvType.CV_8UC1);
        // 300 wide by 400 high, the same as mMatDstVertical, as matToBitmap needs.
        mBitmap = Bitmap.createBitmap(450 * 2 / 3, 600 * 2 / 3, Bitmap.Config.ARGB_8888);

        // Long toast that explains how to shoot, shown each time the screen is created.
        mGuiHelper.raiseLongToast(getString(R.string.message_explain));

        // The button is hidden again in onResume unless the add-on selector loads.
        mModeSelectorButton = (ImageButton) findViewById(R.id.button);
        mModeSelectorButton.setOnClickListener(new ModeSelectorButtonClickListener());
        mModeSelectorButton.setOnTouchListener(new ModeSelectorButtonTouchListener());
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Ends the analytics session opened in onStart.
        EasyTracker.getInstance().activityStop(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session for this screen; it is paired with activityStop in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    private void initViews() {
        mCameraContainer = (FrameLayout) findViewById(R.id.layout);
        mRecIcon = (TextView) findViewById(R.id.rec_icon);
        // The recording icon stays invisible until the first shot fades it in.
        mRecIcon.setAlpha(0);
        // Clickable so the framework tracks pressed state on the container; the hold-to-repeat
        // logic reads that state.
        mCameraContainer.setClickable(true);
        // Camera previews are added into this container by startCamera.
        mCameraContainer.setOnTouchListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    /**
     * 撮影を始めます
     */
    private void startTakePicture() {
        // Frame numbers are 1-based; the first shot writes 0.jpg.
        mIndexPicture = 1;
        mHandler.post(mTaskTakePicture);
    }

    /**
     * 撮影画像を90度回転します
     * 
     * @param srcMat
     * @param dstMat
     */
    private void rotate(Mat srcMat, Mat dstMat) {
        // The source is 640 x 480 for the preview. Both axes scale the same way, since 300/480 =
        // 400/640 = 0.625.
        int srcWidth = srcMat.width();
        // destW and destH are fixed, so this works as intended only for the preview size that
        // rotate's own comment describes.
        int srcHeight = srcMat.height();
        
        final int destW = 300;
        final int destH = 400;

        // For the back camera the frame turns 90 degrees clockwise. Source (0, h) goes to the
        // top-left, and the source centre (320, 240) lands at (300 - 0.625 * 240, 0.625 * 320) =
        // (150, 200), the centre of the 300 x 400 output.
        if (mSettingManager.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
            
            final List<Point> src = new ArrayList<>();
            src.add(new Point(0, srcHeight));
            src.add(new Point(srcWidth, srcHeight));
            src.add(new Point(srcWidth, 0));

            final List<Point> dst = new ArrayList<>();
            dst.add(new Point(0, 0));
            dst.add(new Point(0, destH));
            dst.add(new Point(destW, destH));

            // Three point pairs fix the affine transform exactly. Any source point (x, y) maps to
            // (300 - 0.625 * y, 0.625 * x).
            final Mat affin = Imgproc.getAffineTransform(new MatOfPoint2f(src.toArray(new Point[0])), new MatOfPoint2f(dst.toArray(new Point[0])));
            // dstMat.size() is 300 x 400 (width x height), so the warped image fills the portrait
            // frame. warpAffine gives the output the four-channel type of the source.
            Imgproc.warpAffine(srcMat, dstMat, affin, dstMat.size());
        } else {
            // For the front camera the three source corners map so that (x, y) goes to (0.625 * y,
            // 400 - 0.625 * x), a counter-clockwise turn.
            final List<Point> src = new ArrayList<>();
            src.add(new Point(0, srcHeight));
            src.add(new Point(srcWidth, srcHeight));
            src.add(new Point(srcWidth, 0));

            final List<Point> dst = new ArrayList<>();
            dst.add(new Point(destW, destH));
            dst.add(new Point(destW, 0));
            dst.add(new Point(0, 0));

            final Mat affin = Imgproc.getAffineTransform(new MatOfPoint2f(src.toArray(new Point[0])), new MatOfPoint2f(dst.toArray(new Point[0])));
            Imgproc.warpAffine(srcMat, dstMat, affin, dstMat.size());
            
            // 鏡像
            Core.flip(dstMat, dstMat, 1);
        }
    }

    /**
     * 画像を保存します
     * 
     * @param bm
     * @param indexPicture
     */
    private void saveImage(Bitmap bm, int indexPicture) {
        try {
            // Quality 95 JPEG; indexPicture must be from 1 to 15 to select one of the fifteen
            // files.
            FileEx.writeBitmapAsJpeg(bm, mTmpFiles[indexPicture - 1].getAbsolutePath(), 95);
        } catch (FileNotFoundException e) {
            // Write errors are only reported and logged; the capture goes on to the next frame.
            mGuiHelper.raiseToast(e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            mGuiHelper.raiseToast(e.getMessage());
            e.printStackTrace();
        }
    }

    private void initActionBar() {
        // Requests the action bar feature. This has to happen before the content view is set,
        // which is why onCreate calls this method first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        final ActionBar actionbar = getSupportActionBar();

        actionbar.setLogo(R.drawable.logo_app);
        // Empty title, so only the logo shows.
        actionbar.setTitle("");
        ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.flat_blue_dark));
        actionbar.setBackgroundDrawable(drawable);
        // Shows the up affordance; onOptionsItemSelected finishes the activity on the home item.
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Stored so the preview-ready callback can later enable and show the direction item.
        mMainMenu = menu;

        // Camera focus
        menu.add(0, MENU_CAMERA_FOCUS, 0, "focus").setIcon(R.drawable.ic_focus).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // カメラの向き変更ボタン
        menu.add(0, MENU_CAMERA_DIRECTION, 1, "direction").setIcon(R.drawable.tool_icon_direction_back).setEnabled(false).setVisible(false)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Returning true displays the menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            // Camera Focus
            case MENU_CAMERA_FOCUS: {
                if (mPreview != null) {
                    // Runs one autofocus pass on the open camera; a toast is shown only when it
                    // succeeds.
                    mPreview.autoFocus(new Camera.AutoFocusCallback() {

                        @Override
                        public void onAutoFocus(boolean success, final Camera camera) {
                            if (success) {
                                mGuiHelper.raiseToast(getString(R.string.focus_completed));
                            }
                        }
                    });
                }
                break;
            }
            // カメラの向きを切り替えます
            case MENU_CAMERA_DIRECTION: {
                changeDirection();
                break;
            }
            // The up/home button simply closes the camera screen.
            case android.R.id.home:
                finish();
                break;
        }
        // Every item is reported as handled, including unknown ids.
        return true;
    }

    private void changeDirection() {
        // Flips the stored camera id first, so a reopen, now or on the next onResume, uses the
        // other camera.
        if (mSettingManager.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
            // Back to Front
            mSettingManager.setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            // Front to Back
            mSettingManager.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        }

        // The camera is reopened only if one is open now. Otherwise the new id just waits for the
        // next startCamera.
        if (mPreview != null) {
            // Disabled until the new preview is ready and setCameraDirectionButtonStatus runs, so
            // a second tap cannot close a camera still being opened.
            mMainMenu.findItem(MENU_CAMERA_DIRECTION).setEnabled(false);
            mPreview.closeCamera();
            // Cleared so startCamera does not skip opening the new preview.
            isCameraInit = false;
            mPreview = null;
            startCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // turn on bright LCD screen
        mGuiHelper.setBackLightAlwaysOn(true);

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // サウンドプール初期化
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        mSoundId = mSoundPool.load(this, R.raw.shutter, 1);
        // Recreated on every resume because onPause sets it to null.
        mHandler = new Handler();
        // カメラを開始します
        startCamera();


        // ViewGroup is used to display MSA content
        final ViewGroup modeSelectorContainer = (ViewGroup) findViewById(R.id.modeselector_container);
        
        // Initialize CapturingModeSelector with Activity and ViewGroup
        // Exceptions are handled
        try {
            // The constructor needs the add-on library. If its classes are missing,
            // NoClassDefFoundError is caught and mCapturingModeSelector stays null.
            mCapturingModeSelector = new CapturingModeSelector(this, modeSelectorContainer);
        } catch (NoClassDefFoundError e) {
            // Add-on not found
            Log.e("CAMERAADDON",
                            "Camera add-on library not found. Handle the exception, e.g. finish the activity.");
        }

        // If CapturingModeSelector was initialized successfully
        if (mCapturingModeSelector != null) {
            // Wires the select and finish events so that both close the selector.
            mCapturingModeSelector.setOnModeSelectListener(new MyOnModeSelectListener());
            mCapturingModeSelector.setOnModeFinishListener(new MyOnModeFinishListener());
            // The launcher button is shown only when the add-on selector exists.
            mModeSelectorButton.setVisibility(View.VISIBLE);
        } else {
            mModeSelectorButton.setVisibility(View.GONE);
        }
    }

    /**
     * Listener callback to receive on mode selected event.
     */
    private class MyOnModeSelectListener implements CapturingModeSelector.OnModeSelectListener {

        @Override
        public void onModeSelect(String modeName) {
            // Choosing a mode closes the selector and brings the launcher button back.
            if (mCapturingModeSelector != null) {
                mCapturingModeSelector.close();
                mModeSelectorButton.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Listener callback to receive the mode finish event; closes the mode selector.
     */
    private class MyOnModeFinishListener implements CapturingModeSelector.OnModeFinishListener {
        
        @Override
        public void onModeFinish() {
            // Closes the selector; unlike onModeSelect, the launcher button's visibility is not
            // changed here.
            if (mCapturingModeSelector != null) {
                mCapturingModeSelector.close();
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        try{
            // When the add-on is absent the selector is null and this call throws. The catch below
            // then logs it and runs the default back behaviour.
            if (mCapturingModeSelector.isOpened()) {
                // Back first closes an open selector and shows its button, instead of leaving the
                // screen.
                mCapturingModeSelector.close();
                mModeSelectorButton.setVisibility(View.VISIBLE);
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            Logger.w(e.getMessage());
            super.onBackPressed();
        }
    }


    public void startCamera() {
        // Skipped while a ready preview is already open; every close path clears isCameraInit
        // first.
        if (!isCameraInit) {
            // Clears any old preview view so only one SodaCameraPreview sits in the container.
            mCameraContainer.removeAllViews();
            try {
                // Opens the camera stored in SettingManager. A RuntimeException while opening is
                // logged and shown as a toast, and the screen stays without a camera.
                mPreview = new SodaCameraPreview(this, mSettingManager.getCameraId());
                mCameraContainer.addView(mPreview);
                // Readiness and errors come back through mPreviewReadyCallback.
                mPreview.setOnPreviewReady(mPreviewReadyCallback);
            } catch (RuntimeException e) {
                Logger.e(getClass().getSimpleName() + " startCamera() RuntimeException", e);
                mGuiHelper.raiseToast(e.getMessage());
            }
        }
    }

    /**
     * True once the current preview has reported ready; it is reset whenever the camera is closed.
     */
    private boolean isCameraInit = false;
    /**
     * Called by the preview when it is ready or fails. It checks the camera's preview size once
     * and then schedules the direction button update.
     */
    private SodaCameraPreview.PreviewReadyCallback mPreviewReadyCallback = new SodaCameraPreview.PreviewReadyCallback() {

        @Override
        public void onPreviewReady(int layoutWidth, int layoutHeight) {
            // A camera is probed only while it is CAMERA_NOT_CHECKED_YET. On a failed preview-size
            // check the stored camera switches to the other one and the activity finishes.
            isCameraInit = true;

            // Back camera
            if (mSettingManager.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                // The size check runs only the first time this camera is used; the stored result
                // is reused after that.
                if (mSettingManager.isAvailableBackCamera() == SettingManager.CAMERA_NOT_CHECKED_YET) {
                    if (!mPreview.isAvailablePreviewSize()) {
                        mSettingManager.setAvailableBackCamera(SettingManager.CAMERA_NOT_AVAILABLE);
                        mGuiHelper.raiseToast("ERROR");
                        // The next launch will try the front camera instead.
                        mSettingManager.setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);

                        // Leaves the screen after a failed check; the back camera stays marked
                        // unavailable.
                        finish();
                    } else {
                        mSettingManager.setAvailableBackCamera(SettingManager.CAMERA_AVAILABLE);
                    }
                }
            }

            // Front camera
            else if (mSettingManager.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Same once-only check as for the back camera, here for the front camera.
                if (mSettingManager.isAvailableFrontCamera() == SettingManager.CAMERA_NOT_CHECKED_YET) {
                    if (!mPreview.isAvailablePreviewSize()) {
                        mSettingManager.setAvailableFrontCamera(SettingManager.CAMERA_NOT_AVAILABLE);
                        mGuiHelper.raiseToast("ERROR");
                        // The next launch will try the back camera instead.
                        mSettingManager.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);

                        finish();
                    } else {
                        mSettingManager.setAvailableFrontCamera(SettingManager.CAMERA_AVAILABLE);
                    }
                }
            }

            // Android 2.2では無効化
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Runs one second after the preview is ready. By then the camera may have been
                    // closed, in which case the button is left as it is.
                    if (mPreview != null) {
                        setCameraDirectionButtonStatus();
                    }
                }
            }, 1000);

        }

        @Override
        public void onError(Exception e) {
            // Any preview error is shown and the camera screen closes.
            mGuiHelper.raiseToast(e.getMessage());
            finish();
        }
    };

    private void setCameraDirectionButtonStatus() {

        // Camera.getNumberOfCameras exists only from API level 9, so the button logic is skipped
        // on Froyo (API level 8).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.FROYO) {
            // The preview can become ready before the options menu is created.
            if (mMainMenu == null) {
                return;
            }
            // The toggle is shown only when there are two or more cameras and the front camera is
            // not marked CAMERA_NOT_AVAILABLE.
            if (Camera.getNumberOfCameras() > 1 && mSettingManager.isAvailableFrontCamera() != SettingManager.CAMERA_NOT_AVAILABLE) {
                mMainMenu.findItem(MENU_CAMERA_DIRECTION).setEnabled(true);
                mMainMenu.findItem(MENU_CAMERA_DIRECTION).setVisible(true);
                // The icon shows which camera is active now.
                if (mSettingManager.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mMainMenu.findItem(MENU_CAMERA_DIRECTION).setIcon(R.drawable.tool_icon_direction_back);
                } else {
                    mMainMenu.findItem(MENU_CAMERA_DIRECTION).setIcon(R.drawable.tool_icon_direction_front);
                }

            } else {
                // Hidden on single-camera devices and once the front camera has failed its
                // preview-size check.
                mMainMenu.findItem(MENU_CAMERA_DIRECTION).setEnabled(false);
                mMainMenu.findItem(MENU_CAMERA_DIRECTION).setVisible(false);
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // カメラを閉じます
        closeCamera();
        // The sound pool is rebuilt in onResume, so it is released here.
        mSoundPool.release();
        mSoundPool = null;
        // Drops a queued shot before the handler is set to null.
        mHandler.removeCallbacks(mTaskTakePicture);
        mHandler = null;

        // we are leaving screen so cancel screen on lock
        mGuiHelper.setBackLightAlwaysOn(false);
    }

    private void closeCamera() {
        // Does nothing when no camera is open, so repeated calls are harmless.
        if (mPreview != null) {
            mPreview.closeCamera();
            mCameraContainer.removeAllViews();
            mPreview = null;
            // Cleared so the next startCamera opens a new preview.
            isCameraInit = false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the first touch of a gesture starts a shot. Holding is handled by the pressed check
        // after each frame.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // フレーム処理をしてたら手を離してほしい
            if (isTakingFrame) {
                return false;
            }

            // The first touch resets the index to 1; every later touch continues from the current
            // frame number.
            if (isTakingPhoto) {
                mHandler.post(mTaskTakePicture);
            } else {
                isTakingPhoto = true;
                startTakePicture();
            }
        }
        // Returning false leaves the event to the container's own handling, which keeps its
        // pressed state for the hold-to-repeat check.
        return false;
    }
    
    /**
     * Opens the add-on selector on MODE_NAME and hides the launcher button while the selector is
     * open.
     */
    private class ModeSelectorButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (mCapturingModeSelector != null) {
                mCapturingModeSelector.open(MODE_NAME);
                // INVISIBLE keeps the button's layout space; the select listener and back key make
                // it visible again.
                mModeSelectorButton.setVisibility(View.INVISIBLE);
                // Removes the pressed tint, which the touch listener may have left on when the
                // button was hidden mid-press.
                mModeSelectorButton.clearColorFilter();
            }
        }
    }
    
    /**
     * Adds a pressed tint to the launcher button while still letting it click.
     */
    private class ModeSelectorButtonTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Passing the event to the button's own onTouchEvent keeps its pressed state and click
            // handling, so the click listener still fires on release.
            mModeSelectorButton.onTouchEvent(event);
            // The tint follows the button's pressed state after each event.
            if (mModeSelectorButton.isPressed()) {
                mModeSelectorButton.setColorFilter(PRESSED_COLOR_FILTER);
            } else {
                mModeSelectorButton.clearColorFilter();
            }
            // The event is consumed here, since the button has already handled it.
            return true;
        }
    }
   
}
