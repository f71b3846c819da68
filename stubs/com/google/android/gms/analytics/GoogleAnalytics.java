/*
 * Stand-in for Google Analytics (play-services-analytics cannot be had from the registries here,
 * and its service is not reached): hands out a tracker and a logger that record nothing.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * configResId is ignored, while the library loads the tracker's settings from that resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public Logger getLogger() {
        return logger;
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
