// Stand-in for Google Play services maps' MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    String title;

    /** Accepted; markers of this map cannot be dragged. */
    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
