/*
 * Holds one eagerly created instance and reads the app's version from the package manager on each
 * call.
 */
package com.calnotor.fody.model;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * App-wide facts that screens read.
 */
public class Model {
    private static final Model instance = new Model();

    public static Model getInstance() {
        return instance;
    }

    /**
     * The package's versionName, or null when the package cannot be read.
     */
    public String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Callers must handle null; a failed lookup of the app's own package is the only
            // failure caught.
            return null;
        }
    }
}
