package com.weldanex.foodnow;

import android.content.Intent;
import android.graphics.Bitmap;

import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodObjs.Restaurant;
import com.weldanex.foodnow.Objects.FNXmppMesssage;
import com.weldanex.foodnow.RestaurantInfo.Schedule;
import com.weldanex.foodnow.xmpp.XmppConn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static state shared across the app's screens for the lifetime of the process: permission flags,
 * XMPP connection state and messages, per-restaurant caches, the cart, meal comments, the current
 * restaurant and cart row highlighting. Nothing here is synchronised or persisted.
 */
public class Vars {
    /* GLOBAL ACTIVITY VARS */
    public static final int permission_location = 1;
    public static final int permission_sms = 2;
    public static final int permission_storage = 4;

    public static boolean activityisResumed = false;
    public static boolean autoRedirectedToMap = false;
    public static XmppConn.ConnectionState xmppConnState = XmppConn.ConnectionState.DISCONNECTED;
    public static int permissions = 0;
    public static HashMap<String, FNXmppMesssage> fnMessages = new HashMap<>();
    public static HashMap<String, FNXmppMesssage> fnPendingMsgs = new HashMap<>();
    /* END ACTIVITY VARS */

    /* GLOBAL FOOD VARS */
    public static HashMap<String, Bitmap> thumbnails = new HashMap<>();
    /**
     * Thumbnail size in pixels.
     */
    public static int thumbnailWidth = 300;
    public static int thumbnailHeight = 300;
    public static HashMap<String, List<String>> ridsincat;
    public static int currentwebday = -1;
    public static boolean syncTime = false;
    public static HashMap<String, List<MealObject>> shoppingCart = new HashMap<>();
    public static HashMap<String, HashMap<String, Double>> franchiseDistanceMap = new HashMap<>();
    public static HashMap<String, HashMap<String, String>> nearestFranchise = new HashMap<>();
    public static HashMap<String, String> selectedClient = new HashMap<>();
    public static HashMap<String, Schedule> scheduleHashMap = new HashMap<>();
    public static HashMap<String, Boolean> operativeRestaurants = new HashMap<>();
    public static HashMap<String, List<String>> outofStock = new HashMap<>();
    public static List<Intent> xmppMsgStack = new ArrayList<>();
    /**
     * Meal id to the comment entered for it in the cart.
     */
    public static HashMap<String, String> mealsComments = new HashMap<>();
    /**
     * Current restaurant; its id is stamped onto every meal the cart adapter adds.
     */
    public static Restaurant restaurant = new Restaurant();
    /**
     * Cart row positions stored as strings; while this holds anything, tapping a cart row opens
     * nothing.
     */
    public static List<String> itemsHighlighted = new ArrayList<>();
    public static HashMap<String, Integer> recyclerviewposition = new HashMap<>();
    public static boolean isupdating = false;
    /* END FOOD VARS */

    public static boolean permissionGranted(int permission){
        // All requested bits must be set, e.g. permissions = 5 grants location (1) and storage (4)
        // but not sms (2).
        return (Vars.permissions & permission) == permission;
    }
}
