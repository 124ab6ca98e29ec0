/*
 * Robolectric tests that run the app's order flow against a back office reached through a local
 * control port. A status command sent to that port must show up in the app as a notification, a
 * new card text and a new sheet state. Three tests also write orders into Preferences before
 * launch, so the list, the swipe rules and the cancel window start from a known log. Each test
 * uses the AppHost in its field, reaches the current activity through host.controller, and waits
 * with runUntil because the answers arrive over XMPP.
 */
package com.weldanex.foodnow;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.weldanex.foodnow.Objects.Account;

import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.Service.ServiceFunctions;
import com.weldanex.foodnow.Storage.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * JUnit 4 creates a new instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @After
    public void finish() {
        // Runs after every test, failing ones included.
        host.finish();
    }

    /**
     * Position is a child index in the laid-out list, not an adapter position, so 0 is the card
     * shown at the top.
     */
    private String card(int position) {
        return AppHost.texts(Orders.servicesList(host.controller.get()).getChildAt(position));
    }

    private void assertCard(String expected) throws Exception {
        // Polls up to 5000 ms for the top card to match; the assertEquals then fails with both the
        // expected and the actual text if it still differs.
        host.runUntil(() -> expected.equals(card(0)), 5000);
        assertEquals(expected, card(0));
    }

    /**
     * The back office must answer "OK..."; the app's notification id is base plus the numeric sid,
     * e.g. sid "7" with base 300000 gives 300007. parseInt throws on an empty sid, so the service
     * must already carry the one the back office gave it.
     */
    private Notification status(Service service, String command, int base) throws Exception {
        assertTrue(Orders.backOffice("status " + service.getSid() + " " + command).startsWith("OK"));
        int id = base + Integer.parseInt(service.getSid());
        host.runUntil(() -> Orders.notification(id) != null, 10000);
        return Orders.notification(id);
    }

    @Test
    public void ordersListFollowsTheBackOffice() throws Exception {
        Service service = Orders.ordered(host);
        MainActivity activity = host.controller.get();
        String sid = service.getSid();
        // A new order's card starts in the waiting state.
        assertCard("Servicio " + sid + "\nEsperando al restaurante\n");
        // New-order notifications use base 100000.
        assertEquals("Nuevo servicio: " + sid, Orders.title(Orders.notification(100000 + Integer.parseInt(sid))));
        // The raw JSON of the back office's order list must hold the sid directly followed by the
        // app's id.
        assertTrue(Orders.backOffice("orders").contains("\"sid\":\"" + sid + "\",\"id\":\"" + service.getId()));
        // This matches the raw JSON answer, not lines decoded by Gson, so each newline escape in a
        // log line appears with its backslash doubled.
        assertTrue(Orders.backOffice("log 40").contains("administrador@xmpp.example <- " + service.getUserjid()
                + "@messaging.example: Servicio: " + sid + "\\\\nRestaurante: Pizzería Napoli"));

        // cooking takes an estimated time that the card shows as "0:30 hrs"; its notification uses
        // base 200000.
        assertEquals("Preparando pedido: " + sid, Orders.title(status(service, "cooking 0:30", 200000)));
        assertCard("Servicio " + sid + "\nPreparando tu pedido\nTiempo estimado: 0:30 hrs\n");
        // Swiping an order in progress keeps both the card and the stored service.
        Orders.swipe(host, Orders.servicesList(activity), 0);
        assertEquals(1, Orders.servicesList(activity).getAdapter().getItemCount());
        assertNotNull(new Preferences(activity).retreiveServiceBySid(sid));

        // shipped uses base 300000, finished uses 400000; the finished notification is kept so its
        // tap can be replayed below.
        assertEquals("Pedido enviado: " + sid, Orders.title(status(service, "shipped", 300000)));
        assertCard("Servicio " + sid + "\nTu pedido va en camino\n");
        Notification finished = status(service, "finished", 400000);
        assertEquals("Servicio terminado: " + sid, Orders.title(finished));
        assertCard("Servicio " + sid + "\nPedido entregado\n");

        RecyclerView list = Orders.servicesList(activity);
        // A delivered order is removable: the swipe empties the list and deletes it from
        // Preferences, and the Snackbar's undo action restores both.
        Orders.swipe(host, list, 0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(new Preferences(activity).retreiveServiceBySid(sid));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        host.run(300);
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(new Preferences(activity).retreiveServiceBySid(sid));

        // The intent wrapped by the notification's PendingIntent, with exactly these three flags.
        Intent tapped = shadowOf(finished.contentIntent).getSavedIntent();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME, tapped.getFlags());
        // Leaves the orders screen first, so the screen found after the relaunch comes from the
        // tapped intent.
        Orders.drawer(host, R.id.nav_support_chat);
        // Tears the activity down and starts a new one with the intent, as a tap on the
        // notification would.
        host.controller.pause().stop().destroy();
        activity = host.launch(tapped);
        host.run(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("2QVfg7").isVisible());
        assertCard("Servicio " + sid + "\nPedido entregado\n");

        // A second order, created now, is cancelled by the back office (base 500000); its swipe
        // removes nothing, so both orders stay listed.
        Service second = Orders.order(host, Orders.newService(new Preferences(activity).getAccount(), Orders.minutesAgo(0)));
        assertEquals("Servicio cancelado: " + second.getSid(), Orders.title(status(second, "cancelled", 500000)));
        assertCard("Servicio " + second.getSid() + "\nPedido cancelado\n");
        Orders.swipe(host, Orders.servicesList(activity), 0);
        assertEquals(2, Orders.servicesList(activity).getAdapter().getItemCount());
    }

    @Test
    public void orderSheetShowsTheOrderAndSendsRequests() throws Exception {
        Account account = Fixtures.verifiedAccount();
        // Stored before launch with no sid, so its card is "Servicio pendiente" until it is
        // requested below.
        Service pending = Orders.newService(account, Orders.minutesAgo(30));
        new Preferences(RuntimeEnvironment.getApplication()).updateService(pending);
        MainActivity activity = Orders.launch(host);
        // Orders created 12 and 13 minutes ago; the 12-minute one must still be inside the cancel
        // window, as the enabled button below shows.
        Calendar created = Orders.minutesAgo(12);
        Service accepted = Orders.order(host, Orders.newService(account, created));
        Service refused = Orders.order(host, Orders.newService(account, Orders.minutesAgo(13)));

        Dialog sheet = Orders.sheet(host, "Servicio " + accepted.getSid());
        String texts = AppHost.texts(sheet.getWindow().getDecorView());
        // Two Margaritas at 120 give 240.00; shipping "25.0" is shown as 25.00, and the total is
        // 240 + 25 = 265.00, followed by the creation date in the default locale.
        assertTrue(texts, texts.contains("Madero 100 Centro Morelia\n$ 240.00 Margarita (2)\n$ 25.00 envío\n\nTotal $ 265.00\n"
                + new SimpleDateFormat("dd MMMM, yyyy", Locale.getDefault()).format(created.getTime()) + "\n"));
        assertTrue(texts, texts.contains(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(created.getTime()) + " hrs Servicio creado"));
        // The rate button stays hidden while the order is not finished.
        assertEquals(View.GONE, sheet.findViewById(R.id.mbs_service_rate_button).getVisibility());
        sheet.findViewById(R.id.mbs_service_address).performClick();
        // The address opens a geo URI at latitude,longitude, with the same pair URL-encoded in the
        // query, labelled with the address id, at zoom 16.
        assertEquals("geo:19.7030,-101.1920?q=19.7030%2C-101.1920(Casa)&z=16", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(sheet.findViewById(R.id.mbs_service_cancel_button).isEnabled());
        // Cancelling closes the sheet; the back office's answer arrives as a notification with
        // base 500000 and turns the card to "Pedido cancelado".
        sheet.findViewById(R.id.mbs_service_cancel_button).performClick();
        host.run(300);
        assertFalse(sheet.isShowing());
        int cancelled = 500000 + Integer.parseInt(accepted.getSid());
        host.runUntil(() -> Orders.notification(cancelled) != null, 10000);
        assertEquals("Servicio cancelado: " + accepted.getSid(), Orders.title(Orders.notification(cancelled)));
        host.runUntil(() -> Orders.card(activity, "Servicio " + accepted.getSid()) != null
                && AppHost.texts(Orders.card(activity, "Servicio " + accepted.getSid())).contains("Pedido cancelado"), 5000);
        // Once cancelled, the sheet's title carries "(cancelado)"; the back press closes that
        // sheet before the next one opens.
        assertTrue(AppHost.texts(Orders.sheet(host, "Servicio " + accepted.getSid()).getWindow().getDecorView()).contains("Servicio " + accepted.getSid() + " (cancelado)"));
        activity.onBackPressed();
        host.run(300);

        // Makes the back office refuse this sid's cancel request; the refusal notification uses
        // base 600000, and the card keeps its waiting text.
        Orders.backOffice("cancel-refuse " + refused.getSid());
        Orders.sheet(host, "Servicio " + refused.getSid()).findViewById(R.id.mbs_service_cancel_button).performClick();
        int refusal = 600000 + Integer.parseInt(refused.getSid());
        host.runUntil(() -> Orders.notification(refusal) != null, 10000);
        assertEquals("Cancelación rechazada: " + refused.getSid(), Orders.title(Orders.notification(refusal)));
        host.run(500);
        assertTrue(AppHost.texts(Orders.card(activity, "Servicio " + refused.getSid())).contains("Esperando al restaurante"));

        Dialog pendingSheet = Orders.sheet(host, "Servicio pendiente");
        // On a pending order the rate button is reused as "Solicitar servicio"; tapping it sends
        // the stored order, and waitForSid finds it by its app id once the back office has given
        // it a sid.
        Button request = pendingSheet.findViewById(R.id.mbs_service_rate_button);
        assertEquals("Solicitar servicio", request.getText().toString());
        request.performClick();
        Service requested = Orders.waitForSid(host, pending);
        assertTrue(Orders.backOffice("orders").contains("\"sid\":\"" + requested.getSid() + "\",\"id\":\"" + pending.getId()));
        host.runUntil(() -> Orders.card(activity, "Servicio " + requested.getSid()) != null, 5000);
        assertTrue(AppHost.texts(Orders.card(activity, "Servicio " + requested.getSid())).contains("Esperando al restaurante"));
    }

    @Test
    public void lastLogKeyIsTheLatestOfTheLog() {
        Service service = new Service();
        // Keys follow newService's pattern of yyMMddHHmmss plus one digit; the three entries are
        // an hour apart, and the latest, 1801011400003, is expected.
        service.logAppend("1801011200001", "Servicio creado");
        service.logAppend("1801011300002", "Prepando pedido");
        service.logAppend("1801011400003", "Pedido enviado");
        assertEquals("1801011400003", new ServiceFunctions(RuntimeEnvironment.getApplication()).getLastLogKey(service));
    }

    /**
     * Stores an order before launch. An empty sid marks it as pending, and extra log entries get
     * the keys "180101120000", "180101120001" and so on, in the order given.
     */
    private Service stored(Account account, Calendar created, String sid, String... log) {
        Service service = Orders.newService(account, created);
        service.setSid(sid);
        for (int i = 0; i < log.length; i++) service.logAppend("18010112000" + i, log[i]);
        new Preferences(RuntimeEnvironment.getApplication()).updateService(service);
        return service;
    }

    /**
     * Orders.swipe needs an adapter position, so the card's view is turned into one first; the
     * result is true only when the item count drops.
     */
    private boolean removable(MainActivity activity, String title) throws Exception {
        RecyclerView list = Orders.servicesList(activity);
        int count = list.getAdapter().getItemCount();
        Orders.swipe(host, list, list.getChildAdapterPosition(Orders.card(activity, title)));
        return Orders.servicesList(activity).getAdapter().getItemCount() < count;
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void cardsRemovalAndCancelWindowFollowTheLog() throws Exception {
        Account account = Fixtures.verifiedAccount();
        Calendar elevenMinutes = Orders.minutesAgo(11);
        // Moving the time to second 59 of its minute gives an age between about 10 and 11 minutes:
        // at 12:30:20, for example, 12:19:20 becomes 12:19:59, which is 10:21 old.
        elevenMinutes.set(Calendar.SECOND, 59);
        stored(account, Orders.minutesAgo(30), "");
        // Five minutes old, but with a cancel attempt in its log: the sheet below shows the cancel
        // button disabled.
        stored(account, Orders.minutesAgo(5), "11", "Intento de cancelar servicio");
        stored(account, elevenMinutes, "12");
        stored(account, Orders.minutesAgo(25), "13");
        // The last log entry sets the card: 14 ends in "Servicio terminado" and shows delivered,
        // while 15 ends in "Servicio cancelado" and shows cancelled.
        stored(account, Orders.minutesAgo(90), "14", "Prepando pedido", "Pedido enviado", "Servicio terminado");
        stored(account, Orders.minutesAgo(91), "15", "Servicio terminado", "Servicio cancelado");
        Service unknown = Orders.newService(account, Orders.minutesAgo(92));
        unknown.setSid("16");
        // Leaves only an entry that no card state above uses; this order still turns out
        // removable.
        unknown.getLog().clear();
        unknown.logAppend("180101120000", "Pago pendiente");
        new Preferences(RuntimeEnvironment.getApplication()).updateService(unknown);
        MainActivity activity = Orders.launch(host);
        Orders.drawer(host, R.id.nav_orders);
        // Titles and status lines expected for four of the seven stored orders.
        String[][] cards = {{"Servicio pendiente", "Sin confirmar por el restaurante"}, {"Servicio 11", "Esperando al restaurante"},
                {"Servicio 14", "Pedido entregado"}, {"Servicio 15", "Pedido cancelado"}};
        for (String[] card : cards) assertEquals(card[0] + "\n" + card[1] + "\n", AppHost.texts(Orders.card(activity, card[0])));

        Dialog sheet = Orders.sheet(host, "Servicio 11");
        assertTrue(sheet.findViewById(R.id.mbs_service_cancel_button).isShown());
        assertFalse(sheet.findViewById(R.id.mbs_service_cancel_button).isEnabled());
        sheet.dismiss();
        sheet = Orders.sheet(host, "Servicio 12");
        assertTrue(sheet.findViewById(R.id.mbs_service_cancel_button).isEnabled());
        assertFalse(sheet.findViewById(R.id.mbs_service_rate_button).isShown());
        sheet.dismiss();
        sheet = Orders.sheet(host, "Servicio 13");
        // At 25 minutes the cancel button is gone and the rate button is shown.
        assertFalse(sheet.findViewById(R.id.mbs_service_cancel_button).isShown());
        assertTrue(sheet.findViewById(R.id.mbs_service_rate_button).isShown());
        sheet.dismiss();

        assertTrue(removable(activity, "Servicio pendiente"));
        assertFalse(removable(activity, "Servicio 11"));
        // Keeps the view from before the removal; the click on it below must not throw.
        View finished = Orders.card(activity, "Servicio 14");
        assertTrue(removable(activity, "Servicio 14"));
        finished.performClick();
        assertFalse(removable(activity, "Servicio 15"));
        assertTrue(removable(activity, "Servicio 16"));
        // Seven orders stored, three removed (pending, 14 and 16), leaves 4.
        assertEquals(4, new Preferences(activity).retreiveServices().size());
    }
}
