/*
 * Looks up menus, meals, combos, ingredients and favourites for the restaurant held in the shared
 * Vars.restaurant. Most methods read that field directly, and updateRestaurant and isCustomMeal
 * replace it from Preferences. Listing calls take a parent menu's descendent id list and match
 * each id against the restaurant's full menu or meal list, keeping the descendent order.
 * User-created meals and favourites come from Preferences and are merged in or moved to the front.
 * A small id stack tracks navigation through nested menus, and the ingredient helpers find a
 * FoodIngredient group by title and read the entry at a list position.
 */
package com.weldanex.foodnow.FoodUsage;

import android.content.Context;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.FoodObjs.Combo;
import com.weldanex.foodnow.FoodObjs.FoodIngredient;
import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodObjs.MenuObject;
import com.weldanex.foodnow.FoodObjs.Restaurant;
import com.weldanex.foodnow.Objects.ServiceElement;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Utils;
import com.weldanex.foodnow.Vars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

//buscar comidas y mas con MenuObjects y MealObjects dentro de restaurantobject
public class FoodFunctions {
    /**
     * Navigation history of opened ids; the last element is the one currently shown.
     */
    public List<String> idStack = new ArrayList<>();
    private Preferences preferences;
    private Context context;

    public FoodFunctions(Context context) {
        this.context = context;
        preferences = new Preferences(context);
    }

    /**
     * Pops the current id and then peeks, so the previous id stays on top: for [a, b, c] it
     * removes c, returns b and leaves [a, b]. Def.empty_stack is returned once nothing is left.
     */
    public String getLastid() {
        removeActualid();
        if (idStack.size() > 0)
            return idStack.get(idStack.size() - 1);
        else
            return Def.empty_stack;
    }

    public void stackId(String id) {
        idStack.add(id);
    }

    /**
     * Does nothing on an empty stack, so popping past the bottom throws nothing.
     */
    public void removeActualid() {
        if (idStack.size() > 0)
            idStack.remove(idStack.size() - 1);
    }

    /**
     * method to get the menu listing of a parent menu object id
     */
    public List<MenuObject> getMenuObjectList(String parentid) {
        List<MenuObject> menuObjectList = new ArrayList<>();
        // The restaurant's own id, compared ignoring case and surrounding spaces, stands for the
        // top level; Vars.restaurant must be set here.
        if (parentid.toLowerCase().trim().equals(Vars.restaurant.getId().toLowerCase().trim())){
            menuObjectList = this.getRootMenuObjectList();
        } else {
            menuObjectList = new ArrayList<>();
            MenuObject mo = this.getMenuObject(parentid);
            if (mo == null) {
                menuObjectList = new ArrayList<>();
            } else {
                // Children come back in the order of the parent's descendent list; ids that match
                // no menu object are skipped, so meal ids among the descendents simply fall out.
                for (String mid : mo.getDescendentList()) {
                    for (MenuObject i : this.getMenuObjectList()) {
                        if (i.getId().equals(mid)) {
                            menuObjectList.add(i);
                            break;
                        }
                    }
                }
            }
        }
        return menuObjectList;
    }

