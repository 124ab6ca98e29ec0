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

    private String read(String fileName) {
        String result = "";

        try {
            result = appPreferences.getString(fileName, "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public void remove(String fileName) {
        try {
            appPreferences.remove(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean read(String fileName, boolean defaultValue) {
        boolean result = defaultValue;

        try {
            result = appPreferences.getBoolean(fileName, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private void write(String fileName, boolean stringToStore) {
        try {
            appPreferences.put(fileName, stringToStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int read(String fileName, int defaultValue) {
        int result = defaultValue;

        try {
            result = appPreferences.getInt(fileName, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private void write(String fileName, int stringToStore) {
        try {
            appPreferences.put(fileName, stringToStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
