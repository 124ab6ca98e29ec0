package com.weldanex.foodnow.Service;

import android.content.Context;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.FoodObjs.FoodIngredient;
import com.weldanex.foodnow.FoodObjs.Restaurant;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.Objects.ServiceElement;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Helpers that read a Service's log map, whose keys start with a yyMMdd date, and its cart to
 * derive statuses and display text.
 */
public class ServiceFunctions {

    private Context context;

    /**
     * The context supplies string resources and Preferences storage.
     */
    public ServiceFunctions(Context context){
        this.context = context;
    }

    //Returns the string value of a service's log using the correct key
    public String getLogValue(Service service, String key){
        if (service.getLog() != null){
            // "Invalid key" is returned both for a missing log and a missing key. It can't be told
            // apart from a stored value with the same text.
            return service.getLog().containsKey(key) ? service.getLog().get(key) : "Invalid key";
        }else{
            return "Invalid key";
        }
    }

    //Returns a list from the values of the log.
    public List<String> getListFromLog(Service service){
        // Returns null rather than an empty list when the log is null or empty. Values follow the
        // map's iteration order.
        List<String> list = null;
        if (service.getLog() != null && service.getLog().keySet().size() > 0){
            list = new ArrayList<>();
            for (String key : service.getLog().keySet()) {
                list.add(service.getLog().get(key));
            }
        }
        return list;
    }

