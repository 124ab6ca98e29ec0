/*
 * Holds one restaurant's downloaded data: id, date, description, schedule, lists of meals, menus,
 * ingredient groups, offers and combos, plus string maps and fee fields. isComplete treats a
 * restaurant as usable only when both id and date are non-empty. Most list and map getters create
 * an empty container when the field is null and store it, so callers can add to the returned
 * object. getCombos, getJidranges and getFinfo return the field as it is and can return null.
 */
package com.weldanex.foodnow.FoodObjs;

import com.weldanex.foodnow.Objects.FranchiseInfo;
import com.weldanex.foodnow.RestaurantInfo.Offer;
import com.weldanex.foodnow.RestaurantInfo.Schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The restaurant object definition
 * */

public class Restaurant
{
    private String id;
    private String date;
    private String desc;
    private Schedule schedule;
    private int categories = 0;
    private List<MealObject> meals;
    private List<MenuObject> menus;
    private List<FoodIngredient> fis;
    private List<Offer> offers;
    private HashMap<String, String> jids;
    private HashMap<String, List<String>> jidranges;
    private HashMap<String, FranchiseInfo> finfo;
    private List<Combo> combos;
    /**
     * Starts as "" rather than null, so getSelfsrate returns a string until a setter call stores
     * null.
     */
    private String selfsrate = "";
    /**
     * Reads 999999 rather than 0 until setMinfee is called.
     */
    private double minfee = 999999;

    /**
     * Only the no-arg constructor creates the ingredient list; the id constructor leaves it null,
     * and getFoodIngredientList handles both cases.
     */
    public Restaurant()
    {
        this.id = "";
        this.date = "";
        this.fis = new ArrayList<>();
    }

    public Restaurant(String id)
    {
        this.id = id;
        this.date = "";
    }

    public void setId(String id)
    {
        this.id = id;
    }
    public String getId()
    {
        return id;
    }
    public void setDate(String date)
    {
        this.date = date;
    }
    public String getDate()
    {
        return date;
    }

    public void setFoodIngredientList(List<FoodIngredient> foodIngredientList)
    {
        fis = foodIngredientList;
    }
    public List<FoodIngredient> getFoodIngredientList()
    {
        if ( fis == null )
        {
            fis = new ArrayList<>();
        }

        return fis;
    }
    public int getCategories()
    {
        return categories;
    }
    public void setCategories(int categories)
    {
        this.categories = categories;
    }
    public void setMenuObjectList(List<MenuObject> menuObjectList)
    {
        menus = menuObjectList;
    }
    public List<MenuObject> getMenuObjectList()
    {
        if ( menus == null )
        {
            menus = new ArrayList<>();
        }

        return menus;
    }
    public void setMealObjectList(List<MealObject> mealObjectList)
    {
        meals = mealObjectList;
    }
    public List<MealObject> getMealObjectList()
    {
        if ( meals == null )
        {
            meals = new ArrayList<>();
        }

        return meals;
    }

    public List<Combo> getCombos()
    {
        return combos;
    }
    public void setCombos(List<Combo> combos)
    {
        this.combos = combos;
    }

    public HashMap<String, String> getJids()
    {
        if (jids == null)
        {
            jids = new HashMap<>();
        }
        return jids;
    }
    public void setJids(HashMap<String, String> jids)
    {
        this.jids = jids;
    }

    public List<Offer> getOffers()
    {
        if (offers == null)
        {
            offers = new ArrayList<>();
        }
        return offers;
    }
    public void setOffers(List<Offer> offers)
    {
        this.offers = offers;
    }

    public String getDesc()
    {
        if ( desc == null )
        {
            desc = "";
        }
        return desc;
    }
    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    /**
     * A missing schedule is replaced by a new Schedule, which is stored, so later calls return the
     * same object.
     */
    public Schedule getSchedule()
    {
        if ( schedule == null )
        {
            schedule = new Schedule();
        }
        return schedule;
    }
    public void setSchedule(Schedule sch)
    {
        this.schedule = sch;
    }

    /**
     * This class has no setter for this field, and the getter can return null.
     */
    public HashMap<String, FranchiseInfo> getFinfo()
    {
        return finfo;
    }

    /**
     * The id constructor leaves the date as "", so such a restaurant stays incomplete until
     * setDate gives it a non-empty value.
     */
    public boolean isComplete()
    {
        if(this.id != null && !this.id.equals("") && this.date != null && !this.date.equals(""))
        {
            return true;
        }
        return false;
    }

    public String getSelfsrate()
    {
        return selfsrate;
    }
    public void setSelfsrate(String srate)
    {
        selfsrate = srate;
    }

    public double getMinFee()
    {
        return minfee;
    }
    public void setMinfee(double minfee)
    {
        this.minfee = minfee;
    }

    public void setJidranges(HashMap<String, List<String>> jidranges)
    {
        this.jidranges = jidranges;
    }
    public HashMap<String, List<String>> getJidranges()
    {
        return jidranges;
    }


}