    /**
     * meal listing to get by a parent menu object id
     */
    public List<MealObject> getMealObjectList(String parentid) {
        List<MealObject> mealObjectList;

        // Def.parent_root selects top-level meals instead of a menu's children.
        if (parentid.equals(Def.parent_root)) {
            mealObjectList = this.getRootMealObjectList();
        } else {
            String rid = Vars.restaurant.getId();
            mealObjectList = new ArrayList<>();
            MenuObject mo = this.getMenuObject(parentid);
            HashMap<String,List<String>> userMealMap=preferences.getUserMealMap();
            // User meals that belong to the current restaurant and are listed under this parent go
            // first.
            if (userMealMap!=null){
                // Only the map entry keyed by parentid can add meals; it lists the user meal ids
                // placed under that parent, and each meal must also belong to the current
                // restaurant through its ascendent.
                for (String s: userMealMap.keySet()){
                    List<MealObject> userMol=preferences.getUserMealObjectList();
                    if (userMol!=null)
                        for (MealObject i: userMol){
                            if (i.getAscendent().equals(rid)){
                                if (s.equals(parentid) && userMealMap.get(s).contains(i.getId())){
                                    mealObjectList.add(i);
                                }
                            }
                        }
                }
            }
            // An unknown parent yields an empty list, which also drops any user meals gathered
            // above.
            if (mo == null) {
                mealObjectList = new ArrayList<>();
            } else {
                for (String mid : mo.getDescendentList()) {
                    for (MealObject i : this.getMealObjectList()) {
                        if (i.getId().equals(mid)) {
                            mealObjectList.add(i);
                            break;
                        }
                    }
                }
                // Order at this point is user meals first, then the menu's own meals in descendent
                // order; the sort then moves favourites ahead of both.
                mealObjectList=sortMealbyFav(mealObjectList);
            }
        }
        return mealObjectList;
    }

    /**
     * Stable partition: favourites keep their relative order at the front and the rest follow in
     * theirs. For [m1, m2, m3] with favourite m3, rindex gets 2, m3 is removed and the result is
     * [m3, m1, m2]. The input list is changed in place whenever any favourites exist for the
     * restaurant.
     */
    private List<MealObject> sortMealbyFav(List<MealObject> mealObjectList) {
        List<String> favlist=getFav(Vars.restaurant.getId());
        int[] rindex=new int[mealObjectList.size()];
        if (!favlist.isEmpty()){
            List<MealObject> newmealObj = new ArrayList<>();
            int i=0;
            for (MealObject mo:mealObjectList){
                if (favlist.contains(mo.getId())){
                    newmealObj.add(mo);
                    rindex[i]=mealObjectList.indexOf(mo);
                    i++;
                }
            }
            // remove from the highest index down so earlier removals don't shift later ones
            for(int j=i-1;j>=0;j--){
                mealObjectList.remove(rindex[j]);
            }
            for (MealObject mo:mealObjectList){
                newmealObj.add(mo);
            }
            mealObjectList=newmealObj;
        }
        return mealObjectList;
    }

    /**
     * Method to get the root (main/top) Menu Object List
     */
    public List<MenuObject> getRootMenuObjectList() {
        // An empty ascendent marks a top-level menu.
        List<MenuObject> menuObjects = new ArrayList<>();
        for (MenuObject mo : this.getMenuObjectList()) {
            if (mo.getAscendent().equals("")) {
                menuObjects.add(mo);
            }
        }
        return menuObjects;
    }

    /**
     * method to get the root meal listing, independent menu object ascendent
     */
    public List<MealObject> getRootMealObjectList() {
        // Same rule as for menus: meals whose ascendent is empty sit under no menu.
        List<MealObject> mealObjects = new ArrayList<>();
        for (MealObject mo : this.getMealObjectList()) {
            if (mo.getAscendent().equals("")) {
                mealObjects.add(mo);
            }
        }
        return mealObjects;
    }



    /**
     * returns the type of the descendent objects
     */
    public String getDescendentType(String parent) {
        // Returns the kind of the first descendent that matches anything. Descendents are tried in
        // list order, both lists are walked together up to the longer length, and at a shared
        // index a menu match is checked before a meal match. Def.type_null comes back for an
        // unknown parent or when no descendent id matches.
        String type = Def.type_null;
        List<MealObject> meals = this.getMealObjectList();
        List<MenuObject> menus = this.getMenuObjectList();
        int mealCount = this.getMealObjectList().size();
        int menuCount = this.getMenuObjectList().size();
        int longest = mealCount;
        if (longest < menuCount) {
            longest = menuCount;
        }
        MenuObject mo = this.getMenuObject(parent);
        if (mo != null) {
            for (String id : mo.getDescendentList()) {
                for (int i = 0; i < longest; i++) {
                    if (i < menuCount) {
                        if (menus.get(i).getId().equals(id)) {
                            return Def.type_menu;
                        }
                    }
                    if (i < mealCount) {
                        if (meals.get(i).getId().equals(id)) {
                            return Def.type_meal;
                        }
                    }
                }
            }
        }
        return type;
    }

