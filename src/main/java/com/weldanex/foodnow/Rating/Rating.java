package com.weldanex.foodnow.Rating;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The scores a user gave to one service: rating key (or meal) to 1..5, in the order they were
 * put. date is yyMMddHHmmss.
 */
public class Rating {

    private String sid;
    private String date;
    private LinkedHashMap<String, Integer> rate = new LinkedHashMap<>();

    public Rating(String sid, String date) {
        this.sid = sid;
        this.date = date;
    }

    public void putRate(String key, int value) {
        rate.put(key, value);
    }

    public String getSid() {
        return sid;
    }

    public String getDate() {
        return date;
    }

    public Map<String, Integer> getRate() {
        return rate;
    }
}
