package com.weldanex.foodnow.Objects;

import java.util.HashMap;
import java.util.List;

/**
 * dist is the farthest distance served. rates maps a minimum subtotal, written as a decimal
 * string, to a list of coefficients.
 */
public class Shipping {

    HashMap<String, List<Double>> rates;
    Double dist;

    public Shipping(){
        super();
        this.rates = new HashMap<>();
        this.dist = 0.0;
    }

    /**
     * Retrieves the rates
     * @return rates
     */
    public HashMap<String, List<Double>> getRates(){
        if(this.rates == null){
            this.rates = new HashMap<>();
        }
        return this.rates;
    }

    /**
     * Sets the rates
     * @param rates to be written down
     */
    public void setRates(HashMap<String, List<Double>> rates){
        this.rates = rates;
    }

    /**
     * Get maximum distance
     * @return the maximum allowed distance
     */
    public Double getDist(){
        return this.dist;
    }

    /**
     * Sets maximum distance
     * @param maxDist to define the farthest location
     */
    public void setDist(Double maxDist){
        this.dist = maxDist;
    }

    /**
     * @param distance distance between restaurant and location
     * @param subtotal total price of items
     * @return shipping rate, -1 no service
     */
    public int getRate(Double distance, Double subtotal){
        /*If max distance exceeds the limit return -1*/
        if(distance > this.dist){
            return -1;
        }
        /*Min order fee*/
        String fee = null;
        // Keys are parsed on every call, so a non-numeric key throws NumberFormatException. The
        // highest minimum the subtotal reaches wins.
        for(String min:this.rates.keySet()){
            Double minDouble = Double.parseDouble(min);
            if(subtotal >= minDouble && (fee == null || minDouble > Double.parseDouble(fee))){
                fee = min;
            }
        }
        // A subtotal below every minimum means no service, the same result as being too far.
        if(fee == null){
            return -1;
        }
        // Each coefficient is weighted by its 1-based position and the sum is rounded up. For [10,
        // 2.5]: 10*1 + 2.5*2 = 15; a sum of 15.2 would give 16.
        double finalFee = 0.0;
        int num = this.rates.get(fee).size();
        for(int i = 0; i < num; i++){
            finalFee += (this.rates.get(fee).get(i)*(i+1));
        }
        return (int) (Math.ceil(finalFee));
    }

}
