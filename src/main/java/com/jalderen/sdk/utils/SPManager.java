/*
 * Wraps one named preferences file opened in private mode, jalderen_sdk by default, with string
 * reads and string or boolean writes.
 */
package com.jalderen.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 封装；系统对每个文件名只保留一个 SharedPreferences 实例。
 */
public class SPManager {

    private static final String DEFAULT_NAME = "jalderen_sdk";
    private final SharedPreferences preferences;

    private SPManager(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SPManager getInstance(Context context) {
        return getInstance(context, DEFAULT_NAME);
    }

    /**
     * Returns a new wrapper on every call, and nothing is cached here.
     */
    public static SPManager getInstance(Context context, String name) {
        return new SPManager(context, name);
    }

    public String getString(String key) {
        // A missing key reads as the empty string, so callers cannot tell it from a stored empty
        // value.
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void put(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a failed disk
        // write is not reported to the caller.
        preferences.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
