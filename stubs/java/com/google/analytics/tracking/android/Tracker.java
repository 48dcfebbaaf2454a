// Stand-in for Google Analytics' Tracker (outside code that can't be had): sendEvent only logs.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    Tracker() {
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.d("Tracker", "event " + category + "/" + action + "/" + label + "/" + value);
    }
}
