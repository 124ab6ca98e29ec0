// Stand-in for the Tray library's AppPreferences: values kept as strings in the app's SharedPreferences.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Writes go through apply() to this process's SharedPreferences, unlike Tray's multi-process
 * provider storage.
 */
public class AppPreferences {

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("tray", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = preferences.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getInt(String key, int defaultValue) {
        String value = preferences.getString(key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
