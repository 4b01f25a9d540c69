// Stand-in for Google Analytics v2's GoogleAnalytics: settings are accepted and dropped.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Ignored; Google Analytics v2 turns on its debug logging with this call.
     */
    public void setDebug(boolean debug) {
    }
}
