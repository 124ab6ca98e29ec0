/*
 * Holds one named group of ingredient options, with the group title stored in the id field and
 * each option an Ingredient with a name and an optional price string. Options are found either by
 * index or by their display text from getComponent. That text appends the price when it is set and
 * not "0". getSpinnerOptions builds the same text for every option in list order, so a position
 * chosen from that list is the same index used by getIngredient(int) and getIngredientName.
 * updateIngredient replaces an option by name or appends it.
 */
package com.weldanex.foodnow.FoodObjs;

import com.weldanex.foodnow.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is to contain a data object for ingredients: an ingredient object, each description with price
 * */

public class FoodIngredient
{
    private List<Ingredient> ing;
    private String id;
    public FoodIngredient()
    {
        id = "";
        ing = new ArrayList<>();
    }
    public FoodIngredient(String title)
    {
        id = title;
        ing = new ArrayList<>();
    }
    public void setTitle(String title)
    {
        this.id = title;
    }
    public String getTitle()
    {
        return id;
    }
    public void setIngredients(List<Ingredient> ingredients)
    {
        this.ing = ingredients;
    }
    public List<Ingredient> getIngredients()
    {
        return ing;
    }
    /**
     * Matches on the name only, so a new price replaces the old entry at the same position and
     * list order is kept. Returning right after the set call means the loop never continues over
     * the changed list.
     */
    public void updateIngredient(Ingredient ingredient)
    {
        int position = 0;
        for ( Ingredient i : ing)
        {
            if ( i.getComponentName().equals(ingredient.getComponentName()))
            {
                position = ing.indexOf(i);
                ing.set(position, ingredient);
                return;
            }

        }
        // If this doesnt exist yet, add to list
        ing.add(ingredient);
    }
    public List<String> getSpinnerOptions()
    {
        List<String> options = new ArrayList<>();
        for (int i = 0; i < ing.size(); i++)
        {
            options.add(ing.get(i).getComponent());
        }
        return options;
    }
    public String getIngredient(int position)
    {
        return ing.get(position).getComponent();
    }
    public String getIngredientName(int position)
    {
        return ing.get(position).getComponentName();
    }
    /**
     * Compares against the display text, not the bare name. For name Cheese with price 5 the match
     * text is "Cheese, $5", while an option priced "0" or with no price matches plain "Cheese".
     * Returns null when nothing matches.
     */
    public Ingredient getIngredient(String description)
    {
        for (int i = 0; i < ing.size(); i++)
        {
            if ( getIngredient(i).equals(description) )
            {
                return ing.get(i);
            }
        }
        return null;
    }
    public Ingredient newIngredient(String description, String price)
    {
        return new Ingredient(description, price);
    }
    public Ingredient newIngredient(String description)
    {
        return new Ingredient(description);
    }
    public void addComponent(String description, String price)
    {
        ing.add(new Ingredient(description, price));
    }
    public void addComponent(String description)
    {
        ing.add(new Ingredient(description));
    }
    public Ingredient createOption(String description, String price)
    {
        return new Ingredient(description, price);
    }
    public Ingredient createOption(String description)
    {
        return new Ingredient(description);
    }

    /**
     * Inner, non-static class, so every Ingredient needs an enclosing FoodIngredient;
     * newIngredient and createOption build them through the current instance.
     */
    public class Ingredient
    {
        String id;
        String p;
        public Ingredient()
        {
            id = "";
        }
        public Ingredient(String description, String price)
        {
            this.id = description;
            this.p = price;
        }

        public Ingredient(String description)
        {
            this.id = description;
        }

        public String getComponentName()
        {
            return id;
        }

        /**
         * For name Fries and price "2" this gives "Fries, $2". A null price or "0" gives just
         * "Fries".
         */
        public String getComponent()
        {
            if ( p != null && !p.equals("0") )
            {
                return id + ", $" + p;
            }
            else
            {
                return id;
            }
        }

        // The only difference in this method is: "+$" instead of "$"
        public String getCheckboxString()
        {
            // The price is passed through Utils.getDecimalFormat before display. The test against
            // "0" is on the raw string, so a price written "0.00" is still shown.
            if ( p != null && !p.equals("0") )
            {
                return id + ", +$" + Utils.getDecimalFormat(p);
            }
            else
            {
                return id;
            }
        }

        /**
         * A missing price reads as "0", the same value that hides the price in the display text.
         */
        public String getPrice()
        {
            if (p == null )
            {
                return "0";
            }
            return p;
        }
    }
}
