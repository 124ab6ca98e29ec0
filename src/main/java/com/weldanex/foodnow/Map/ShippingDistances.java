package com.weldanex.foodnow.Map;

import android.content.Context;

import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Vars;

import java.util.HashMap;

/**
 * Wraps the static Vars.franchiseDistanceMap (address id to client jid to distance) and saves it to
 * Preferences.
 */
public class ShippingDistances {

    private Context context;

    public ShippingDistances(Context context) {
        this.context = context;
        // Each construction reloads the shared static map from storage, replacing what is held in
        // memory.
        Vars.franchiseDistanceMap = new Preferences(context).retreiveDistanceMap();
        if (Vars.franchiseDistanceMap==null){ Vars.franchiseDistanceMap=new HashMap<>(); }
        if (Vars.selectedClient==null){ Vars.selectedClient = new HashMap<>(); }
    }

    private void saveDistances(){ new Preferences(context).saveDistanceMap(Vars.franchiseDistanceMap); }

    /**
     * Returns -1.0 when the address or the client is unknown.
     */
    public Double getDistance(String addid, String clientjid) {
        if(Vars.franchiseDistanceMap.containsKey(addid)&&Vars.franchiseDistanceMap.get(addid).containsKey(clientjid))
            return Vars.franchiseDistanceMap.get(addid).get(clientjid);
        else return -1.0;
    }

    public void addDistance(String addid, String clientjid, Double distance) {
        if(!Vars.franchiseDistanceMap.containsKey(addid)){ Vars.franchiseDistanceMap.put(addid, new HashMap<String, Double>()); }
        HashMap<String,Double> distmap=Vars.franchiseDistanceMap.get(addid);
        distmap.put(clientjid, distance);
        Vars.franchiseDistanceMap.put(addid, distmap);
        // The whole map is saved after every single addition.
        saveDistances();
    }

    /**
     * Returns the jid with the smallest distance, or "" if the address has none. On a tie, the one
     * met first in HashMap order wins.
     */
    public String getNearestJid(String addid){
        String nearest="";
        double ndist=0.0;
        HashMap<String, Double> distancemap=Vars.franchiseDistanceMap.get(addid);
        if(distancemap!=null) {
            for (String jid : distancemap.keySet()) {
                if (nearest.equals("") || distancemap.get(jid) < ndist) {
                    nearest = jid;
                    ndist = distancemap.get(jid);
                }
            }
        }
        return nearest;
    }
}
