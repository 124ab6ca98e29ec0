package com.weldanex.foodnow.Map;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

/**
 * Distance in km from a branch (jid) to a delivery address, stored in ShippingDistances under the
 * address id, where RestaurantFunctions reads it; then the "ddc" local broadcast tells the summary
 * screen to recalculate.
 */
public class Directions {

    private Context context;
    private String addrid;
    private String jid;
    private LatLng origin;
    private LatLng destination;

    public Directions(Context context, String addrid, String restid, String jid, LatLng origin, LatLng destination) {
        this.context = context;
        this.addrid = addrid;
        this.jid = jid;
        this.origin = origin;
        this.destination = destination;
    }

    /**
     * No routing service is reachable here, so the distance is the straight line between the two
     * points (Location.distanceBetween), not the road distance.
     */
    public void download() {
        float[] results = new float[1];
        Location.distanceBetween(origin.latitude, origin.longitude, destination.latitude, destination.longitude, results);
        new ShippingDistances(context).addDistance(addrid, jid, results[0] / 1000.0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ddc"));
    }
}
