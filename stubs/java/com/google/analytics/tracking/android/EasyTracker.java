// Stand-in for Google Analytics' EasyTracker (outside code that can't be had): only the members
// the app calls; it sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static EasyTracker sInstance;
    private static final Tracker sTracker = new Tracker();

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance() {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public static Tracker getTracker() {
        return sTracker;
    }

    public void setContext(Context context) {
    }

    public void activityStart(Activity activity) {
        Log.d("EasyTracker", "activityStart " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d("EasyTracker", "activityStop " + activity.getClass().getSimpleName());
    }
}
