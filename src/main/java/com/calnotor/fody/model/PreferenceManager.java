/*
 * Lazily creates one shared wrapper around the private SharedPreferences file "Fody". The wrapper
 * offers typed save and load methods. Only the Context from the first sharedManager call is used,
 * and later contexts are ignored. Each save commits right away.
 */
package com.calnotor.fody.model;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    private static final String PREF_KEY = "Fody";
    private static PreferenceManager sharedInstance;
    SharedPreferences preferences;
    public static PreferenceManager sharedManager(Context context){
        if(sharedInstance==null){
            sharedInstance = new PreferenceManager(context);
        }

        return sharedInstance;
    }

    private PreferenceManager(Context context){
        preferences = context.getSharedPreferences(PREF_KEY,
                Context.MODE_PRIVATE);
    }

    public void saveIntValue(String key, int value){
        // commit writes synchronously and returns whether it succeeded; that result is dropped
        // here.
        preferences.edit().putInt(key, value).commit();
    }

    public void saveFloatValue(String key, float value){
        preferences.edit().putFloat(key, value).commit();
    }

    public float loadFloatValue(String key, float defaultVal){
        return preferences.getFloat(key, defaultVal);
    }

    /**
     * Returns -1 when the key is missing, so a stored -1 cannot be told apart from an absent
     * value.
     */
    public int loadIntValue(String key){
        return preferences.getInt(key, -1);
    }

    public int loadIntValue(String key, int defaultVal){
        return preferences.getInt(key, defaultVal);
    }

    public void saveBooleanValue(String key, boolean value){
        preferences.edit().putBoolean(key, value).commit();
    }

    public boolean loadBooleanValue(String key, boolean defaultVal){
        return preferences.getBoolean(key, defaultVal);
    }

}
