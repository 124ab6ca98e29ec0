/*
 * Bundles five String-keyed maps: zone holds lists of Doubles, feemap holds strings, and rate,
 * factors and optionals hold Doubles. The constructor starts each as an empty map, so getters
 * return non-null unless a setter stored null. Getters return the live map, so changes made
 * through them are visible here.
 */
package com.weldanex.foodnow.Objects;

import java.util.HashMap;
import java.util.List;

public class ShippingRates {
    private HashMap<String, List<Double>> zone;
    private HashMap<String, String> feemap;
    private HashMap<String, Double> rate;
    private HashMap<String, Double> factors;
    private HashMap<String, Double> optionals;

    /**
     * Empty maps rather than null let callers iterate or put without checking first.
     */
    public ShippingRates(){
        this.zone = new HashMap<>();
        this.feemap = new HashMap<>();
        this.rate = new HashMap<>();
        this.factors = new HashMap<>();
        this.optionals = new HashMap<>();
    }

    public HashMap<String, List<Double>> getZone() {
        return zone;
    }

    public void setZone(HashMap<String, List<Double>> zone) {
        this.zone = zone;
    }

    public HashMap<String, String> getFeemap() {
        return feemap;
    }

    public void setFeemap(HashMap<String, String> feemap) {
        this.feemap = feemap;
    }

    public HashMap<String, Double> getRate() {
        return rate;
    }

    public void setRate(HashMap<String, Double> rate) {
        this.rate = rate;
    }

    public HashMap<String, Double> getFactors() {
        return factors;
    }

    public void setFactors(HashMap<String, Double> factors) {
        this.factors = factors;
    }

    public HashMap<String, Double> getOptionals() {
        return optionals;
    }

    public void setOptionals(HashMap<String, Double> optionals) {
        this.optionals = optionals;
    }
}