    //Get a formatted time (HH:mm:ss) from a log key
    public String getStringTime(String logDate){
        String time = "No se logr\u00f3 obtener la hora";
        String timeString = "";
        //STEP 1: Take the first 12 chars of the key
        if (logDate.length() >= 12){
            timeString = logDate.substring(0, 12);
            //STEP 2: Parse them as a date; a key that is not a date keeps the default text
            SimpleDateFormat format = new SimpleDateFormat(Def.dateformat, Locale.getDefault());
            Date date = null;

            try {
                date = format.parse(timeString);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (date != null){
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                timeString = formatter.format(date);
                return timeString + " hrs";
            }
        }
        return time;
    }

    //Get a formatted date from a key
    public String getStringDate(String logDate){
        String date = "";
        Date d = null;
            SimpleDateFormat formatt = new SimpleDateFormat("yyMMdd", Locale.getDefault());
            try {
                // Text that can't be parsed as yyMMdd leaves d null and the method returns
                // "".
                d = formatt.parse(logDate);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (d != null) {
                SimpleDateFormat ft = new SimpleDateFormat("dd MMMM, yyyy", Locale.getDefault());
                date = ft.format(d);
            }
            return date;
    }

    //Check if the service is complete
    public boolean isComplete(Service service){
        boolean isCompelte = false;
        // The log must not be null. Values are matched exactly with equals.
        for (String key : service.getLog().keySet()) {
            if (service.getLog().get(key).equals(Def.log_serviceComplete)){
                isCompelte = true;
                break;
            }
        }
        return isCompelte;
    }

    //Check if an order can proceed
    public boolean canProceed(Service service){
        boolean canProceed = false;
        for (String key : service.getLog().keySet()) {
            // A pending payment counts as well as a successful one.
            if (service.getLog().get(key).equals(Def.log_paymentComplete) || service.getLog().get(key).equals(Def.log_pendingPayment)){
                canProceed = true;
                break;
            }
        }
        return canProceed;
    }

    //Check if the user can finish the service
    public boolean canComplete(Service service){
        boolean canComplete = false;
        for (String key : service.getLog().keySet()) {
            if (service.getLog().get(key).equals(Def.log_serviceShipped)){
                canComplete = true;
                break;
            }
        }
        return canComplete;
    }

    //Get the service's last status
    public String getServiceStatusWithTryCancelFailed(Service service){
        // A null service is handled, but a non-null service must have a non-null log.
        if (service == null){
            return Def.log_serviceError;
        }else{
            //Check if the service is canceled
            for (String key : service.getLog().keySet()) {
                if (Utils.getWebString(service.getLog().get(key)).equals(Utils.getWebString(Def.log_serviceCanceled))){
                    return Def.log_serviceCanceled;
                }
            }
            //Check if there was an attempt to cancel the service
            for (String key : service.getLog().keySet()) {
                if (Utils.getWebString(service.getLog().get(key)).equals(Utils.getWebString(Def.log_serviceCancelRequest))){
                    return Def.log_serviceCancelRequest;
                }
            }
            //Check if the service is complete
            for (String key : service.getLog().keySet()) {
                if (Utils.getWebString(service.getLog().get(key)).equals(Utils.getWebString(Def.log_serviceComplete))){
                    return Def.log_serviceComplete;
                }
            }
            //Check if the order was sent
            for (String key : service.getLog().keySet()) {
                if (Utils.getWebString(service.getLog().get(key)).equals(Utils.getWebString(Def.log_serviceShipped))){
                    return Def.log_serviceShipped;
                }
            }
            //Check if the service is cooking
            for (String key : service.getLog().keySet()) {
                // The value must match the stored log text exactly as written.
                if (Utils.getWebString(service.getLog().get(key)).equals(Utils.getWebString(Def.log_preparing))){
                    return Def.log_preparing;
                }
            }
            //Check if the service is open
            for (String key : service.getLog().keySet()) {
                if (Utils.getWebString(service.getLog().get(key)).equals(Utils.getWebString(Def.log_serviceCreated))){
                    return Def.log_serviceCreated;
                }
            }
            return Def.log_serviceError;
        }
    }

    //Get the service's last status
    public String getServiceStatus(Service service){
        if (service == null){
            return Def.log_serviceError;
        }else{
            //Check if the service is canceled
            for (String key : service.getLog().keySet()) {
                if (Utils.getWebString(service.getLog().get(key)).equals(Utils.getWebString(Def.log_serviceCanceled))){
                    return Def.log_serviceCanceled;
                }
            }
            //Check if the service is complete
            for (String key : service.getLog().keySet()) {
                if (Utils.getWebString(service.getLog().get(key)).equals(Utils.getWebString(Def.log_serviceComplete))){
                    return Def.log_serviceComplete;
                }
            }
            //Check if the order was sent
            for (String key : service.getLog().keySet()) {
                if (Utils.getWebString(service.getLog().get(key)).equals(Utils.getWebString(Def.log_serviceShipped))){
                    return Def.log_serviceShipped;
                }
            }
            //Check if the service is cooking
            for (String key : service.getLog().keySet()) {
                if (Utils.getWebString(service.getLog().get(key)).equals(Utils.getWebString(Def.log_preparing))){
                    return Def.log_preparing;
                }
            }
            //Check if the service is open
            for (String key : service.getLog().keySet()) {
                if (Utils.getWebString(service.getLog().get(key)).equals(Utils.getWebString(Def.log_serviceCreated))){
                    return Def.log_serviceCreated;
                }
            }
            return Def.log_serviceError;
        }
    }

    //Get the key for a current service status
    public String getLogKey(Service service, String log){
        String key = "";
        // Returns the first matching key in map iteration order, or "" when none matches.
        for (String logKey : service.getLog().keySet()) {
            if (Utils.getWebString(service.getLog().get(logKey)).equals(Utils.getWebString(log))){
                key = logKey;
                break;
            }
        }
        return key;
    }

    //Check if the log contains a value
    public boolean containsLog(Service service, String log){
        boolean contains = false;
            for (String logKey : service.getLog().keySet()) {
                if (Utils.getWebString(service.getLog().get(logKey)).equals(Utils.getWebString(log))){
                    contains = true;
                    break;
                }
            }
        return contains;
    }

    public boolean containsLogKey(Service service, String logkey){
        boolean contains = false;
        for (String logKey : service.getLog().keySet()) {
            // Unlike containsLog, this compares keys, not values.
            if (Utils.getWebString(logKey).equals(Utils.getWebString(logkey))){
                contains = true;
                break;
            }
        }
        return contains;
    }

    //Get a status in int
    public int getServiceIntStatus(Service service){
        // Returns -1 for null, 3 complete, 2 sent, 1 cooking and 0 for anything else, including a
        // canceled or empty log. Values are compared with plain equals, not through
        // Utils.getWebString.
        if (service == null){
            return -1;
        }else{
            boolean cooking = false;

            //Check if the service is complete
            for (String key : service.getLog().keySet()) {
                if (service.getLog().get(key).equals(Def.log_serviceComplete)){
                    return  3;
                }
            }

            //Check if the order was sent
            for (String key : service.getLog().keySet()) {
                if (service.getLog().get(key).equals(Def.log_serviceShipped)){
                    return  2;
                }else if (service.getLog().get(key).equals(Def.log_preparing)){
                    cooking = true;
                }
            }

            //Check if the service is cooking
            if (cooking){
                return 1;
            }else{
                //Check if the service is open
                return 0;
            }
        }
    }

    //Get the payment status in human string
    public String getPaymentStringStatus(Service service){
        String paystatus;
        //Check if the payment succeeded
        for (String logkey : service.getLog().keySet()) {
            if (service.getLog().get(logkey).equals(Def.log_paymentComplete)){
                paystatus = Def.log_paymentComplete;
                //Find the authorization number from the log
                for (String token : service.getLog().keySet()) {
                    if (service.getLog().get(token).contains(Def.log_auth_number)){
                        // The text after the prefix is kept as is, including any leading space,
                        // behind "Autorización" and two spaces.
                        paystatus = "Autorizaci\u00f3n  " + service.getLog().get(token).substring(Def.log_auth_number.length(), service.getLog().get(token).length());
                        break;
                    }
                }
                return paystatus;
            }
        }
        // Reached when no log_paymentComplete entry exists, whatever else the log holds.
        return  Def.log_pendingPayment;
    }

    //Get the key for the last value in the log map
    public String getLastLogKey(Service service){
        String key0 = null;
        String key = null;

        for (String keyp : service.getLog().keySet()) {
            key = keyp;
            if (key0 != null){
                // Every key must parse as a Long, or valueOf throws NumberFormatException. An
                // empty log gives "".
                Long keyL = Long.valueOf(key0);
                Long keyN = Long.valueOf(key);

                if (keyL > keyN){
                    key = String.valueOf(keyL);
                }else{
                    key = String.valueOf(keyN);
                }
            }
            // key0 keeps the largest key so far, so each key is compared with it.
            key0 = key;
        }

        return key != null ? key : "";
    }

    //Get the complete log of a service and correctly format it: each date followed by the list of states in that day
    //Instructions:
    //First: Sort the list and reverse its order
    //Get all different dates and List their sub-logs, then, add the required information
    public String getCompleteLog(Service service){

        //STEP 1: Sort all keys and reverse their order
        List<String> sortedkeys = new ArrayList<>();
        sortedkeys.addAll(service.getLog().keySet());
        // Plain string order matches time order only while every key is a fixed-width digit string
        // starting with yyMMdd. After the reverse the newest entries come first.
        Collections.sort(sortedkeys);
        Collections.reverse(sortedkeys);
        // keylog_comments is not a dated key, so it is dropped before the loop cuts the first 6
        // chars from each key.
        sortedkeys.remove(Def.keylog_comments);

        //Returned thing
        String servicelog = "";

        //STEP 2: Divide all keys by services dates (first 6 chars)
        List<String> logdates = new ArrayList<>();
        //Step 3: List sub-keys for each date and read the Map
        for (String key : sortedkeys) {
            // Every remaining key must be at least 6 chars long or substring throws.
            String currentdate = key.substring(0, 6);
            if (logdates.size() > 0){
                // Keys are sorted newest first, so equal date prefixes sit next to each other and
                // comparing with the last added date is enough to keep each date once.
                if (!logdates.get(logdates.size() - 1).equals(currentdate)) {
                    logdates.add(currentdate);
                }
            }else{
                logdates.add(currentdate);
            }
        }

        for (String slogdate : logdates){
            //1. Write the date
            servicelog += "<b> " + getStringDate(slogdate) + "</b>";

            //2. Get all sub-keys from each main date Key
            for (String skey : sortedkeys){
                String datekey = skey.substring(0, 6);
                //3. Skip the sub-keys that belong to another date
                if (!datekey.equals(slogdate))
                    continue;
                //4. Event list: time followed by the log value
                servicelog += "<br/>" + getStringTime(skey) + " <b>" + service.getLog().get(skey) + "</b>";
            }

            // The dates are distinct, so indexOf finds this date's own position. A newline
            // separates days and none follows the last one.
            if (logdates.indexOf(slogdate) != (logdates.size() - 1))
                servicelog += "\n";
        }

      return  servicelog;
    }

    //Translate the service from an object to the correct formatted string
    public String getMeals(Service service){
        String description;
        if (service == null || service.getCart() == null){
            description = "";
        }else{
            description = "";
            for (String smeal: service.getCart().keySet()){
                String meal = smeal;
                // A "~|" marks a customized meal. Only the text before the first "~|" is shown,
                // followed by the custom label.
                if (meal.contains("~|")){
                    try {
                        String[] mealarray = meal.split(Pattern.quote("~|"));
                        meal = mealarray[0] + ", " + context.getString(R.string.custom);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // The lookup uses the full cart key smeal, not the shortened display name.
                ServiceElement triggered = service.getCart().get(smeal);

                if (triggered.getComboMeals() == null || triggered.getComboMeals().isEmpty()){
                    description += triggered.getQuantity() + " " + meal + "\n";
                    getMealIngredientList(service.getRestaurant(), service.getCart().get(smeal));
                }
                else{
                    description += triggered.getQuantity() + " " + meal + "\n";
                    for (String combo : triggered.getComboMeals().keySet()) {
                        description += "Combo: " + combo;
                        for (String submeal : triggered.getComboMeals().get(combo)){
                            description += "  " + submeal;
                        }
                    }
                    description += "\n";
                }
            }
            // Drops the final newline so the text doesn't end with an empty line.
            if (description.length() > 0)
            description = description.substring(0, description.length() - 1);
        }
        return description;
    }

    //Translate the service from an object to the correct formatted string
    public String getMealsFormat(Service service){
        String description = "";

        double sFee = 0;
        double totalfee = Utils.doubleValue(service.getFee());
        double shipping = Utils.doubleValue(service.getShippingFee());

        if (service.getCart() == null){
            description = "";
        }else{

            for (String smeal: service.getCart().keySet()){
                String meal = smeal;

                if (meal.contains("~|")){
                    try {
                        String[] mealarray = meal.split(Pattern.quote("~|"));
                        meal = mealarray[0] + ", " + context.getString(R.string.custom);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                ServiceElement triggered = service.getCart().get(smeal);

                // Quantity must be an integer string or valueOf throws. The line amount is
                // quantity × price, e.g. 2 × 45.5 = 91.
                String food_fee = Utils.getDecimalFormat(Integer.valueOf(triggered.getQuantity()) * Utils.doubleValue(triggered.getPrice()));
                sFee = sFee + Utils.doubleValue(food_fee);

                if (triggered.getComboMeals() == null || triggered.getComboMeals().isEmpty()){
                    description += "$ " + food_fee + " " + meal + " (" + triggered.getQuantity() + ")\n";
                }
                else{
                    description += "\n$ " + food_fee + " " + meal + " (" + triggered.getQuantity() + ")";
                    for (String combo : triggered.getComboMeals().keySet()) {
                        description += "\nCombo: " + combo;
                        for (String submeal : triggered.getComboMeals().get(combo)){
                            description += "\n-  " + submeal;
                        }
                    }
                    description += "\n";
                }
            }

            if (shipping > 0 ){
                description += "$ " + Utils.getDecimalFormat(shipping) + " " + context.getString(R.string.service_shipping_fee) + "\n";
            }
            // Shipping is listed only when positive but always added to the total. The total is
            // the service fee plus shipping, not the sum of the lines above.
            totalfee = totalfee + shipping;
            description += context.getString(R.string.service_fee) + " $ " + Utils.getDecimalFormat(totalfee);
        }

        return description;
    }

    //Translate the service from an object to an HTML formatted string
    public String getMealsDescription(Service service){
        String description;
        if (service == null || service.getCart() == null){
            description = "";
        }else{
            description = "";

            double sFee = 0;
            double totalfee = Utils.doubleValue(service.getFee());
            double shipping = Utils.doubleValue(service.getShippingFee());

            if (service.getCart() != null) {

                for (String smeal : service.getCart().keySet()) {
                    String meal = smeal;

                    if (meal.contains("~|")) {
                        try {
                            String[] mealarray = meal.split(Pattern.quote("~|"));
                            meal = mealarray[0] + ", " + context.getString(R.string.custom);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    ServiceElement triggered = service.getCart().get(smeal);

                    // Same line amount as in getMealsFormat. The output here is HTML, using <b>,
                    // <u> and <br>.
                    String food_fee = Utils.getDecimalFormat(Integer.valueOf(triggered.getQuantity()) * Utils.doubleValue(triggered.getPrice()));
                    sFee = sFee + Utils.doubleValue(food_fee);

                    if (triggered.getComboMeals() == null || triggered.getComboMeals().isEmpty()) {
                        description += "<b>$ " + food_fee + "</b> " + meal + " (" + triggered.getQuantity() + ")<br>";
                    } else {
                        description += "<br><b>$ " + food_fee + "</b> " + meal + " (" + triggered.getQuantity() + ")";
                        for (String combo : triggered.getComboMeals().keySet()) {
                            description += "<u><br>Combo: " + combo + "</u>";
                            for (String submeal : triggered.getComboMeals().get(combo)) {
                                description += "<br>-  " + submeal;
                            }
                        }
                        description += "<br>";
                    }
                }

                if (shipping > 0) {
                    description += "<b>$ " + Utils.getDecimalFormat(shipping) + "</b> " + context.getString(R.string.service_shipping_fee) + "<br>";
                }
                totalfee = totalfee + shipping;
                description += "<br/><b>" + context.getString(R.string.service_fee) + " $ " + Utils.getDecimalFormat(totalfee) + "</b>";
            }
        }
        return description;
    }

    //Get the total time for cooking for a basic info
    public String getCookingTime(Service service){

        String cTime = context.getString(R.string.unknown);

        String status = getServiceStatus(service);
        // Only an order whose top status is cooking reports a time. Every other status returns the
        // unknown string.
        if (status.equals(Def.log_preparing)){
            for (String token : service.getLog().keySet()) {
                String data = service.getLog().get(token);
                if (data.contains(Def.log_estimatedTime)){
                    // Skips the prefix plus one separator character: "Tiempo estimado de
                    // preparación 20 min" gives "20 min". The value must have at least one char
                    // after the prefix.
                    data = data.substring((Def.log_estimatedTime.length() + 1), data.length());
                    cTime = data;
                    break;
                }
            }
        }

        return cTime;
    }

    //Get the list of ingredients for the main meal in the cart
    private String getMealIngredientList(String rid, ServiceElement serviceElement){
        String ingredientlist;
        // A restaurant not found in Preferences yields an empty list.
        Restaurant restaurant = new Preferences(context).getRestaurant(rid);
        if (restaurant == null){
            ingredientlist = "";
        }else{
            ingredientlist = "";
            for (String key : serviceElement.getFoodMap().keySet()){
                //Get the current title
                for(FoodIngredient foodIngredient : restaurant.getFoodIngredientList()){
                    if (key.equals(foodIngredient.getTitle())){
                        ingredientlist += "\u2022 " + foodIngredient.getTitle() + ": ";

                        long fmap = serviceElement.getFoodMap().get(key);
                        long binsum = 0;

                        //Each set bit of the map selects the ingredient at that index
                        for (int i = 0; binsum < fmap; i++){
                            // Powers of two up to 2^62 are exact as doubles, so the mask is exact
                            // for every bit a positive long can set.
                            long bin = ((Double)Math.pow(2, i)).longValue();
                            if ((fmap & bin) == bin){
                                binsum += bin;
                                // Every set bit needs a matching index in getIngredients(), or
                                // get(i) throws.
                                ingredientlist += String.valueOf(foodIngredient.getIngredients().get(i)) + ", ";
                            }
                        }
                        ingredientlist = ingredientlist.substring(0, ingredientlist.length() - 1);
                        ingredientlist += "\n";
                    }
                }
            }

            if (ingredientlist.length() > 0)
            ingredientlist = ingredientlist.substring(0, ingredientlist.length() - 1);
        }

        return ingredientlist;
    }
}
