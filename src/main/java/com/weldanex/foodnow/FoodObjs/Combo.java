/*
 * Holds a combo: its price, description and quantity as strings, plus maps from string keys to
 * meal-id lists and to maximum counts, and a list of per-meal numeric maps. Every getter except
 * getId fills a null field with an empty value or a default on first read and stores it, so
 * callers get a non-null result. The setters store whatever they are given, including null, and
 * the next getter call replaces that null again.
 */
package com.weldanex.foodnow.FoodObjs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is to contain a data object for combos, referencing them by id to real meals on the menu
 * */
public class Combo
{
    private String id;
    private String price;
    private String desc;
    private HashMap<String, Integer> maxMeals;
    private HashMap<String, List<String>> meals;
    private List<HashMap<String, Long>> msfmap;
    private String qua;

    public Combo(String id)
    {
        this.id = id;
    }
    public String getId()
    {
        return id;
    }
    public void setId(String id)
    {
        this.id = id;
    }
    public String getPrice()
    {
        if (price == null)
        {
            price = "";
        }

        return price;
    }
    public void setPrice(String price)
    {
        this.price = price;
    }
    public String getDescription()
    {
        if ( desc == null )
        {
            desc = "";
        }
        return desc;
    }
    public void setDescription(String description)
    {
        this.desc = description;
    }
    public HashMap<String, Integer> getMaxMeals()
    {
        if (maxMeals == null)
        {
            maxMeals = new HashMap<>();
        }
        return maxMeals;
    }
    public void setMaxMeals(HashMap<String, Integer> maxMeals)
    {
        this.maxMeals = maxMeals;
    }
    public HashMap<String, List<String>> getMeals()
    {
        if (meals == null)
        {
            meals = new HashMap<>();
        }
        return meals;

    }
    public void setMeals(HashMap<String, List<String>> meals)
    {
        this.meals = meals;
    }

    /**
     * Returns the list held in the field, so adding to it changes this combo directly.
     */
    public List<HashMap<String, Long>> getMealsFoodMap()
    {
        if (msfmap == null)
        {
            msfmap = new ArrayList<>();
        }
        return msfmap;
    }
    public void setMealsFoodMap(List<HashMap<String, Long>> mealsFoodMap)
    {
        this.msfmap = mealsFoodMap;
    }

    /**
     * A missing quantity reads as "0" and is kept, so later numeric parsing never starts from
     * null.
     */
    public String getQua()
    {
        if ( qua == null )
        {
            qua = "0";
        }

        return qua;
    }
    public void setQua(String qua)
    {
        this.qua = qua;
    }


}
