/*
 * Small helpers over system services reached through the held Context: whether the GPS provider is
 * on, showing or hiding the soft keyboard for a view, and a log timestamp that simply delegates to
 * Utils.
 */
package com.weldanex.foodnow.AndroidOSFunctions;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.weldanex.foodnow.Utils;

public class OSFunctions {

    private Context context;

    public OSFunctions(Context context) {
        this.context = context;
    }

    public boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS off instead of throwing.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Shows the keyboard for the view, or with show false hides it from the view's window.
     */
    public void showSoftKeyboard(View view, boolean show) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {
            return;
        }
        if (show) {
            // Focus comes first because showSoftInput only acts on the view that has input focus.
            view.requestFocus();
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding goes by the window token, so it works even if the view no longer has focus;
            // flags 0 add no hide conditions.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * yyMMddHHmmss, 12 characters.
     */
    public String getDateForLog() {
        return Utils.getDateForLog();
    }
}
