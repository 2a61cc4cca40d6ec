/*
 * Writes the event text to the Android log at info level under one fixed tag.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

public class StatsLogger {

    private static final String TAG = "StatsLogger";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }
}