    /**
     * get the Menu Object by id
     */
    public MenuObject getMenuObject(String id) {
        // Linear search of the current restaurant's menus; null when no id matches exactly.
        MenuObject menuObject = null;
        for (MenuObject mo : Vars.restaurant.getMenuObjectList()) {
            String moid = mo.getId();
            if (moid.equals(id)) {
                menuObject = mo;
                break;
            }
        }
        return menuObject;
    }

    /**
     * Get Meal Object from meal id
     */
    public MealObject getMealObject(String id) {
        MealObject mealObject = null;
        // User-created meals are searched first, so a user meal shadows a restaurant meal with the
        // same id; null if neither list has it.
        for (MealObject mo : this.getUserMealObjectList()) {
            if (mo.getId().equals(id)) {
                return mo;
            }
        }
        for (MealObject mo : this.getMealObjectList()) {
            if (mo.getId().equals(id)) {
                return mo;
            }
        }
        return mealObject;
    }



    /**
     * load the new restaurant data from prefs
     */
    public void updateRestaurant(String restid) {

        // Reloads only when the id differs from the loaded restaurant, so calling again with the
        // same id keeps the in-memory object and any changes made to it.
        if (Vars.restaurant != null) {
            if (!restid.equals(Vars.restaurant.getId()))
                Vars.restaurant = preferences.getRestaurant(restid);
        } else
            Vars.restaurant = preferences.getRestaurant(restid);
    }

    /**
     * get the menu
     * Current restaurant
     */
    public List<MenuObject> getMenuObjectList() {
        // Requires Vars.restaurant to be set.
        return Vars.restaurant.getMenuObjectList();
    }


    /**
     * get the current restaurant menu
     */
    public List<MealObject> getMealObjectList() {
        // With no restaurant loaded an empty list is returned, so callers can iterate without a
        // check.
        if (Vars.restaurant != null) {
            return Vars.restaurant.getMealObjectList();
        }
        else
            return new ArrayList<>();
    }

    /**
     * get the mealObjectList
     * from any restaurant
     */
    public List<MealObject> getmealObjectList(String rid) {
        // Reads the restaurant straight from Preferences without touching Vars.restaurant.
        Restaurant restaurant = preferences.getRestaurant(rid);
        if (restaurant != null) {
            return restaurant.getMealObjectList();
        }
        else {
            return new ArrayList<>();
        }
    }

    public List<MealObject> getUserMealObjectList() {
        // Null from Preferences becomes an empty list.
        List<MealObject> muo = preferences.getUserMealObjectList();
        if (muo != null)
            return muo;
        else
            return new ArrayList<>();
    }

    public boolean isUserCustomMeal(String mealid) {
        boolean created = false;

        // Ids containing the "|~" marker count as custom without a lookup; other ids are custom
        // only if a stored user meal has exactly that id.
        if (!mealid.contains("|~")) {
            for (MealObject mo : this.getUserMealObjectList()) {
                if (mealid.equals(mo.getId())) {
                    created = true;
                    break;
                }
            }
        } else {
            created = true;
        }

        return created;
    }
    public boolean isCustomMeal(String rid, MealObject mealO) {

        // True unless the restaurant has a meal with the same id and the same ingredients; a meal
        // the restaurant lacks counts as custom.
        boolean created = true;
        // Side effect: the shared current restaurant is replaced by the stored one for rid, and
        // every later call on this class sees it.
        Vars.restaurant = preferences.getRestaurant(rid);

        for (MealObject mo : this.getMealObjectList()) {
            if (mealO.getId().equals(mo.getId())) {
                if (mealO.hasSameIngredients(mo))
                    created = false;
                break;
            }
        }
        return created;
    }

