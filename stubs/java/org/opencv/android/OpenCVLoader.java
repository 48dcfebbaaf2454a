// Stand-in for OpenCV's Android loader (outside code that can't be had): initDebug loads the
// native library of the org.openpnp:opencv jar on the class path, once.
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {
    private static boolean sLoaded = false;

    /**
     * Loads OpenCV's native library; true when it is loaded.
     */
    public static synchronized boolean initDebug() {
        if (!sLoaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                sLoaded = true;
            } catch (Throwable t) {
                Log.e("OpenCVLoader", "Failed to load OpenCV", t);
            }
        }
        return sLoaded;
    }
}
