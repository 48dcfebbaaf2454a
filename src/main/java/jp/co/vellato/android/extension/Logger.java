package jp.co.vellato.android.extension;

import android.util.Log;

/**
 * android.util.Log with one tag for the whole app. Debug lines are written only when logDebug is
 * true.
 */
public class Logger {
    public static String tag = "Logger";
    public static boolean logDebug = false;

    public static void d(String msg) {
        if (logDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
