/*
 * Holds three String-keyed maps: Boolean flags in enabled and Integer values in min and max. Each
 * getter returns the live map, so edits made through it change this object. Each setter replaces
 * the whole map.
 */
package com.weldanex.foodnow.Objects;

import java.util.HashMap;

public class PaymentMethod {
    private HashMap<String, Boolean> enabled = new HashMap<>();
    private HashMap<String, Integer> min = new HashMap<>();
    private HashMap<String, Integer> max = new HashMap<>();

    public HashMap<String, Boolean> getEnabled() {
        return enabled;
    }

    public void setEnabled(HashMap<String, Boolean> enabled) {
        this.enabled = enabled;
    }

    public HashMap<String, Integer> getMin() {
        return min;
    }

    public void setMin(HashMap<String, Integer> min) {
        this.min = min;
    }

    public HashMap<String, Integer> getMax() {
        return max;
    }

    public void setMax(HashMap<String, Integer> max) {
        this.max = max;
    }
}
