/*
 * Stand-in for ActiveAndroid's util.Log (ActiveAndroid cannot be had from the registries here):
 * debug lines go to android.util.Log.
 */
package com.activeandroid.util;

public final class Log {
    private Log() {
    }

    public static int d(String tag, String msg) {
        // Logs every line, unlike ActiveAndroid's Log, which writes only after logging has been
        // enabled.
        return android.util.Log.d(tag, msg);
    }
}
