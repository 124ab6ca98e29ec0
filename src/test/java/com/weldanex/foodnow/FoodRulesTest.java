/*
 * Robolectric tests check the offer, cart, menu-update and opening-hour logic against restaurant
 * menus read from JSON files under stubs/web-data/morelia. Static fields of Vars are state shared
 * between the tests and the code under test. setUp records the week day and the
 * operative-restaurant map, clears the schedule cache and the out-of-stock list, and stores both
 * restaurants in Preferences. tearDown puts those fields back so one test's day or flags cannot
 * leak into the next. Tests set Vars.currentwebday before a call because offer and schedule
 * results depend on it, and saving a restaurant again changes what the next call reads.
 */
package com.weldanex.foodnow;

import com.weldanex.foodnow.FoodObjs.MainMenu;
import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodObjs.Restaurant;
import com.weldanex.foodnow.FoodUsage.CartFunctions;
import com.weldanex.foodnow.MenuUpdate.UpdateMenu;
import com.weldanex.foodnow.RestaurantInfo.APromo;
import com.weldanex.foodnow.RestaurantInfo.Offer;
import com.weldanex.foodnow.RestaurantInfo.OfferFunctions;
import com.weldanex.foodnow.RestaurantInfo.RestaurantInfo;
import com.weldanex.foodnow.Storage.Preferences;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules under the menu jobs: offers, cart merging and quantities, opening hours. */
@RunWith(RobolectricTestRunner.class)
public class FoodRulesTest {

    /**
     * Restaurant names used as keys for carts, out-of-stock lists and schedules; the tests expect
     * the saved restaurants to be found under these names.
     */
    private static final String NAPOLI = "Pizzería Napoli", PORTALES = "Los Portales";
    private final android.content.Context ctx = RuntimeEnvironment.getApplication();
    private final Preferences pref = new Preferences(ctx);
    /**
     * Values of the shared Vars fields as they were at setUp, restored by tearDown.
     */
    private int webday;
    private HashMap<String, Boolean> operative;

    @Before
    public void setUp() throws Exception {
        webday = Vars.currentwebday;
        operative = Vars.operativeRestaurants;
        // A fresh schedule cache makes opening-hour lookups read the restaurants saved below
        // rather than entries left by an earlier test.
        Vars.scheduleHashMap = new HashMap<>();
        Vars.outofStock = null;
        // Both restaurants are stored with the offer days of their files unchanged.
        pref.saveRestaurant(restaurant("pizzeria_napoli", null));
        pref.saveRestaurant(restaurant("los_portales", null));
    }

    @After
    public void tearDown() {
        Vars.currentwebday = webday;
        Vars.operativeRestaurants = operative;
        Vars.outofStock = null;
        Vars.scheduleHashMap = new HashMap<>();
        // isupdating is reset because the menu-update test sets it to true before its call.
        Vars.isupdating = false;
    }

    /** The stand-in restaurant file; days, when given, replaces the days of every offer. */
    private static Restaurant restaurant(String folder, String days) throws Exception {
        // The path is relative to the working directory of the test run, so the stubs folder must
        // be found from there.
        String json = new String(Files.readAllBytes(Paths.get("stubs/web-data/morelia/" + folder + "/menu.json")), StandardCharsets.UTF_8);
        // The pattern needs exactly one space after "days": and one or more digits, so an entry
        // written another way keeps its own days.
        if (days != null) json = json.replaceAll("\"days\": \\d+", "\"days\": " + days);
        return GsonF.getRestaurant(json);
    }

    /**
     * Builds a cart meal of NAPOLI with its quantity kept as a string; group and mask become the
     * only food-map entry, which is what tells meals with the same id apart, and a null group
     * gives an empty map.
     */
    private static MealObject meal(String id, String price, int qua, String group, long mask) {
        MealObject m = new MealObject(id);
        m.setAscendent(NAPOLI);
        m.setPrice(price);
        m.setQua(String.valueOf(qua));
        HashMap<String, Long> fMap = new HashMap<>();
        if (group != null) fMap.put(group, mask);
        m.setFoodMap(fMap);
        return m;
    }

