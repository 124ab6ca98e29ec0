/*
 * Works out the discount a cart earns from its restaurant's offers that run on the server's
 * current weekday, and remembers which units got a reduced price so cart lines can show it.
 * dateReceived must run first: it stores the server weekday in Vars.currentwebday, and while that
 * is -1, applyOffers and getTodayOffers return nothing. applyOffers sorts each offer's eligible
 * units cheapest first and passes them to the calculator for the offer's key. The calculators fill
 * offerMap and offerMapQua, which getShoppingCardPrice then reads, so line prices reflect the last
 * applyOffers call.
 */
package com.weldanex.foodnow.RestaurantInfo;

import android.content.Context;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodObjs.MenuObject;
import com.weldanex.foodnow.FoodObjs.Restaurant;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Utils;
import com.weldanex.foodnow.Vars;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class OfferFunctions {

    private Context context;
    /**
     * Maps restaurant id (a meal's ascendent) to meal id to the reduced unit price as a string,
     * where "0" means free; a meal reduced twice keeps only the last price written.
     */
    private HashMap<String, HashMap<String, String>> offerMap = new HashMap<>();
    /**
     * Maps restaurant id to a list holding one meal id per reduced unit, so counting equal ids
     * gives how many units of that meal are reduced.
     */
    private HashMap<String, List<String>> offerMapQua = new HashMap<>();

    public OfferFunctions(Context ctx) {
        this.context = ctx;
    }

    /**
     * Example: a meal with quantity 3, price 9 and one unit reduced to 4.5 is shown on two lines,
     * one unit at 4.5 and two at 9. If all 3 units are reduced, only the reduced price is shown,
     * and a reduced price of 0 is shown as the free text.
     */
    public String getShoppingCardPrice(MealObject m) {
        double origPrice = Utils.doubleValue(m.getPrice());
        double pofinal = 0;

        int cuantos = 0;
        // Both maps are filled together for the same ascendent, so when offerMap has the key,
        // offerMapQua has it too.
        if (offerMap.containsKey(m.getAscendent())) {
            //Calc number of meal ids in ids
            for (String mid : offerMapQua.get(m.getAscendent())) {
                if (mid.equals(m.getId())) {
                    cuantos++;
                }
            }
            //Get new price
            if (offerMap.get(m.getAscendent()).containsKey(m.getId())) {
                pofinal = Utils.doubleValue(offerMap.get(m.getAscendent()).get(m.getId()));
            }
        }
        if (cuantos == 0) {
            return "$ " + Utils.getDecimalFormat(origPrice);
        } else {
            // Units still at full price; the quantity string must parse as an integer.
            int quantoFalta = Integer.valueOf(m.getQua()) - cuantos;
            if (quantoFalta == 0) {
                if (pofinal > 0) {
                    return "$ " + Utils.getDecimalFormat(pofinal) + " *";
                } else {
                    return context.getString(R.string.free) + " *";
                }
            } else {
                if (pofinal > 0) {
                    return String.valueOf(cuantos) + ": $ " + Utils.getDecimalFormat(pofinal) + " *\n" + String.valueOf(quantoFalta) + ": $ " + Utils.getDecimalFormat(origPrice);
                } else {
                    return context.getString(R.string.free) + " *\n" + String.valueOf(quantoFalta) + ": $ " + Utils.getDecimalFormat(origPrice);
                }
            }
        }
    }

    public void dateReceived(Date aDate) {
        Calendar calWEB = Calendar.getInstance();
        calWEB.setTime(aDate);
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; this value feeds the
        // weekday masks in getTodayOffers and applyOffers.
        Vars.currentwebday = calWEB.get(Calendar.DAY_OF_WEEK);
        int whour = calWEB.get(Calendar.HOUR_OF_DAY);
        int wmin = calWEB.get(Calendar.MINUTE);

        Calendar calPHONE = Calendar.getInstance();
        int deviceday = calPHONE.get(Calendar.DAY_OF_WEEK);
        int phour = calPHONE.get(Calendar.HOUR_OF_DAY);
        int pmin = calPHONE.get(Calendar.MINUTE);

        // Vars.syncTime is only set here and never cleared. It becomes true when the phone clock
        // is on the same weekday as the server and within two minutes of its time.
        if (deviceday == Vars.currentwebday) {
            if (phour == whour) {
                if (pmin > wmin - 3 && pmin < wmin + 3) {
                    Vars.syncTime = true;
                }
            } else if (phour == whour + 1) {
                pmin = pmin + 60;
                if (pmin > wmin - 3 && pmin < wmin + 3) {
                    Vars.syncTime = true;
                }
            } else if (phour == whour - 1) {
                wmin = wmin + 60;
                if (pmin > wmin - 3 && pmin < wmin + 3) {
                    Vars.syncTime = true;
                }
            }
        }
    }

    public String getTodayOffers(String restaurantId) {
        String response = "";
        if (Vars.currentwebday == -1) {return response;}
        Restaurant r;
        // The restaurant held in Vars is used when its id matches; otherwise it is read from
        // Preferences.
        if (Vars.restaurant != null && Vars.restaurant.getId().equals(restaurantId)) {
            r = Vars.restaurant;
        } else {
            Preferences pref = new Preferences(context);
            r = pref.getRestaurant(restaurantId);
        }
        if (r == null) {return response;}

        // One bit per weekday: Sunday (1) is 2, Monday (2) is 4, Tuesday (3) is 8. An offer with
        // days 12 runs on Monday and Tuesday.
        byte daysofweek = (byte) Math.pow(2, Vars.currentwebday);

        for (Offer co : r.getOffers()) {
            if ((co.getDays() & daysofweek) == daysofweek) {
                // Ids are joined with ", ", e.g. "A, B"; the result is empty when no offer runs
                // today.
                if (response.length() > 0) response += ", ";
                response += co.getId();
            }
        }

        return response;
    }

    public double applyOffers(List<MealObject> cart) {
        // With no server weekday the maps are left as they were. Past this point they are reset,
        // so an empty cart also clears earlier discounts.
        if (Vars.currentwebday == -1) {return 0;}
        offerMap = new HashMap<>();
        offerMapQua = new HashMap<>();
        if (cart == null || cart.isEmpty()) {
            return 0;
        }

        double totalDiscount = 0;
        List<OfferElement> auxmeals = new ArrayList<>();
        List<OfferElement> scart = new ArrayList<>();

        // Each unit of quantity becomes its own element, so a meal with quantity 3 can be matched
        // and discounted unit by unit.
        for (MealObject mo : cart) {
            for (int i = 0; i < Integer.valueOf(mo.getQua()); i++) {
                scart.add(new OfferElement(mo));
            }
        }

        Preferences pref = new Preferences(context);
        // The restaurant is taken from the first meal, so every meal in the cart is treated as
        // belonging to it.
        Restaurant restaurant = pref.getRestaurant(cart.get(0).getAscendent());
        if (restaurant == null) {
            return 0;
        }
        List<Offer> promos = restaurant.getOffers();
        if (promos == null || promos.isEmpty()) {
            return 0;
        }

        byte daysofweek = (byte) Math.pow(2, Vars.currentwebday);
        for (Offer promo : promos) {
            if ((promo.getDays() & daysofweek) != daysofweek) {
                continue;
            }
            List<String> meals = getOfferMeals(restaurant, promo);
            // scart is not consumed, so one unit can be counted by several offers running on the
            // same day.
            auxmeals = new ArrayList<>();

            for (OfferElement mo : scart) {
                if (meals.contains(mo.getId())) {
                    auxmeals.add(mo);
                }
            }

            if (auxmeals.isEmpty()) {
                continue;
            }

            //sort list by fee
            auxmeals = sortbyFee(auxmeals);

            //CALCULATE OFFERS
            switch (promo.getKey()) {
                // The units arrive cheapest first, so each calculator reduces the cheapest units
                // and any trimming drops the dearest. A key matching none of these cases adds no
                // discount.
                case Def.offer_2x1:
                    totalDiscount += get2x1(auxmeals);
                    break;
                case Def.offer_3x2:
                    totalDiscount += get3x2(auxmeals);
                    break;
                case Def.offer_2ndDis:
                    totalDiscount += get2ndDiscount(promo, auxmeals);
                    break;
                case Def.offer_discount:
                    totalDiscount += getDiscount(promo, auxmeals);
                    break;
            }
        }


        return totalDiscount;
    }

    /**
     * Example: units priced 5, 8 and 10 are trimmed to 5 and 8, since an odd count drops the
     * dearest. The first half, the 5, is then free and 5 is returned. A single unit gives nothing,
     * since 1 / 2 is 0.
     */
    private double get2x1(List<OfferElement> ls) {
        double totalDiscount = 0;

        if (ls.size() > 1) {
            if (ls.size() % 2 > 0) //Remove last element if number of meals is odd
            {
                ls.remove(ls.size() - 1);
            }
        }
        for (int i = 0; i < ls.size() / 2; i++) {
            OfferElement mo = ls.get(i);
            if (!offerMap.containsKey(mo.getAscendent())) {
                offerMap.put(mo.getAscendent(), new HashMap<String, String>());
            }
            HashMap<String, String> om = offerMap.get(mo.getAscendent());
            // "0" marks the unit as free for getShoppingCardPrice.
            om.put(mo.getId(), "0");


            if (!offerMapQua.containsKey(mo.getAscendent())) {
                offerMapQua.put(mo.getAscendent(), new ArrayList<String>());
            }
            List<String> idl = offerMapQua.get(mo.getAscendent());
            idl.add(mo.getId());
            offerMapQua.put(mo.getAscendent(), idl);

            totalDiscount += Utils.doubleValue(mo.getPrice());
        }

        return totalDiscount;
    }

    /**
     * Example: seven units are trimmed to six and the two cheapest are free; with two or fewer
     * units, size / 3 is 0 and nothing is discounted.
     */
    private double get3x2(List<OfferElement> ls) {
        double totalDiscount = 0;

        if (ls.size() > 2) {
            while (ls.size() % 3 > 0 && ls.size() > 0) //Remove last elements until the number of meals is a multiple of three
            {
                ls.remove(ls.size() - 1);
            }
        }
        for (int i = 0; i < ls.size() / 3; i++) {
            OfferElement mo = ls.get(i);
            if (!offerMap.containsKey(mo.getAscendent())) {
                offerMap.put(mo.getAscendent(), new HashMap<String, String>());
            }
            HashMap<String, String> om = offerMap.get(mo.getAscendent());

            totalDiscount += Utils.doubleValue(mo.getPrice());
            om.put(mo.getId(), "0");

            if (!offerMapQua.containsKey(mo.getAscendent())) {
                offerMapQua.put(mo.getAscendent(), new ArrayList<String>());
            }
            List<String> idl = offerMapQua.get(mo.getAscendent());
            idl.add(mo.getId());
            offerMapQua.put(mo.getAscendent(), idl);
        }

        return totalDiscount;
    }

    private double get2ndDiscount(Offer promo, List<OfferElement> ls) {
        double totalDiscount = 0, perc = 1, fixed = 0;
        // Any extra that does not split into exactly two parts gives no discount.
        String[] aExt = promo.getExtra().split(Pattern.quote("|"));
        if (aExt.length != 2) {
            return 0;
        }

        if (aExt[0].equals(Def.discount_type_percentage)) {
            // A percentage of 20 gives a factor of 0.8; a cash amount of 5 keeps the factor at 1
            // and subtracts 5 instead.
            perc = 1 - (Utils.doubleValue(aExt[1]) / 100);
        } else if (aExt[0].equals(Def.discount_type_cash)) {
            fixed = Utils.doubleValue(aExt[1]);
        }
        // Returns 0 unless the percentage is above 0 and at most 100, or the cash amount is
        // positive.
        if (perc < 0 || perc >= 1) {
            if (fixed <= 0) {
                return totalDiscount;
            }
        }

        // Units pair off after an odd dearest one is dropped, and the cheaper half gets the
        // reduced price. Example: 20% on units 10 and 12 reduces the 10 to 8 and returns 2.
        if (ls.size() > 1) {
            if (ls.size() % 2 > 0) //Remove last element if number of meals is odd
            {
                ls.remove(ls.size() - 1);
            }
        }

        for (int i = 0; i < ls.size() / 2; i++) {
            OfferElement mo = ls.get(i);
            if (!offerMap.containsKey(mo.getAscendent())) {
                offerMap.put(mo.getAscendent(), new HashMap<String, String>());
            }
            HashMap<String, String> om = offerMap.get(mo.getAscendent());

            //CALCULATE THE PRICES
            double newPrice = Math.max((Utils.doubleValue(mo.getPrice()) * perc) - fixed, 0);

            // The reduced price is clamped at 0, so the discount never exceeds the price. Example:
            // cash 5 on a price of 3 gives a new price of 0 and a discount of 3.
            totalDiscount += Utils.doubleValue(mo.getPrice()) - newPrice;
            om.put(mo.getId(), String.valueOf(newPrice));

            if (!offerMapQua.containsKey(mo.getAscendent())) {
                offerMapQua.put(mo.getAscendent(), new ArrayList<String>());
            }
            List<String> idl = offerMapQua.get(mo.getAscendent());
            if (idl == null) {
                idl = new ArrayList<>();
            }
            idl.add(mo.getId());
            offerMapQua.put(mo.getAscendent(), idl);
        }

        return totalDiscount;
    }

    /**
     * Same reduction as get2ndDiscount, but applied to every eligible unit with no pairing or
     * trimming.
     */
    private double getDiscount(Offer promo, List<OfferElement> ls) {
        double totalDiscount = 0, perc = 1, fixed = 0;
        String[] aExt = promo.getExtra().split(Pattern.quote("|"));
        if (aExt.length != 2) {
            return 0;
        }

        if (aExt[0].equals(Def.discount_type_percentage)) {
            perc = 1 - (Utils.doubleValue(aExt[1]) / 100);
        } else if (aExt[0].equals(Def.discount_type_cash)) {
            fixed = Utils.doubleValue(aExt[1]);
        }
        if (perc < 0 || perc >= 1) {
            if (fixed <= 0) {
                return totalDiscount;
            }
        }

        for (int i = 0; i < ls.size(); i++) {
            OfferElement mo = ls.get(i);
            if (!offerMap.containsKey(mo.getAscendent())) {
                offerMap.put(mo.getAscendent(), new HashMap<String, String>());
            }
            HashMap<String, String> om = offerMap.get(mo.getAscendent());

            //CALCULATE THE PRICES
            double newPrice = Math.max((Utils.doubleValue(mo.getPrice()) * perc) - fixed, 0);

            totalDiscount += Utils.doubleValue(mo.getPrice()) - newPrice;
            om.put(mo.getId(), String.valueOf(newPrice));


            if (!offerMapQua.containsKey(mo.getAscendent())) {
                offerMapQua.put(mo.getAscendent(), new ArrayList<String>());
            }
            List<String> idl = offerMapQua.get(mo.getAscendent());
            idl.add(mo.getId());
            offerMapQua.put(mo.getAscendent(), idl);
        }

        return totalDiscount;
    }

    /**
     * Builds a copy in ascending price order: for each sorted price it appends the units with that
     * price that are not yet added. Equal prices keep their cart order, and a repeated price adds
     * nothing twice.
     */
    private List<OfferElement> sortbyFee(List<OfferElement> ls) {
        List<OfferElement> result = new ArrayList<>();
        double[] priceArray = new double[ls.size()];
        for (int i = 0; i < priceArray.length; i++) {
            priceArray[i] = Utils.doubleValue(ls.get(i).getPrice());
        }
        Arrays.sort(priceArray);
        for (double d : priceArray) {
            for (OfferElement mo : ls) {
                if (result.contains(mo)) {
                    continue;
                }
                if (Utils.doubleValue(mo.getPrice()) == d) {
                    result.add(mo);
                }
            }
        }
        return result;
    }

    /**
     * Triggers that are menu ids expand to all meal ids under those menus. Only when no trigger is
     * a menu id are the triggers used as meal ids themselves, so one menu trigger causes plain
     * meal-id triggers in the same offer to be ignored.
     */
    private List<String> getOfferMeals(Restaurant restaurant, Offer promo) {
        List<String> mealList = new ArrayList<>();
        for (MenuObject menu : restaurant.getMenuObjectList()) {
            String moid = menu.getId();
            if (promo.getTriggerList().contains(moid)) {
                mealList.addAll(menu.getDescendentList());
            }
        }
        if (mealList.isEmpty()) {
            mealList = promo.getTriggerList();
        }
        return mealList;
    }

}
