/*
 * Manages a shopping cart kept in the global Vars.shoppingCart, a map from restaurant id to that
 * restaurant's list of MealObject entries. Each new instance reloads that map from Preferences,
 * replacing whatever was in memory. Methods that change the cart write it back through
 * saveShoppingCart. addMeal and removeMeal match entries by meal id plus ingredients. Quantity and
 * checkout queries match by id alone, or sum over every entry. Checkout totals subtract the value
 * returned by OfferFunctions, and each add logs an add-to-cart event to Answers.
 */
package com.weldanex.foodnow.FoodUsage;

import android.content.Context;

import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.weldanex.foodnow.FoodObjs.Combo;
import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.RestaurantInfo.OfferFunctions;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Utils;
import com.weldanex.foodnow.Vars;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class CartFunctions {

    private Preferences preferences;
    private Context context;

    public CartFunctions(Context context) {

        this.context = context;
        preferences = new Preferences(context);

        // A missing saved cart becomes an empty map, so later containsKey and keySet calls need no
        // null check.
        Vars.shoppingCart = preferences.retreiveShoppingCart();

        if(Vars.shoppingCart == null)Vars.shoppingCart = new HashMap<>();

    }

    /**
     * Looks at every restaurant in the cart and drops each entry whose meal Utils.inStock reports
     * as unavailable.
     */
    public void purgeIfOutOfStock(){
        List<String> rlist = getRestaurantList();
        for(String rid:rlist){
            // iterate over a copy, removeMeal may remove items from the cart list; each entry is
            // its own match, so removing it until its quantity is 0 drops every unit
            for(MealObject mealObject:new ArrayList<>(retrieveMeals(rid))){
                if(!Utils.inStock(rid, mealObject.getId()))do removeMeal(mealObject,rid); while(mealObject.getIntQua() > 0);
            }
        }
    }

    private void saveShoppingCart(){
        if(Vars.shoppingCart != null)preferences.saveShoppingCart(Vars.shoppingCart);
    }

    public List<String> getRestaurantList(){
        // Returns a copy of the keys, so callers may remove restaurants while looping over the
        // result.
        return new ArrayList<String>(Vars.shoppingCart.keySet());
    }

    /**
     * True when no entry in any restaurant has a quantity above zero, so restaurants holding only
     * zero-quantity entries still count as empty.
     */
    public boolean isEmpty(){

        boolean result = true;

        if(Vars.shoppingCart != null){

            for (String restaurant: Vars.shoppingCart.keySet() ) {

                for(MealObject mealObject : Vars.shoppingCart.get(restaurant) ){

                    if (mealObject.getIntQua() > 0){
                        result = false;
                        break;
                    }

                }

            }

        }

        return result;

    }

    public void removeRestaurant(String restaurantid){
        if(Vars.shoppingCart.containsKey(restaurantid)){
            Vars.shoppingCart.remove(restaurantid);
            saveShoppingCart();
        }
    }

    /**
     * If an entry with the same id and ingredients exists, its quantity goes up by one and the new
     * value is copied onto the argument. Otherwise the argument itself is stored with qua "1", so
     * later changes to that object change the cart. Adding one meal twice gives one entry with qua
     * "2".
     */
    public void addMeal(MealObject mealObject, String restaurant){

        if(! Vars.shoppingCart.containsKey(restaurant)){
            Vars.shoppingCart.put(restaurant,new ArrayList<MealObject>());
        }

        List<MealObject> mealObjectList = Vars.shoppingCart.get(restaurant);

        boolean updated = false;

        for(MealObject mo: mealObjectList){

            if(mealObject.getId().equals(mo.getId())){

                if(mealObject.hasSameIngredients(mo)){

                    int qua = mo.getIntQua();
                    mo.setQua(String.valueOf(qua + 1));
                    mealObject.setQua(mo.getQua());
                    updated = true;

                    break;

                }

            }

        }

        if(!updated){
            mealObject.setQua("1");
            mealObjectList.add(mealObject);
        }

        Vars.shoppingCart.put(restaurant, mealObjectList);

        saveShoppingCart();

        // Analytics errors are caught, so they cannot block the cart change that has already been
        // saved.
        try{
            addToCartEvent(mealObject, restaurant);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    private void addToCartEvent(MealObject mealObject, String restaurant){

        String mealid = mealObject.getId();

        // For an id with the separator that splits into exactly two parts, the event logs the
        // first part plus the PERSONALIZADO suffix: "abc~|xyz" becomes "abc PERSONALIZADO". Any
        // other split logs the id unchanged.
        if(mealid.contains("~|")) {
            String tmp = mealid;
            mealid = "";
            String[] x = tmp.split(Pattern.quote("~|"));
            if (x.length == 2) mealid = x[0] + " PERSONALIZADO";
            else mealid = tmp;
        }

        Answers.getInstance().logAddToCart(new AddToCartEvent()
                .putItemId(mealid)
                .putItemPrice(BigDecimal.valueOf(mealObject.getFee()))
                .putItemType(mealObject.getAscendent())
                .putCustomAttribute("RESTAURANT", restaurant));

    }

    /**
     * Matches the first entry with the same id and the same ingredients, as addMeal does. A
     * quantity above 1 is decremented. At 1 or less, the entry is removed and the argument's qua
     * becomes "0".
     */
    public void removeMeal(MealObject mealObject, String restaurant){

        if(Vars.shoppingCart.containsKey(restaurant)){

            List<MealObject> mealObjectList = Vars.shoppingCart.get(restaurant);

            // Stays -1 when no entry matched or the match was only decremented.
            int removeIndex = -1;

            for(int i = 0; i < mealObjectList.size(); i++){
                MealObject mo = mealObjectList.get(i);

                if(mealObject.getId().equals(mo.getId()) && mealObject.hasSameIngredients(mo)){

                    int qua = mo.getIntQua();

                    if(qua > 1){

                        mo.setQua(String.valueOf(qua - 1));
                        mealObject.setQua(mo.getQua());

                    } else{

                        removeIndex = i;

                    }
                    break;

                }


            }

            if(removeIndex != -1){
                mealObjectList.remove(removeIndex);
                mealObject.setQua("0");
            }

            Vars.shoppingCart.put(restaurant,mealObjectList);

            saveShoppingCart();

        }

    }

    /**
     * Sums fee times quantity over entries with a positive fee, then subtracts offers only if the
     * sum is larger. With a sum of 10 and offers of 3 the result is 7, while offers of 12 leave
     * 10. A restaurant not in the cart gives "0.00".
     */
    public String getCheckout(String restaurant){

        String result ;

        if(!Vars.shoppingCart.containsKey(restaurant)){

            result = "0.00";

        } else {

            List<MealObject> mealObjectList = Vars.shoppingCart.get(restaurant);

            double offers = new OfferFunctions(context).applyOffers(mealObjectList);
            double checkout = 0;
            double fee;

            for (MealObject mealObject: mealObjectList){

                if((fee = mealObject.getFee()) > 0){
                    checkout+= (fee * mealObject.getIntQua());
                }

            }

            if(checkout > offers)checkout -= offers;

            result = Utils.getDecimalFormat(checkout);

        }

        return result;

    }

    /**
     * Parses the formatted total back; any parse failure yields 0.
     */
    public double getDoubleCheckout(String restaurant){

        double result ;

        try{
            result = Double.valueOf(getCheckout(restaurant));
        } catch (Exception e){
            result = 0;
        }

        return result;

    }

    /**
     * Changes only the first entry with this id, whatever its ingredients. The cart is saved even
     * when nothing matched, and a quantity of 0 leaves the entry in the list.
     */
    public void setQuantity(String restaurant, String mealid, int qua){

        if(Vars.shoppingCart.containsKey(restaurant)){

            for (MealObject mealObject : Vars.shoppingCart.get(restaurant) ) {

                if(mealObject.getId().equals(mealid)) {
                    mealObject.setQua(String.valueOf(qua));
                    break;
                }

            }

            saveShoppingCart();

        }

    }

    /**
     * Reports the quantity of the first entry with this id only, not the sum over its ingredient
     * variants.
     */
    public int getQuantity(String mealid, String restaurant){

        if(Vars.shoppingCart.containsKey(restaurant)){

            for(MealObject mealObject : Vars.shoppingCart.get(restaurant)){
                if(mealObject.getId().equals(mealid))return mealObject.getIntQua();
            }

        }

        return 0;
    }

    /**
     * Total units across every entry of the restaurant; 0 when the restaurant is not in the cart.
     */
    public int getQuantity(String restaurant){

        int result;

        if(!Vars.shoppingCart.containsKey(restaurant)){
            result = 0;
        } else{

            result = 0;

            for (MealObject mealObject: Vars.shoppingCart.get(restaurant)) {
                result += mealObject.getIntQua();
            }

        }

        return result;
    }

    /**
     * Returns the restaurant with the highest checkout total, and "" for an empty cart. Ties go to
     * whichever key the HashMap yields first, and when every total is 0 some restaurant is still
     * returned, because the start value 0.0 equals it.
     */
    public String getFirstRestaurant(){

        String result = "";

        HashMap<String,Double> feemap = new HashMap<>();

        for (String restaurant: Vars.shoppingCart.keySet()) {
            feemap.put(restaurant,Double.parseDouble(getCheckout(restaurant)));
        }

        Double higher = 0.0;

        for(String restaurant: feemap.keySet()){
            if(feemap.get(restaurant) > higher){
                higher = feemap.get(restaurant);
            }
        }

        for(String restaurant: feemap.keySet()){
            if(feemap.get(restaurant).equals(higher)){
                result = restaurant;
                break;
            }
        }

        return result;

    }

    /**
     * Returns the live cart list, so edits by the caller change the cart without saving it. An
     * unknown restaurant gets a new empty list that is not attached to the cart.
     */
    public List<MealObject> retrieveMeals(String restaurant){

        if(Vars.shoppingCart.containsKey(restaurant)){
            return Vars.shoppingCart.get(restaurant);
        } else {
            return new ArrayList<>();
        }

    }

    /**
     * Returns the argument itself, not the cart's entry, when any entry has the same id with
     * ingredients ignored; otherwise null.
     */
    public MealObject getMealForComparision(MealObject mealObject, String restaurant){

        boolean founded = false;

        if(Vars.shoppingCart.containsKey(restaurant)){

            for(MealObject item: Vars.shoppingCart.get(restaurant)){

                if(mealObject.getId().equals(item.getId())){
                    founded = true;
                    break;
                }

            }

        }

        if(!founded){
            mealObject = null;
        }

        return mealObject;

    }

    /**
     * Keys are collected first and removed afterwards, because removing during keySet iteration
     * would throw ConcurrentModificationException.
     */
    public void removeEmptyKeys(){

        List<String> emptyRestaurants = new ArrayList<String>();

        for(String rid: Vars.shoppingCart.keySet()){
            if(getQuantity(rid) == 0)emptyRestaurants.add(rid);
        }

        for(String rid: emptyRestaurants){
            Vars.shoppingCart.remove(rid);
        }

        saveShoppingCart();

    }

    /**
     * The descriptor joins the first character of each meal-type key and of each chosen meal id,
     * in HashMap order. An empty key or id makes substring throw.
     */
    public void addCombo(Combo combo, String rid){

        String comboinfo = "";

        for(String id:combo.getMeals().keySet()){
            comboinfo += id.substring(0,1);
            for(String mid: combo.getMeals().get(id))comboinfo += mid.substring(0,1);
        }

        // The descriptor becomes the entry's description, while its id stays the combo id.
        String moid = combo.getId()+comboinfo;

        MealObject mealObject = new MealObject(combo.getId());
        mealObject.setDesc(moid);
        mealObject.setAscendent(rid);
        mealObject.setPrice(combo.getPrice());
        mealObject.setQua("1");

        List<HashMap<String,Long>> msfmap = combo.getMealsFoodMap();

        // Appends the food map of every chosen meal that getUserCustomMeal returns, skipping
        // nulls. The list stored back on the combo is null while nothing has been collected.
        for(String k: combo.getMeals().keySet()){
            for(String mid: combo.getMeals().get(k)){
                MealObject mo = new FoodFunctions(context).getUserCustomMeal(mid);
                if(mo != null){
                    msfmap.add(mo.getFoodMap());
                }
            }
            if(!msfmap.isEmpty()){
                combo.setMealsFoodMap(msfmap);
            } else {
                combo.setMealsFoodMap(null);
            }
        }

        mealObject.setCombo(combo);

        // addMeal may merge this entry into an existing one with the same id and ingredients
        // rather than adding a new row.
        addMeal(mealObject,rid);

    }

}
