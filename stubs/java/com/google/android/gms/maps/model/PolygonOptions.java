// Stand-in for Google Play services maps' PolygonOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

    final List<LatLng> points = new ArrayList<>();

    /** Accepted; polygons of this map take no clicks. */
    public PolygonOptions clickable(boolean clickable) {
        return this;
    }

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    /** Accepted; nothing is drawn. */
    public PolygonOptions strokeWidth(float width) {
        return this;
    }
}