    public MealObject getUserCustomMeal(String mealid) {
        MealObject meal = null;
        for (MealObject mo : this.getUserMealObjectList()) {

            if (mealid.equals(mo.getId())) {
                meal = mo;
                break;
            }
        }
        return meal;
    }


    /**
     * get the food ingredients of the restaurant with the given id
     */
    public List<FoodIngredient> getFoodIngredientList(String id) {

        // Loaded from Preferences on each call rather than taken from Vars.restaurant.
        Restaurant restaurant = preferences.getRestaurant(id);
        return restaurant.getFoodIngredientList();
    }

    /**
     * get the price corresponding to the ingredient
     */
    public double getIngredientPrice(String key, int position) {
        // Uses the first group whose title equals key; 0.0 comes back when no group matches or
        // position is past that group's end.
        List<FoodIngredient> foodIngredientArrayList = Vars.restaurant.getFoodIngredientList();
        for (FoodIngredient fl : foodIngredientArrayList) {
            if (fl.getTitle().equals(key)) {
                List<FoodIngredient.Ingredient> ingredients = fl.getIngredients();
                double price = 0.0;
                if (ingredients.size() > position) {
                    FoodIngredient.Ingredient ingredient = ingredients.get(position);
                    price = Utils.doubleValue(ingredient.getPrice());
                }
                return price;
            }
        }
        return 0.0;
    }

    /**
     * get the component name from the Ingredients given a corresponding
     * title and Ingredient position
     */
    public String getIngredientName(String key, int position) {
        // Same lookup as getIngredientPrice, with an empty string for a missing group or position.
        List<FoodIngredient> foodIngredientArrayList = Vars.restaurant.getFoodIngredientList();
        for (FoodIngredient fl : foodIngredientArrayList) {
            if (fl.getTitle().equals(key)) {
                List<FoodIngredient.Ingredient> ingredients = fl.getIngredients();
                String name = "";
                if (ingredients.size() > position) {
                    FoodIngredient.Ingredient ingredient = ingredients.get(position);
                    name = ingredient.getComponentName();
                }
                return name;
            }
        }
        return "";
    }

    /**
     * Builds an id from "~|" plus, for each key with a positive value, the key's first three
     * characters (or the whole key if shorter) followed by the value: {cheese=5, ham=0} gives
     * "~|che5". Pieces follow HashMap iteration order.
     */
    public String getCustomId(HashMap<String, Long> fmap) {
        String id = "~|";
        for (String s : fmap.keySet()){
            if (fmap.get(s)>0) {
                String auxid = s;
                if (auxid.length() > 2) auxid = auxid.substring(0, 3);
                id = id + (auxid) + String.valueOf(fmap.get(s));
            }
        }

        return id;
    }

    /**
     * get the component and corresponding price for the specified ingredient
     */
    public String getIngredientNameAndPrice(String key, int position, double startPrice) {
        // Unlike the two lookups above, a matching group whose list is too short is passed over
        // and later groups with the same title are tried. For startPrice 10.0 and an ingredient
        // price read as 2.5 the text is "name $ 12.5".
        List<FoodIngredient> foodIngredientArrayList = Vars.restaurant.getFoodIngredientList();
        for (FoodIngredient fl : foodIngredientArrayList) {
            if (fl.getTitle().equals(key)) {
                List<FoodIngredient.Ingredient> ingredients = fl.getIngredients();
                if (ingredients.size() > position) {
                    FoodIngredient.Ingredient ingredient = ingredients.get(position);
                    double finalPrice = startPrice + Utils.doubleValue(ingredient.getPrice());
                    return ingredient.getComponentName() + " $ " + finalPrice;
                }
            }
        }
        return "";
    }

