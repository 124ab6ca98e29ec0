/*
 * Helpers that act as the user and the device for the address and checkout tests. They open drawer
 * items, drag on views, set a location fix, build geocoder places and saved addresses, put meals
 * in the cart, and send commands to the back office's control port. State goes into the app
 * through Robolectric shadows and Preferences before the code under test reads it, and the waits
 * run through AppHost.
 */
package com.weldanex.foodnow;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodUsage.CartFunctions;
import com.weldanex.foodnow.Objects.AddressObj;
import com.weldanex.foodnow.Storage.Preferences;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/** What the address and checkout tests do as a user and a device: drawer items, swipes, a location, texts on screen. */
class Screens {

    /** Waits for the first menu sync's categories, whose arrival rebuilds a categories screen still shown over a step taken just before. */
    static void categoriesSynced(AppHost host) throws Exception {
        // Polls up to 20 s until stored categories exist, then runs 300 ms more so the screen they
        // rebuild has settled.
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        host.runUntil(() -> preferences.getCategories() != null && !preferences.getCategories().isEmpty(), 20000);
        host.run(300);
    }

    static void drawer(AppHost host, MainActivity activity, int item) throws InterruptedException {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        host.run(1500);
    }

    /**
     * Depth-first search that tries the children from last to first, so the most recently added
     * child is checked first; null if none is found.
     */
    static Snackbar.SnackbarLayout snackbar(View view) {
        if (view instanceof Snackbar.SnackbarLayout) return (Snackbar.SnackbarLayout) view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                Snackbar.SnackbarLayout found = snackbar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger drag across the item by (dx, dy) times its size, then lifted. */
    static void swipe(View list, View item, float dx, float dy) {
        // Starts at the item's centre, in the parent's coordinates, where the list receives its
        // touches.
        float x = item.getX() + item.getWidth() / 2f, y = item.getY() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, then the lift at 110 ms; with dx = -0.5 and a width of 400, x
        // moves 20 px per step and ends 200 px to the left.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x + dx * item.getWidth() * i / 10f, y + dy * item.getHeight() * i / 10f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx * item.getWidth(), y + dy * item.getHeight(), 0));
    }

    /** Location granted, GPS on, and this last known fix. */
    static void locatedAt(double latitude, double longitude) {
        Context app = RuntimeEnvironment.getApplication();
        // Grants fine location and enables GPS, so code that checks either sees them before it
        // reads the fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** A place the geocoder knows. */
    static Address place(String street, String number, double latitude, double longitude) {
        // A Mexican-Spanish address in Morelia's centre, with a postal code and coordinates.
        Address address = new Address(new Locale("es", "MX"));
        address.setThoroughfare(street);
        address.setSubThoroughfare(number);
        address.setSubLocality("Centro");
        address.setLocality("Morelia");
        address.setPostalCode("58000");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** A saved address. */
    static AddressObj address(String id, String street, String latitude, String longitude) {
        AddressObj address = new AddressObj("Morelia");
        address.setAddrId(id);
        address.setStreet(street);
        // Each saved address gets number "1" and the Centro sublocality; only its id, street and
        // coordinates vary.
        address.setNumber("1");
        address.setSublocality("Centro");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** Adds one of the stored restaurant's meals to the cart as the meal screen does. */
    static MealObject addToCart(Context context, String rid, String mealId) {
        // Finds the meal by id in the stored restaurant's list and throws IllegalArgumentException
        // if that restaurant has no such meal.
        for (MealObject meal : new Preferences(context).getRestaurant(rid).getMealObjectList()) {
            if (meal.getId().equals(mealId)) {
                new CartFunctions(context).addMeal(meal, rid);
                return meal;
            }
        }
        throw new IllegalArgumentException(rid + " has no meal " + mealId);
    }

    /** One command to the back-office stand-in's control port; its one-line answer. */
    static String backOffice(String command) throws Exception {
        // Opens a new socket for each command; readLine returns null if the port closes without
        // sending a line.
        try (Socket socket = new Socket("127.0.0.1", 18090)) {
            new PrintWriter(socket.getOutputStream(), true).println(command);
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }
}
