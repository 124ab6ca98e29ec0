/*
 * Describes one cart line built from a MealObject: its id, quantity, price, comment, parent id,
 * combo contents and food map. The constructor fills these once. The three collection getters
 * create an empty collection when the field is null, so callers never get null from them. ARating
 * treats a non-empty food map as a customized meal.
 */
package com.weldanex.foodnow.Objects;

import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.Vars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServiceElement {

    private String price, qua, comments, id, parentId;
    private HashMap<String, List<String>> meals;
    private HashMap<String, Long> fMap;
    private List<HashMap<String, Long>> msfmap;

    public ServiceElement(MealObject mealObject,
                          HashMap<String, List<String>> mealsmap,
                          boolean userCustom, boolean custom){
        super();
        this.id = mealObject.getId();
        this.qua = mealObject.getQua();
        // The comment is looked up by the meal's own id, before the id may be replaced by the
        // description below.
        this.comments = Vars.mealsComments.get(mealObject.getId());
        if(mealObject.getCombo() != null){
            this.meals = mealObject.getCombo().getMeals();
            this.msfmap = mealObject.getCombo().getMealsFoodMap();
        }
        this.parentId = mealObject.getAscendent();
        // The parent defaults to the ascendent, but the first key in mealsmap whose list contains
        // the meal id wins; when several lists match, the winner depends on HashMap order.
        if(mealsmap != null){
            for(String prodId:mealsmap.keySet()){
                if(mealsmap.get(prodId).contains(this.id)){
                    this.parentId = prodId;
                    break;
                }
            }
        }
        this.price = mealObject.getPrice();
        // userCustom takes precedence over custom: both copy the food map, but only userCustom
        // changes the id. With neither flag set, fMap stays null and getFoodMap later returns an
        // empty map.
        if(userCustom){
            // Meals customized by the user are identified by their description
            this.id = mealObject.getDesc();
            this.fMap = mealObject.getFoodMap();
        } else if(custom) {
            this.fMap = mealObject.getFoodMap();
        }
    }

    public void setId(String id){
        this.id = id;
    }

    public String getId(){
        return this.id;
    }

    public void setPrice(String price){
        this.price = price;
    }

    public String getPrice(){
        return this.price;
    }

    public void setParentId(String parentId){
        this.parentId = parentId;
    }

    public String getParentId(){
        return this.parentId;
    }

    public void setQuantity(String quantity){
        this.qua = quantity;
    }

    public String getQuantity(){
        return this.qua;
    }

    public void setComments(String comments){
        this.comments = comments;
    }

    public String getComments(){
        return this.comments;
    }

    public void setComboMeals(HashMap<String, List<String>> meals){
        this.meals = meals;
    }

    /**
     * Never returns null; an empty map is created and kept.
     */
    public HashMap<String, List<String>> getComboMeals(){
        if(this.meals == null){
            this.meals = new HashMap<>();
        }
        return this.meals;
    }

    public void setComboMealsMap(List<HashMap<String, Long>> map){
        this.msfmap = map;
    }

    public List<HashMap<String, Long>> getComboMealsMap(){
        if(this.msfmap == null){
            this.msfmap = new ArrayList<>();
        }
        return this.msfmap;
    }

    public void setFoodMap(HashMap<String, Long> foodMap){
        this.fMap = foodMap;
    }

    public HashMap<String, Long> getFoodMap(){
        if(this.fMap == null){
            this.fMap = new HashMap<>();
        }
        return this.fMap;
    }
}
