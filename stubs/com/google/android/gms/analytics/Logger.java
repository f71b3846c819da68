/* Stand-in for Google Analytics' Logger (see GoogleAnalytics): keeps its level only. */
package com.google.android.gms.analytics;

public class Logger {
    public static class LogLevel {
        public static final int VERBOSE = 0;
    }

    /**
     * The level is dropped, not kept, unlike the library's logger.
     */
    public void setLogLevel(int level) {
    }
}
