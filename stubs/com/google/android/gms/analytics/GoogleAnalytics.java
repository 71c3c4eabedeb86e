// Stand-in for Google Analytics' GoogleAnalytics (Play services): records and sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Settings here are ignored, unlike Google Analytics, which applies them.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public void setDryRun(boolean dryRun) {
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
