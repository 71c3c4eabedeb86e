// Stand-in for Google Analytics' Tracker (Play services): records and sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setScreenName(String screenName) {
    }
}
