package com.weldanex.foodnow.RestaurantInfo;

import com.weldanex.foodnow.FoodObjs.MealObject;

/**
 * One unit of a cart line for the offer calculation. It keeps Object's identity equals, so
 * several units of the same meal stay distinct in a list.
 */
public class OfferElement {

    private String id;
    private String ascendent;
    private String price;

    public OfferElement(MealObject mealObject) {
        this.id = mealObject.getId();
        this.ascendent = mealObject.getAscendent();
        this.price = mealObject.getPrice();
    }

    public String getId() {
        return id;
    }

    public String getAscendent() {
        return ascendent;
    }

    public String getPrice() {
        return price;
    }
}