    public List<FoodIngredient.Ingredient> getIngredientList(String key){
        // Null, not an empty list, when no group has this title.
        List<FoodIngredient.Ingredient> ingredients = null;
        List<FoodIngredient> foodIngredientArrayList = Vars.restaurant.getFoodIngredientList();
        for (FoodIngredient fl : foodIngredientArrayList) {
            if (fl.getTitle().equals(key)) {
                ingredients = fl.getIngredients();
                break;
            }
        }
        return ingredients;
    }

    public List<Combo> getComboObjectList() {
        return Vars.restaurant.getCombos();
    }

    public Combo getCombo(String comboid) {
        // Null when the restaurant has no combo list or no combo with this id.
        Combo combo = null;
        List<Combo> combos = this.getComboObjectList();
        if (combos != null) {
            for (Combo c : combos) {
                if (comboid.equals(c.getId())) {
                    combo = c;
                    break;
                }
            }
            return combo;
        } else
            return null;
    }

    // loads the ingredient list of the current restaurant; the returned string is always empty
    public String getIngredientString(MealObject mealObject) {
        String ings = "";
        this.getFoodIngredientList(Vars.restaurant.getId());

        return ings;
    }

    public boolean isCombo(String id) {
        List<Combo> combos = this.getComboObjectList();
        for (Combo mo : combos) {
            if (id.equals(mo.getId())) {
                return true;
            }
        }
        return false;
    }

    public String getMealsDescription(String rid, MealObject mo) {
        String childen = ""; //MealObject id => Combo String per line
        // isCustomMeal runs while the arguments are built, so the current restaurant is reloaded
        // for rid before the element is made.
        ServiceElement se = new ServiceElement(mo,preferences.getUserMealMap(),isUserCustomMeal(mo.getId()),isCustomMeal(rid,mo));
        // Fee is quantity times unit price: quantity 2 and price 3.5 give "7.0".
        String fee = String.valueOf(Integer.valueOf(se.getQuantity()) * Utils.doubleValue(se.getPrice()));
        // Output is an HTML fragment. For a combo it is a bold fee line, then one line per combo
        // and a "- " line for each meal inside it; otherwise it is a single fee line ending in a
        // break.
        if (se.getComboMeals() != null && !se.getComboMeals().isEmpty()) {
            childen += "<br><b>$ " + fee + "</b>, " + mo.getId() + " (" + se.getQuantity() + ")";
            for (String mid : se.getComboMeals().keySet()) {
                    childen += "<br>Combo: " + mid;
                for (String smid : se.getComboMeals().get(mid)) {
                    childen += "<br>-  " + smid;
                }
            }
            childen += "<br>";
        } else {
            childen += "<b>$ " + fee + "</b>, " + mo.getId() + " (" + se.getQuantity() + ")<br>";
        }
        return childen;
    }

    /**
     * Sums the maximum meal counts, expanding any entry that is itself a combo into that combo's
     * own total and ignoring its stored count. With {burger=1, drink=2} the result is 3; a nested
     * id that isCombo accepts but getCombo cannot find adds 0.
     */
    public int getMaxMealsinCombo(Combo comboObject) {
        int count = 0;
        for (String gk : comboObject.getMaxMeals().keySet()) {
            if (isCombo(gk)) {
                // The new instance reads the same Vars.restaurant, so it sees the same combo list
                // as this one.
                FoodFunctions foodFunctions = new FoodFunctions(context);
                Combo c = foodFunctions.getCombo(gk);
                if (c != null) {
                    count += getMaxMealsinCombo(c);
                }
            }else {
                count +=comboObject.getMaxMeals().get(gk);
            }
        }
        return count;

    }

    /**
     * The favourites map goes from restaurant id to meal ids; an absent map or restaurant gives an
     * empty list.
     */
    public List<String> getFav(String rid){
        HashMap<String, List<String>> fav = preferences.getFavMap();
        if (fav != null){
            if (fav.containsKey(rid))
                return fav.get(rid);
            else
                return new ArrayList<>();
        }else{
            return new ArrayList<>();
        }
    }

    public Boolean isFav(String rid,String mealid){
        return getFav(rid).contains(mealid);
    }

}
