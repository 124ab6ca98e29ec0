/*
 * Converts the app's model objects to and from JSON text with Gson, mostly as one serialize and
 * one parse method per type. Each call builds its own Gson instance, so no state is shared between
 * calls and any order is fine. Lists and maps pass a TypeToken so the element types survive Java's
 * type erasure. Most methods catch every exception, print the stack trace and return a fallback,
 * but the fallback differs per method (null, an empty string or an empty collection), and
 * serializeRestaurant has no try block at all. A few parsers also validate the parsed object and
 * return null when it is not acceptable.
 */
package com.weldanex.foodnow;

import com.weldanex.foodnow.Account.DatosFiscales;
import com.weldanex.foodnow.FoodObjs.MainMenu;
import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodObjs.Restaurant;
import com.weldanex.foodnow.Objects.Account;
import com.weldanex.foodnow.Objects.AddressObj;
import com.weldanex.foodnow.Objects.ChatMessage;
import com.weldanex.foodnow.Objects.Cities;
import com.weldanex.foodnow.Objects.FoodnowXmppPkg;
import com.weldanex.foodnow.Objects.MenuUpdateResponse;
import com.weldanex.foodnow.Objects.PaymentMethod;
import com.weldanex.foodnow.Objects.Roster;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.Objects.Shipping;
import com.weldanex.foodnow.Objects.ShippingRates;
import com.weldanex.foodnow.Rating.Rating;
import com.weldanex.foodnow.RestaurantInfo.Offer;
import com.weldanex.foodnow.RestaurantInfo.Schedule;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONObject;

