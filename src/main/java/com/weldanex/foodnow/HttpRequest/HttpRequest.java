/*
 * Keeps one pending request to a remote service and sends it with the AndroidNetworking library.
 * Each setter method picks a target URL and fills some of the shared fields city, restaurant,
 * extra, object or body. create() then packs city, restaurant, extra and object into one JSON
 * object, and postJson() posts it. register() is the exception: it stores a raw body that
 * startRegister() posts as a string. upload() takes its own URL and sends a file as multipart form
 * data.
 */
package com.weldanex.foodnow.HttpRequest;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.interfaces.StringRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.weldanex.foodnow.FoodObjs.MainMenu;
import com.weldanex.foodnow.FoodObjs.Restaurant;
import com.weldanex.foodnow.GsonF;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequest {

    private final String URLRegister = "http://service.example:10080/requests";
    private final String URLRequestMainMenu = "http://service.example:8001/requestmenu";
    private final String URLUpdateMenu = "http://www.service.example:8001/updatemenu";
    private final String URLRequestMenu = "http://www.service.example:8001/requestrestsmenu";

    private final String URLUpdateStock = "http://www.service.example:8001/updateStock";
    private final String URLRequestStock = "http://www.service.example:8001/requestStock";

    private final String URLRestAndCity = "http://www.service.example:8001/ridfjid";

    private final String URLupdateOperative= "http://www.service.example:8001/updateOpRestaurants";
    private final String URLisOperative= "http://www.service.example:8001/isOpRestaurants";

    /**
     * Shared state for the next request; no method clears these, so a field not set by the latest
     * setter keeps the value from an earlier call on the same instance.
     */
    private String city, restaurant, extra, url, body;

    private Object object;
    private JSONObject jsonObject;

    public HttpRequest(){

    }

    public void uploadPicture(){

    }

    /**
     * Only url and body are set here, so this pairs with startRegister(); create() and postJson()
     * do not use body.
     */
    public void register(String json){
        url = URLRegister;
        body = json;
    }

    public void updateMenu(MainMenu menu){
        url= URLRequestMainMenu;
        city = menu.getCity();

        // The anonymous TypeToken subclass keeps the generic HashMap<String, String> type at
        // runtime, which Gson needs to serialize the map.
        Type type = new TypeToken<HashMap<String, String>>() {}.getType();
        object= GsonF.getJSONObject(menu.getMap(), type);

        extra = menu.getDate();
    }

    public void updateStock(String restaurant, String city, List<String> skus){
        url= URLUpdateStock;
        this.city = city;
        this.restaurant = restaurant;
        // The SKU list becomes a JSON array, which create() then places under the "object" key.
        this.object = new JSONArray(skus);
    }

    public void requestStock(String restaurant, String city){
        url= URLRequestStock;
        this.restaurant = restaurant;
        this.city = city;
    }

    public void updateOperative(String restaurant, String city, Boolean operative){
        url= URLupdateOperative;
        this.restaurant = restaurant;
        this.city = city;
        this.object = operative;
    }

    public void getRestaurantAndCity(String restaurant){
        url= URLRestAndCity;
        this.object = restaurant;
    }

    public void updateMenu(String restaurant, String city, Restaurant res){
        url= URLUpdateMenu;
        this.restaurant = restaurant;
        this.city = city;
        Type type = new TypeToken<Restaurant>() {}.getType();
        this.object= GsonF.getJSONObject(res, type);
    }


    public void requestRestaurant(String city, List<String> rest){
        url= URLRequestMenu;
        this.city = city;
        this.object = new JSONArray(rest);
    }

    public void isOperative(String city, String restaurant){
        url= URLisOperative;
        this.city = city;
        this.restaurant = restaurant;
    }

    /**
     * Must run after a setter and before postJson(). With org.json, putting a null value removes
     * the key, so fields never set are left out of the payload instead of being sent as null.
     */
    public void create() {
        jsonObject = new JSONObject();
        try{
            jsonObject.put("city", city);
            jsonObject.put("restaurant", restaurant);
            jsonObject.put("extra",extra);
            jsonObject.put("object", object); //object can be a JSON object, a JSONArray, a Boolean or a String
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the raw body from register() with IMMEDIATE priority; the listener receives the reply
     * as a string.
     */
    public void startRegister(StringRequestListener callback){
        AndroidNetworking.post(url)
                .setTag("Register")
                .setPriority(Priority.IMMEDIATE)
                .addStringBody(body)
                .build()
                .getAsString(callback);
    }

    /**
     * Sends the jsonObject built by create(), so calling this without create() sends no fresh
     * payload.
     */
    public void postJson(StringRequestListener callback){
        AndroidNetworking.post(url)
                .addHeaders("content-type", "application/json")
                .addJSONObjectBody(jsonObject)
                .setTag("FNMA")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsString(callback);
    }

    /**
     * Uses the url argument rather than the url field, so no setter is needed first; the progress
     * listener is attached before getAsString starts the request.
     */
    public void upload(String url, File imageFile, UploadProgressListener callback, StringRequestListener result){
        AndroidNetworking.upload(url)
                .addMultipartFile("image", imageFile)
                .addMultipartParameter("key","value")
                .setTag("uploadTest")
                .setPriority(Priority.MEDIUM)
                .build()
                .setUploadProgressListener(callback)
                .getAsString(result);
    }

}
