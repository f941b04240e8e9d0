package com.quarinix.tool.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's single preferences file. Missing values read as "".
 */
public class SharedPreferencesHelper {
    private static SharedPreferencesHelper instance;

    private final Context appContext;
    private final SharedPreferences preferences;

    private SharedPreferencesHelper(Context appContext) {
        this.appContext = appContext;
        preferences = appContext.getSharedPreferences("quarinix_tool", Context.MODE_PRIVATE);
    }

    /**
     * One instance per application. A new application object (a new process) gets a new instance
     * instead of the preferences of the old one.
     */
    public static synchronized SharedPreferencesHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new SharedPreferencesHelper(appContext);
        }
        return instance;
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