    /**
     * Eight meals in a fixed order that the offer test addresses by index, from 0 Margarita to 7
     * Cannoli, so reordering breaks its checks; the quantities give the unit lists the offer
     * comments trace, such as Pepperoni at 2 giving 135 135.
     */
    private static List<MealObject> fullCart() {
        return new ArrayList<>(Arrays.asList(meal("Margarita", "120", 1, null, 0), meal("Pepperoni", "135", 2, null, 0),
                meal("Refresco", "25", 2, null, 0), meal("Limonada", "30", 2, null, 0),
                meal("Hawaiana", "145", 1, null, 0), meal("Mexicana", "150", 2, null, 0),
                meal("Tiramisú", "65", 1, null, 0), meal("Cannoli", "55", 1, null, 0)));
    }

    @Test
    public void eachOfferKindOnItsDayAndAllOffersTogether() throws Exception {
        List<MealObject> cart = fullCart();
        // The offers are read from the restaurant saved in Preferences, so each later save changes
        // what applyOffers sees.
        OfferFunctions offers = new OfferFunctions(ctx);
        // Monday: 2x1 in Clásicas, 120 135 135 keeps 120 135 and frees 120.
        Vars.currentwebday = Calendar.MONDAY;
        assertEquals(120, offers.applyOffers(cart), 0.001);
        // The freed unit shows on the cheapest meal's card as the free label with an asterisk,
        // while the Pepperoni card keeps its plain price.
        assertEquals(ctx.getString(R.string.free) + " *", offers.getShoppingCardPrice(cart.get(0)));
        assertEquals("$ 135.00", offers.getShoppingCardPrice(cart.get(1)));
        // Thursday: 3x2 in drinks, 25 25 30 30 keeps three and frees one 25.
        Vars.currentwebday = Calendar.THURSDAY;
        assertEquals(25, offers.applyOffers(cart), 0.001);
        // A meal of two units with one free shows the free label and then, on a second line, the
        // one paid unit and its price.
        assertEquals(ctx.getString(R.string.free) + " *\n1: $ 25.00", offers.getShoppingCardPrice(cart.get(2)));
        // Saturday (the byte mask -128): second special pizza at 50%, 145 150 150 keeps 145 150.
        Vars.currentwebday = Calendar.SATURDAY;
        // The discount falls on the 145 Hawaiana: half of 145 is 72.5, and its card at index 4
        // shows that price.
        assertEquals(72.5, offers.applyOffers(cart), 0.001);
        assertEquals("$ 72.50 *", offers.getShoppingCardPrice(cart.get(4)));
        // Sunday: 10 off each dessert.
        Vars.currentwebday = Calendar.SUNDAY;
        // Two desserts of one unit each, so 2 × 10 = 20.
        assertEquals(20, offers.applyOffers(cart), 0.001);
        // Tiramisú drops from 65 to 55.
        assertEquals("$ 55.00 *", offers.getShoppingCardPrice(cart.get(6)));
        // 100 off desserts of 65 and 55 makes them free and takes no more.
        pref.saveRestaurant(GsonF.getRestaurant(new String(Files.readAllBytes(Paths.get("stubs/web-data/morelia/pizzeria_napoli/menu.json")), StandardCharsets.UTF_8).replace("cash|10", "cash|100")));
        // The day is still Sunday and this save replaced the restaurant stored in setUp, so the
        // call reads the raised cash value.
        assertEquals(120, offers.applyOffers(cart), 0.001);

        // The same days value is written into every offer and the file is read again, which also
        // brings the dessert discount back to 10.
        pref.saveRestaurant(restaurant("pizzeria_napoli", "254"));
        // The total equals the four single-day discounts added up, so offers falling on the same
        // day do not change each other's result.
        assertEquals(120 + 25 + 72.5 + 20, offers.applyOffers(cart), 0.001);
        assertEquals(ctx.getString(R.string.free) + " *", offers.getShoppingCardPrice(cart.get(0)));
        // Cannoli drops from 55 to 45 under the dessert offer.
        assertEquals("$ 45.00 *", offers.getShoppingCardPrice(cart.get(7)));

        HashMap<String, List<MealObject>> stored = new HashMap<>();
        stored.put(NAPOLI, cart);
        // getDoubleCheckout reads the cart from Preferences, so it has to be saved under the
        // restaurant's name first.
        pref.saveShoppingCart(stored);
        // Price times quantity in fullCart order: 120 + 270 + 50 + 60 + 145 + 300 + 65 + 55 =
        // 1065.
        double subtotal = 120 + 270 + 50 + 60 + 145 + 300 + 65 + 55;
        // Checkout subtracts the combined discounts of the day: 1065 − 237.5 = 827.5.
        assertEquals(subtotal - 237.5, new CartFunctions(ctx).getDoubleCheckout(NAPOLI), 0.001);
        // With a day that matches no calendar day no offer applies, so checkout equals the plain
        // subtotal.
        Vars.currentwebday = -1;
        assertEquals(subtotal, new CartFunctions(ctx).getDoubleCheckout(NAPOLI), 0.001);
    }

