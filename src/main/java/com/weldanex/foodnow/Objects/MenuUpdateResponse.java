/*
 * Holds a parsed server reply that MenuUpdate.requestUpdate applies. A part missing from the reply
 * is null here. menus maps a restaurant id to its full Restaurant. stock and operative replace
 * Vars.outofStock and Vars.operativeRestaurants. inshipping becomes the saved shipping range, and
 * categorylist becomes the saved categories.
 */
package com.weldanex.foodnow.Objects;

import com.weldanex.foodnow.FoodObjs.MainMenu;
import com.weldanex.foodnow.FoodObjs.Restaurant;

import java.util.HashMap;
import java.util.List;

public class MenuUpdateResponse {

    private MainMenu mainmenu;
    private HashMap<String, Restaurant> menus; // [id, Restaurant Menu]
    private ShippingRates inshipping;
    private List<String> categorylist;
    private HashMap<String, List<String>> stock;
    private HashMap<String, Boolean> operative;

    public MenuUpdateResponse(){}

    public MainMenu getMainmenu() {
        return mainmenu;
    }

    public HashMap<String, Restaurant> getMenus() { return menus; }

    public ShippingRates getInshipping() { return inshipping; }

    public List<String> getCategorylist() {return categorylist; }

    public HashMap<String, List<String>> getStock() {
        return stock;
    }

    public HashMap<String, Boolean> getOperative() {
        return operative;
    }
}
