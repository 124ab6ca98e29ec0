/*
 * Robolectric tests walk the address map screen: reaching it from the drawer, saved address cards
 * with their markers, search, the address sheet, and the location permission and settings flows.
 * The shadow geocoder gets fixed results in setUp, and Screens helpers set the device location and
 * build places and addresses. Each test launches the app through AppHost, finds the map fragment
 * and the address sheet by their tags, and drives them by clicking and typing. host.run is called
 * between steps so queued work can finish before each check.
 */
package com.weldanex.foodnow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.weldanex.foodnow.Map.AddressAdapter;
import com.weldanex.foodnow.Map.Map;
import com.weldanex.foodnow.Objects.AddressObj;
import com.weldanex.foodnow.Storage.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The geocoder shadow answers lookups from the entries added in setUp and in single tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderBackend.class)
public class MapScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Preferences preferences = new Preferences(app);
    private AppHost host;
    private MainActivity activity;
    private Map map;
    private RecyclerView strip;

    @Before
    public void setUp() throws Exception {
        // Vars.permissions is cleared so each launch starts from the same permission state.
        Vars.permissions = 0;
        // The Madero result gives the text of the new-address card in the first test; the other
        // two keys carry ", morelia" because the searches for the shorter texts are answered by
        // them.
        GeocoderBackend.add("Avenida Madero Oriente 120", Screens.place("Avenida Madero Oriente", "120", 19.70205, -101.19305));
        GeocoderBackend.add("Calle Aldama 45, morelia", Screens.place("Calle Aldama", "45", 19.6980, -101.1880));
        GeocoderBackend.add("Periferico 900, morelia", Screens.place("Periferico", "900", 19.6000, -101.3000));
        // A verified account is stored before launch, and the saved address later becomes its
        // address.
        Fixtures.verifiedAccount();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Finishing the host lets the next test start a fresh activity.
        host.finish();
    }

    /** Launches the app and lets the menu sync settle before the first step. */
    private void launch() throws Exception {
        activity = host.launch();
        Screens.categoriesSynced(host);
        host.run(1000);
    }

    private void openMap() throws Exception {
        launch();
        Screens.drawer(host, activity, R.id.nav_address);
        // The map fragment is found by the tag it is added under, so this is null if the drawer
        // did not open it.
        map = (Map) activity.getSupportFragmentManager().findFragmentByTag("bQD3MP");
        strip = activity.findViewById(R.id.map_recyclerview);
    }

    /**
     * Position of the first card fully in view: card 0 is the new-address card and saved addresses
     * follow from card 1.
     */
    private int card() {
        return ((LinearLayoutManager) strip.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private String cardText(int position) {
        // The card's texts flattened into one string, such as the new-address title and street
        // joined by line breaks.
        return AppHost.texts(strip.getLayoutManager().findViewByPosition(position));
    }

    private LatLng camera() {
        return map.googleMap.getCameraPosition().target;
    }

    private List<String> savedIds() {
        List<String> ids = new ArrayList<>();
        for (AddressObj address : preferences.getAddressList()) ids.add(address.getAddrId());
        return ids;
    }

    private View sheet() {
        // The sheet's views live in its dialog window, so they are looked up from that window's
        // decor view.
        BottomSheetDialogFragment sheet = (BottomSheetDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("yPtS4J");
        return sheet.getDialog().getWindow().getDecorView();
    }

    private void search(String text) throws Exception {
        // The toolbar search item opens the sheet; after the typed text is sent, the longer run
        // lets the geocoded result move the map.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        host.run(500);
        ((EditText) sheet().findViewById(R.id.bsia_edittext)).setText(text);
        sheet().findViewById(R.id.bsia_search_button).performClick();
        host.run(1500);
    }

    @Test
    public void mapShowsLocationInZoneSavedCardsWithMarkersAndRemovesWithUndo() throws Exception {
        // With a fix near both saved addresses the map draws one polygon and starts on card 1.
        Screens.locatedAt(19.7020, -101.1930);
        preferences.saveAddressList(Arrays.asList(Screens.address("Casa", "Calle Uno", "19.7000", "-101.1900"),
                Screens.address("Trabajo", "Calle Dos", "19.6950", "-101.1800")));
        openMap();
        GoogleMap googleMap = map.googleMap;
        assertEquals(1, googleMap.getPolygons().size());
        assertEquals(1, card());
        Marker work = null;
        for (Marker marker : googleMap.getMarkers()) {
            // Marker titles map to list positions, Casa at 0 and Trabajo at 1, so each marker is
            // checked against its stored latitude.
            AddressObj address = preferences.getAddressList().get(marker.getTitle().equals("Casa") ? 0 : 1);
            assertEquals(Double.parseDouble(address.getLatitude()), marker.getPosition().latitude, 1e-9);
            if (marker.getTitle().equals("Trabajo")) work = marker;
        }
        // Clicking Trabajo's marker scrolls the strip to card 2 and moves the camera onto its
        // latitude.
        googleMap.performMarkerClick(work);
        host.run(1500);
        assertEquals(2, card());
        assertEquals(19.6950, camera().latitude, 1e-9);

        strip.smoothScrollToPosition(0);
        host.run(1500);
        // Back on card 0 the centre marker shows and the card holds the Madero result from the
        // geocoder.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_centermarker).getVisibility());
        assertEquals("Nueva dirección\nAvenida Madero Oriente 120, Centro\n", cardText(0));

        strip.smoothScrollToPosition(2);
        host.run(1500);
        // Swiping card 2 sideways removes Trabajo from storage and drops the strip from 3 cards to
        // 2.
        Screens.swipe(strip, strip.getLayoutManager().findViewByPosition(2), 0, -1.25f);
        host.run(1500);
        assertEquals(Arrays.asList("Casa"), savedIds());
        assertEquals(2, strip.getAdapter().getItemCount());
        // The snackbar's undo action puts Trabajo back in its old place in storage and in the
        // strip.
        Screens.snackbar(activity.getWindow().getDecorView()).findViewById(android.support.design.R.id.snackbar_action).performClick();
        host.run(1000);
        assertEquals(Arrays.asList("Casa", "Trabajo"), savedIds());
        assertEquals(3, strip.getAdapter().getItemCount());
        ((AddressAdapter) strip.getAdapter()).insert(0, Screens.address("Escuela", "Calle Tres", "19.7010", "-101.1910"));
        assertEquals(Arrays.asList("Escuela", "Casa", "Trabajo"), savedIds());
    }

    @Test
    public void withoutLocationTheMapAsksAndSearchMovesToTheTypedAddressInTheCity() throws Exception {
        openMap();
        // Without a device fix the camera stays at zoom 12 and a dialog says the location cannot
        // be got.
        assertEquals(12, map.googleMap.getCameraPosition().zoom, 0);
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(asked.getWindow().getDecorView()).contains(app.getString(R.string.cant_get_location)));
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        ((AlertDialog) asked).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Activities started earlier are drained first, so the one read next was started by the
        // positive button: the app details settings of this package.
        host.run(300);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.weldanex.foodnow", settings.getDataString());

        // Search moves the camera to the geocoded point at zoom 18, and card 0 shows the found
        // street and number.
        search("Calle Aldama 45");
        assertEquals(19.6980, camera().latitude, 1e-9);
        assertEquals(-101.1880, camera().longitude, 1e-9);
        assertEquals(18, map.googleMap.getCameraPosition().zoom, 0);
        assertEquals("Nueva dirección\nCalle Aldama 45, Centro\n", cardText(0));

        search("Periferico 900");
        assertEquals(19.6000, camera().latitude, 1e-9);
        // A result far from the others makes card 0 start with the out-of-range text.
        assertTrue(cardText(0).startsWith(app.getString(R.string.outofrange)));
    }

    @Test
    public void aFixBeforeTheMapIsReadyAndLiveEditsOfAnAddressWithoutNumberAtTheDefaultPoint() throws Exception {
        // The fix sits on the point of a geocoder entry with a street and no number.
        Screens.locatedAt(19.702963, -101.196335);
        GeocoderBackend.add("Avenida Madero Poniente", Screens.place("Avenida Madero Poniente", null, 19.702963, -101.196335));
        launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens and closes without animation and pending transactions run at once, so
        // the fragment can be fetched before any host.run.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_address, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        activity.getSupportFragmentManager().executePendingTransactions();
        map = (Map) activity.getSupportFragmentManager().findFragmentByTag("bQD3MP");
        Location early = new Location(LocationManager.NETWORK_PROVIDER);
        early.setLatitude(19.7020);
        early.setLongitude(-101.1930);
        // A network fix delivered right away; afterwards the camera sits at the device point
        // 19.702963, not at this fix's 19.7020.
        map.onLocationChanged(early);
        host.run(1500);
        strip = activity.findViewById(R.id.map_recyclerview);
        assertEquals(19.702963, camera().latitude, 1e-9);
        assertTrue(cardText(0).startsWith("Nueva dirección\n"));

        // Tapping the new-address card opens the address sheet.
        strip.getLayoutManager().findViewByPosition(0).performClick();
        host.run(500);
        ((EditText) sheet().findViewById(R.id.bsa_street)).setText("Avenida Madero Oriente");
        ((EditText) sheet().findViewById(R.id.bsa_locality)).setText("Morelia");
        ((EditText) sheet().findViewById(R.id.bsa_id)).setText("Casa");
        ((EditText) sheet().findViewById(R.id.bsa_number)).setText("7");
        sheet().findViewById(R.id.bsa_save).performClick();
        host.run(1000);
        // The saved text joins the typed street and number with Centro, Morelia and 58000, though
        // Centro and 58000 were not typed here.
        assertEquals("Avenida Madero Oriente 7 Centro Morelia 58000", preferences.getAccount().getAddress().getAddress());
    }

    @Test
    public void returningFromTheLocationSettingsOpensTheMap() throws Exception {
        Screens.locatedAt(19.7020, -101.1930);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, asking for the user location shows a dialog whose positive button opens
        // location settings for a result.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();
        activity.getUserLocation();
        host.run(300);
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run(300);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // GPS is turned on before the result comes back, and even a canceled result makes the
        // activity show the map fragment.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.run(1500);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("bQD3MP").isVisible());
    }

    @Test
    public void completingAnAddressRefusesMissingFieldsThenSavesItAsTheAccountAddress() throws Exception {
        Screens.locatedAt(19.6981, -101.1881);
        openMap();
        strip.getLayoutManager().findViewByPosition(0).performClick();
        host.run(500);
        View sheet = sheet();
        // Each row holds id, street, sublocality, locality and number, then the name of the
        // expected error string; one field is blank at a time in field order, and the last row is
        // complete and saves.
        String[][] steps = {
                {"", "Calle Aldama", "Centro", "Morelia", "", "missing_addrid"},
                {"Casa", "", "Centro", "Morelia", "", "missing_street"},
                {"Casa", "Calle Aldama", "", "Morelia", "", "missing_sublocality"},
                {"Casa", "Calle Aldama", "Centro", "", "", "missing_locality"},
                {"Casa", "Calle Aldama", "Centro", "Morelia", "", "missing_number"},
                {"Casa", "Calle Aldama", "Centro", "Morelia", "45", null}};
        int[] fields = {R.id.bsa_id, R.id.bsa_street, R.id.bsa_sublocality, R.id.bsa_locality, R.id.bsa_number};
        // The sheet starts with the street of the geocoder entry nearest the fix.
        assertEquals("Calle Aldama", ((EditText) sheet.findViewById(R.id.bsa_street)).getText().toString());
        for (String[] step : steps) {
            for (int i = 0; i < fields.length; i++) ((EditText) sheet.findViewById(fields[i])).setText(step[i]);
            sheet.findViewById(R.id.bsa_save).performClick();
            host.run(300);
            if (step[5] != null) {
                // Error names are resolved to string resources at run time, so each one must exist
                // in the app's strings.
                int message = app.getResources().getIdentifier(step[5], "string", app.getPackageName());
                assertTrue(step[5], AppHost.texts(Screens.snackbar(sheet)).contains(app.getString(message)));
            }
        }
        // After saving, the sheet is gone and Casa becomes the account address, the only saved
        // one, card 1 and the newest marker.
        host.run(1000);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("yPtS4J"));
        AddressObj saved = preferences.getAccount().getAddress();
        assertEquals("Casa", saved.getAddrId());
        assertEquals("Calle Aldama 45 Centro Morelia 58000", saved.getAddress());
        assertEquals(Arrays.asList("Casa"), savedIds());
        assertEquals(1, card());
        assertTrue(cardText(1).startsWith("Casa\nCalle Aldama 45"));
        assertEquals("Casa", map.googleMap.getMarkers().get(map.googleMap.getMarkers().size() - 1).getTitle());
    }
}
