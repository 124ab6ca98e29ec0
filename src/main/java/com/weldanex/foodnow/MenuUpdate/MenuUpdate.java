/*
 * Posts the app's current main menu to the server and applies whatever changes come back in the
 * reply. requestUpdate sets up an HttpRequest in the order updateMenu, create, postJson, and the
 * reply arrives later on the listener. The listener handles a reply in one of three ways: it shows
 * a connection-error toast, it does nothing on OK_RESPONSE, or it parses a MenuUpdateResponse. A
 * parsed reply replaces shared Vars state (operative restaurants, out-of-stock lists, the schedule
 * cache) and saves restaurants, the main menu, shipping ranges and categories through Preferences.
 */
package com.weldanex.foodnow.MenuUpdate;

import android.content.Context;
import android.widget.Toast;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.FoodObjs.MainMenu;
import com.weldanex.foodnow.FoodUsage.CartFunctions;
import com.weldanex.foodnow.FoodObjs.Restaurant;
import com.weldanex.foodnow.GsonF;
import com.weldanex.foodnow.HttpRequest.HttpRequest;
import com.weldanex.foodnow.Objects.MenuUpdateResponse;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Vars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuUpdate {

    private Context context;
    private Preferences preferences;

    public MenuUpdate(Context context){
        this.context = context;
        preferences = new Preferences(context);
    }

    /**
     * Returns right away and does no work on the calling thread beyond building the request. The
     * context passed to the constructor is kept so the listener can show toasts and create
     * CartFunctions later.
     */
    public void requestUpdate(MainMenu mainMenu){
        HttpRequest httpRequest= new HttpRequest();
        httpRequest.updateMenu(mainMenu);
        httpRequest.create();
        httpRequest.postJson(new StringRequestListener() {
            @Override
            public void onResponse(String response) {
                // WRONG_REQUEST and ERROR_RESPONSE are handled as connection failures: a toast is
                // shown and no stored data is touched.
                if (response.equals(Def.WRONG_REQUEST) || response.equals(Def.ERROR_RESPONSE)){
                    Toast.makeText(context, R.string.serverConnError, Toast.LENGTH_SHORT).show(); return;
                }
                if (response.equals(Def.OK_RESPONSE)){
                    // Nothing to update
                }
                else {
                    // If the parser returns null, for example because the reply could not be read
                    // as a menu update, the reply is dropped without any toast or stored change.
                    MenuUpdateResponse mur = GsonF.parseMenuUpdateResponse(response);
                    if (mur != null) {
                        if (mur.getOperative() != null) {
                            Vars.operativeRestaurants = mur.getOperative();
                        }
                        if (mur.getStock() != null) {
                            // The cart purge runs only when the reply carries a stock list, and it
                            // runs after Vars.outofStock already holds that list.
                            Vars.outofStock = mur.getStock();
                            new CartFunctions(context).purgeIfOutOfStock();
                        }
                        List<String> updated = new ArrayList<>();
                        MainMenu mm = mur.getMainmenu();
                        // The reply's map from restaurant id to date is changed in place below, so
                        // the saved main menu records the date of each restaurant saved in this
                        // pass.
                        HashMap<String,String> map = mm.getMap();
                        if (mur.getMenus()!=null){
                            for (String rid : mur.getMenus().keySet()){
                                Restaurant restaurant = mur.getMenus().get(rid);
                                preferences.saveRestaurant(restaurant);
                                map.put(rid,restaurant.getDate());
                                updated.add(rid);
                            }
                            // The schedule cache is reset whenever the reply has a menus map, even
                            // an empty one.
                            Vars.scheduleHashMap = new HashMap<>();
                        }
                        mm.setMap(map);
                        // The main menu is saved even when no restaurant menus came back.
                        preferences.saveMainMenu(mm);
                        if (mur.getInshipping() != null){
                            preferences.saveShippingRange(GsonF.parseShippingRates(mur.getInshipping()));
                        }
                        if (mur.getCategorylist()!=null){
                            preferences.saveCategories(mur.getCategorylist());
                        }

                        // A toast is shown only while Vars.activityisResumed is set and not every
                        // id in the map was updated. For example, with 5 ids in the map and 2
                        // updated, the toast reads 2 followed by updatedRestaurants. With 1
                        // updated, it reads that id followed by updated. With all 5 updated, no
                        // toast is shown.
                        if (Vars.activityisResumed && updated.size()!=map.size()){
                            if (updated.size()==1){
                                Toast.makeText(context, updated.get(0)+ " "+context.getString(R.string.updated), Toast.LENGTH_SHORT).show();
                            } else if (updated.size() > 1){
                                Toast.makeText(context, String.valueOf(updated.size())+ context.getString(R.string.updatedRestaurants), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(ANError anError) {
                // A network error gives the same toast as a WRONG_REQUEST or ERROR_RESPONSE reply.
                Toast.makeText(context, R.string.serverConnError, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
