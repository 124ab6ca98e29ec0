// Stand-in for Google Play services' LocationRequest: the settings are accepted; the stand-in hands on one fix.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public void setInterval(long millis) {
    }

    public void setFastestInterval(long millis) {
    }

    public void setPriority(int priority) {
    }
}
