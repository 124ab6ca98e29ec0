/*
 * Exercises the checkout summary under Robolectric against a running app host: per-restaurant
 * shipping fees and closed restaurants, swipe removal, the map detour when the account has no
 * address, confirming a cash order, fees from zones and rate tiers, branch choice, and
 * payment-method limits. Each UI test goes through start, which stores the address in the account
 * and the address list before launch, waits until both restaurants are in Preferences and XMPP is
 * authenticated, and then fills the cart. setUp clears static Vars state, since static fields can
 * carry values from an earlier test.
 */
package com.weldanex.foodnow;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodObjs.Restaurant;
import com.weldanex.foodnow.Objects.Account;
import com.weldanex.foodnow.Objects.AddressObj;
import com.weldanex.foodnow.Map.ShippingDistances;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.Objects.Shipping;
import com.weldanex.foodnow.RestaurantInfo.RestaurantFunctions;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.xmpp.XmppConn;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * The restaurant names double as cart keys, card prefixes and the prefix of each fee line.
     */
    private static final String TARASCO = "Taquería Tarasco", NAPOLI = "Pizzería Napoli", PORTALES = "Los Portales";
    private final Context app = RuntimeEnvironment.getApplication();
    private final Preferences preferences = new Preferences(app);
    private AppHost host;
    private MainActivity activity;
    private Account account;

    @Before
    public void setUp() throws Exception {
        // Clearing the redirect flag and the selected branches lets each test see the checkout's
        // own choices instead of ones left by an earlier test.
        Vars.autoRedirectedToMap = false;
        Vars.selectedClient.clear();
        account = Fixtures.verifiedAccount();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    /** Starts the app with this account address, waits for the menu sync and the XMPP login, fills the cart. */
    private void start(AddressObj address, String... cart) throws Exception {
        // The address must be stored before launch so the app reads it at start-up.
        useAddress(address);
        activity = host.launch();
        // Screens are only used after the menu sync has stored both restaurants and XMPP has
        // authenticated, with a 20 s cap.
        assertTrue(host.runUntil(() -> preferences.getRestaurant(TARASCO) != null && preferences.getRestaurant(NAPOLI) != null
                && Vars.xmppConnState == XmppConn.ConnectionState.AUTHENTICATE, 20000));
        Screens.categoriesSynced(host);
        host.run(1000);
        // cart alternates restaurant and meal, so it must hold an even number of entries.
        for (int i = 0; i < cart.length; i += 2) Screens.addToCart(activity, cart[i], cart[i + 1]);
    }

    private void useAddress(AddressObj address) {
        account.setAddress(address);
        preferences.saveAccount(account);
        // A single saved address gives the map strip exactly one stored entry to offer.
        preferences.saveAddressList(Collections.singletonList(address));
    }

    private void openCheckout() throws Exception {
        Screens.drawer(host, activity, R.id.nav_shopping_cart);
        // Asserting the summary fragment catches a redirect elsewhere, such as to the map when no
        // address is set.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(Def.ftag_resume).isVisible());
    }

    private String fees() {
        // One line per restaurant in the cart: "name $ 25.00" or a status such as "Cerrado".
        return ((TextView) activity.findViewById(R.id.resume_map_addr_fee)).getText().toString();
    }

    private boolean shown(int fab) {
        return activity.findViewById(fab).getVisibility() == View.VISIBLE;
    }

    private View card(String rid) {
        RecyclerView cards = activity.findViewById(R.id.resume_cart_recyclerview);
        for (int i = 0; i < cards.getChildCount(); i++) {
            // A card matches only when its text starts with the name followed by a newline, so a
            // name that is a prefix of another does not match.
            if (AppHost.texts(cards.getChildAt(i)).startsWith(rid + "\n")) return cards.getChildAt(i);
        }
        return null;
    }

    @Test
    public void checkoutShowsEachRestaurantWithItsFeeAndOpensOrRemovesItsCart() throws Exception {
        // Two Pastor and one Horchata at Tarasco, Margarita at Napoli and Corundas at Portales,
        // which the assertions show as closed.
        start(Screens.address("Casa", "Calle Uno", "19.7000", "-101.1900"),
                TARASCO, "Pastor", TARASCO, "Pastor", TARASCO, "Horchata", NAPOLI, "Margarita", PORTALES, "Corundas");
        openCheckout();
        assertEquals("Calle Uno 1 Centro Morelia", ((TextView) activity.findViewById(R.id.resume_map_addr_info)).getText().toString());
        List<String> lines = Arrays.asList(fees().split("\n"));
        assertEquals(3, lines.size());
        assertTrue(lines.containsAll(Arrays.asList("Taquería Tarasco $ 25.00", "Pizzería Napoli $ 25.00", "Los Portales Cerrado")));
        // "3 productos" counts units; with two Pastor at 36.00 (as the confirmation test shows)
        // the Horchata accounts for 25.00 of the 61.00.
        assertEquals("Taquería Tarasco\n2 Pastor\n1 Horchata\n3 productos\n$ 61.00\n", AppHost.texts(card(TARASCO)));
        assertTrue(AppHost.texts(card(PORTALES)).endsWith("Cerrado\n"));
        assertTrue(shown(R.id.resume_fabs_cash) && shown(R.id.resume_fabs_card));

        RecyclerView cards = activity.findViewById(R.id.resume_cart_recyclerview);
        View removed = card(PORTALES);
        Screens.swipe(cards, removed, 1.2f, 0);
        host.run(1000);
        // After the swipe the snackbar action and a click on the detached card both run; the
        // assertions then require Portales to stay out of the cart, the list to hold two cards and
        // its fee line to be gone.
        Screens.snackbar(activity.getWindow().getDecorView()).findViewById(android.support.design.R.id.snackbar_action).performClick();
        removed.performClick();
        host.run(1000);
        assertFalse(Vars.shoppingCart.containsKey(PORTALES));
        assertEquals(2, cards.getAdapter().getItemCount());
        assertFalse(fees().contains(PORTALES));

        card(NAPOLI).performClick();
        host.run(1000);
        // A tap on a remaining card must bring up the fragment registered under that tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Qz4GdA").isVisible());
    }

    @Test
    public void checkoutWithoutAnAddressGoesToTheMapAndComesBackWithTheChosenOne() throws Exception {
        // An empty AddressObj makes checkout redirect; the address list is written after launch so
        // the strip has an entry to pick.
        start(new AddressObj(), TARASCO, "Pastor");
        preferences.saveAddressList(Collections.singletonList(Screens.address("Casa", "Calle Uno", "19.7000", "-101.1900")));
        Screens.drawer(host, activity, R.id.nav_shopping_cart);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("bQD3MP").isVisible());
        RecyclerView strip = activity.findViewById(R.id.map_recyclerview);
        // Picking the strip entry at position 1 must set Casa as the account address and return to
        // the summary with Casa's fee.
        strip.getLayoutManager().findViewByPosition(1).performClick();
        host.run(1500);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(Def.ftag_resume).isVisible());
        assertEquals("Casa", preferences.getAccount().getAddress().getAddrId());
        assertEquals("Taquería Tarasco $ 25.00", fees());
    }

    @Test
    public void confirmingSendsOneOrderPerOpenRestaurantToTheBackOfficeAndOpensTheOrders() throws Exception {
        // Napoli is added separately, with an "Extras" count of 1 in the meal's food map, so its
        // cart key carries that option.
        start(Screens.address("Casa", "Calle Uno", "19.7000", "-101.1900"), TARASCO, "Pastor", TARASCO, "Pastor", PORTALES, "Corundas");
        MealObject margarita = preferences.getRestaurant(NAPOLI).getMealObjectList().get(0);
        HashMap<String, Long> extras = new HashMap<>(margarita.getFoodMap());
        extras.put("Extras", 1L);
        margarita.setFoodMap(extras);
        // The modified meal gives the cart key "Margarita~|Ext1" checked on the stored order
        // below.
        new com.weldanex.foodnow.FoodUsage.CartFunctions(activity).addMeal(margarita, NAPOLI);
        openCheckout();
        ((EditText) activity.findViewById(R.id.resume_add_comments)).setText("Tocar el timbre");

        activity.findViewById(R.id.resume_fabs_cash).performClick();
        host.run(500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first dialog is dismissed with its negative button; the second press must show a new
        // dialog, so cancelling leaves checkout usable.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(500);
        activity.findViewById(R.id.resume_fabs_cash).performClick();
        host.run(500);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = AppHost.texts(dialog.getWindow().getDecorView());
        assertTrue(message, message.contains("Pago en efectivo\n\n"));
        // The dialog writes the shipping fee with one decimal ("$25.0") and the totals with two.
        assertTrue(message, message.contains("Taquería Tarasco $36.00, envío $25.0"));
        assertTrue(message, message.contains("Pizzería Napoli $120.00, envío $25.0"));
        assertFalse(message.contains(PORTALES));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirm button before the services
        // are read from Preferences.
        shadowOf(Looper.getMainLooper()).idle();
        List<Service> orders = preferences.retreiveServices();
        host.run(1000);

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("2QVfg7").isVisible());
        // Only the carts of open restaurants are cleared; Portales stays in the cart and gets no
        // order.
        assertEquals(Collections.singleton(PORTALES), Vars.shoppingCart.keySet());
        assertEquals(2, orders.size());
        for (Service order : orders) {
            // Exactly one "Servicio creado" entry per order, so confirming must not log creation
            // twice.
            assertEquals(1, Collections.frequency(order.getLog().values(), "Servicio creado"));
            boolean napoli = order.getRestaurant().equals(NAPOLI);
            assertEquals("efectivo", order.getPaymentmethod());
            assertEquals(napoli ? "napoli_centro" : "tarasco_centro", order.getClientjid());
            assertEquals(napoli ? "120.00" : "36.00", order.getFee());
            assertEquals("25.0", order.getShippingFee());
            assertEquals("Casa", order.getAddress().getAddrId());
            assertEquals(napoli ? "[Margarita~|Ext1]" : "[Pastor]", order.getCart().keySet().toString());
            assertEquals("Tocar el timbre", order.getLog().get("Comentarios"));
            // Order ids begin with the account's phone number.
            assertTrue(order.getId().startsWith(account.getPhone()));
        }
        final String first = orders.get(0).getId(), second = orders.get(1).getId();
        // Each id must appear as a quoted "id" field in what the back office received.
        assertTrue(host.runUntil(() -> {
            String received = Screens.backOffice("orders");
            return received.contains("\"id\":\"" + first + "\"") && received.contains("\"id\":\"" + second + "\"");
        }, 15000));
        // An empty sid means no back-office answer yet; both orders must receive one within 15 s.
        assertTrue(host.runUntil(() -> !preferences.retreiveServiceById(first).getSid().isEmpty()
                && !preferences.retreiveServiceById(second).getSid().isEmpty(), 15000));
        host.run(1000);
    }

    @Test
    public void shippingFeeFollowsZonesFeeMapAndSelfRate() throws Exception {
        start(Screens.address("Casa", "Calle Uno", "19.7000", "-101.1900"), TARASCO, "Pastor");
        // Zones are lng,lat polygons: centro spans lng -101.2000 to -101.1850 and lat 19.69 to
        // 19.71, oriente lng -101.1850 to -101.1600 and lat 19.68 to 19.71; feemap keys of the
        // form "zones>zone" name a rate.
        preferences.saveShippingRange("{\"zone\":{"
                + "\"centro\":[-101.2000,19.6900,-101.1850,19.6900,-101.1850,19.7100,-101.2000,19.7100],"
                + "\"oriente\":[-101.1850,19.6800,-101.1600,19.6800,-101.1600,19.7100,-101.1850,19.7100]},"
                + "\"feemap\":{\"centro>centro\":\"r2\",\"norte,centro>centro\":\"r1\",\"oriente>centro\":\"r3\",\"default\":\"r9\"},"
                + "\"rate\":{\"r1\":12.0,\"r2\":20.0,\"r3\":30.0,\"r9\":45.0},\"factors\":{},\"optionals\":{}}");
        // The first address lies in centro and must give 12.00 (r1 of "norte,centro>centro", not
        // r2); the second lies in oriente and gives r3, 30.00; the third is outside both zones and
        // gives default r9, 45.00.
        Object[][] cases = {
                {"19.7000", "-101.1900", "Taquería Tarasco $ 12.00"},
                {"19.6950", "-101.1700", "Taquería Tarasco $ 30.00"},
                {"19.6000", "-101.3000", "Taquería Tarasco $ 45.00"}};
        for (Object[] c : cases) {
            useAddress(Screens.address("Casa", "Calle Uno", (String) c[0], (String) c[1]));
            openCheckout();
            assertEquals(c[2], fees());
        }
        // Thirteen more Pastor make fourteen at Tarasco, and the expected fee for the same address
        // changes to 15.00.
        for (int i = 0; i < 13; i++) Screens.addToCart(activity, TARASCO, "Pastor");
        openCheckout();
        assertEquals("Taquería Tarasco $ 15.00", fees());

        Restaurant tarasco = preferences.getRestaurant(TARASCO);
        // With selfsrate cleared, moving the branch far away must show "Fuera de zona de entrega",
        // and coordinates that do not parse must leave the calculating message.
        tarasco.setSelfsrate("");
        tarasco.getJids().put("tarasco_centro", "19.9000,-101.5000");
        preferences.saveRestaurant(tarasco);
        openCheckout();
        assertEquals("Taquería Tarasco Fuera de zona de entrega", fees());
        tarasco.getJids().put("tarasco_centro", "sin coordenadas");
        preferences.saveRestaurant(tarasco);
        openCheckout();
        assertEquals(app.getString(R.string.calculatingSFees), fees());
    }

    @Test
    public void rateTierIsTheHighestReachedAndBranchTheShorterRoadOfTheTwoNearest() {
        Shipping shipping = new Shipping();
        shipping.setDist(10.0);
        shipping.getRates().put("0", Collections.singletonList(40.0));
        shipping.getRates().put("150", Collections.singletonList(25.0));
        shipping.getRates().put("300", Collections.singletonList(10.0));
        // Rates are keyed by minimum amount and the highest reached tier applies: 400 reaches
        // "300" and gives 10, 200 reaches only "150" and gives 25.
        assertEquals(10, shipping.getRate(2.0, 400.0));
        assertEquals(25, shipping.getRate(2.0, 200.0));

        Restaurant branches = new Restaurant("Pizzería Sucursales");
        branches.getJids().put("napoli_sur", "19.7010,-101.1900");
        branches.getJids().put("napoli_norte", "19.7500,-101.1900");
        branches.getJids().put("napoli_centro", "19.7050,-101.1900");
        ShippingDistances roads = new ShippingDistances(app);
        roads.addDistance("Casa", "napoli_sur", 9.0);
        roads.addDistance("Casa", "napoli_norte", 12.0);
        roads.addDistance("Casa", "napoli_centro", 4.0);
        // By straight line sur (0.001° away) and centro (0.005°) are the two nearest, so norte is
        // set aside, and centro wins on road distance, 4.0 against 9.0.
        assertEquals("napoli_centro", new RestaurantFunctions(app).selectRestaurant("Casa", branches, new LatLng(19.7000, -101.1900)));
    }

    @Test
    public void branchIsTheOneServingTheZoneElseTheNearest() throws Exception {
        start(Screens.address("Casa", "Calle Tres", "19.6935", "-101.1730"), NAPOLI, "Margarita");
        openCheckout();
        // Without jidranges the rule picks napoli_chapultepec for this address; giving
        // napoli_centro the "centro" range must make it the selected branch instead.
        assertEquals("napoli_chapultepec", Vars.selectedClient.get(NAPOLI));
        Restaurant napoli = preferences.getRestaurant(NAPOLI);
        HashMap<String, List<String>> ranges = new HashMap<>();
        ranges.put("napoli_centro", Collections.singletonList("centro"));
        napoli.setJidranges(ranges);
        preferences.saveRestaurant(napoli);
        openCheckout();
        assertEquals("napoli_centro", Vars.selectedClient.get(NAPOLI));
    }

    @Test
    public void paymentButtonsShowOnlyWithinTheirMethodsLimits() throws Exception {
        start(Screens.address("Casa", "Calle Uno", "19.7000", "-101.1900"), TARASCO, "Pastor", PORTALES, "Corundas");
        // Cash allows 0 to 150 and card 100 to 5000: the first cart shows only cash, adding
        // Pepperoni must show only card, and with cash raised to 1500 and card disabled only cash
        // remains.
        String limits = "\"min\":{\"cash\":0,\"card\":100},\"max\":{\"cash\":150,\"card\":5000}}";
        preferences.savePaymentMethods("{\"enabled\":{\"cash\":true,\"card\":true}," + limits);
        openCheckout();
        assertTrue(shown(R.id.resume_fabs_cash));
        assertFalse(shown(R.id.resume_fabs_card));
        Screens.addToCart(activity, NAPOLI, "Pepperoni");
        openCheckout();
        assertFalse(shown(R.id.resume_fabs_cash));
        assertTrue(shown(R.id.resume_fabs_card));
        preferences.savePaymentMethods("{\"enabled\":{\"cash\":true,\"card\":false}," + limits.replace("150", "1500"));
        openCheckout();
        assertTrue(shown(R.id.resume_fabs_cash));
        assertFalse(shown(R.id.resume_fabs_card));
    }
}