    @Test
    public void offerCardShowsTheTriggersOfEachOfferItIsBoundTo() throws Exception {
        List<Offer> offers = restaurant("pizzeria_napoli", null).getOffers();
        // Offer 1 loses its triggers, so its card must hide the trigger list while offer 0 keeps
        // its Clásicas trigger.
        offers.get(1).getTriggerList().clear();
        APromo adapter = new APromo(ctx, offers);
        // The same view holder is bound to offer 1 and then offer 0, checking that binding turns a
        // hidden list visible again.
        APromo.ViewHolder card = adapter.onCreateViewHolder(new FrameLayout(ctx), 0);
        TextView triggers = card.itemView.findViewById(R.id.promo_list);
        adapter.onBindViewHolder(card, 1);
        assertEquals(View.GONE, triggers.getVisibility());
        adapter.onBindViewHolder(card, 0);
        assertEquals(View.VISIBLE, triggers.getVisibility());
        // Each trigger is written as a dash followed by its name.
        assertEquals("- Clásicas", triggers.getText().toString());
    }

    @Test
    public void cartMergesEqualMealsAndRemovesTheRightEntry() {
        // An empty stored cart makes the merge counts start from zero.
        pref.saveShoppingCart(new HashMap<String, List<MealObject>>());
        CartFunctions cart = new CartFunctions(ctx);
        // Meals go in with quantity 0, and the counts read back show each add counting as one
        // unit, so two Tiramisú adds give 2.
        cart.addMeal(meal("Tiramisú", "65", 0, null, 0), NAPOLI);
        cart.addMeal(meal("Tiramisú", "65", 0, null, 0), NAPOLI);
        cart.addMeal(meal("Cannoli", "55", 0, null, 0), NAPOLI);
        // Margarita is added with mask 1 twice and mask 2 once, at different prices; the two equal
        // ones merge at index 2 with quantity 2 and the mask-2 one stays separate at index 3.
        cart.addMeal(meal("Margarita", "135.0", 0, "Extras", 1), NAPOLI);
        cart.addMeal(meal("Margarita", "140.0", 0, "Extras", 2), NAPOLI);
        cart.addMeal(meal("Margarita", "135.0", 0, "Extras", 1), NAPOLI);
        // A new CartFunctions reads what the adds saved, so merging is checked in storage and not
        // only in memory.
        List<MealObject> meals = new CartFunctions(ctx).retrieveMeals(NAPOLI);
        assertEquals(4, meals.size());
        assertEquals("2", meals.get(0).getQua());
        assertEquals("2", meals.get(2).getQua());
        assertEquals("1", meals.get(3).getQua());
        Vars.currentwebday = -1;
        // With no offers the checkout is 130 + 55 + 270 + 140 = 595.
        assertEquals(2 * 65 + 55 + 2 * 135 + 140, new CartFunctions(ctx).getDoubleCheckout(NAPOLI), 0.001);
        // A restaurant with no cart gives a total of 0.00, formatted with two decimals.
        assertEquals("0.00", new CartFunctions(ctx).getCheckout("Otro"));

        cart = new CartFunctions(ctx);
        // Each removal takes one unit of the matching entry: Cannoli at 1 disappears and the
        // mask-1 Margarita drops from 2 to 1, leaving Tiramisú 2, Margarita 1, Margarita 1.
        cart.removeMeal(meal("Cannoli", "55", 1, null, 0), NAPOLI);
        cart.removeMeal(meal("Margarita", "135.0", 1, "Extras", 1), NAPOLI);
        meals = new CartFunctions(ctx).retrieveMeals(NAPOLI);
        assertEquals(3, meals.size());
        assertEquals("Tiramisú", meals.get(0).getId());
        assertEquals("2", meals.get(0).getQua());
        assertEquals("1", meals.get(1).getQua());
        assertEquals("1", meals.get(2).getQua());
        // Removing the mask-2 Margarita leaves the mask-1 one at index 1, showing that removal
        // matches the food map and not just the id.
        cart.removeMeal(meal("Margarita", "140.0", 1, "Extras", 2), NAPOLI);
        meals = new CartFunctions(ctx).retrieveMeals(NAPOLI);
        assertEquals(2, meals.size());
        assertEquals(Long.valueOf(1), meals.get(1).getFoodMap().get("Extras"));

        Vars.outofStock = new HashMap<>();
        // Both ids still in the cart are listed as out of stock, so purging must leave it empty.
        Vars.outofStock.put(NAPOLI, Arrays.asList("Tiramisú", "Margarita"));
        cart = new CartFunctions(ctx);
        cart.purgeIfOutOfStock();
        assertTrue(new CartFunctions(ctx).isEmpty());
    }

