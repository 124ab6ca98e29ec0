package com.weldanex.foodnow;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.Objects.Account;
import com.weldanex.foodnow.Objects.AddressObj;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.Objects.ServiceElement;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.xmpp.XmppConn;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/** Test steps for the order jobs: an order as checkout sends it, the back office stand-in's control port, screens. */
public class Orders {

    /** One order of two Margaritas from Pizzería Napoli, built as ResumeFragment.generateServices builds it. */
    public static Service newService(Account account, Calendar created) {
        String date = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(created.getTime()) + "0";
        Service service = new Service();
        service.setClientjid("napoli_centro");
        service.setUser(account.getName());
        service.setUserjid(account.getPhone());
        service.setRestaurant("Pizzería Napoli");
        service.setFee("240.00");
        service.setShippingFee("25.0");
        service.setId(account.getPhone() + date);
        MealObject meal = new MealObject("Margarita");
        meal.setAscendent("Pizzería Napoli");
        meal.setPrice("120");
        meal.setQua("2");
        HashMap<String, ServiceElement> cart = new HashMap<>();
        cart.put("Margarita", new ServiceElement(meal, null, false, false));
        service.setCart(cart);
        service.setPaymentmethod("efectivo");
        service.logAppend(date, "Servicio creado");
        AddressObj address = new AddressObj("Morelia");
        address.setStreet("Madero");
        address.setNumber("100");
        address.setSublocality("Centro");
        address.setLatitude("19.7030");
        address.setLongitude("-101.1920");
        address.setAddrId("Casa");
        service.setAddress(address);
        return service;
    }

    public static Calendar minutesAgo(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -minutes);
        return calendar;
    }

    /** Launches the app as a new process would (no connection yet) and waits for the XMPP login and the menu sync's categories. */
    public static MainActivity launch(AppHost host) throws Exception {
        Vars.xmppConnState = XmppConn.ConnectionState.DISCONNECTED;
        Vars.fnPendingMsgs.clear();
        MainActivity activity = host.launch();
        host.runUntil(Orders::authenticated, 20000);
        Screens.categoriesSynced(host);
        return activity;
    }

    public static boolean authenticated() {
        return Vars.xmppConnState == XmppConn.ConnectionState.AUTHENTICATE;
    }

    /** Confirms the order as checkout does (MainActivity._ResumeComplete) and waits for the back office's sid. */
    public static Service order(AppHost host, Service service) throws Exception {
        host.controller.get()._ResumeComplete(Collections.singletonList(service));
        return waitForSid(host, service);
    }

    public static Service waitForSid(AppHost host, Service service) throws Exception {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        host.runUntil(() -> !preferences.retreiveServiceById(service.getId()).getSid().isEmpty(), 15000);
        host.run(300);
        return preferences.retreiveServiceById(service.getId());
    }

    /** A verified account, the app launched and logged in, and one order of now with its sid. */
    public static Service ordered(AppHost host) throws Exception {
        Account account = Fixtures.verifiedAccount();
        launch(host);
        return order(host, newService(account, Calendar.getInstance()));
    }

    /** Sends one command to the back office stand-in and returns its answer line. */
    public static String backOffice(String command) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 18090);
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            out.println(command);
            return in.readLine();
        }
    }

    /** The back office's last n log lines (as sent or received, newlines as \\n). */
    public static java.util.List<String> backOfficeLog(int n) throws Exception {
        return java.util.Arrays.asList(new com.google.gson.Gson().fromJson(backOffice("log " + n), String[].class));
    }

    /** The back office's log line with all the given parts, or null. */
    public static String backOfficeLine(int n, String... parts) throws Exception {
        for (String line : backOfficeLog(n)) {
            boolean all = true;
            for (String part : parts) all &= line.contains(part);
            if (all) return line;
        }
        return null;
    }

    public static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    public static String title(Notification notification) {
        return String.valueOf(shadowOf(notification).getContentTitle());
    }

    /** Picks a drawer item as the user does: the drawer open, the item tapped, the drawer closed. */
    public static void drawer(AppHost host, int item) throws Exception {
        MainActivity activity = host.controller.get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(item));
        drawer.closeDrawer(GravityCompat.START, false);
        host.run(500);
    }

    public static RecyclerView servicesList(MainActivity activity) {
        return activity.findViewById(R.id.services_rv);
    }

    /** The card whose texts start with the given title, or null. */
    public static View card(MainActivity activity, String title) {
        RecyclerView list = servicesList(activity);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).startsWith(title + "\n")) return list.getChildAt(i);
        }
        return null;
    }

    /** Taps the card with this title and returns the order sheet it opens. */
    public static android.app.Dialog sheet(AppHost host, String title) throws Exception {
        card(host.controller.get(), title).performClick();
        host.run(500);
        return ((android.support.v4.app.DialogFragment) host.controller.get().getSupportFragmentManager().findFragmentByTag("ftagser")).getDialog();
    }

    /** Ends a swipe on a card as ItemTouchHelper does when the finger leaves it past the threshold. */
    public static void swipe(AppHost host, RecyclerView list, int position) throws Exception {
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.START);
        host.run(300);
    }

    public static Object field(Object object, String name) throws Exception {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The XmppConn of the running XMPP service, reached through the activity's Xmpp. */
    public static XmppConn xmppConn(MainActivity activity) throws Exception {
        return (XmppConn) field(field(activity._getXmpp(), "xmppService"), "mConnection");
    }

    /** The network under the XMPP connection drops: its socket closes. */
    public static void dropConnection(MainActivity activity) throws Exception {
        ((Socket) field(field(xmppConn(activity), "mConnection"), "socket")).close();
    }
}
