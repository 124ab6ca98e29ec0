/*
 * Picks which jid of a restaurant should serve a delivery address. With one jid it is returned
 * directly. Otherwise each jid's "lat,lng" string becomes a Location, and the two nearest in a
 * straight line are kept. Stored shipping distances from ShippingDistances then decide between
 * them, and the winner is recorded in Vars.selectedClient under the restaurant id. If any of those
 * distances is missing, Directions downloads are started for the candidates and no jid is
 * returned.
 */
package com.weldanex.foodnow.RestaurantInfo;

import android.content.Context;
import android.location.Location;

import com.weldanex.foodnow.FoodObjs.Restaurant;
import com.weldanex.foodnow.Map.Directions;
import com.weldanex.foodnow.Map.ShippingDistances;
import com.weldanex.foodnow.Service.ServiceFunctions;
import com.weldanex.foodnow.Utils;
import com.weldanex.foodnow.Vars;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class RestaurantFunctions {

    /**
     * Passed to RestaurantInfo, ShippingDistances, ServiceFunctions and Directions, which all take
     * it.
     */
    private Context context;

    public RestaurantFunctions(Context context) {
        this.context = context;
    }

    /**
     * Returns the chosen jid, or null when no jid has a parseable position or when the choice
     * waits on directions. A restaurant with zero jids takes the multi-jid branch, ends with an
     * empty map and gets null.
     */
    public String selectRestaurant(String addrid, Restaurant restaurant, LatLng destinationLatLng) {
        String res=null;

        if (restaurant.getJids().size() == 1) {
            // the "for" is useful if there is just one jid in the restaurant for getting it very fast
            for (String jid : restaurant.getJids().keySet()) {
                res = jid;
            }
        } else {

            Location dstLocation = getLocation(destinationLatLng);
            HashMap<String, Location> locationMap = new HashMap<>();

            // A fresh RestaurantInfo is built for each call, so its per-instance cache starts
            // empty. Whichever way the check goes, the positions of every jid with parseable
            // coordinates are collected.
            boolean opens = (new RestaurantInfo(context)).mustBeOpen(restaurant.getId(), true);

            if (opens) {
                //open right now, collect the locations of its jids
                if (restaurant.getJids().size() == 1) {
                    for (String key : new ArrayList<>(restaurant.getJids().keySet())) {

                        if (restaurant.getJids().containsKey(key)) {

                            LatLng resLatLng = getLatLngByString(restaurant.getJids().get(key));
                            Location resLocation = getLocation(resLatLng);
                            locationMap.put(key, resLocation);
                        }
                        break;
                    }
                } else {
                    for (String key : restaurant.getJids().keySet()) {
                        LatLng resLatLng = getLatLngByString(restaurant.getJids().get(key));
                        // A jid value that isn't exactly two comma-separated parts gives null and
                        // is left out of the comparison.
                        if (resLatLng != null) {
                            Location resLocation = getLocation(resLatLng);
                            locationMap.put(key, resLocation);
                        }
                    }
                }
            } else {
                //not open right now, collect the locations of every jid
                for (String key : restaurant.getJids().keySet()) {
                    LatLng resLatLng = getLatLngByString(restaurant.getJids().get(key));
                    if (resLatLng != null) {
                        Location resLocation = getLocation(resLatLng);
                        locationMap.put(key, resLocation);
                    }
                }
            }

            //assign the restaurant to the nearest spot

            if (locationMap.size() > 0) {
                res = getNearestRestaurant(addrid, restaurant.getId(), dstLocation, locationMap);
            }
        }

        return res;

    }

    /**
     * Ranks the candidates by straight-line distance in metres from Location.distanceTo and keeps
     * the nearest two. It then chooses between them by stored shipping distance. Returns null when
     * directions had to be requested instead.
     */
    private String getNearestRestaurant(String addrid, String restid, Location destinationLocation, HashMap<String, Location> locationMap) {

        HashMap<String, Float> distances = new HashMap<>();

        for (String key : locationMap.keySet()) {
            float distance = destinationLocation.distanceTo(locationMap.get(key));
            distances.put(key, distance);
        }

        List<Float> shorterDistances = new ArrayList<>();
        List<String> nearJids = new ArrayList<>();

        // Each key is inserted at its place in ascending order, after any equal distance, so
        // the list holds every distance sorted. Example: distances 5, 3, 8, 1 in iteration order
        // give [1, 3, 5, 8].
        for (String key : distances.keySet()) {
            if (shorterDistances.size() == 0) {

                shorterDistances.add(distances.get(key));
                nearJids.add(key);

            } else {
                int i = 0;
                while (i < shorterDistances.size() && shorterDistances.get(i) <= distances.get(key)) {
                    i++;
                }
                shorterDistances.add(i, distances.get(key));
                nearJids.add(i, key);
            }
        }

        String jid = null;

        if (shorterDistances.size()>0) {

            //keep only the two nearest restaurants
            while(shorterDistances.size()>2) {

                shorterDistances.remove(shorterDistances.size()-1);
                nearJids.remove(nearJids.size()-1);
            }

            ShippingDistances shippingDistances = new ShippingDistances(context);

            // A stored distance of -1 marks an address and jid pair with nothing stored yet. One
            // such pair is enough to skip the stored comparison.
            boolean allDistances = true;

            for (String njid : nearJids) {
                Double elapsed = shippingDistances.getDistance(addrid, njid);
                if (elapsed == -1) {
                    allDistances = false;
                    break;
                }
            }

            if (allDistances) {

                ServiceFunctions serviceFunctions = new ServiceFunctions(context);

                if (nearJids.size() == 2) {
                    double elapsed1 = shippingDistances.getDistance(addrid, nearJids.get(0));
                    double elapsed2 = shippingDistances.getDistance(addrid, nearJids.get(1));

                    // Only a strictly smaller first distance picks the first candidate, so ties go
                    // to the second. Example: 4.2 against 3.9 picks the second, and 3.0 against
                    // 3.0 also picks the second.
                    if (elapsed1 < elapsed2) {
                        jid = nearJids.get(0);
                        Vars.selectedClient.put(restid, jid);
                    } else {
                        jid = nearJids.get(1);
                        Vars.selectedClient.put(restid, jid);
                    }

                } else {
                    // Only one candidate had a parseable position, so it wins without comparison.
                    jid = nearJids.get(0);
                    Vars.selectedClient.put(restid, jid);
                }


            } else {

                // jid stays null on this path, so selectRestaurant returns null.
                requestGoogleDirections(addrid, nearJids, restid, locationMap, destinationLocation);
            }
        }


        return jid;
    }



    /**
     * Starts one Directions download per candidate, from the jid's position to the destination.
     * The address id, restaurant id and jid are passed along with the positions, and nothing is
     * returned.
     */
    private void requestGoogleDirections(String addrid, List<String> nearJids, String restid, HashMap<String, Location> allJids, Location destLocation) {


        for (String jid : nearJids) {
            Location jidLocation = allJids.get(jid);
            LatLng jidLatLng = getLatLng(jidLocation);
            LatLng destLatLng = getLatLng(destLocation);

            Directions directions = new Directions(context, addrid, restid, jid, jidLatLng, destLatLng);
            directions.download();

        }

    }

    /**
     * Wraps a LatLng in a Location so distanceTo can measure between points; the provider name is
     * only a label.
     */
    private Location getLocation(LatLng latLng) {
        Location location = new Location("fused");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);

        return location;
    }

    private LatLng getLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Straight-line distance in kilometres, rounded up: 2300 m gives 2.3 and then 3.0. Any
     * exception leaves the -1 default.
     */
    private double getDistance(LatLng restLatLng, LatLng userLatLng) {
        double distance = -1;

        try {

            Location resLocation = new Location("fused");
            resLocation.setLatitude(restLatLng.latitude);
            resLocation.setLongitude(restLatLng.longitude);
            Location userLocation = new Location("fused");
            userLocation.setLatitude(userLatLng.latitude);
            userLocation.setLongitude(userLatLng.longitude);

            distance = resLocation.distanceTo(userLocation) / 1000;
            distance = Math.ceil(distance);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return distance;
    }

    /**
     * Both parts go through Utils.doubleValue and are unboxed into the LatLng constructor.
     */
    public LatLng getLatLngByString(String slat, String slng) {


        Double lat = Utils.doubleValue(slat);
        Double lng = Utils.doubleValue(slng);

        return new LatLng(lat, lng);
    }

    /**
     * Needs exactly one comma: "40.4,-3.7" gives a LatLng, while "40.4" or a value with three
     * parts gives null.
     */
    private LatLng getLatLngByString(String slatlng) {

        LatLng resLatLng=null;

        String[] latlng = slatlng.split(Pattern.quote(","));

        if (latlng.length==2) {

            resLatLng = getLatLngByString(latlng[0], latlng[1]);
        }

        return resLatLng;
    }
}
