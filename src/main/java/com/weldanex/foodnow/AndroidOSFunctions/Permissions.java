/*
 * Answers whether runtime permissions are held and asks for them through ActivityCompat. Every
 * check goes through isGranted against the held Context; the two request methods cast it to
 * Activity, and the user's answer comes back to that Activity's onRequestPermissionsResult under
 * the Def request code passed here.
 */
package com.weldanex.foodnow.AndroidOSFunctions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.weldanex.foodnow.Def;

/**
 * Checks and requests runtime permissions. The context must be an Activity to request.
 */
public class Permissions {

    private Context context;

    public Permissions(Context context) {
        this.context = context;
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasLocationPermission() {
        // Either fine or coarse location is enough to count as granted.
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public boolean hasReadWriteExternalStoragePermission() {
        // Both storage permissions must be granted; only one gives false.
        return isGranted(Manifest.permission.READ_EXTERNAL_STORAGE) && isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void requestPermissionReadWriteExternalStorage() {
        // Both storage permissions are asked in one request, answered under
        // REQUEST_CODE_ASK_PERMISSION_EXTERNALSTORAGE.
        ActivityCompat.requestPermissions((Activity) context,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                Def.REQUEST_CODE_ASK_PERMISSION_EXTERNALSTORAGE);
    }

    public boolean hasSmsReceivePermissions() {
        return isGranted(Manifest.permission.RECEIVE_SMS);
    }

    public void requestPermissionSms() {
        // Same flow for RECEIVE_SMS alone, answered under REQUEST_CODE_ASK_PERMISSION_SMS.
        ActivityCompat.requestPermissions((Activity) context,
                new String[]{Manifest.permission.RECEIVE_SMS},
                Def.REQUEST_CODE_ASK_PERMISSION_SMS);
    }
}
