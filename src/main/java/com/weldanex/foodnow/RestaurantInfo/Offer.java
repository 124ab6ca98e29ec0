package com.weldanex.foodnow.RestaurantInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One promotion of a restaurant, read by Gson from the restaurant's "offers".
 * key: "21" (2x1), "32" (3x2), "2n" (discount on the second unit) or "di" (discount).
 * days: bit 2^DAY_OF_WEEK for each day it runs (Sunday 2 ... Saturday 128), read as a byte so
 * that Saturday's bit matches the (byte) masks of OfferFunctions; all days is 254.
 * extra: "perc|10" or "cash|50", "" when unused.
 * triggerList: menu ids or meal ids the offer applies to.
 */
public class Offer {

    private String id = "";
    private String key = "";
    private byte days;
    private String extra = "";
    private List<String> triggerList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public byte getDays() {
        return days;
    }

    public String getExtra() {
        return extra;
    }

    public List<String> getTriggerList() {
        return triggerList;
    }
}
