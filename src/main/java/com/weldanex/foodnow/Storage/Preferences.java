/*
 * Keeps the app's local state in the default SharedPreferences. This covers services, the shopping
 * cart, the account, favourites, user meals, addresses, restaurants, shipping data, ratings, and
 * chat and XMPP messages. Every value goes through the private read/write/remove helpers under
 * constant string keys, and objects become JSON strings via GsonF, or plain Gson for ratings and
 * XMPP messages. Collections are updated read-modify-write: the whole list or map is loaded,
 * changed in memory, then serialized and written back under the same key. Nothing is cached
 * between calls, so each method sees whatever is currently stored.
 */
package com.weldanex.foodnow.Storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.FoodObjs.FoodIngredient;
import com.weldanex.foodnow.FoodObjs.MainMenu;
import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodObjs.Restaurant;
import com.weldanex.foodnow.GsonF;
import com.weldanex.foodnow.Objects.Account;
import com.weldanex.foodnow.Objects.AddressObj;
import com.weldanex.foodnow.Objects.ChatMessage;
import com.weldanex.foodnow.Objects.Cities;
import com.weldanex.foodnow.Objects.FoodnowXmppPkg;
import com.weldanex.foodnow.Objects.PaymentMethod;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.Objects.Shipping;
import com.weldanex.foodnow.Objects.ShippingRates;
import com.weldanex.foodnow.Rating.Rating;
import com.weldanex.foodnow.Service.ServiceFunctions;
import com.weldanex.foodnow.Vars;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

public class Preferences {

    /**
     * Storage keys for each kind of value. Changing any of these strings leaves data already saved
     * under the old key unreachable by this class.
     */
    private final String k_shoppingCart = "shoppingCart";
    private final String key_datosfiscales = "PMzC9M";
    private final String citykey ="fW6Q5h";
    private final String key_account = "AccountGsonObj";
    private final String favkey = "2zsY9K";
    /**
     * Key for an int counter, read and written only by shouldShowMealHelp.
     */
    private final String k_mealHelp = "ssmh_";
    private final String pref_userMealObjList="2zsY8k";
    private final String  pref_userMealObjMap= "2zsy9K";
    private final String shippingAddrList = "shippingAddrList";
    private final String lastShippingAddress = "laSAddr";
    private final String key_restaurant = "9Ahum3";
    private final String local_key_set = "j7tMGU";
    private final String restaurant_ids = "f8tRwb";
    private final String key_shipping = "asdq!";
    private final String key_paymentMethod = "foon0w";
    private final String chatkey = "chatk";
    private final String key_categories = "hbX3nv";
    /**
     * Key for the two-level distance map, where each outer value is itself a serialized map of
     * strings.
     */
    private final String key_distanceMap = "disMap";
    /**
     * Prefix joined to a restaurant string to form one discount key per restaurant.
     */
    private final String discountkey = "discount.";
    private final String viewtype = "dh8X7b";
    private final String alreadyRate = "ragingk";
    private final String servicesKey = "serviceskey";
    private final String regdate = "regdate_";
    private final String shippingRange = "shpran";
    private final String ratingkey = "ratky";
    private final String keyratings = "rats";
    private final String xmppMessages = "xmsgs";


    /**
     * Used to obtain the default SharedPreferences on every read and write; no preferences
     * instance is held.
     */
    private Context context;

    public Preferences(Context context){
        this.context = context;
    }