    @Test
    public void menuUpdateEndsWhenNoRestaurantMenuChanged() {
        // A main menu whose date, order and per-restaurant dates equal the saved one, so the
        // download finds no restaurant to refresh.
        MainMenu unchanged = new MainMenu("Morelia");
        unchanged.setDate("2506010900");
        unchanged.setOrder(Arrays.asList(NAPOLI, PORTALES));
        HashMap<String, String> dates = new HashMap<>();
        dates.put(NAPOLI, "2506010900");
        dates.put(PORTALES, "2506010900");
        unchanged.setMap(dates);
        pref.saveMainMenu(unchanged);
        Vars.isupdating = true;
        // The second constructor argument is null, and the call has to end the update and clear
        // the flag without it.
        new UpdateMenu(ctx, null)._MainMenuDownloadComplete(unchanged);
        assertFalse(Vars.isupdating);
    }

    @Test
    public void openingHoursFollowTheScheduleOfTheServerDay() throws Exception {
        // The server day is set to the device's day so today's schedule entry is compared with the
        // current clock time.
        Vars.currentwebday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        Vars.operativeRestaurants = new HashMap<>();
        RestaurantInfo info = new RestaurantInfo(ctx);
        // With the files unchanged, Napoli is open now and opens today, while Los Portales is
        // neither.
        assertTrue(info.mustBeOpen(NAPOLI, false));
        assertTrue(info.opensToday(NAPOLI));
        assertFalse(info.mustBeOpen(PORTALES, false));
        assertFalse(info.opensToday(PORTALES));

        Restaurant late = restaurant("los_portales", null);
        // Every day's hours become 23:00 to 24:00 by editing the lists inside the loaded object
        // before it is saved.
        for (List<String> hours : late.getSchedule().getSchedule().values()) hours.set(0, "23:00");
        for (List<String> hours : late.getSchedule().getSchedule().values()) hours.set(1, "24:00");
        pref.saveRestaurant(late);
        // Clearing the cache makes the next lookup read the late hours just saved.
        Vars.scheduleHashMap = new HashMap<>();
        Calendar now = Calendar.getInstance();
        assertTrue(info.opensToday(PORTALES));
        // willOpensAt gives the opening time only while it is still ahead; from 23:00 on it
        // returns an empty string.
        assertEquals(now.get(Calendar.HOUR_OF_DAY) < 23 ? "23:00" : "", info.willOpensAt(PORTALES));
        // Opening this hour and closing at midnight: open until 00:00.
        for (List<String> hours : late.getSchedule().getSchedule().values()) {
            // Every day now opens at the current hour and closes at 00:00, which counts as end of
            // day; only in the hour after midnight, when opening is also 00:00, is the restaurant
            // closed.
            hours.set(0, String.format("%02d:00", now.get(Calendar.HOUR_OF_DAY)));
            hours.set(1, "00:00");
        }
        pref.saveRestaurant(late);
        Vars.scheduleHashMap = new HashMap<>();
        assertEquals(now.get(Calendar.HOUR_OF_DAY) > 0, new RestaurantInfo(ctx).mustBeOpen(PORTALES, false));

        // A false entry in operativeRestaurants closes Napoli even inside its hours.
        Vars.operativeRestaurants.put(NAPOLI, false);
        assertFalse(info.mustBeOpen(NAPOLI, false));
    }
}
