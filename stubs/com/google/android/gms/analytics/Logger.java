// Stand-in for Google Analytics' Logger (Play services): logs nothing.
package com.google.android.gms.analytics;

public class Logger {
    public static final class LogLevel {
        public static final int WARNING = 2;
    }

    public void setLogLevel(int level) {
    }
}
