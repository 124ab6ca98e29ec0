/*
 * Holds a list of city names. A missing list is created empty on read and kept, so getCityL never
 * returns null.
 */
package com.weldanex.foodnow.Objects;

import java.util.ArrayList;
import java.util.List;

public class Cities {

    private List<String> cityL;

    public Cities(){}

    public List<String> getCityL(){
        if (cityL==null){
            cityL = new ArrayList<>();
        }
        return cityL;
    }

    public void setCityL(List<String> s){cityL=s;}
}
