/*
 * Runs a menu refresh for the stored city and serves as the DownloadManager.Callback for its own
 * FilesFunctions. startUpdate requests the main menu, shipping range and out-of-stock data. When
 * the main menu arrives, _MainMenuDownloadComplete compares it with the stored copy and fetches
 * categories, payment methods, shipping and rating keys when the menu date changed. It then
 * requests either every restaurant menu (when nothing was stored before) or only the menus whose
 * dates differ. Each _RestaurantDownloadComplete saves one restaurant and counts down, and the
 * count reaching zero ends the round. Restaurants that are no longer in the new main menu are
 * removed together with their shipping rates.
 */
package com.weldanex.foodnow.MenuUpdate;

import android.content.Context;

import com.weldanex.foodnow.FilesFunctios.DownloadManager;
import com.weldanex.foodnow.FilesFunctios.FilesFunctions;
import com.weldanex.foodnow.FoodObjs.MainMenu;
import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodObjs.MenuObject;
import com.weldanex.foodnow.FoodObjs.Restaurant;
import com.weldanex.foodnow.Functions;
import com.weldanex.foodnow.Objects.Cities;
import com.weldanex.foodnow.Objects.ShippingRates;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.StorageFiles;
import com.weldanex.foodnow.Vars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UpdateMenu implements DownloadManager.Callback {

    /**
     * Receives the results: the city list, each restaurant once it is saved, and one signal when
     * the round ends.
     */
    public interface OnUpdateMenu {
        void _CityList(Cities cities);
        void _RestaurantUpdate(Restaurant restaurant);
        void _DownloadComplete();
    }

    /**
     * Menus still outstanding in the current batch; it starts at -1, and reaching 0 ends the
     * update. An update with no changed menu ends without counting.
     */
    private int count = -1;
    private FilesFunctions filesFunctions;
    private Preferences preferences;
    private Functions functions;
    private OnUpdateMenu callback;

    public UpdateMenu(Context context, OnUpdateMenu callback){
        this.callback = callback;
        preferences = new Preferences(context);
        filesFunctions = new FilesFunctions(context,this);
        functions = new Functions(context);
    }

    public void startUpdate(){
        // Vars.isupdating stops a second round from starting. It is cleared in
        // _RestaurantDownloadComplete, or in _MainMenuDownloadComplete when no menu changed.
        if (!Vars.isupdating){
            // With no stored city, nothing is requested and Vars.isupdating stays false, so a
            // later call can still start a round.
            String city = preferences.getCity();
            if (city == null || city.equals("")) {
                return;
            }
            filesFunctions.downloadMainMenu(city);
            filesFunctions.downloadShippingRange(city);
            filesFunctions.downloadOutOfStock(city);
            // The flag is set after the requests are issued, and only the completion callbacks
            // clear it.
            Vars.isupdating = true;
        }
    }

    /**
     * Collects the ids from the new map that are either not stored or stored with a different
     * date, and deletes the images of the stale ones first. For example, with map {a:"1", b:"2"},
     * a stored with date "1" and b not stored, the result is [b]. If a were stored with date "0",
     * the result would be [a, b].
     */
    private List<String> compareKeys(MainMenu newMainMenu){
        List<String> mids = new ArrayList<>();
        HashMap<String,String> idmap = newMainMenu.getMap();
        for (String id : idmap.keySet()){
            Restaurant restaurant = preferences.getRestaurant(id);
            String date = idmap.get(id);
            if (restaurant == null) {
                mids.add(id);
            } else if (!restaurant.getDate().equals(date)) {
                mids.add(id);
                deleteBitmaps(restaurant);
            }
        }
        return mids;
    }

    /**
     * Builds each image path with functions.getPath(rid, x). The restaurant's own image uses rid
     * for both arguments, followed by one path per menu object id and one per meal object id.
     */
    public void deleteBitmaps(Restaurant restaurant) {
        // Delete old files
        String rid = restaurant.getId();
        String filename = functions.getPath(rid, rid);
        deleteBitmap(filename);

        for (MenuObject mo : restaurant.getMenuObjectList()) {
            filename = functions.getPath(rid, mo.getId());
            deleteBitmap(filename);
        }
        for (MealObject mo : restaurant.getMealObjectList()) {
            filename = functions.getPath(rid, mo.getId());
            deleteBitmap(filename);
        }
    }

    /**
     * A failure is printed and skipped, so one missing file does not stop the deletion of the
     * rest.
     */
    public void deleteBitmap(String fileName) {
        try {
            StorageFiles.getFile(fileName).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /////////////////////////////////////////////////////////////////
    // CALLBACKS

    @Override
    public void _CityLDownloadComplete(Cities cities) {
        callback._CityList(cities);
    }

    @Override
    public void _MainMenuDownloadComplete(MainMenu mainMenu) {
        boolean downloadall = false;
        // The previous main menu is read before the new one is saved, so the comparisons below use
        // the old dates, order and map.
        MainMenu last = preferences.getMainMenu();
        String city = preferences.getCity();
        filesFunctions.downloadOperativeRestaurants(city);
        preferences.saveMainMenu(mainMenu);
        // An empty stored order means nothing was downloaded before. A different date means the
        // menu changed. Either case refreshes the shared lists.
        if (last.getOrder().size()==0 || !last.getDate().equals(mainMenu.getDate())){

            // IMPORTANT: DOWNLOAD CATEGORY LIST
            filesFunctions.downloadCategories();

            // IMPORTANT: DOWNLOAD PAYMENT METHODS
            filesFunctions.downloadPaymentMethods(city);

            // IMPORTANT: DOWNLOAD THE SHIPPING RANGES
            filesFunctions.downloadShippingRange(city);

            // IMPORTANT: DOWNLOAD THE RATING KEYS
            filesFunctions.downloadRatingKeys();

            // Only the first run downloads every menu. A changed date with an existing order goes
            // through compareKeys instead.
            if (last.getOrder().size()==0){
                downloadall = true;
            }
        } else {
            // IMPORTANT: CHECK IF VAYU SHIPPING IS SAVED
            ShippingRates range = preferences.retreiveShippingVayuRates();
            if (range == null) {
                // IMPORTANT: DOWNLOAD THE SHIPPING RANGES
                filesFunctions.downloadShippingRange(city);
            }
        }
        if (downloadall){
            List<String> paths = new ArrayList<>();
            // The count is set to the number of requested paths before the downloads start, so
            // each completion callback has something to count down.
            count = mainMenu.getOrder().size();
            for (String rid : mainMenu.getOrder()){
                paths.add(filesFunctions.getRidDownloadPath(city,rid));
            }
            filesFunctions.downloadMenus(paths);
        } else {
            List<String> mrids = compareKeys(mainMenu);
            if (mrids!=null && mrids.size()>0){
                count = mrids.size();
                List<String> paths = new ArrayList<>();
                for (String rid : mrids){
                    deleteBitmap(rid);
                    paths.add(filesFunctions.getRidDownloadPath(city,rid));
                }
                filesFunctions.downloadMenus(paths);
            } else {
                // No menu changed, so nothing counts down and the update ends here.
                Vars.isupdating = false;
                if (callback!=null) callback._DownloadComplete();
            }
        }
        // Any id in the old map that is missing from the new map is dropped from storage. This
        // runs whether or not downloads were requested above.
        if (last.getMap() != null) {
            for (String id : last.getMap().keySet()) {
                if (!mainMenu.getMap().containsKey(id)) {
                    preferences.removeRestaurant(id);

                    // IMPORTANT: REMOVE SHIPPING RATE
                    preferences.removeShippingRate(id);
                }
            }
        }
    }

    @Override
    public void _RestaurantDownloadComplete(Restaurant restaurant) {
        // A null restaurant is not saved, but it still counts down below, so a failed download
        // does not keep the round open.
        if (restaurant != null){
            preferences.saveRestaurant(restaurant);
            if (callback!=null){
                callback._RestaurantUpdate(restaurant);
            }
        }
        // For example, with count 3, the third completion brings the count to 0 and finishes the
        // round.
        count--;
        if (count == 0){  // Downloaded all menus
            Vars.isupdating = false;
            if (callback!=null) callback._DownloadComplete();
        }
    }
}
