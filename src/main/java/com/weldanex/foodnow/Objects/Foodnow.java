/*
 * Groups a list of active restaurant ids, a map of Restaurant by key and the internal shipping
 * rates. The constructor starts each one empty rather than null, but the setters can replace them
 * with anything, including null. The getters return the held collections themselves, so a caller's
 * changes to them change this object.
 */
package com.weldanex.foodnow.Objects;

import com.weldanex.foodnow.FoodObjs.Restaurant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Foodnow {

    private List<String> activeRestaurants;
    private HashMap<String, Restaurant> restaurants;
    private ShippingRates internalShipping;

    public Foodnow(){
        activeRestaurants = new ArrayList<>();
        restaurants = new HashMap<>();
        internalShipping = new ShippingRates();
    }

    public List<String> getActiveRestaurants() {
        return activeRestaurants;
    }

    public void setActiveRestaurants(List<String> activeRestaurants) {
        this.activeRestaurants = activeRestaurants;
    }

    public HashMap<String, Restaurant> getRestaurants() {
        return restaurants;
    }

    public void setRestaurants(HashMap<String, Restaurant> restaurants) {
        this.restaurants = restaurants;
    }

    public ShippingRates getInternalShipping() {
        return internalShipping;
    }

    public void setInternalShipping(ShippingRates internalShipping) {
        this.internalShipping = internalShipping;
    }
}