public class GsonF {
    /**
     * Serializes the model to text with Gson, then reparses that text into an org.json JSONObject,
     * so callers get an org.json tree for any Gson-mappable model. typeModel should describe the
     * model's real type, which matters for generic types. Anything that does not serialize to a
     * JSON object makes the JSONObject constructor throw, and the method then returns null. For
     * example, a List becomes "[...]" and a null model becomes "null".
     */
    public static JSONObject getJSONObject(Object jsonModel,Type typeModel) {
        JSONObject jsonObject = null;

        try {
            Gson gson = new Gson();
            String jsonString = gson.toJson(jsonModel,typeModel);
            jsonObject = new JSONObject(jsonString);
        }
        catch (Exception e) {
            jsonObject = null;
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Returns null both for null input and for text that does not parse as a MenuUpdateResponse,
     * and the caller cannot tell the two apart.
     */
    public static MenuUpdateResponse parseMenuUpdateResponse(String resp){
        MenuUpdateResponse ret = null;
        try {
            Gson gson = new Gson();
            ret = gson.fromJson(resp,MenuUpdateResponse.class);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return ret;
    }

    /**
     * Every exception leaves serialized at its initial null, so a null return means the conversion
     * failed.
     */
    public static String serializeAccount(Account account) {
        String serialized = null;
        try {
            Gson gson = new Gson();
            serialized = gson.toJson(account);
        } catch (JsonSyntaxException e) {
            serialized = null;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serialized;
    }

    /**
     * Reads back what serializeAccount writes. Malformed or mismatched input returns null after
     * printing the trace.
     */
    public static Account parseAccount(String serialized) {
        Account a = null;
        try {
            Gson gson = new Gson();
            a = gson.fromJson(serialized, Account.class);
        } catch (Exception e) {
            a = null;
            e.printStackTrace();
        }
        return a;
    }

    public static String getStringFromShippingAddrList(List<AddressObj> addrList) {
        String res = null;
        try {
            Gson gson = new Gson();
            res = gson.toJson(addrList);
        } catch (JsonSyntaxException e) {
            res = null;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Never returns null. Malformed JSON first sets nm to null and other failures set an empty
     * list. The check below then turns any remaining null, including the null Gson returns for
     * null input, into an empty list. For example, "[]" gives an empty list, and so does an object
     * such as {"a":1} where an array was expected.
     */
    public static List<AddressObj> getShippingAddressList(String jString) {
        List<AddressObj> nm = null;
        // The anonymous TypeToken subclass keeps List<AddressObj> at runtime. With a plain
        // List.class, Gson would not know the element type and would fill the list with generic
        // maps instead of AddressObj instances.
        Type listType = new TypeToken<List<AddressObj>>(){}.getType();

        try {
            Gson gson = new Gson();
            nm = gson.fromJson(jString,listType);
        } catch (JsonSyntaxException e) {
            nm  = null;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            nm = new ArrayList<>();
        }
        if (nm == null)
            nm = new ArrayList<>();

        return nm;
    }

    public static String serializeStringList(List<String> stringList) {
        String jString = null;

        try {
            Gson gson = new Gson();
            jString = gson.toJson(stringList);
        } catch (JsonSyntaxException e) {
            jString = null;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jString;
    }

    /**
     * Unlike getShippingAddressList, there is no final null check. Malformed JSON returns null,
     * other exceptions return an empty list, and null input passes through as null, so callers
     * such as getServiceList must test for null.
     */
    public static List<String> getStringList(String jString) {
        List<String> nm = null;
        Type listType = new TypeToken<List<String>>(){}.getType();

        try {
            Gson gson = new Gson();
            nm = gson.fromJson(jString,listType);
        } catch (JsonSyntaxException e) {
            nm  = null;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            nm = new ArrayList<>();
        }
        return nm;
    }

    /**
     * Returns null on any failure, so null means either null input or text that is not a JSON
     * object of strings.
     */
    public static HashMap<String,String> parseHashMap(String hm) {
        HashMap<String,String> ret = null;
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();

        try {
            Gson gson = new Gson();
            ret = gson.fromJson(hm,type);
        } catch (JsonSyntaxException e) {
            ret  = null;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * Uses an empty string rather than null as the failure value. A null map serializes to the
     * text "null" rather than failing.
     */
    public static String serializeHashMap(HashMap<String,String> hm) {
        String str = "";

        Type type = new TypeToken<HashMap<String, String>>(){}.getType();

        try {
            Gson gson = new Gson();
            str = gson.toJson(hm,type);
        } catch (Exception e) {
            e.printStackTrace();
            str = "";
        }

        return str;
    }

    /**
     * Same contract as parseHashMap with Boolean values. Any failure, for example a value that is
     * a nested object, returns null.
     */
    public static HashMap<String,Boolean> parseHashMapStringBoolean(String hm) {
        HashMap<String,Boolean> ret = null;
        Type type = new TypeToken<HashMap<String, Boolean>>(){}.getType();

        try {
            Gson gson = new Gson();
            ret = gson.fromJson(hm,type);
        } catch (JsonSyntaxException e) {
            ret  = null;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * Works like serializeHashMap for Boolean values, with the same empty-string failure value.
     */
    public static String serializeHashMapStringBoolean(HashMap<String,Boolean> hm) {
        String str = "";

        Type type = new TypeToken<HashMap<String, Boolean>>(){}.getType();

        try {
            Gson gson = new Gson();
            str = gson.toJson(hm,type);
        } catch (Exception e) {
            e.printStackTrace();
            str = "";
        }

        return str;
    }

    /**
     * The output is the whole map as a JSON object, keys and values together: a single entry a→1
     * gives {"a":"1"}. On any exception str keeps its initial null.
     */
    public static String getStringFromHashMapKeys(HashMap<String,String> hashMap) {
        String str = null;

        Type type = new TypeToken<HashMap<String,String>>(){}.getType();

        try {
            Gson gson = new Gson();
            str = gson.toJson(hashMap,type);
        } catch (JsonSyntaxException e) {
            str = null;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }


    /**
     * Returns null when Gson cannot serialize the address. getAddressObj below likewise returns
     * null for input it cannot parse.
     */
    public static String getStringFromAddressObj(AddressObj address) {
        String ret = null;
        try {
            Gson gson = new Gson();
            ret = gson.toJson(address,AddressObj.class);
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    public static AddressObj getAddressObj(String json) {
        AddressObj ret = null;

        try {
            Gson gson = new Gson();
            ret = gson.fromJson(json,AddressObj.class);
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * Builds a JsonElement tree rather than text. getService(JsonElement) reads such a tree back.
     */
    public static JsonElement getJsonService(Service service) {
        JsonElement e = null;
        try {
            Gson gson = new Gson();
            e = gson.toJsonTree(service,Service.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            e = null;
        }

        return e;
    }

    public static String serializeService(Service s) {
        String e = null;
        try {
            Gson gson = new Gson();
            e = gson.toJson(s,Service.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            e = null;
        }

        return e;
    }

    /**
     * Overload of getService(String) that reads an already parsed tree. Both overloads return null
     * on failure.
     */
    public static Service getService(JsonElement gson) {
        Service s = null;
        try {
            Gson g = new Gson();
            s = g.fromJson(gson,Service.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            s = null;
        }

        return s;
    }

    public static Service getService(String gsonString) {
        Service s = null;
        try {
            Gson g = new Gson();
            s = g.fromJson(gsonString,Service.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            s = null;
        }

        return s;
    }

    /**
     * Encodes twice. Each Service first becomes its own JSON string through serializeService, then
     * the list of those strings is serialized. Two services therefore give an array of two escaped
     * strings, ["{...}","{...}"], not an array of objects. A service that fails to serialize adds
     * a null element. theList must not be null.
     */
    public static String getServiceListString(List<Service> theList) {
        List<String> sList = new ArrayList<>();

        for (Service s : theList) {
            sList.add(serializeService(s));
        }

        return serializeStringList(sList);
    }

    /**
     * Reverses getServiceListString by decoding the outer string array and then parsing each
     * element as a Service. retString must be non-null because equals is called on it. An empty
     * string, or an outer parse that gives null, returns null rather than an empty list. Elements
     * that fail to parse become null entries in the result.
     */
    public static List<Service> getServiceList(String retString) {
        List<Service> ret = null;


        if (!retString.equals("")) {
            List<String> sList = getStringList(retString);

            if (sList != null) {
                ret = new ArrayList<>();

                for(String s : sList) {
                    ret.add(getService(s));
                }
            }
        }

        return ret;
    }

    /**
     * A failed parse gives an empty list, but null input gives null from Gson, so callers can
     * receive either.
     */
    public static List<MealObject> getMealObjectList(String gson) {
        List<MealObject> ret = null;
        Type type = new TypeToken<List<MealObject>>(){}.getType();

        try {
            Gson g = new Gson();
            ret = g.fromJson(gson,type);
        } catch (Exception e) {
            e.printStackTrace();
            ret = new ArrayList<>();
        }

        return ret;
    }

    /**
     * Returns an empty string on failure.
     */
    public static String serializeMealObjectList(List<MealObject> mealObjectList) {
        String ret = "";
        Type type = new TypeToken<List<MealObject>>(){}.getType();

        try {
            Gson g = new Gson();
            ret = g.toJson(mealObjectList,type);
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        }

        return ret;
    }


    public static MealObject getMealObject(String gson) {
        MealObject ret = null;

        try {
            Gson g = new Gson();
            ret = g.fromJson(gson,MealObject.class);
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * The initial empty string is replaced by null on failure, so a failed serialization returns
     * null, unlike serializeMealObjectList.
     */
    public static String serializeMealObject(MealObject mealObject) {
        String s = "";

        try {
            Gson g = new Gson();
            s = g.toJson(mealObject,MealObject.class);
        } catch (Exception e) {
            e.printStackTrace();
            s = null;
        }

        return s;
    }

    /**
     * There is no try block, so any exception from Gson propagates to the caller, unlike the other
     * serializers in this class.
     */
    public static String serializeRestaurant(Restaurant res) {
        String ret = "";

        Gson g = new Gson();
        ret = g.toJson(res,Restaurant.class);

        return ret;
    }

    /**
     * Validates after parsing. A Restaurant whose isComplete() is false is discarded, so null
     * means missing, malformed or incomplete input.
     */
    public static Restaurant getRestaurant(String resString) {
        Restaurant r = null;

        try {
            Gson g = new Gson();
            r = g.fromJson(resString,Restaurant.class);

            if (r != null) {
                if (r.isComplete() == false) {
                    r = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = null;
        }

        return r;
    }

    public static String serializeShipping(Shipping s) {
        String r = "";

        try {
            Gson g = new Gson();
            r = g.toJson(s,Shipping.class);
        } catch (Exception e) {
            e.printStackTrace();
            r = "";
        }

        return r;
    }

    public static ShippingRates parseShippingRates(String gson) {
        ShippingRates r = null;

        try {
            Gson g = new Gson();
            r = g.fromJson(gson,ShippingRates.class);
        } catch (Exception e) {
            e.printStackTrace();
            r = null;
        }

        return r;
    }

    /**
     * Despite its name, this overload serializes. It turns a ShippingRates into JSON text and
     * returns null on failure, and overload resolution picks it by argument type over the String
     * version.
     */
    public static String parseShippingRates(ShippingRates s) {
        String r = null;

        try {
            Gson g = new Gson();
            r = g.toJson(s,ShippingRates.class);
        } catch (Exception e) {
            e.printStackTrace();
            r = null;
        }

        return r;
    }

    public static Shipping parseShipping(String gson) {
        Shipping r = null;

        try {
            Gson g = new Gson();
            r = g.fromJson(gson,Shipping.class);
        } catch (Exception e) {
            e.printStackTrace();
            r = null;
        }

        return r;
    }

    /**
     * Null input is answered with null before any Gson is created. Malformed input also returns
     * null.
     */
    public static PaymentMethod parsePaymentMethod(String gson) {
        PaymentMethod pm = null;

        try {
            if (gson == null) {
                pm = null;
            } else {
                Gson g = new Gson();
                pm = g.fromJson(gson,PaymentMethod.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
            pm = null;
        }

        return  pm;
    }

    /**
     * Unlike parseHashMap, a failed parse returns an empty map, but null input still returns null.
     */
    public static HashMap<String,String> getLocalMap(String gson) {
        HashMap<String,String> r = null;
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();


        try {
            Gson g = new Gson();
            r = g.fromJson(gson,type);
        } catch (Exception e) {
            e.printStackTrace();
            r = new HashMap<>();
        }

        return r;
    }

    /**
     * Produces the same output as serializeHashMap, with an empty string on failure.
     */
    public static String serializeKeyMap(HashMap<String,String> keys){
        String str = "";

        Type type = new TypeToken<HashMap<String, String>>(){}.getType();

        try {
            Gson gson = new Gson();
            str = gson.toJson(keys,type);
        } catch (Exception e) {
            e.printStackTrace();
            str = "";
        }

        return str;
    }

    /**
     * If fromJson throws, item keeps the freshly constructed MainMenu, so the isValid check then
     * decides whether that default instance is returned. A null parse or an invalid menu returns
     * null. getMainMenu below follows exactly the same steps.
     */
    public static MainMenu parseMainMenu(String jsonMenu) {
        MainMenu item = new MainMenu();

        try {
            Gson gson = new Gson();
            item = gson.fromJson(jsonMenu,MainMenu.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (item == null) {
            item = null;
        } else if (!item.isValid()){
            item = null;
        }

        return item;
    }

    public static MainMenu getMainMenu(String jsonMenu) {
        MainMenu ret = new MainMenu();
        try {
            Gson gson = new Gson();
            ret = gson.fromJson(jsonMenu,MainMenu.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ret == null) {
            ret = null;
        } else if (!ret.isValid()){
            ret = null;
        }

        return ret;
    }

    public static String serializeMainMenu(MainMenu menu) {
        String ret = null;

        try {
            Gson g = new Gson();
            ret = g.toJson(menu,MainMenu.class);
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * An empty string is the failure value here, while getFoodnow returns null for input it cannot
     * parse.
     */
    public static String serializeFoodnow(FoodnowXmppPkg foodnowXmppPkg) {
        String ret = "";

        try {
            Gson gson = new Gson();
            ret = gson.toJson(foodnowXmppPkg,FoodnowXmppPkg.class);
        } catch (Exception e) {
            ret = "";
            e.printStackTrace();
        }

        return ret;
    }

    public static FoodnowXmppPkg getFoodnow(String gson){
        FoodnowXmppPkg ret = null;

        try {
            Gson g = new Gson();
            ret = g.fromJson(gson,FoodnowXmppPkg.class);
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * Serializes the list with its element type and gives an empty string on failure, while
     * getRoster returns null on failure.
     */
    public static String serializeRoster(List<Roster> roster) {
        String ret = "";

        Type t = new TypeToken<List<Roster>>(){}.getType();

        try {
            Gson gson = new Gson();
            ret = gson.toJson(roster,t);
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        }

        return ret;
    }

    public static List<Roster> getRoster(String gson) {
        List<Roster> ret = null;
        Type t = new TypeToken<List<Roster>>(){}.getType();

        try {
            Gson g = new Gson();
            ret  = g.fromJson(gson,t);
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    public static String serializeSchedule(Schedule schedule) {
        String retVal = "";

        try {
            Gson gson = new Gson();
            retVal = gson.toJson(schedule,Schedule.class);
        } catch (Exception e) {
            retVal = "";
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * A failed parse returns a new default Schedule instead of null. Null input still returns
     * null, so callers cannot count on a non-null result.
     */
    public static Schedule getSchedule(String gson) {
        Schedule retVal = null;

        try {
            Gson g = new Gson();
            retVal = g.fromJson(gson,Schedule.class);
        } catch (Exception e) {
            e.printStackTrace();
            retVal = new Schedule();
        }

        return retVal;
    }

    /**
     * Gson maps the VCard through its fields by reflection, as it does for any class without a
     * registered adapter. A failed parse gives an empty VCard, and null input gives null.
     */
    public static VCard getVCard(String gson) {
        VCard card = null;

        try {
            Gson g = new Gson();
            card = g.fromJson(gson,VCard.class);
        } catch (Exception e) {
            e.printStackTrace();
            card = new VCard();
        }

        return card;
    }

    public static String serializeVCard(VCard vCard) {
        String s = "";

        try {
            Gson gson = new Gson();
            s = gson.toJson(vCard,VCard.class);
        } catch (Exception e) {
            e.printStackTrace();
            s = "";
        }

        return s;
    }

    /**
     * Returns an empty list on failure, while null input gives null.
     */
    public static List<Offer> getOfferList(String gson) {
        List<Offer> retList = null;
        Type offerListType = new TypeToken<List<Offer>>(){}.getType();

        try {
            Gson g = new Gson();
            retList = g.fromJson(gson,offerListType);
        } catch (Exception e) {
            e.printStackTrace();
            retList = new ArrayList<>();
        }

        return retList;
    }

    public static String serializeOfferList(List<Offer> list) {
        String retString = "";
        Type offerListType = new TypeToken<List<Offer>>(){}.getType();

        try {
            Gson gson = new Gson();
            retString = gson.toJson(list,offerListType);
        } catch (Exception e) {
            e.printStackTrace();
            retString = "";
        }

        return retString;
    }

    /**
     * Same type and failure behaviour as getCategories below: null on any failure. For example,
     * {"a":["x","y"]} gives a map with key a bound to a two-element list.
     */
    public static HashMap<String,List<String>> getHashMapStringListString(String gString) {
        HashMap<String,List<String>> retHash = null;
        Type ht = new TypeToken<HashMap<String, List<String>>>(){}.getType();

        try {
            Gson gson = new Gson();
            retHash = gson.fromJson(gString,ht);
        } catch (Exception e) {
            e.printStackTrace();
            retHash = null;
        }

        return retHash;
    }

    public static String serializeHashMapStringListString(HashMap<String, List<String>> hashString) {
        String retString = "";
        Type ht = new TypeToken<HashMap<String, List<String>>>(){}.getType();

        try {
            Gson gson = new Gson();
            retString = gson.toJson(hashString,ht);
        } catch (Exception e) {
            e.printStackTrace();
            retString = "";
        }

        return retString;
    }

    public static HashMap<String,List<String>> getCategories(String gString) {
        HashMap<String,List<String>> retHash = null;
        Type ht = new TypeToken<HashMap<String, List<String>>>(){}.getType();

        try {
            Gson gson = new Gson();
            retHash = gson.fromJson(gString,ht);
        } catch (Exception e) {
            e.printStackTrace();
            retHash = null;
        }

        return retHash;
    }

    public static String serializeCategories(HashMap<String, List<String>> hashString) {
        String retString = "";
        Type ht = new TypeToken<HashMap<String, List<String>>>(){}.getType();

        try {
            Gson gson = new Gson();
            retString = gson.toJson(hashString,ht);
        } catch (Exception e) {
            e.printStackTrace();
            retString = "";
        }

        return retString;
    }

    /**
     * Returns null on failure, while serializeDatosFiscales returns an empty string on failure.
     */
    public static DatosFiscales getDatosFiscales(String gson) {
        DatosFiscales dfis = null;

        try {
            Gson g = new Gson();
            dfis = g.fromJson(gson,DatosFiscales.class);
        } catch (Exception e) {
            e.printStackTrace();
            dfis = null;
        }

        return dfis;
    }

    public static String serializeDatosFiscales(DatosFiscales df) {
        String retStr = "";

        try {
            Gson g = new Gson();
            retStr = g.toJson(df,DatosFiscales.class);
        } catch (Exception e) {
            e.printStackTrace();
            retStr = "";
        }

        return retStr;
    }


    public static Cities getCities(String gson) {
        Cities ret = null;

        try {
            Gson g = new Gson();
            ret = g.fromJson(gson,Cities.class);
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * Unlike most serializers here, a failure returns null instead of an empty string.
     */
    public static String serializeCities(Cities c) {
        String retStr = null;

        try {
            Gson g = new Gson();
            retStr = g.toJson(c,Cities.class);
        } catch (Exception e) {
            e.printStackTrace();
            retStr = null;
        }

        return retStr;
    }

    public static String serializeRating(Rating rating) {
        String ret = "";

        try {
            Gson g = new Gson();
            ret = g.toJson(rating,Rating.class);
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        }

        return ret;
    }

    /**
     * entity is assigned on both paths, so it needs no initial value. Failure gives null.
     */
    public static Rating parseRating(String gson) {
        Rating entity;
        try {
            Gson g = new Gson();
            entity = g.fromJson(gson, Rating.class);
        } catch (Exception e) {
            e.printStackTrace();
            entity = null;
        }

        return entity;
    }

    /**
     * The Gson instance is created outside the try, so only the conversion itself is guarded.
     * Failure returns null.
     */
    public static String serializeChatMessage(ChatMessage chatMessage) {
        String ret = null;
        Gson g = new Gson();
        try {
            ret = g.toJson(chatMessage,ChatMessage.class);
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    public static ChatMessage parseChatMessage(String chatMessageJson) {
        ChatMessage ret = null;
        Gson g = new Gson();

        try {
            ret = g.fromJson(chatMessageJson,ChatMessage.class);
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return  ret;
    }

    /**
     * Failure returns an empty map rather than null, while null input still returns null.
     */
    public static HashMap<String,List<String>> parseOutOfStock(String gson) {
        Type t = new TypeToken<HashMap<String, List<String>>>(){}.getType();
        HashMap<String,List<String>> retHM = null;

        try {
            Gson g = new Gson();
            retHM = g.fromJson(gson,t);
        } catch (Exception e) {
            e.printStackTrace();
            retHM = new HashMap<>();
        }

        return retHM;
    }
}
