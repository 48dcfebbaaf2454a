/*
 * Keeps user settings in the private preferences file named setting, behind a lazily created
 * singleton built from the application context. Each setter writes one key and commits at once.
 * Each getter returns a fixed default when its key was never written. The two camera availability
 * values use the three CAMERA_* status codes, while the camera id uses the platform facing
 * constants.
 */
package jp.co.vellato.android.makankou;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

public class SettingManager {
    private SharedPreferences mPref;
    private static SettingManager mInstance=null;

    private String PREF_NAME = "setting";

    private SettingManager(Context context) {
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static SettingManager getInstance(Context context) {
        if (mInstance == null) {
            // Holding the application context keeps this long-lived singleton from being tied to
            // the caller's own context.
            mInstance = new SettingManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Platform facing values, and getCameraId falls back to CAMERA_BACK when no id is stored.
     */
    public static final int CAMERA_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;
    public static final int CAMERA_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Status codes for camera availability, and 0 is also the stored-nothing default, so a camera
     * that was never checked reads as CAMERA_NOT_CHECKED_YET.
     */
    public static final int CAMERA_NOT_CHECKED_YET = 0;
    public static final int CAMERA_AVAILABLE = 1;
    public static final int CAMERA_NOT_AVAILABLE = 2;

    protected int isAvailableBackCamera() {
        return mPref.getInt("available_back_camera", CAMERA_NOT_CHECKED_YET);
    }

    protected synchronized void setAvailableBackCamera(int isAvailable) {

        // commit writes synchronously, so the value is stored before the setter returns.
        mPref.edit().putInt("available_back_camera", isAvailable).commit();
    }

    protected int isAvailableFrontCamera() {
        return mPref.getInt("available_front_camera", CAMERA_NOT_CHECKED_YET);
    }

    protected synchronized void setAvailableFrontCamera(int isAvailable) {
        mPref.edit().putInt("available_front_camera", isAvailable).commit();
    }

    public int getCameraId() {
        return mPref.getInt("camera_id", Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public synchronized void setCameraId(int cameraId) {
        mPref.edit().putInt("camera_id", cameraId).commit();
    }

    public String getUsername() {
        // null means no user name has been saved yet.
        return mPref.getString("username", null);
    }

    public synchronized void setUsername(String username) {
        mPref.edit().putString("username", username).commit();
    }

    public boolean isFirstLaunch() {
        // Reads true until setFirstLaunch(false) has been stored.
        return mPref.getBoolean("first_launch", true);
    }

    public synchronized void setFirstLaunch(boolean isFirst) {
        mPref.edit().putBoolean("first_launch", isFirst).commit();
    }

    public void setAuthToken(String token) {
        mPref.edit().putString("auth_token", token).commit();
    }

    public String getAuthToken() {
        // null when no token has been saved.
        return mPref.getString("auth_token", null);
    }

    public int getGalleryTabIndex() {
        // Defaults to 2, the highest index the setter accepts.
        return mPref.getInt("gallery_tab_index", 2);
    }

    public synchronized void setGalleyTabIndex(int index) {
        // Only 0, 1 and 2 pass, so 3 or -1 throws before anything is written.
        if (index < 0 || index > 2) {
            throw new IllegalArgumentException("tab index must be 0 to 2");
        }
        mPref.edit().putInt("gallery_tab_index", index).commit();
    }
}
