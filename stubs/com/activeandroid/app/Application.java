/*
 * Stand-in for ActiveAndroid's app.Application (ActiveAndroid cannot be had from the registries
 * here): opens the database and creates the models' tables when the application starts.
 */
package com.activeandroid.app;

import com.activeandroid.Cache;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Cache.initialize(this);
    }

    @Override
    public void onTerminate() {
        Cache.dispose();
        super.onTerminate();
    }
}
