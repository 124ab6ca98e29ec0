// Stand-in for the device's geocoding backend behind android.location.Geocoder (a shadow): it knows the
// addresses a run or test gives it, finds them by name and answers a point with the nearest one.
package com.weldanex.foodnow;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(Geocoder.class)
public class GeocoderBackend {

    private static final Map<String, Address> addresses = new LinkedHashMap<>();

    /** The address is found by this name (any case) and by points near it. */
    public static void add(String name, Address address) {
        addresses.put(name.toLowerCase(), address);
    }

    @Resetter
    public static void reset() {
        addresses.clear();
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        Address address = addresses.get(name.toLowerCase());
        if (address != null && maxResults > 0) found.add(address);
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        float[] distance = new float[1];
        float best = Float.MAX_VALUE;
        for (Address address : addresses.values()) {
            Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), distance);
            if (distance[0] < best && maxResults > 0) {
                best = distance[0];
                found.clear();
                found.add(address);
            }
        }
        return found;
    }
}
