/*
 * Drives the camera screen under Robolectric. Before each test, addCameras registers fake cameras
 * that offer 640x480. start() builds the activity and plays the device's part by calling every
 * surface callback, and frames made by frame() are pushed through the preview callback one at a
 * time. Results are read back from the JPEGs the activity writes to its files folder and checked
 * at three spots by assertFrame, with assertGrey turning a frame's luma into the expected RGB.
 * Shooting runs on a worker thread, so the tests wait on the progress bar with TestUtil.waitFor.
 */
package jp.co.vellato.android.makankou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Shooting 15 frames, with Robolectric's camera as the device and NV21 frames made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityCameraTest {
    /**
     * Kept so a test can pause and resume the same activity.
     */
    private ActivityController<ActivityCamera> controller;
    private ActivityCamera activity;

    /**
     * Runs before every test, so a test that wants fewer cameras calls addCameras again, which
     * clears these first.
     */
    @Before
    public void cameras() {
        addCameras(2); // ShadowCamera keeps its cameras and their parameters across tests
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.reset();
    }

    @Test
    public void holdingTheScreenShootsFifteenPortraitFramesThenOpensDecor() throws Exception {
        final Camera camera = start();
        final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressBar);
        // A single ACTION_DOWN on the container starts the series; no UP is sent while the screen
        // is held.
        activity.findViewById(R.id.layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int k = 0; k < 15; k++) {
            final int page = k + 1;
            // Progress shows page k + 1 once the activity waits for frame k; frame k has top-left
            // luma 30 + 12k, so 30 for the first and 198 for the fifteenth.
            TestUtil.waitFor(() -> progress.getProgress() == page);
            shadowOf(camera).invokePreviewCallback(frame(30 + 12 * k));
        }
        // After the fifteenth frame the activity finishes and starts the decor screen.
        TestUtil.waitFor(activity::isFinishing);
        assertEquals(ActivityDecor.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Each saved JPEG must show its own frame's top-left luma, so frames are neither reordered
        // nor repeated.
        for (int k = 0; k < 15; k++) {
            // back camera: a quarter turn clockwise, the source's top-left lands top-right
            assertFrame(k, 30 + 12 * k, 235);
        }
    }

    @Test
    public void directionItemSwitchesToTheFrontCameraWhichIsMirrored() throws Exception {
        start();
        // Found by content description; null when no view has it.
        final View direction = menuItem("direction");
        assertTrue(direction.isShown());
        direction.performClick();
        // Runs the main-looper work the click posted, which includes opening camera 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, SettingManager.getInstance(activity).getCameraId());
        // Camera ids equal facing values here (addCameras sets facing to the id), so id 1 is the
        // front camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The new preview's surface must be created again by hand; this also returns the newly
        // opened camera.
        final Camera front = createSurface();
        activity.findViewById(R.id.layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(front).invokePreviewCallback(frame(100));
        // Progress 2 means the first frame was taken and the activity waits for the second.
        TestUtil.waitFor(() -> ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress() == 2);
        // front camera: turned the other way and mirrored, the source's top-left lands bottom-right
        assertFrame(0, 235, 100);
    }

    @Test
    public void directionItemIsHiddenWithOneCamera() throws Exception {
        // Replaces the two cameras from the @Before method with a single back camera.
        addCameras(1);
        start();
        assertTrue(menuItem("focus").isShown());
        assertEquals(null, menuItem("direction"));
    }

    @Test
    public void cameraWithout640x480IsMarkedUnavailableAndActivityFinishes() throws Exception {
        // Opens and releases camera 0 only to change its stored parameters, which ShadowCamera
        // keeps for the activity's own open.
        final Camera camera = Camera.open(0);
        // Without 640x480 in the list, SodaCameraPreview.isAvailablePreviewSize returns false.
        camera.getParameters().set("preview-size-values", "320x240,1280x720");
        camera.release();
        start();
        assertTrue(activity.isFinishing());
        assertEquals(SettingManager.CAMERA_NOT_AVAILABLE, SettingManager.getInstance(activity).isAvailableBackCamera());
        // The stored camera falls back to the front one.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, SettingManager.getInstance(activity).getCameraId());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraIsReportedAndATouchShootsNothing() throws Exception {
        // Set before the activity is built, so its first Camera.open throws; the exception's
        // message is what the toast shows.
        BusyCamera.busy = true;
        activity = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        assertEquals("camera busy", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // With no camera, the touch leaves progress at 0.
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
    }

    @Test
    public void pausingWhileAFrameIsSavedLetsShootingGoOnAfterResume() throws Exception {
        final Camera camera = start();
        final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressBar);
        final View container = activity.findViewById(R.id.layout);
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        TestUtil.waitFor(() -> progress.getProgress() == 1);
        shadowOf(camera).invokePreviewCallback(frame(30));
        controller.pause(); // the worker thread is still saving frame 1
        // Reads the activity's private isTakingFrame flag: the save of frame 1 must finish and
        // clear it while the activity is paused.
        TestUtil.waitFor(() -> !ReflectionHelpers.<Boolean>getField(activity, "isTakingFrame"));
        controller.resume();
        // The resumed screen needs its surface created again before a touch can shoot.
        createSurface();
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Progress 2 means shooting picked up again after the pause.
        TestUtil.waitFor(() -> progress.getProgress() == 2);
    }

    @Test
    public void modeSelectorButtonOpensTheAddOnAndBackClosesIt() throws Exception {
        start();
        final View button = activity.findViewById(R.id.button);
        final ViewGroup selector = (ViewGroup) activity.findViewById(R.id.modeselector_container);
        button.performClick();
        // The add-on is a single child of the selector container, and the button is hidden while
        // it shows.
        assertEquals(1, selector.getChildCount());
        assertEquals(View.INVISIBLE, button.getVisibility());
        // Back closes the add-on first instead of leaving the screen.
        activity.onBackPressed();
        assertEquals(0, selector.getChildCount());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertFalse(activity.isFinishing());
    }

    /** Starts the camera screen and does the device's part: the surface is created. */
    private Camera start() {
        controller = Robolectric.buildActivity(ActivityCamera.class).setup();
        activity = controller.get();
        final Camera camera = createSurface();
        // Runs the main-looper tasks due within the next two seconds, so the work scheduled after
        // the preview starts has run before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return camera;
    }

    private Camera createSurface() {
        // The preview is the container's first child.
        final SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.layout)).getChildAt(0);
        // Robolectric's fake surface holder does not create a surface on its own, so every
        // registered callback, SodaCameraPreview among them, is called as a device would call it.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The camera that SodaCameraPreview opened in its constructor, read from its private
        // field.
        return ReflectionHelpers.getField(preview, "mCamera");
    }

    private View menuItem(String title) {
        final ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return views.isEmpty() ? null : views.get(0);
    }

    /** The device's camera, held by another app once busy is set. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Read by the shadow's open; while it is true, every open throws.
         */
        static boolean busy;

        @Implementation
        protected static Camera open(int cameraId) {
            if (busy) {
                throw new RuntimeException("camera busy");
            }
            // Otherwise falls through to Robolectric's usual camera.
            return ShadowCamera.open(cameraId);
        }
    }

    private static void addCameras(int count) {
        // Drops cameras left by earlier calls or tests, so exactly count cameras are registered.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < count; id++) {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            // Facing equals the id: camera 0 faces back, camera 1 faces front.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
            final Camera camera = Camera.open(id);
            // Opening and releasing the camera is how its parameters get stored for later opens;
            // 640x480 must be listed for the preview size check to pass.
            camera.getParameters().set("preview-size-values", "320x240,640x480");
            camera.release();
        }
    }

    /** An NV21 640x480 grey picture: luma topLeft in the top-left quarter, 235 top-right, 16 below. */
    private static byte[] frame(int topLeft) {
        // 640 x 480 lumas (307200 bytes) followed by a half-size plane of interleaved chroma,
        // 460800 bytes in all.
        final byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 128 throughout the chroma plane leaves the picture colourless; the luma plane is
        // overwritten below.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Rows 240 and below get 16; above them, columns under 320 get topLeft and the
                // rest get 235.
                nv21[y * 640 + x] = (byte) (y >= 240 ? 16 : x < 320 ? topLeft : 235);
            }
        }
        return nv21;
    }

    /** files/k.jpg is a 300x400 portrait: given lumas right at the top and bottom, black on the left. */
    private void assertFrame(int k, int topRight, int bottomRight) {
        // k.jpg is frame k, counted from 0.
        final Bitmap jpg = BitmapFactory.decodeFile(new File(activity.getFilesDir(), k + ".jpg").getPath());
        // Turned a quarter, the 640x480 source stands as 480x640 and is saved at 300x400.
        assertEquals(300, jpg.getWidth());
        assertEquals(400, jpg.getHeight());
        // (225, 100) and (225, 300) are the centres of the right half's top and bottom quarters;
        // (75, 200) is the middle of the left half, which holds the source's dark bottom rows.
        assertGrey(k, topRight, jpg.getPixel(225, 100));
        assertGrey(k, bottomRight, jpg.getPixel(225, 300));
        assertGrey(k, 16, jpg.getPixel(75, 200));
    }

    private static void assertGrey(int k, int luma, int pixel) {
        // Maps luma 16..235 onto 0..255: 235 gives 255, 16 gives 0, and 30 gives 14 * 255 / 219 =
        // 16 in integer division.
        final int grey = (luma - 16) * 255 / 219;
        for (int channel : new int[] { Color.red(pixel), Color.green(pixel), Color.blue(pixel) }) {
            // Each channel may stray by up to 6 to allow for JPEG compression.
            assertTrue("frame " + k + ": " + Integer.toHexString(pixel) + " for " + grey, Math.abs(channel - grey) <= 6);
        }
    }
}
