/*
 * Answers schedule questions about restaurants and picks the nearest jid for a service. Schedules
 * come from the shared Vars.scheduleHashMap cache, or are loaded from Preferences and cached
 * there. Each day's list holds an opening time and then a closing time as "H:M". opensToday and
 * willOpensAt read the day in Vars.currentwebday, while mustBeOpen uses the device weekday unless
 * sync is requested. mustBeOpen also keeps its results for each instance in onlineRest.
 */
package com.weldanex.foodnow.RestaurantInfo;

import android.content.Context;
import android.location.Location;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.FoodObjs.Restaurant;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Utils;
import com.weldanex.foodnow.Vars;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class RestaurantInfo {
    private Preferences preferences;
    /**
     * Last open or closed result per restaurant id for this instance. A stored true lets later
     * non-sync mustBeOpen calls return early without reading the schedule.
     */
    private HashMap<String, Boolean> onlineRest = new HashMap<>();

    public RestaurantInfo(Context context) {
        preferences = new Preferences(context);
    }

    /**
     * True when the web day's entry has opening and closing hours that differ. Minutes are
     * ignored, so 10:00 to 10:45 counts as not opening, while 10:00 to 11:00 counts as opening. A
     * missing or incomplete restaurant, or an empty schedule, gives false.
     */
    public boolean opensToday(String rid) {
        //opens that day, maybe doesnt open so later
        boolean opens = false;
        Schedule sch = Vars.scheduleHashMap.get(rid);

        if (sch == null) {
            Restaurant restaurant = preferences.getRestaurant(rid);
            if (restaurant != null && restaurant.isComplete()) {
                sch = restaurant.getSchedule();
                if (sch != null && sch.getSchedule().size() > 0) {
                    Vars.scheduleHashMap.put(rid, sch);
                } else {
                    return false;
                }
            }
        }

        String daykey = getKeyByDayOfWeek(Vars.currentwebday);

        if (sch != null && sch.getSchedule() != null) {

            if (sch.getSchedule().containsKey(daykey)) {

                List<String> list = sch.getSchedule().get(daykey);


                if (list.size() >= 2) {

                    int oh = 0;
                    int ch = 0;

                    // The opening part must split into exactly two pieces and the closing part
                    // into at least two; otherwise that hour stays 0.
                    String[] aux = list.get(0).split(Pattern.quote(":"));
                    if (aux.length == 2) {
                        oh = Integer.parseInt(aux[0]);
                    }

                    aux = list.get(1).split(Pattern.quote(":"));
                    if (aux.length >= 2) {
                        ch = Integer.parseInt(aux[0]);
                    }

                    if (oh != ch) {
                        opens = true;
                    }
                }
            }
        }

        return opens;
    }

    /**
     * Returns the web day's opening entry as stored while the device's current time is still
     * before it, else an empty string. The day comes from Vars.currentwebday, but the time comes
     * from the device clock.
     */
    public String willOpensAt(String rid) {

        Schedule sch = null;
        String res = "";

        if (Vars.scheduleHashMap.containsKey(rid)) {
            sch = Vars.scheduleHashMap.get(rid);
        }


        if (sch == null) {

            Restaurant restaurant = preferences.getRestaurant(rid);
            if (restaurant != null) {
                if (restaurant.getSchedule() != null) {


                    sch = preferences.getRestaurant(rid).getSchedule();
                    if (sch != null && sch.getSchedule().size() > 0) {
                        Vars.scheduleHashMap.put(rid, sch);
                    } else {
                        return res;
                    }
                }
            }
        }


            String daykey = getKeyByDayOfWeek(Vars.currentwebday);
            if (sch != null && sch.getSchedule() != null && sch.getSchedule().containsKey(daykey)) {

                List<String> list = sch.getSchedule().get(daykey);

                if (list.size() >= 2) {

                    // With these defaults, an opening entry not in H:M form counts as later than
                    // any time of day, so the raw entry is returned.
                    int oh = 24;
                    int om = 59;

                    String[] aux = list.get(0).split(Pattern.quote(":"));
                    if (aux.length == 2) {
                        oh = Integer.parseInt(aux[0]);
                        om = Integer.parseInt(aux[1]);
                    }

                    Calendar calendar = Calendar.getInstance();
                    int currh = calendar.get(Calendar.HOUR_OF_DAY);
                    int currm = calendar.get(Calendar.MINUTE);

                    // Example: with an opening of 12:30, the time 12:10 returns "12:30", while
                    // 12:30 or later returns an empty string.
                    if ((currh < oh) || (currh == oh && currm < om)) {

                        res = list.get(0);
                    }
                }
            }

        return res;
    }

    /**
     * Empty or null ids, and ids marked false in Vars.operativeRestaurants, are closed. With
     * shouldBeSync, the id must also be in the main menu order and the day comes from
     * Vars.currentwebday. An open window then only counts while Vars.syncTime is true.
     */
    public boolean mustBeOpen(String rid, boolean shouldBeSync) {
        if (rid == null || rid.equals("")) {
            return false;
        }
        if (Vars.operativeRestaurants.containsKey(rid) && !Vars.operativeRestaurants.get(rid)) {
            return false;
        }

        // A cached true is reused only by non-sync calls; sync calls always recompute because of
        // their extra checks.
        if (onlineRest != null && onlineRest.containsKey(rid) && onlineRest.get(rid) && !shouldBeSync) {
            return true;
        }

        Schedule sch = Vars.scheduleHashMap.get(rid);

        if (sch == null || sch.getSchedule() == null) {

            // Without a cached schedule, the restaurant must be stored, complete and have a
            // schedule, or it is closed. A usable schedule goes into the shared cache.
            Restaurant restaurant = preferences.getRestaurant(rid);
            if (restaurant != null && restaurant.isComplete()) {
                sch = restaurant.getSchedule();

                if (sch == null || sch.getSchedule() == null) {
                    return false;
                }

                Vars.scheduleHashMap.put(rid, sch);

            } else {
                return false;
            }
        }

        Calendar calendar = Calendar.getInstance();
        // Calendar numbers the days from 1 for Sunday to 7 for Saturday, which is the numbering
        // getKeyByDayOfWeek expects.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        String daykey = getKeyByDayOfWeek(day);


        if (shouldBeSync) {

            boolean isSharedRestaurant = preferences.getMainMenu().getOrder().contains(rid);

            if (!isSharedRestaurant) {
                return false;
            }

            day = Vars.currentwebday;
            daykey = getKeyByDayOfWeek(day);
        }

        if (sch != null && sch.getSchedule() != null && sch.getSchedule().containsKey(daykey)) {

            List<String> list = sch.getSchedule().get(daykey);


            if (list.size() >= 2) {

                // A malformed opening entry keeps 24:59, and a malformed closing entry keeps 0:00.
                // Either way the window never matches, because the current hour is at most 23.
                int oh = 24;
                int om = 59;

                int ch = 0;
                int cm = 0;

                String[] aux = list.get(0).split(Pattern.quote(":"));
                if (aux.length == 2) {
                    oh = Integer.parseInt(aux[0]);
                    om = Integer.parseInt(aux[1]);
                }

                aux = list.get(1).split(Pattern.quote(":"));
                if (aux.length >= 2) {
                    ch = Integer.parseInt(aux[0]);
                    cm = Integer.parseInt(aux[1]);
                    // A closing time before the opening time, such as 00:00 after an evening
                    // opening, falls on the next day, so today's window runs until midnight.
                    if (ch < oh || (ch == oh && cm < om)) {
                        ch += 24;
                    }
                }

                int currh = calendar.get(Calendar.HOUR_OF_DAY);
                int currm = calendar.get(Calendar.MINUTE);

                // Example: opening 20:00 and closing 01:30 becomes a close of 25:30. At 23:10, 23
                // > 20 and 23 < 25 hold, so it is open. At 00:30 the hour 0 is not after 20, so it
                // counts as closed.
                if ((currh > oh || (currh == oh && currm >= om)) && (currh < ch || (currh == ch && currm < cm))) {

                    if (shouldBeSync) {
                        if (Vars.syncTime) {
                            onlineRest.put(rid, true);
                            return true;

                        } else {
                            // Here the method returns false without recording anything in
                            // onlineRest.
                            return false;
                        }
                    } else {

                        onlineRest.put(rid, true);
                        return true;
                    }
                }
            }
        }


        // Every path that reaches this point records a closed result, including a missing day key
        // or a list with fewer than two entries.
        onlineRest.put(rid, false);
        return false;
    }

    /**
     * Any number outside 1 to 7 gives an empty key.
     */
    private String getKeyByDayOfWeek(int day) {

        String key = "";

        switch (day) {
            case 1:
                key = Def.key_sunday;
                break;
            case 2:
                key = Def.key_monday;
                break;
            case 3:
                key = Def.key_tuesday;
                break;
            case 4:
                key = Def.key_wednesday;
                break;
            case 5:
                key = Def.key_thursday;
                break;
            case 6:
                key = Def.key_friday;
                break;
            case 7:
                key = Def.key_saturday;
                break;
        }

        return key;
    }

    /**
     * Returns null when the restaurant is not open, and an empty string when it is open but not
     * found in Preferences. Otherwise it returns the only jid or the one nearest the service
     * address, which is null if no jid has a parseable position.
     */
    public String selectRestaurant(Service service) {
        String jid = null;
        String rid = service.getRestaurant();


        if (mustBeOpen(rid, false)) {

            Restaurant restaurant = preferences.getRestaurant(rid);
            if (restaurant != null) {

                if (restaurant.getJids().keySet().size() == 1) {
                    for (String key : new ArrayList<>(restaurant.getJids().keySet())) {
                        jid = key;
                        break;
                    }
                } else {


                    double latitude = Utils.doubleValue(service.getAddress().getLatitude());
                    double longitude = Utils.doubleValue(service.getAddress().getLongitude());

                    Location destinationLocation = new Location("fused");
                    destinationLocation.setLatitude(latitude);
                    destinationLocation.setLongitude(longitude);


                    HashMap<String, Location> locationMap = new HashMap<>();

                    for (String key : restaurant.getJids().keySet()) {
                        // Spaces are removed before splitting, so "40.4, -3.7" splits into the
                        // same parts as "40.4,-3.7". Values without exactly one comma are skipped.
                        String latlong = restaurant.getJids().get(key).replace(" ", "");
                        String[] llsplit = latlong.split(Pattern.quote(","));
                        if (llsplit.length == 2) {

                            double resLatitude = Utils.doubleValue(llsplit[0]);
                            double resLongitude = Utils.doubleValue(llsplit[1]);

                            Location resLocation = new Location("fused");
                            resLocation.setLatitude(resLatitude);
                            resLocation.setLongitude(resLongitude);
                            locationMap.put(key, resLocation);
                        }
                    }
                    jid = getNearestRestaurant(destinationLocation, locationMap);
                }
            } else {
                jid = "";
            }
        }

        return jid;
    }

    /**
     * Linear search for the smallest distance. The -1 start means nothing has been seen yet, since
     * distances are never negative. Ties keep the first key in HashMap order: 5, 3, 8 gives the
     * key with 3. An empty map gives null.
     */
    private String getNearestRestaurant(Location destinationLocation, HashMap<String, Location> locationMap) {

        HashMap<String, Float> distances = new HashMap<>();

        for (String key : locationMap.keySet()) {
            float distance = destinationLocation.distanceTo(locationMap.get(key));
            distances.put(key, distance);
        }

        float shorterDistance = -1;
        String jid = null;


        for (String key : distances.keySet()) {
            if (shorterDistance == -1) {

                shorterDistance = distances.get(key);
                jid = key;

            } else {
                if (shorterDistance > distances.get(key)) {
                    shorterDistance = distances.get(key);
                    jid = key;
                }
            }

        }

        return jid;
    }

}
