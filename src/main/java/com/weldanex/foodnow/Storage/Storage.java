/*
 * Wraps a Tray AppPreferences store with typed read and write overloads for strings, booleans and
 * ints, plus a public remove. Every call catches any exception and prints its stack trace, so a
 * failed write is lost without notice and a failed read returns the fallback value.
 */
package com.weldanex.foodnow.Storage;

import android.content.Context;

import net.grandcentrix.tray.AppPreferences;

public class Storage {
    private Context context;
    private AppPreferences appPreferences;

    public Storage(Context mContext) {
        context = mContext;
        appPreferences = new AppPreferences(mContext);
    }

    private void write(String key, String stringToStore) {
        try {
            appPreferences.put(key, stringToStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string both when the key is missing and when the lookup throws, so a caller
     * cannot tell the two cases apart.
     */
    private String read(String key) {
        String result = "";

        try {
            result = appPreferences.getString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public void remove(String key) {
        try {
            appPreferences.remove(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from defaultValue, so the caller's fallback is returned both for an absent key and
     * when getBoolean throws.
     */
    private boolean read(String key, boolean defaultValue) {
        boolean result = defaultValue;

        try {
            result = appPreferences.getBoolean(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private void write(String key, boolean value) {
        try {
            appPreferences.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fallback rule as the boolean read: a missing key or any exception yields defaultValue.
     */
    private int read(String key, int defaultValue) {
        int result = defaultValue;

        try {
            result = appPreferences.getInt(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private void write(String key, int value) {
        try {
            appPreferences.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
