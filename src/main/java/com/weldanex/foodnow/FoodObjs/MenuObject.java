/*
 * Holds one menu node: an id, a parent string and a list of child ids. associate and disassociate
 * keep the child list free of duplicates as long as changes go through them. equals and hashCode
 * compare id, parent and the child list in its order.
 */
package com.weldanex.foodnow.FoodObjs;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is to contain a data object for menus, referencing them by id
 * */

public class MenuObject
{
    private String id;
    private String asc;
    private List<String> desl;

    public MenuObject()
    {
        this.id = "";
        this.asc = "";
        this.desl = new ArrayList<>();
    }

    public MenuObject(String id)
    {
        this.id = id;
        this.asc = "";
        this.desl = new ArrayList<>();
    }

    public String getId()
    {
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
            this.asc = "";
        }
        return asc;
    }
    public void setAscendent(String ascendent)
    {
        this.asc = ascendent;
    }
    public List<String> getDescendentList()
    {
        return desl;
    }
    public void setDescendentList(List<String> descendentList)
    {
        this.desl = descendentList;
    }
    /**
     * The contains check keeps each child id at most once, so repeated calls add nothing.
     * setDescendentList replaces the list without this check.
     */
    public void associate(String descendent)
    {
        if (desl.contains(descendent) == false)
        {
            desl.add(descendent);
        }
    }
    /**
     * List.remove(Object) removes only the first match. That is the only match when every entry
     * came through associate.
     */
    public void disassociate(String descendent)
    {
        if (desl.contains(descendent))
        {
            desl.remove(descendent);
        }

    }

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

        MenuObject that = (MenuObject) o;

        if (!getId().equals(that.getId()))
        {
            return false;
        }
        if (!asc.equals(that.asc))
        {
            return false;
        }
        // Lists are compared element by element in order, so the same ids in a different order
        // make the menus unequal.
        return desl.equals(that.desl);
    }

    @Override
    public int hashCode()
    {
        int result = getId().hashCode();
        result = 31 * result + asc.hashCode();
        result = 31 * result + desl.hashCode();
        return result;
    }
}
