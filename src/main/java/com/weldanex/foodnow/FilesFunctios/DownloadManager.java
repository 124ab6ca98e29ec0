package com.weldanex.foodnow.FilesFunctios;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.FoodObjs.MainMenu;
import com.weldanex.foodnow.FoodObjs.Restaurant;
import com.weldanex.foodnow.FoodUsage.CartFunctions;
import com.weldanex.foodnow.GsonF;
import com.weldanex.foodnow.Objects.Cities;
import com.weldanex.foodnow.Objects.Shipping;
import com.weldanex.foodnow.RestaurantInfo.OfferFunctions;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Vars;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * This is a class to perform different network calls in the application.
 * */
public class DownloadManager extends AsyncTask<String, Void, String>
{
    private Callback callback;
    private Context context;
    private String uri;
    private String type;
    private String restkey;

    /**
     * Use this constructor for the type_shipping and type_discount types, which save their data
     * under restkey.
     */
    public DownloadManager(String URL, String type, String restkey, Context context, Callback callback)
    {
        super();
        this.context = context;
        this.callback = callback;
        this.uri = URL;
        this.type = type;
        this.restkey = restkey;
    }

    /**
     * This constructor leaves restkey null, so use it only for types that never read restkey.
     */
    public DownloadManager(String URL, String type, Context context, Callback callback)
    {
        super();
        this.callback = callback;
        this.context = context;
        this.uri = URL;
        this.type = type;
    }

    /**
     * The URL to fetch is the first execute() argument. Any exception, such as a malformed URL or
     * a network failure, is printed and gives a null result, which onPostExecute treats as no
     * data.
     */
    protected String doInBackground(String... params)
    {
        String request = params[0];
        String result = null;
        try
        {
            // Make a URL to the web page
            URL url = new URL(request);

            // The whole response body is read into one string and decoded as UTF-8.
            try (InputStream in = url.openStream()) { result = IOUtils.toString(in, "UTF-8"); }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * This runs on the UI thread. A null or empty result skips all parsing, so no callback fires
     * and nothing is broadcast.
     */
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);

        if ( result != null && !result.equals("") )
        {
            Preferences preferences = new Preferences(context);
            // This is the broadcast action. It stays empty unless the type_cities or
            // type_categories case stores data successfully.
            String action = "";
            // Here is where we parse the data for each specific type.
            switch(type)
            {
                case Def.type_mainmenu :
                    // We have a MainMenu object (Menu Main Menu)
                    MainMenu mainMenu = GsonF.getMainMenu(result);

                    if ( mainMenu != null && callback != null )
                    {
                        callback._MainMenuDownloadComplete(mainMenu);
                    }
                    break;
                case Def.type_mainmenu_aux :
                    // We have a MainMenu object (Menu Main all Restaurants)
                    MainMenu mainAMenu = GsonF.getMainMenu(result);

                    if ( mainAMenu != null && callback != null )
                    {
                        callback._MainMenuDownloadComplete(mainAMenu);
                    }
                    break;
                case Def.type_cities :
                    // Just checking if we are getting data as we expect to
                    Cities cities = GsonF.getCities(result);

                    // Cities are saved and announced only when the parsed list is non-empty.
                    if ( cities != null && cities.getCityL() != null && !cities.getCityL().isEmpty() )
                    {
                        preferences.saveCities(cities);
                        action = Def.type_cities;

                        if ( callback != null )
                        {
                            callback._CityLDownloadComplete(cities);
                        }

                    }
                    break;
                case Def.type_restaurant :
                    // We have menu/restaurant data
                    Restaurant restaurant = GsonF.getRestaurant(result);

                    if ( restaurant != null )
                    {
                        // The schedule is cached in memory by restaurant id before the restaurant
                        // is saved.
                        Vars.scheduleHashMap.put(restaurant.getId(), restaurant.getSchedule());
                        preferences.saveRestaurant(restaurant);
                    }

                    // The callback fires even when parsing returned null, so implementations must
                    // accept a null restaurant.
                    if ( callback != null )
                    {
                        callback._RestaurantDownloadComplete(restaurant);
                    }
                    break;
                case Def.type_outofstock :
                    // We got data for all out of stock meals; purge them from the cart
                    Vars.outofStock = GsonF.parseOutOfStock(result);

                    // Vars.outofStock is replaced before the purge, so the cart is checked against
                    // the list just received.
                    CartFunctions cartFunctions = new CartFunctions(context);
                    cartFunctions.purgeIfOutOfStock();
                    break;
                case Def.type_shipping :
                    // I received info for the shipping rates of a specific restaurant ID
                    Shipping mshipp = GsonF.parseShipping(result);

                    if ( mshipp != null )
                    {
                        // The parse only checks the payload. The raw JSON text is what gets stored
                        // under restkey.
                        preferences.saveShippingRates(restkey, result);
                    }
                    break;
                case Def.type_discount :
                    // We got shipping discount data
                    HashMap<String, String> cityMap = GsonF.parseHashMap(result);

                    if ( cityMap != null )
                    {
                        // As with type_shipping, the parse only validates the payload and the raw
                        // text is saved.
                        preferences.saveShippingDiscount(restkey, result);
                    }
                    break;
                case Def.type_categories :
                    // We have the category list
                    List<String> categores = GsonF.getStringList(result);

                    if ( categores != null && categores.size() > 0 )
                    {
                        preferences.saveCategories(categores);
                        action = Def.type_categories;
                    }
                    break;
                case Def.type_rating :
                    // We have the rating keys list
                    List<String> ratingkeys = GsonF.getStringList(result);

                    if ( ratingkeys != null && ratingkeys.size() > 0 )
                    {
                        preferences.saveRatingKeys(ratingkeys);
                    }
                    break;
                case Def.type_date :
                    try
                    {
                        // The server text must match yyyy-MM-dd-HH:mm:ss. A parse failure is
                        // caught and the offer update is skipped.
                        SimpleDateFormat dateReceived = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.getDefault());
                        Date date = dateReceived.parse(result);

                        if ( date != null )
                        {
                            new OfferFunctions(context).dateReceived(date);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case Def.type_paymentMethod :
                    // We have a payment methods List
                    if ( GsonF.parsePaymentMethod(result) != null )
                    {
                        preferences.savePaymentMethods(result);
                    }
                    break;
                case Def.type_operative_restaurants :
                    // We have HashMap of ids with status
                    HashMap<String, Boolean> oprs = GsonF.parseHashMapStringBoolean(result);
                    if ( oprs != null )
                    {
                        // The whole map is replaced only when parsing succeeds, so a bad payload
                        // keeps the previous statuses.
                        Vars.operativeRestaurants = oprs;
                    }
                    break;
                case Def.type_shipping_range :
                    // We have the shipping range data
                    if ( GsonF.parseShippingRates(result) != null )
                    {
                        preferences.saveShippingRange(result);
                    }
                    break;
            }

            if (action.equals(""))
            {
                // Do Nothing
            }
            else
            {
                // The action string is the type name itself, so receivers must register for
                // "cities" or "catego".
                Intent intent = new Intent(action);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }

    }

    public interface Callback
    {
        void _RestaurantDownloadComplete(Restaurant restaurant);
        void _CityLDownloadComplete(Cities cities);
        void _MainMenuDownloadComplete(MainMenu mainMenu);
    }

}
