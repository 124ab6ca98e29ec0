/*
 * Robolectric tests that sign in with a verified account, wait for the menu sync and then walk the
 * food screens. They cover categories, a restaurant's menus and meals, customising and saving a
 * meal, combos, offers in the cart and out-of-stock meals. The screen is read by walking the view
 * tree for visible non-empty TextViews. A click finds a view by its exact text and climbs to a
 * clickable ancestor. host.run after each step lets fragment transactions and list binding settle,
 * and the tall screen size in @Config leaves more list rows laid out to be found by text or
 * position.
 */
package com.weldanex.foodnow;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodUsage.CartFunctions;
import com.weldanex.foodnow.Storage.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu jobs, from the start against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class FoodJobsTest {

    private static final String NAPOLI = "Pizzería Napoli", TARASCO = "Taquería Tarasco", PORTALES = "Los Portales";
    /**
     * JUnit makes a new instance per test, so each test launches and finishes its own host.
     */
    private final AppHost host = new AppHost();
    private MainActivity a;

    @After
    public void tearDown() {
        host.finish();
    }

    private void start() throws Exception {
        start(Fixtures.verifiedAccount());
    }

    /**
     * The account is saved before launch so the activity starts signed in.
     */
    private void start(com.weldanex.foodnow.Objects.Account account) throws Exception {
        new Preferences(RuntimeEnvironment.getApplication()).saveAccount(account);
        a = host.launch();
        // Waits for four category rows and for currentwebday to leave -1, which together mark the
        // menu sync as done; the extra 800 ms lets the first list bind.
        assertTrue(host.runUntil(() -> adapterCount(R.id.recyclerv) == 4 && Vars.currentwebday != -1, 20000));
        host.run(800);
    }

    private RecyclerView recycler(int id) {
        return a.findViewById(id);
    }

    private int adapterCount(int id) {
        RecyclerView rv = recycler(id);
        // Returns -1 while the list or its adapter is missing, so the wait condition stays false
        // instead of throwing.
        return rv == null || rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    /**
     * Depth-first search for the first visible TextView whose whole text equals text; a hidden
     * view prunes its whole subtree, so matches under a GONE parent are not found.
     */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Pre-order collection, so list order follows the view tree; the category test relies on this
     * to compare row positions.
     */
    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private List<String> screen() {
        List<String> out = new ArrayList<>();
        texts(a.getWindow().getDecorView(), out);
        return out;
    }

    private View sheet() {
        // Throws a NullPointerException when no fragment has this tag; the info, save and review
        // sheets are all read through it.
        return a.getSupportFragmentManager().findFragmentByTag("yPtS4J").getView();
    }

    private void click(String text) throws Exception {
        View v = find(a.getWindow().getDecorView(), text);
        // On a miss the failure message lists every visible text, which shows what the screen held
        // instead.
        assertNotNull(text + " not on screen: " + screen(), v);
        while (!v.isClickable()) v = (View) v.getParent();
        // Row titles are usually not clickable themselves, hence the climb; the click lands on the
        // first clickable ancestor.
        v.performClick();
        host.run(600);
    }

    private void clickId(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        host.run(600);
    }

    /**
     * Clicks the first category row and then the first restaurant row, which is Napoli given the
     * main menu order NAPOLI, TARASCO, PORTALES; each path text is then clicked in turn.
     */
    private void openNapoliMenu(String... path) throws Exception {
        recycler(R.id.recyclerv).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run(600);
        recycler(R.id.meal_recyclerview).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run(600);
        for (String p : path) click(p);
    }

    private Spinner spinnerOf(String group) {
        // The spinner is looked up in the parent of the group title, so the title must be visible.
        return ((View) find(a.getWindow().getDecorView(), group).getParent()).findViewById(R.id.foodcard_spinner);
    }

    /** The list row that holds v. */
    private static RecyclerView.ViewHolder holderOf(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        // The loop stops at the direct child of the nearest RecyclerView, so inner list rows give
        // the inner list's holder.
        return ((RecyclerView) v.getParent()).getChildViewHolder(v);
    }

    /** Binds a shown row to another position, as scrolling does when it recycles the row. */
    @SuppressWarnings("unchecked")
    private static void rebind(RecyclerView.ViewHolder row, int position) {
        ((RecyclerView) row.itemView.getParent()).getAdapter().bindViewHolder(row, position);
    }

    private String foodButton() {
        return ((TextView) a.findViewById(R.id.fooditem_button)).getText().toString();
    }

    @Test
    public void menuSyncStoresTheCityAndPurgesOutOfStockMealsFromTheCart() throws Exception {
        Preferences pref = new Preferences(RuntimeEnvironment.getApplication());
        HashMap<String, List<MealObject>> cart = new HashMap<>();
        // Before launch, Tarasco's cart holds Suadero at quantity 2 and Pastor at quantity 1; the
        // sync marks Suadero out of stock, so only Pastor remains.
        cart.put(TARASCO, new ArrayList<>(Arrays.asList(meal(TARASCO, "Suadero", "18", "2"), meal(TARASCO, "Pastor", "18", "1"))));
        pref.saveShoppingCart(cart);
        start();
        assertEquals(Arrays.asList("Todos", "Pizzas", "Tacos", "Postres"), pref.getCategories());
        assertEquals(Arrays.asList(NAPOLI, TARASCO, PORTALES), pref.getMainMenu().getOrder());
        for (String rid : pref.getMainMenu().getOrder()) assertNotNull(rid, pref.getRestaurant(rid));
        assertTrue(pref.getMainMenu().getMap().containsKey(NAPOLI));
        assertNotNull(pref.retreiveShippingVayuRates());
        assertEquals(Arrays.asList("Suadero"), Vars.outofStock.get(TARASCO));
        assertEquals(3, Vars.operativeRestaurants.size());
        List<MealObject> left = new CartFunctions(a).retrieveMeals(TARASCO);
        assertEquals(1, left.size());
        assertEquals("Pastor", left.get(0).getId());
    }

    @Test
    public void categoryOpensItsRestaurantsOpenFirstWithTheirState() throws Exception {
        start();
        recycler(R.id.recyclerv).findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run(800);
        List<String> shown = screen();
        // A restaurant row's title is its name, four spaces and today's offer text. Tarasco must
        // come before Portales, the closed label must appear, and Napoli must not be in Tacos.
        int tarasco = shown.indexOf(TARASCO + "    " + new com.weldanex.foodnow.RestaurantInfo.OfferFunctions(a).getTodayOffers(TARASCO));
        assertTrue(shown.toString(), tarasco >= 0);
        assertTrue(shown.toString(), shown.indexOf(PORTALES) > tarasco);
        assertTrue(shown.contains(a.getString(R.string.closed_restaurant)));
        assertFalse(shown.toString().contains(NAPOLI));

        // The toggle is checked against the stored preference, so the test holds whichever view
        // was saved before.
        boolean grid = new Preferences(a).isGridView();
        shadowOf(a).clickMenuItem(R.id.action_changeview);
        host.run(300);
        assertEquals(!grid, recycler(R.id.meal_recyclerview).getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void restaurantShowsMenusMealsAndItsInfoSheet() throws Exception {
        start();
        openNapoliMenu();
        List<String> shown = screen();
        // A combo row's text joins the name, the description and the price.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Pizzas", "Bebidas", "Postres", "Paquete Familiar Dos pizzas clásicas y dos bebidas. $320")));
        click("Pizzas");
        click("Especiales");
        assertTrue(screen().containsAll(Arrays.asList("Hawaiana", "Mexicana", "$ 145")));
        int columns = ((GridLayoutManager) recycler(R.id.meal_recyclerview).getLayoutManager()).getSpanCount();
        shadowOf(a).clickMenuItem(R.id.action_changemealsview);
        host.run(300);
        // 3 - columns expects toggling between one and two columns: 1 becomes 2 and 2 becomes 1.
        assertEquals(3 - columns, ((GridLayoutManager) recycler(R.id.meal_recyclerview).getLayoutManager()).getSpanCount());

        shadowOf(a).clickMenuItem(R.id.action_restaurant_info);
        host.run(800);
        List<String> info = new ArrayList<>();
        texts(sheet(), info);
        assertTrue(info.toString(), info.contains("Pizzas al horno de leña, bebidas y postres italianos en el centro de Morelia."));
        assertTrue(info.toString(), info.contains(new com.weldanex.foodnow.RestaurantInfo.OfferFunctions(a).getTodayOffers(NAPOLI)));
        assertTrue(info.toString(), info.contains(a.getString(R.string.opennow)));
    }

    @Test
    public void customisedMealIsPricedSavedUnderANameAndAddedFromTheMealList() throws Exception {
        start();
        openNapoliMenu("Pizzas", "Clásicas", "Margarita");
        // The base price shows without decimals; after choices it shows two: 160.00 is 120 base
        // plus 20 for Doble queso plus 20 for the size at index 2.
        assertEquals("Agregar al carrito ($ 120)", foodButton());
        Spinner size = spinnerOf("Tamaño");
        size.setSelection(1);
        host.run(400);
        size.setSelection(2);
        host.run(400);
        click("Doble queso, +$20.00");
        assertEquals("Agregar al carrito ($ 160.00)", foodButton());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fooditem_savebutton).getVisibility());

        // An empty name gives the no-name toast and pepperoni is refused as existing; only the
        // third attempt saves and closes the sheet.
        clickId(a.getWindow().getDecorView(), R.id.fooditem_savebutton);
        View save = sheet();
        clickId(save, R.id.mbs_saveitem_save_button);
        assertEquals(a.getString(R.string.fooditem_snack_has_no_name), ShadowToast.getTextOfLatestToast());
        ((EditText) save.findViewById(R.id.mbs_saveitem_edittext)).setText("pepperoni");
        clickId(save, R.id.mbs_saveitem_save_button);
        assertEquals(a.getString(R.string.fooditem_snack_name_already_exist), ShadowToast.getTextOfLatestToast());
        ((EditText) save.findViewById(R.id.mbs_saveitem_edittext)).setText("Mi Margarita");
        clickId(save, R.id.mbs_saveitem_save_button);
        host.run(600);

        List<String> shown = screen();
        // The saved meal is listed with its price 160.0 next to the built-in meals.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Mi Margarita", "$ 160.0", "Margarita", "Pepperoni")));
        // Tapping Mi Margarita in the list adds it directly; Margarita opens its form with the
        // base price, and the button adds it, so the cart holds 160 then 120 in that order.
        click("Mi Margarita");
        click("Margarita");
        clickId(a.getWindow().getDecorView(), R.id.fooditem_button);
        List<MealObject> cart = new CartFunctions(a).retrieveMeals(NAPOLI);
        assertEquals(2, cart.size());
        assertEquals("Mi Margarita", cart.get(0).getId());
        assertEquals(160.0, cart.get(0).getFee(), 0);
        assertEquals("Margarita", cart.get(1).getId());
        assertEquals(120.0, cart.get(1).getFee(), 0);
        // The saved meal is filed only under Clásicas, the menu it was built from.
        assertEquals(1, new com.weldanex.foodnow.FoodUsage.FoodFunctions(a).getMealObjectList("Clásicas").stream().filter(m -> m.getId().equals("Mi Margarita")).count());
        assertEquals(0, new com.weldanex.foodnow.FoodUsage.FoodFunctions(a).getMealObjectList("Bebidas").stream().filter(m -> m.getId().equals("Mi Margarita")).count());
    }

    @Test
    public void recycledFoodRowsShowTheirOwnGroupAndItemAndAnEmptyGroupOpens() throws Exception {
        start();
        Preferences pref = new Preferences(a);
        com.weldanex.foodnow.FoodObjs.Restaurant napoli = pref.getRestaurant(NAPOLI);
        // Emptying Napoli's Ingredientes group before opening gives a group with no options; the
        // Hawaiana check below expects its title still shown.
        for (com.weldanex.foodnow.FoodObjs.FoodIngredient fi : napoli.getFoodIngredientList())
            if (fi.getTitle().equals("Ingredientes")) fi.setIngredients(new ArrayList<com.weldanex.foodnow.FoodObjs.FoodIngredient.Ingredient>());
        pref.saveRestaurant(napoli);
        openNapoliMenu("Pizzas", "Clásicas", "Margarita");
        click("Champiñones, +$15.00");
        click("Doble queso, +$20.00");

        // Extras rows 0 and 2 are Champiñones (checked) and Jalapeños (not). After swapping their
        // bindings each checkbox must follow its new item, not the old view state, and the price
        // stays 155.00, which is 120 + 15 + 20.
        RecyclerView.ViewHolder first = holderOf(find(a.getWindow().getDecorView(), "Champiñones, +$15.00"));
        RecyclerView.ViewHolder third = holderOf(find(a.getWindow().getDecorView(), "Jalapeños, +$10.00"));
        rebind(third, 0);
        rebind(first, 2);
        assertTrue(((CheckBox) third.itemView.findViewById(R.id.subaFood_checkBox)).isChecked());
        assertFalse(((CheckBox) first.itemView.findViewById(R.id.subaFood_checkBox)).isChecked());
        assertEquals("Agregar al carrito ($ 155.00)", foodButton());

        // The outer group rows are swapped the same way: the size row bound to the extras position
        // must hide its spinner, and the extras row bound to the size position must hide its inner
        // list.
        RecyclerView.ViewHolder size = holderOf(spinnerOf("Tamaño")), extras = holderOf((View) first.itemView.getParent());
        int sizeAt = size.getAdapterPosition(), extrasAt = extras.getAdapterPosition();
        rebind(size, extrasAt);
        rebind(extras, sizeAt);
        assertEquals(View.GONE, size.itemView.findViewById(R.id.foodcard_spinner).getVisibility());
        assertEquals(View.GONE, extras.itemView.findViewById(R.id.foodcard_recyclerview).getVisibility());

        // Two back presses return to a screen that shows Especiales.
        a.onBackPressed();
        host.run(600);
        a.onBackPressed();
        host.run(600);
        click("Especiales");
        click("Hawaiana");
        assertTrue(screen().toString(), screen().contains("Ingredientes"));
    }

    @Test
    public void cartReviewListsTheChosenIngredientsAndARowBeingRemovedOpensNothing() throws Exception {
        start(accountAtHome());
        openNapoliMenu("Pizzas", "Clásicas", "Margarita");
        spinnerOf("Tamaño").setSelection(2);
        host.run(400);
        click("Doble queso, +$20.00");
        clickId(a.getWindow().getDecorView(), R.id.fooditem_button);
        shadowOf(a).clickMenuItem(R.id.action_shopping_cart);
        host.run(1000);
        click(NAPOLI);
        click("Margarita");
        View review = sheet();
        // The review lists each group title, then its chosen option after a space, one per line;
        // the size at index 2 shows as Mediana.
        assertEquals("Tamaño\n Mediana\nExtras\n Doble queso\n", ((TextView) review.findViewById(R.id.mbs_review_description)).getText().toString());
        // Closes the review sheet before the removal check below.
        clickId(review, R.id.mbs_addcomment_send_button);

        RecyclerView cart = recycler(R.id.recyclerview_cart);
        View row = cart.findViewHolderForAdapterPosition(0).itemView;
        ((com.weldanex.foodnow.Account.A_shoppingCart) cart.getAdapter()).removeItem(0);
        row.performClick();
        host.run(600);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("yPtS4J"));
    }

    @Test
    public void comboTakesTheItemsOfEachGroupIntoTheCart() throws Exception {
        start();
        openNapoliMenu();
        click("Paquete Familiar Dos pizzas clásicas y dos bebidas. $320");
        host.run(600);
        View finish = a.findViewById(R.id.fcombo_button);
        click("Margarita");
        click("Margarita");
        click("Pepperoni");
        click("Limonada");
        // Finish stays hidden until each group is full: two pizzas and two drinks. Pepperoni,
        // tapped after two Margaritas, changes nothing, so Clásicas keeps Margarita twice.
        assertEquals(View.GONE, finish.getVisibility());
        click("Refresco");
        assertEquals(View.VISIBLE, finish.getVisibility());
        // A third drink tap on a full group leaves the picks as Limonada and Refresco and the
        // finish button visible.
        click("Limonada");
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();
        host.run(800);
        List<MealObject> cart = new CartFunctions(a).retrieveMeals(NAPOLI);
        assertEquals(1, cart.size());
        assertEquals("Paquete Familiar", cart.get(0).getId());
        assertEquals("320", cart.get(0).getPrice());
        HashMap<String, List<String>> picks = cart.get(0).getCombo().getMeals();
        assertEquals(Arrays.asList("Margarita", "Margarita"), picks.get("Clásicas"));
        assertEquals(Arrays.asList("Limonada", "Refresco"), picks.get("Bebidas"));

        click("Paquete Familiar Dos pizzas clásicas y dos bebidas. $320");
        host.run(600);
        // Reopening the combo shows quantity 0, so the previous order's picks are not carried
        // over.
        assertTrue(screen().toString(), screen().contains(a.getString(R.string.card_qua) + " 0"));
        assertFalse(screen().contains(a.getString(R.string.card_qua) + " 2"));
    }

    /** A verified account with a home address, so the cart opens without asking for one. */
    private static com.weldanex.foodnow.Objects.Account accountAtHome() throws Exception {
        com.weldanex.foodnow.Objects.Account account = Fixtures.verifiedAccount();
        com.weldanex.foodnow.Objects.AddressObj home = new com.weldanex.foodnow.Objects.AddressObj();
        home.setAddrId("casa");
        home.setStreet("Av. Madero Poniente");
        home.setNumber("200");
        home.setSublocality("Centro");
        home.setLocality("Morelia");
        home.setLatitude("19.7025");
        home.setLongitude("-101.1930");
        account.setAddress(home);
        return account;
    }

    @Test
    public void restaurantCartShowsOfferPricesAndTheReviewSheetChangesQuantities() throws Exception {
        start(accountAtHome());
        openNapoliMenu("Postres");
        click("Tiramisú");
        click("Tiramisú");
        click("Cannoli");
        a.onBackPressed();
        host.run(600);
        click("Bebidas");
        for (int i = 0; i < 3; i++) click("Limonada");
        shadowOf(a).clickMenuItem(R.id.action_shopping_cart);
        host.run(1000);
        click(NAPOLI);
        // Today's offer of the stand-in data: Sunday 10 off each dessert, Wednesday and Thursday 3x2 in drinks.
        int day = Vars.currentwebday;
        // List total is 275. On day 1 each of the three desserts loses 10 (30 in all); on days 4
        // and 5 one of three Limonadas at 30 is free.
        double discount = day == 1 || day == 4 || day == 5 ? 30 : 0;
        List<String> shown = screen();
        assertTrue(shown.toString(), shown.contains(day == 1 ? "$ 55.00 *" : "$ 65.00"));
        assertTrue(shown.toString(), shown.contains(day == 4 || day == 5 ? "Gratis *\n2: $ 30.00" : "$ 30.00"));
        assertTrue(shown.toString(), shown.contains("6 " + a.getString(R.string.sc_products) + ", $ " + Utils.getDecimalFormat(275 - discount)));

        click("Tiramisú");
        View review = sheet();
        // The remove button lowers Tiramisú from 2 to 1; the comment is sent from the same sheet
        // and stored in Vars.mealsComments under the meal id.
        clickId(review, R.id.mbs_review_fabremove);
        ((EditText) review.findViewById(R.id.mbs_addcomment_edittext)).setText("sin azúcar");
        clickId(review, R.id.mbs_addcomment_send_button);
        assertEquals("1", ((com.weldanex.foodnow.Account.A_shoppingCart) recycler(R.id.recyclerview_cart).getAdapter()).getItem(0).getQua());
        CartFunctions cf = new CartFunctions(a);
        assertEquals(1, cf.getQuantity("Tiramisú", NAPOLI));
        assertEquals(5, cf.getQuantity(NAPOLI));
        // After removing one Tiramisú at 65, the list total is 210. On day 1 two desserts remain,
        // so the discount is 20 and the total 190; on days 4 and 5 the drinks offer stays at 30,
        // giving 180; on other days it is 210.
        assertEquals(275 - 65 - (day == 1 ? 20 : discount), cf.getDoubleCheckout(NAPOLI), 0.001);
        assertEquals("5 " + a.getString(R.string.sc_products) + ", $ " + Utils.getDecimalFormat(275 - 65 - (day == 1 ? 20 : discount)),
                ((TextView) a.findViewById(R.id.cart_button)).getText().toString());
        assertEquals("sin azúcar", Vars.mealsComments.get("Tiramisú"));

    }

    @Test
    public void outOfStockMealIsNotOffered() throws Exception {
        start();
        // Position 2 is Tacos, which holds Tarasco.
        recycler(R.id.recyclerv).findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run(600);
        click(TARASCO + "    " + new com.weldanex.foodnow.RestaurantInfo.OfferFunctions(a).getTodayOffers(TARASCO));
        click("Tacos");
        click("Suadero");
        // Tapping an out-of-stock meal only shows a toast: nothing enters the cart and no kS6jGV
        // sheet opens.
        assertEquals(a.getString(R.string.card_outofstock_info), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new CartFunctions(a).getQuantity(TARASCO));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("kS6jGV"));
        // The card recycled for the in-stock Pastor drops the out-of-stock overlay.
        RecyclerView.ViewHolder card = holderOf(find(a.getWindow().getDecorView(), "Suadero"));
        rebind(card, holderOf(find(a.getWindow().getDecorView(), "Pastor")).getAdapterPosition());
        assertEquals(View.GONE, card.itemView.findViewById(R.id.card_meal_outofstock_container).getVisibility());
    }

    static MealObject meal(String rid, String id, String price, String qua) {
        // Builds a cart line owned by restaurant rid, with price and quantity as strings and an
        // empty food map.
        MealObject m = new MealObject(id);
        m.setPrice(price);
        m.setQua(qua);
        m.setAscendent(rid);
        m.setFoodMap(new HashMap<String, Long>());
        return m;
    }
}
