package jp.co.vellato.android.makankou.widget;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The camera preview. The constructor opens the camera (Camera.open throws a RuntimeException when
 * it can't); when the surface is created the preview starts, at 640x480 when the camera offers it,
 * and the callback hears of it.
 */
public class SodaCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    public interface PreviewReadyCallback {
        void onPreviewReady(int layoutWidth, int layoutHeight);

        void onError(Exception e);
    }

    private Camera mCamera;
    private PreviewReadyCallback mCallback;

    public SodaCameraPreview(Context context, int cameraId) {
        super(context);
        mCamera = Camera.open(cameraId);
        getHolder().addCallback(this);
    }

    public void setOnPreviewReady(PreviewReadyCallback callback) {
        mCallback = callback;
    }

    /**
     * True when the camera offers the 640x480 preview that the frame conversion assumes.
     */
    public boolean isAvailablePreviewSize() {
        for (Camera.Size size : mCamera.getParameters().getSupportedPreviewSizes()) {
            if (size.width == PREVIEW_WIDTH && size.height == PREVIEW_HEIGHT) {
                return true;
            }
        }
        return false;
    }

    public void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        mCamera.setOneShotPreviewCallback(callback);
    }

    public void startPreview() throws IOException {
        mCamera.setPreviewDisplay(getHolder());
        mCamera.startPreview();
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        mCamera.autoFocus(callback);
    }

    public void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (isAvailablePreviewSize()) {
                final Camera.Parameters params = mCamera.getParameters();
                params.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
                mCamera.setParameters(params);
            }
            // The activity is portrait: the landscape sensor image is shown turned a quarter.
            mCamera.setDisplayOrientation(90);
            startPreview();
        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onError(e);
            }
            return;
        }
        if (mCallback != null) {
            mCallback.onPreviewReady(getWidth(), getHeight());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