    /**
     * Cities are read before the wipe and written back after it, so the city list survives while
     * everything else, including the account, is removed. If the clear throws, the catch skips
     * saveCities.
     */
    public void clearAll(){
        Cities cities  = retreiveCities();
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.clear().apply();
            editor.commit();
            saveCities(cities);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The account is captured before clearAll and saved afterwards. If none was stored,
     * getAccount's default regInit account is what gets saved.
     */
    public void clearCity(){
        Account account = getAccount();
        clearAll();
        saveAccount(account);
    }

    /**
     * Any exception is printed and swallowed, so callers cannot tell whether a write happened.
     */
    private void write(String key, String stringToStore){
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key,stringToStore).apply();
            editor.commit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Yields "" when the key is absent or the read fails, so GsonF parsers receive "" rather than
     * null.
     */
    private String read(String key){
        String str = "";
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            str = sp.getString(key, "");
        }catch(Exception e){
            e.printStackTrace();
        }
        return str;
    }
    /**
     * Public so callers can drop any key, including the per-restaurant keys built in
     * removeRestaurant.
     */
    public void remove(String key){
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(key).apply();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Returns ifmissing when the key is absent. SharedPreferences.getBoolean throws
     * ClassCastException when the key holds another type, and that case also falls back to
     * ifmissing through the catch.
     */
    private boolean read(String key, boolean ifmissing){
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            ifmissing = sp.getBoolean(key, ifmissing);
        }catch(Exception e){
            e.printStackTrace();
        }
        return ifmissing;
    }
    private void write(String key, boolean state){
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(key,state).apply();
            editor.commit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same fallback rule as the boolean read: an absent key or a read error returns ifmissing.
     */
    private int read(String key, int ifmissing){
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            ifmissing = sp.getInt(key, ifmissing);
        }catch(Exception e){
            e.printStackTrace();
        }
        return ifmissing;
    }
    private void write(String key, int value){
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(key,value).apply();
            editor.commit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Never returns null. When GsonF yields null, a new empty ArrayList is returned, so callers
     * can add to the result without checks.
     */
    public List<Service> retreiveServices(){
        List<Service> serviceList = GsonF.getServiceList(read(servicesKey));
        return  serviceList == null ? new ArrayList<>() : serviceList;
    }
    public void saveServices(List<Service> serviceList){
        write(servicesKey,GsonF.getServiceListString(serviceList));
    }
    /**
     * Appends without any duplicate check. A service whose id is already stored ends up listed
     * twice; updateService merges instead.
     */
    public void appendService(Service service){
        List<Service> serviceList = retreiveServices();
        serviceList.add(service);
        saveServices(serviceList);
    }
    /**
     * Only the first match is removed. With an empty sid the argument matches by id alone: an
     * argument with sid "" and id "7" removes the first stored entry whose id is "7".
     */
    public void removeService(Service service){
        List<Service> serviceList = retreiveServices();
        int index = -1;
        for(Service _s : serviceList){
            if((!service.getSid().equals("") && service.getSid().equals(_s.getSid())) || service.getId().equals(_s.getId())){
                index = serviceList.indexOf(_s);
                break;
            }
        }
        if(index != -1){
            serviceList.remove(index);
            saveServices(serviceList);
        }
    }
    /**
     * A stored entry matches on equal non-empty sid or equal id. On a match the stored entry is kept and
     * only the argument's log is merged into it, with the argument's keys winning, so the
     * argument's other fields are discarded. For example, stored {a:1,b:2} merged with incoming
     * {b:3,c:4} gives {a:1,b:3,c:4}. With no match the argument is appended whole.
     */
    public void updateService(Service service){
        List<Service> serviceList = retreiveServices();
        int index = -1;
        Service auxser = null;
        for(Service _s : serviceList){
            if((!service.getSid().equals("") && service.getSid().equals(_s.getSid())) || service.getId().equals(_s.getId())){
                index = serviceList.indexOf(_s);
                auxser = _s;
                // The stored entry's own log map is modified in place, then set back on the same
                // object.
                HashMap<String,String> log = _s.getLog();
                log.putAll(service.getLog());
                auxser.setLog(log);
                break;
            }
        }
        // Removing and re-inserting at the same index keeps the list order, so the merged entry
        // stays where it was.
        if(index != -1){
            serviceList.remove(index);
            serviceList.add(index,auxser);
        }else{
            serviceList.add(service);
        }
        saveServices(serviceList);
    }
    /**
     * Returns the first service whose sid equals the argument, or null. Stored services whose sid
     * is still "" all match an empty query.
     */
    public Service retreiveServiceBySid(String sid){
        List<Service> services = retreiveServices();
        for(Service service:services){
            if(service.getSid().equals(sid))return service;
        }
        return null;
    }
    public Service retreiveServiceById(String id){
        List<Service> services = retreiveServices();
        for(Service service:services){
            if(service.getId().equals(id))return service;
        }
        return null;
    }
    private boolean sidExist(String sid){
        List<Service> serviceList = retreiveServices();
        for(Service service:serviceList){
            if(service.getSid().equals(sid))return true;
        }
        return false;
    }
    private boolean idExist(String id){
        List<Service> serviceList = retreiveServices();
        for(Service service:serviceList){
            if(service.getId().equals(id))return true;
        }
        return false;
    }
    /**
     * True only when the sid is not yet stored but the id is, meaning a known service still lacks
     * this sid. Example: with stored {id "5", sid ""}, ("abc","5") gives true; after setSid writes
     * "abc" onto it, the same call gives false.
     */
    public boolean shouldSetSid(String sid, String id){
        if(!sidExist(sid) && idExist(id)){
            return true;
        }
        return false;
    }
    /**
     * Matches by id only and copies the package's sid onto the first matching service. If no id
     * matches, nothing is written.
     */
    public void setSid(FoodnowXmppPkg foodnowXmppPkg){
        List<Service> serviceList = retreiveServices();
        int index = -1;
        Service ser = null;
        for(Service sser : serviceList){
            if(sser.getId().equals(foodnowXmppPkg.getId())){
                index = serviceList.indexOf(sser);
                ser = sser;
                break;
            }
        }
        if(index != -1){
            ser.setSid(foodnowXmppPkg.getSid());
            serviceList.remove(index);
            serviceList.add(index,ser);
            saveServices(serviceList);
        }
    }

    /**
     * Stored as a map from key to a JSON string of a meal list, so parsing happens in two levels.
     * Returns null when the outer map does not parse; keys whose list is null or empty are dropped
     * from the result.
     */
    public HashMap<String,List<MealObject>> retreiveShoppingCart(){
        //retreive own shopping cart
        String gson = read(k_shoppingCart);
        HashMap<String,String> gsonm = GsonF.parseHashMap(gson);
        HashMap<String,List<MealObject>> result = null;
        if(gsonm != null){
            result = new HashMap<>();
            for(String key:gsonm.keySet()){
                String valuelist = gsonm.get(key);
                List<MealObject> mos = GsonF.getMealObjectList(valuelist);
                if(mos != null && mos.size() > 0 ) {result.put(key,mos);}
            }
        }
        return result;
    }
    /**
     * An empty map writes "", which clears the stored cart. Lists that serialize to "" are
     * skipped. If every list is skipped, nothing is written and the previously stored cart stays
     * as it was.
     */
    public void saveShoppingCart(HashMap<String,List<MealObject>> shoppingCart){
        if(shoppingCart.size() == 0) {
            write(k_shoppingCart, "");
        }else {
            HashMap<String,String> gsonm = new HashMap<>();
            for(String key:shoppingCart.keySet()) {
                List<MealObject> mol = shoppingCart.get(key);
                String gson = GsonF.serializeMealObjectList(mol);
                if(!gson.equals("")){
                    gsonm.put(key,gson);
                }
            }
            if( gsonm.size() > 0){
                write(k_shoppingCart,GsonF.serializeHashMap(gsonm));
            }
        }
    }

    //Account management
    public Account getAccount(){
        // When nothing parses, a new Account with register status regInit is returned. This default
        // is not saved.
        Account acc = GsonF.parseAccount(read(key_account));
        if(acc == null){
            acc = new Account();
            acc.setRegisterStatus(Def.regInit);
        }
        return acc;
    }
    public void saveAccount(Account account){
        write(key_account,GsonF.serializeAccount(account));
    }


    /**
     * The date string is stored exactly as given, with no parsing or formatting.
     */
    public void storeRegisterDate(String mdate){
        write(regdate,mdate);
    }
    public String retreiveRegisterDate(){
        return read(regdate);
    }

    /**
     * One-way flag. Within this class, only clearAll and clearCity remove it.
     */
    public void setRated(){
        write(alreadyRate,true);
    }
    public boolean alreadyRated(){
        return read(alreadyRate,false);
    }

    /**
     * Maps a restaurant id to its favourite meal ids. May be null when nothing parses, which is
     * why addFav and removeFav check for null.
     */
    public HashMap<String,List<String>> getFavMap(){
        return GsonF.getCategories( read( favkey ) );
    }
    public void setFavMap(  HashMap<String,List<String>> favmap  ){
        write( favkey , GsonF.serializeCategories( favmap ) );
    }

    /**
     * Writes only when the meal id is newly added. A meal is therefore listed once per restaurant,
     * and repeated calls cost no write.
     */
    public void addFav(String restaurantid, String mealid ){
        HashMap<String,List<String>> favMap = getFavMap();
        if( favMap == null ){
            favMap = new HashMap<>();
        }
        if( !favMap.containsKey( restaurantid ) ){
            favMap.put( restaurantid , new ArrayList<>() );
        }
        List<String> list = favMap.get( restaurantid );
        if( !list.contains( mealid ) ){
            list.add( mealid );
            favMap.put( restaurantid , list );
            setFavMap( favMap );
        }
    }

    /**
     * When the last meal is removed, an empty list remains under the restaurant id rather than the
     * key being dropped.
     */
    public void removeFav(String restaurantid, String mealid ){
        HashMap<String,List<String>> favMap = getFavMap();
        if( favMap != null ) {
            if (favMap.containsKey(restaurantid)) {
                List<String> list = favMap.get(restaurantid);
                if (list.contains(mealid)) {
                    list.remove(mealid);
                    favMap.put(restaurantid, list);
                    setFavMap(favMap);
                }
            }
        }
    }

    /**
     * The counter starts at 0 when absent. Calls with count 0, 1 and 2 return true and store 1, 2
     * and 3. From then on count is 3, every call returns false, and nothing more is written.
     */
    public boolean shouldShowMealHelp(){
        boolean shouldShow = false;
        int count = read(k_mealHelp,0);
        if(count <= 2){
            shouldShow = true;
            write(k_mealHelp,++count);
        }
        return shouldShow;
    }

    /**
     * Maps a parent id to the ids of the user's meals under it. It is kept in step with the meal
     * list by saveUserMealObject and removeUserMealObject.
     */
    public HashMap<String,List<String>> getUserMealMap(){
        return GsonF.getHashMapStringListString(read(pref_userMealObjMap));
    }
    public void saveUserMealMap(HashMap<String,List<String>> map){
        write(pref_userMealObjMap, GsonF.serializeHashMapStringListString(map));
    }
    public List<MealObject> getUserMealObjectList(){
        return GsonF.getMealObjectList(read(pref_userMealObjList));
    }
    public void saveUserMealObjectList(List<MealObject> mealObjectL){
        write(pref_userMealObjList, GsonF.serializeMealObjectList(mealObjectL));
    }
    /**
     * contains and remove depend on MealObject equality. The map entry is removed only when both
     * the ascendent and the id are non-empty.
     */
    public void removeUserMealObject(MealObject mealObject){
        List<MealObject> userMealObjList = getUserMealObjectList();
        if(userMealObjList.contains(mealObject)){
            userMealObjList.remove(mealObject);
            saveUserMealObjectList(userMealObjList);
            String parent = mealObject.getAscendent();
            String id = mealObject.getId();
            if(!parent.equals("") && !id.equals("")){
               removeUserMealMap(parent, id);
            }
        }
    }
    /**
     * Needs Vars.restaurant to be set. The meal's original ascendent is captured first and used as
     * the parent key in the user meal map, while the stored copy's ascendent is replaced by the
     * current restaurant id. The meal is also added to that restaurant's favourites. A meal with
     * an existing id replaces the old entry in place; otherwise it is appended.
     */
    public void saveUserMealObject(MealObject mealObject){
        if(mealObject != null) {
            String parentMenu = mealObject.getAscendent();
            mealObject.setAscendent(Vars.restaurant.getId());
            addFav(Vars.restaurant.getId(), mealObject.getId());
            List<MealObject> list = getUserMealObjectList();
            if(list == null){
                list = new ArrayList<>();
            }
            for(MealObject mo : list){
                if(mo.getId().equals(mealObject.getId())){
                    list.set(list.indexOf(mo),mealObject);
                    saveUserMealObjectList(list);
                    addUserMealMap(mealObject.getId(),parentMenu);
                    return;
                }
            }
            list.add(mealObject);
            addUserMealMap( mealObject.getId() , parentMenu );
            saveUserMealObjectList(list);
        }
    }


    /**
     * Takes (parentid, mealid), the reverse of addUserMealMap's argument order. An empty list is
     * left under the parent key.
     */
    public void removeUserMealMap(String parentid, String mealid){
        HashMap<String,List<String>> usermealmap = getUserMealMap();
        if(usermealmap.containsKey(parentid)){
            List<String> meals = usermealmap.get(parentid);
            if(meals != null){
                if(meals.contains(mealid)){
                    meals.remove(mealid);
                    usermealmap.put(parentid, meals);
                    saveUserMealMap(usermealmap);
                }
            }
        }
    }

    /**
     * Takes (mealid, parentid). The map is written even when the meal was already listed, but it
     * does not gain a duplicate.
     */
    public void addUserMealMap(String mealid, String parentid){
        HashMap<String,List<String>> usermealsmap = getUserMealMap();
        if(usermealsmap == null){
            usermealsmap = new HashMap<>();
        }
        List<String> meals = usermealsmap.get(parentid);
        if(meals == null){
            meals = new ArrayList<>();
        }
        if(!meals.contains(mealid)){
            meals.add(mealid);
        }
        usermealsmap.put(parentid, meals);
        saveUserMealMap(usermealsmap);
    }


    public List<AddressObj> getAddressList(){
        return GsonF.getShippingAddressList(read(shippingAddrList));
    }
    public void saveAddressList(List<AddressObj> aList){
        write(shippingAddrList,GsonF.getStringFromShippingAddrList(aList));
    }
    /**
     * Null list gives null. A single address is returned regardless of the saved id. Otherwise the
     * address whose id equals the saved last id is chosen, falling back to the first, and an empty
     * list gives null. Example: with [A id "1", B id "2"], a saved "2" returns B, while "" or "9"
     * returns A.
     */
    public AddressObj retreiveLastAddress(){
        List<AddressObj> list = getAddressList();
        if( list == null )return null;
        if(list.size() == 1){
            return list.get(0);
        }
        String addid = read(lastShippingAddress);
        for(AddressObj addr:list){
            if(addr.getAddrId().equals(addid)){
                return addr;
            }
        }
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Each restaurant lives under its own key, the prefix plus the trimmed id. A null id returns a
     * new blank Restaurant, which is not stored.
     */
    public Restaurant getRestaurant(String id){
        if(id == null) return new Restaurant();
        return GsonF.getRestaurant(read(key_restaurant+id.trim()));
    }
    /**
     * Index of the stored restaurant ids, kept alongside the per-restaurant keys. Never null.
     */
    private List<String> getRestaurantList(){
        String listresturant = read(restaurant_ids);
        List<String> list = GsonF.getStringList(listresturant);
        if(list == null){
            list = new ArrayList<>();
        }
        return list;
    }
    private void saveRestaurantList(List<String> restaurantList){
        write(restaurant_ids,GsonF.serializeStringList(restaurantList));
    }
    /**
     * Adds the id when it is absent, or removes it when present, then always writes the index
     * back.
     */
    private void updateRestaurantList(String id,boolean add){
        List<String> list = getRestaurantList();
        if(list == null){
            list = new ArrayList<>();
            list.add(id);
        }else if(add){
            if(!list.contains(id)){
                list.add(id);
            }
        }else{
            if(list.contains(id)){
                list.remove(id);
            }
        }
        saveRestaurantList(list);
    }
    /**
     * Mutates the passed restaurant before serializing it. Each ingredient list is sorted by
     * component name, and every meal's ascendent is set to the restaurant id so stored meals point
     * back to it. The storage key uses the trimmed id, while the index records getId() as is.
     * Returns false and writes nothing when serialization gives null.
     */
    public boolean saveRestaurant(Restaurant restaurant){
        boolean saved = false;
        String filename = restaurant.getId().trim(); String id = restaurant.getId();
        for(FoodIngredient fi:restaurant.getFoodIngredientList()){
            // String.compareTo is case-sensitive and compares code units, so "Zucchini" sorts
            // before "apple".
            Collections.sort(fi.getIngredients(), new Comparator<FoodIngredient.Ingredient>() {
                @Override
                public int compare(FoodIngredient.Ingredient ingredient, FoodIngredient.Ingredient t1) {
                    return ingredient.getComponentName().compareTo(t1.getComponentName());
                }
            });
        }
        for(MealObject mo:restaurant.getMealObjectList()){ mo.setAscendent(id);}
        String r = GsonF.serializeRestaurant(restaurant);
        if(r == null){saved = false;}else{ saved = true; write(key_restaurant + filename,r);updateRestaurantList(restaurant.getId(),true); }
        return saved;
    }
    /**
     * Removes both the per-restaurant key and the index entry. Only the key uses the trimmed id.
     */
    public void removeRestaurant(String id){
        remove(key_restaurant+id.trim());
        updateRestaurantList(id,false);
    }
    /**
     * The raw JSON is stored unparsed; retreiveShippingVayuRates parses it from the same key.
     */
    public void saveShippingRange(String json){write(shippingRange,json); }
    public ShippingRates retreiveShippingVayuRates(){ return GsonF.parseShippingRates(read(shippingRange)); }
    /**
     * Every restaurant's shipping JSON is kept in one map under key_shipping. Saving reads that
     * map, puts this restaurant's string (replacing any earlier one) and rewrites the whole map.
     */
    public void saveShippingRates(String restaurant, String gson){HashMap<String,String> rates=retreiveShippingRates();if(rates==null)rates=new HashMap<>();rates.put(restaurant,gson);write(key_shipping,GsonF.serializeHashMap(rates));}
    /**
     * When no map is stored, nothing is written.
     */
    public void removeShippingRate(String restaurant){HashMap<String,String> rates = retreiveShippingRates(); if(rates != null){rates.remove(restaurant);write(key_shipping,GsonF.serializeHashMap(rates));}}
    private HashMap<String,String> retreiveShippingRates(){return GsonF.parseHashMap(read(key_shipping));}
    /**
     * Returns null when no map is stored or the restaurant has no entry.
     */
    public Shipping retreiveShippingRate(String restaurant){HashMap<String,String> rates = retreiveShippingRates(); if(rates != null && rates.containsKey(restaurant)){return GsonF.parseShipping(rates.get(restaurant));}return null;}
    /**
     * Each restaurant gets its own key: for "r1" the key is "discount.r1". saveShippingDiscount
     * must be given the same restaurant string.
     */
    public HashMap<String,String> retreiveShippingDiscount(String restaurant){return GsonF.parseHashMap(read(discountkey + restaurant));}
    public void saveShippingDiscount(String restaurant, String gson){write(discountkey + restaurant,gson);}
    public void savePaymentMethods(String gson){
        write(key_paymentMethod,gson);
    }
    /**
     * Returns null when nothing is stored, so GsonF never parses "".
     */
    public PaymentMethod retreivePaymentMethod(){
        String gson = read(key_paymentMethod);
        return gson.equals("") ? null : GsonF.parsePaymentMethod(gson);
    }
    /**
     * Never returns null; an unparsed or missing menu becomes a new empty MainMenu.
     */
    public MainMenu getMainMenu(){
        MainMenu mainMenu = GsonF.getMainMenu(read(  local_key_set ));
        if(mainMenu == null){
            mainMenu = new MainMenu();
        }
        return mainMenu;
    }
    /**
     * Returns false when serialization yields null, and the earlier stored menu is left in place.
     */
    public boolean saveMainMenu(MainMenu mainMenu){
        String gson = GsonF.serializeMainMenu(mainMenu);
        boolean saved = false;
        if(gson == null){
            saved = false;
        }else {
            write(local_key_set,gson);
            saved = true;
        }
        return saved;
    }

    //ADAPTER VIEW TYPE
    public boolean isGridView(){
        // Uses the literal key "adapterview", so this getter and showGridView must keep the same
        // string. This flag is separate from the viewtype flag used by changeMealsView.
        return read("adapterview",false);
    }
    public void showGridView(boolean grid){
        write("adapterview",grid);
    }


    public List<String> getCategories(){
        return GsonF.getStringList( read(key_categories) );
    }
    public void saveCategories(List<String> categories){
        write(key_categories,GsonF.serializeStringList(categories));
    }


    /**
     * Flips the stored boolean, with false as the default. getMealsViewPerRow maps true to 2 and
     * false to 1, so the first call switches from one meal per row to two.
     */
    public void changeMealsView(){
        write(viewtype,read(viewtype,false) == true ? false : true);
    }
    public int getMealsViewPerRow(){
        return read(viewtype,false) == true ? 2 : 1;
    }

    /**
     * Stored as a single JSON string under its own key; null or parse handling is left to GsonF.
     */
    public com.weldanex.foodnow.Account.DatosFiscales getDatosFiscales() {
        return GsonF.getDatosFiscales(read(key_datosfiscales));
    }

    public void saveDatosFiscales( com.weldanex.foodnow.Account.DatosFiscales df  ) {
        write(key_datosfiscales,GsonF.serializeDatosFiscales(df));
    }

    /**
     * Uses the literal key "cities". clearAll depends on this pair to carry the city list across a
     * wipe.
     */
    public Cities retreiveCities(){
        return GsonF.getCities(read("cities"));
    }
    public void saveCities(Cities cities){
        write("cities",GsonF.serializeCities(cities));
    }
    /**
     * Returns "" when no city has been set.
     */
    public String getCity(){
        return read(citykey);
    }
    public void setCity(String city){
        write(citykey,city);
    }

    /**
     * Each outer value is a JSON map of strings, and each string is parsed as a double. Returns
     * null when nothing parses. Inner maps that fail to parse are skipped, and a value that is not
     * numeric makes Double.parseDouble throw NumberFormatException to the caller.
     */
    public HashMap<String,HashMap<String,Double>> retreiveDistanceMap(){
        String gson = read(key_distanceMap);
        HashMap<String,HashMap<String,Double>> dmap = null;
        HashMap<String,String> rawmap = GsonF.parseHashMap(gson);
        if(rawmap == null){
            dmap = null;
        }else{
            dmap = new HashMap<>();
            for(String key:rawmap.keySet()){
                HashMap<String,String> value = GsonF.parseHashMap(rawmap.get(key));
                if(value == null) continue;
                HashMap<String,Double> distances = new HashMap<>();
                for(String vKey:value.keySet()){
                    distances.put(vKey,Double.parseDouble(value.get(vKey)));
                }
                dmap.put(key,distances);
            }
        }
        return dmap;
    }
    /**
     * dmap must not be null. Doubles are written with String.valueOf, so 2.5 becomes "2.5", which
     * retreiveDistanceMap reads back as the same value.
     */
    public void saveDistanceMap(HashMap<String,HashMap<String,Double>> dmap){
        HashMap<String,String> rawmap = new HashMap<>();
        for(String key:dmap.keySet()){
            HashMap<String,String> raws = new HashMap<>();
            for(String sKey:dmap.get(key).keySet()){
                raws.put(sKey,String.valueOf(dmap.get(key).get(sKey)));
            }
            rawmap.put(key,GsonF.serializeHashMap(raws));
        }
        write(key_distanceMap,GsonF.serializeHashMap(rawmap));
    }

    public void saveRatingKeys(List<String> keys){
        write(ratingkey,GsonF.serializeStringList(keys));
    }
    public List<String> retreiveRatingKeys(){
        return GsonF.getStringList(read(ratingkey));
    }

    /**
     * Ratings are stored as a list of JSON strings. Each call rereads the list, appends the rating
     * without any duplicate check and rewrites the whole list. A rating that fails to serialize is
     * left out of what is written.
     */
    public void storeRating(Rating rating){
        List<Rating> ratings = null;
        ratings = retreiveRatings();
        if(ratings == null) { ratings = new ArrayList<>(); }
        ratings.add(rating);
        List<String> gsons = new ArrayList<>();
        for(Rating rate : ratings){
            try{
                gsons.add(new Gson().toJson(rate,Rating.class));
            }catch(Exception e){ e.printStackTrace(); }
        }
        write( keyratings , GsonF.serializeStringList( gsons ) );
    }
    /**
     * Never returns null; entries that fail to parse are skipped.
     */
    public List<Rating> retreiveRatings(){
        List<String> gsons = GsonF.getStringList(  read( keyratings )  );
        List<Rating> ratings = new ArrayList<>();
        if(gsons != null){
            for(String gson:gsons){
                try{
                    Rating rating = new Gson().fromJson(gson,Rating.class);
                    ratings.add(rating);
                }catch(Exception e){e.printStackTrace();}
            }
        }
        return ratings;
    }



    /**
     * This is only considered when the account's register status is regComplete. It returns true as soon
     * as any stored service's status text equals log_serviceCreated or log_preparing, so those strings
     * must match ServiceFunctions exactly.
     */
    public boolean shouldRestartXmppService(){
        boolean shouldRestart = false;
        if(getAccount().getRegisterStatus() == Def.regComplete){
            ServiceFunctions functions = new ServiceFunctions(context);
            List<Service> services = retreiveServices();
            if(services != null){
                if(services.size() > 0){
                    for(Service service:services){
                        if( ( functions.getServiceStatus(service) ).equals(Def.log_serviceCreated) || ( functions.getServiceStatus(service) ).equals(Def.log_preparing) ){
                            shouldRestart = true;
                            break;
                        }
                    }
                }
            }
        }
        return shouldRestart;
    }


    /**
     * Same append-and-rewrite scheme as storeRating, applied to Smack Message objects serialized
     * by plain Gson.
     */
    public void storeXmppMessage(Message message){
        List<Message> messages = null;
        messages = retreiveXmppMessages();
        if(messages == null) { messages = new ArrayList<>(); }
        messages.add(message);
        List<String> gsons = new ArrayList<>();
        for(Message msg : messages){
            try{
                gsons.add(new Gson().toJson(msg,Message.class));
            }catch(Exception e){ e.printStackTrace(); }
        }
        write( xmppMessages , GsonF.serializeStringList( gsons ) );
    }
    /**
     * Never returns null; entries that Gson cannot parse are skipped.
     */
    public List<Message> retreiveXmppMessages(){
        List<String> gsons = GsonF.getStringList(  read( xmppMessages )  );
        List<Message> messages = new ArrayList<>();
        if(gsons != null){
            for(String gson:gsons){
                try{
                    Message message = new Gson().fromJson(gson,Message.class);
                    messages.add(message);
                }catch(Exception e){e.printStackTrace();}
            }
        }
        return messages;
    }



    /**
     * Never returns null; entries that parse to null are skipped.
     */
    public List<ChatMessage> retreiveChatMessages(){
        List<ChatMessage> chatMessages = new ArrayList<>();
        List<String> gsons = GsonF.getStringList(read(chatkey));
        if(gsons != null){
            for(String gson:gsons){
                ChatMessage chatMessage = GsonF.parseChatMessage(gson);
                if(chatMessage != null){
                    chatMessages.add(chatMessage);
                }
            }
        }
        return chatMessages;
    }
    /**
     * Matches the first message with this id, sets its sent flag and saves the whole list. Returns
     * that message, or null with nothing written when no id matches.
     */
    public ChatMessage updateSentChatMessage(int id, boolean status){
        List<ChatMessage> chatMessages = retreiveChatMessages();
        ChatMessage _message = null;
        for(ChatMessage message:chatMessages){
            if(message.getId() == id){
                _message = message;
                message.setSent(status);
                saveChatMessages(chatMessages);
                break;
            }
        }
        return _message;
    }
    /**
     * Appends without checking ids, so two messages can share an id; updateSentChatMessage then
     * changes only the first.
     */
    public void saveChatMessage(ChatMessage chatMessage){
        List<ChatMessage> chatMessages = retreiveChatMessages();
        chatMessages.add(chatMessage);
        saveChatMessages(chatMessages);
    }
    /**
     * Messages whose serialization returns null are left out, so they disappear from the store on
     * this write.
     */
    private void saveChatMessages( List<ChatMessage> chatMessages ){
        List<String> list = new ArrayList<>();
        for(ChatMessage chat : chatMessages){
            String gson = GsonF.serializeChatMessage(chat);
            if(gson != null){
                list.add(gson);
            }
        }
        write(chatkey , GsonF.serializeStringList(list));
    }
}
