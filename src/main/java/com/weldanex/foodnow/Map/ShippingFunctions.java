/*
 * Picks a shipping rate for a restaurant id and distance, and turns the rate and discount tables
 * stored in Preferences into whole-number amounts. Tables are keyed by numeric strings.
 * getBelowKey finds the largest key not above a value, and getAboveKey finds the smallest key not
 * below it. calculateFee evaluates the coefficients under a key as a polynomial in the distance.
 */
package com.weldanex.foodnow.Map;

import android.content.Context;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.Objects.Shipping;
import com.weldanex.foodnow.Storage.Preferences;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ShippingFunctions {

    private Preferences preferences;

    public ShippingFunctions(Context context) {
        preferences=new Preferences(context);
    }

    public Shipping getShippingObject(String rid, Double distance){
        Shipping shipping=preferences.retreiveShippingRate(rid);
        // The rid's own rate is used only if its getDist covers the distance. Otherwise the
        // main_shipping rate is used, which may itself be null.
        if(shipping==null||shipping.getDist()<distance){ shipping=preferences.retreiveShippingRate(Def.main_shipping); }
        return shipping;
    }

    /**
     * For example, with keys {"0","50","100"}, a fee of 75 gives "50". A fee below every key gives
     * "". Each key must parse as a double.
     */
    public String getBelowKey(Set<String> keys, Double fee){
        Double below=-1.0;
        String belowk="";
        for (String key:keys) {
            double dKey=Double.parseDouble(key);
            if((dKey>=below||below==-1.0)&&dKey<=fee){
                below=dKey;
                belowk=key;
            }
        }
        return belowk;
    }

    /**
     * With the same keys, a fee of 75 gives "100", and a fee of 100 also gives "100". A fee above
     * every key gives "".
     */
    public String getAboveKey(Set<String> keys,Double fee){
        Double above = -1.0;
        String abovek="";
        for (String key:keys) {
            double dKey = Double.parseDouble(key);
            if ((dKey < above||above==-1.0)&&dKey>=fee) {
                above=dKey;
                abovek=key;
            }
        }
        return abovek;
    }

    public int calculateFee(Shipping shipping, String below, Double distance){
        int result;
        if(below.equals("")){ result=0; }
        else {
            List<Double> coefficients=shipping.getRates().get(below);
            Double cfee=0.0;
            // Polynomial in the distance: sum of coefficient[i] * distance^i
            for (int rateIndex=0; rateIndex<coefficients.size();rateIndex++){
                cfee=cfee+(coefficients.get(rateIndex)*Math.pow(distance,rateIndex));
            }
            result=(int) Math.round(cfee);
        }
        return result;
    }

    /**
     * The discount is the integer stored under the largest key not above the fee. It is 0 when
     * there is no table or no such key.
     */
    public int getRestaurantShippingDiscount(String rid, double fee){
        int discount=0;
        HashMap<String,String> map=preferences.retreiveShippingDiscount(rid);
        if(map!=null){
            String bk=getBelowKey(map.keySet(), fee);
            if (!bk.equals("")){ discount=Integer.parseInt(map.get(bk)); }
        }
        return discount;
    }
}
