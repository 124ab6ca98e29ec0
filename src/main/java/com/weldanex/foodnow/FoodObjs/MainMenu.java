/*
 * Holds the menu layout for one city: a string map, an ordered list of strings, a date string, and
 * fee and delivery-radius figures. isValid is the check that a menu is usable. It needs a
 * non-empty map and order, a non-empty city and a non-null date. The city constructor sets date
 * "-1" and leaves order null, so that object fails isValid until setOrder is given a non-empty
 * list.
 */
package com.weldanex.foodnow.FoodObjs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is used to contain the menu structure, each Order reference to a restaurant ID in the Map,
 * */
public class MainMenu
{
    private String city;
    private String date;
    private HashMap<String, String> map;
    private List<String> order;
    private double sfee; // The standard shipping fee
    private double ssfee; // The standard starting shipping fee
    private double sradious; // Radious allowed for deliveries
    private double dfee; // default fee

    public MainMenu(String city)
    {
        this.city = city;
        this.date = "-1";
        this.map = new HashMap<>();
    }
    public MainMenu()
    {
        this.city = "";
        this.date = "";
        this.map = new HashMap<>();
        this.order = new ArrayList<>();
        this.sfee = 0;
        this.ssfee = 0;
        this.sradious = 0;
    }
    public String getCity()
    {

        return city;
    }
    public void setCity(String city)
    {
        this.city = city;
    }
    public List<String> getOrder()
    {
        return order;
    }
    public void setOrder(List<String> order)
    {
        this.order = order;
    }
    public HashMap<String, String> getMap()
    {
        return map;
    }
    public void setMap(HashMap<String, String> map)
    {
        this.map = map;
    }
    public String getDate()
    {
        return date;
    }
    public void setDate(String date)
    {
        this.date = date;
    }
    public double getShippingFee()
    {
        return sfee;
    }
    public void setShippingFee(double shippingFee)
    {
        this.sfee = shippingFee;
    }
    public double getStartShippingFee()
    {
        return ssfee;
    }
    public void setStartShippingFee(double startShippingFee)
    {
        this.ssfee = startShippingFee;
    }

    public double getShippingRadious()
    {
        return sradious;
    }
    public void setShippingRadious(double radious)
    {
        sradious = radious;
    }

    public double getDefaultFee()
    {
        return dfee;
    }
    public void setDefaultFee(double defaultFee)
    {
        dfee = defaultFee;
    }

    /**
     * The date only has to be non-null, so both the "" from the no-arg constructor and the "-1"
     * from the city constructor pass. An empty map, an empty order or an empty city fails.
     */
    public boolean isValid()
    {
        if ( map == null || order == null || map.isEmpty() ||
                order.isEmpty() || city == null || city.equals("") || date == null ||
                city.equals(""))
        {
            return false;
        }

        return true;
    }
}
