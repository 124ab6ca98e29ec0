/*
 * Holds one meal: id, description, price and quantity as strings, a parent string, a map of option
 * names to numbers (fMap), a second string map (mMap) and an optional Combo. Meals are compared in
 * three ways. hasSameIngredients and getDiferences skip any key that normalizes to Def.size or
 * Def.sizes, and hasSameSize looks only at such a key. equals and hashCode use both maps and
 * ignore id, price and quantity. The getters for id, parent, price and quantity replace null with
 * a default.
 */
package com.weldanex.foodnow.FoodObjs;

import com.weldanex.foodnow.Def;

import java.util.HashMap;

/**
 * This class is used to contain a data object for meals and meal options
 * */
public class MealObject implements Cloneable
{
    private String id;
    private String desc;
    private String asc;
    private String price;
    private HashMap<String, Long> fMap;
    private HashMap<String, String> mMap;
    private Combo combo;
    private String qua;

    public MealObject(String id)
    {
        this.id = id;
        this.desc = "";
        this.price = "";
        this.fMap = new HashMap<>();
        this.mMap = new HashMap<>();
    }

    public String getId()
    {
        if (id == null)
        {
            id = "";
        }

        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getAscendent()
    {
        if (asc == null)
        {
            asc = "";
        }
        return asc;
    }

    public void setAscendent(String ascendent)
    {
        this.asc = ascendent;
    }

    public String getDesc()
    {
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    /**
     * A null or empty price becomes "0" in the field itself, so getFee parses it to 0.0. Any other
     * non-numeric text still makes getFee throw NumberFormatException.
     */
    public String getPrice()
    {
        if ( price == null || price.equals("") )
        {
            price = "0";
        }

        return price;
    }
    public double getFee()
    {
        return Double.parseDouble(getPrice());
    }
    public void setPrice(String price)
    {
        this.price = price;
    }


    public String getQua()
    {
        if ( qua == null )
        {
            qua = "0";
        }

        return qua;
    }
    /**
     * Text such as "2.0" throws NumberFormatException; a null quantity becomes "0" first.
     */
    public int getIntQua()
    {
        return Integer.parseInt(getQua());
    }
    public void setQua(String qua)
    {
        this.qua = qua;
    }

    public Combo getCombo()
    {
        return combo;
    }
    public void setCombo(Combo combo)
    {
        this.combo = combo;
    }

    public HashMap<String, Long> getFoodMap()
    {
        if (fMap == null)
        {
            fMap = new HashMap<>();
        }
        return fMap;
    }
    public void setFoodMap(HashMap<String, Long> foodMap)
    {
        this.fMap = foodMap;
    }
    public HashMap<String, String> getMaxIMap()
    {
        return mMap;
    }
    public void setMaxIMap(HashMap<String, String> maxIMap)
    {
        this.mMap = maxIMap;
    }

    /**
     * The order of checks matters. Two meals with no options count as the same even when their
     * prices differ, because the empty test comes before the price test. Only this meal's keys are
     * walked, so extra keys on the other meal are not a difference. A null fMap on either side is
     * replaced with an empty map, which also changes the argument object.
     */
    public boolean hasSameIngredients(MealObject meal)
    {
        if (meal == null)
        {
            return false;
        }

        if (this == meal)
        {
            return true;
        }

        if (this.fMap == null)
        {
            this.fMap = new HashMap<>();
        }
        if (meal.fMap == null)
        {
            meal.fMap = new HashMap<>();
        }

        if (this.fMap.size() == 0 && meal.fMap.size() == 0)
        {
            return true;
        }

        if ( !meal.getPrice().equals(this.getPrice()) )
        {
            return false;
        }

        // Keys are trimmed, lowercased and stripped of spaces before being compared with Def.size
        // and Def.sizes, so " Big Size" and "bigsize" are treated alike.
        for (String key : this.fMap.keySet())
        {
            String keyLcAux = key.trim().toLowerCase().replace(" ", "");
            if (keyLcAux.equals(Def.size) || keyLcAux.equals(Def.sizes))
            {
                continue;
            }

            if (meal.fMap.containsKey(key) == false)
            {
                return false;
            }
            if (this.fMap.get(key).equals(meal.fMap.get(key)) == false)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first difference found while walking this meal's keys, skipping size keys. A key
     * the other meal lacks gives "-" plus the key. A key whose values differ gives a space, the
     * key, a space and this meal's value; key Cheese with value 2 gives " Cheese 2". Returns ""
     * when nothing differs. Unlike hasSameIngredients, this method does not replace a null fMap.
     */
    public String getDiferences(MealObject meal)
    {
        for (String key : this.fMap.keySet())
        {
            String keyLcAux = key.trim().toLowerCase().replace(" ", "");
            if (keyLcAux.equals(Def.size) || keyLcAux.equals(Def.sizes))
            {
                continue;
            }

            if (meal.fMap.containsKey(key) == false)
            {
                return "-" + key;
            }
            if (this.fMap.get(key).equals(meal.fMap.get(key)) == false)
            {
                return " " + key + " " + String.valueOf(fMap.get(key));
            }
        }
        return "";
    }

    /**
     * The result comes from the first size key found in this meal. It is false when this meal has
     * no size key, when the other meal lacks that key, or when either map is empty.
     */
    public boolean hasSameSize(MealObject meal)
    {

        if (this == meal)
        {
            return true;
        }

        if (meal == null || meal.fMap.size() == 0 || this.fMap.size() == 0)
        {
            return false;
        }
        for (String key : this.fMap.keySet())
        {
            String keyLcAux = key.trim().toLowerCase().replace(" ", "");
            if (keyLcAux.equals(Def.size) || keyLcAux.equals(Def.sizes))
            {
                if (meal.fMap.containsKey(key))
                {
                    return this.fMap.get(key).equals(meal.fMap.get(key));

                }

                return false;
            }
        }
        return false;
    }

    /**
     * Id, price, description and quantity take no part, so two meals with equal maps are equal and
     * fall together in hash sets. hashCode uses the same two maps, which keeps the equals/hashCode
     * contract.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        MealObject meal2 = (MealObject) o;

        if (fMap != null ? !fMap.equals(meal2.fMap) : meal2.fMap != null)
        {
            return false;
        }

        return mMap != null ? mMap.equals(meal2.mMap) : meal2.mMap == null;
    }

    @Override
    public int hashCode()
    {
        return 31 * (fMap != null ? fMap.hashCode() : 0) + (mMap != null ? mMap.hashCode() : 0);
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the same map and Combo objects with
     * the original.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // Object returned by Object.clone() is not initialized by the constructor
        return super.clone();
    }
}
