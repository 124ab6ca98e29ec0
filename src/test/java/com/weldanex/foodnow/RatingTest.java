/*
 * Robolectric tests for rating a delivered order: the score string written into the order's log,
 * the messages the back office receives, and a store prompt shown after some ratings. The first
 * test finishes a live order through the back office's control port. The second stores three
 * finished orders before launch and rates them one after another, so the prompt's once-only rule
 * is carried from one rating to the next in Preferences.
 */
package com.weldanex.foodnow;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.RatingBar;

import com.weldanex.foodnow.Objects.Account;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.Storage.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    /**
     * A new host for each test method; finish releases it even when the test fails.
     */
    private final AppHost host = new AppHost();

    @After
    public void finish() {
        host.finish();
    }

    /** Opens the finished order's sheet, its rate button, sets the given scores by row and sends the rating. */
    private void rate(String sid, int... scores) throws Exception {
        // The rating screen replaces the sheet in the activity, so its views are looked up on the
        // activity, not on the dialog.
        Orders.sheet(host, "Servicio " + sid).findViewById(R.id.mbs_service_rate_button).performClick();
        host.run(500);
        MainActivity activity = host.controller.get();
        assertEquals("Servicio " + sid, ((android.widget.TextView) activity.findViewById(R.id.rating_sid)).getText().toString());
        RecyclerView rows = activity.findViewById(R.id.rating_recyclerview);
        // Scores go to the laid-out rows by index; rows not given keep their own value, which the
        // expected strings below show as 5.
        for (int i = 0; i < scores.length; i++) {
            ((RatingBar) rows.getChildAt(i).findViewById(R.id.card_ratingbar)).setRating(scores[i]);
        }
        activity.findViewById(R.id.rating_button).performClick();
        host.run(500);
    }

    /**
     * Null unless the latest dialog is an AlertDialog that is still showing, so a prompt that was
     * already closed doesn't count.
     */
    private AlertDialog storePrompt() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void finishedOrderIsRatedAndSentToTheBackOffice() throws Exception {
        Service service = Orders.ordered(host);
        String sid = service.getSid();
        // Status finished delivers the order; the card must show "Pedido entregado" before it can
        // be rated.
        Orders.backOffice("status " + sid + " finished");
        host.runUntil(() -> Orders.card(host.controller.get(), "Servicio " + sid) != null
                && AppHost.texts(Orders.card(host.controller.get(), "Servicio " + sid)).contains("Pedido entregado"), 10000);
        rate(sid, 5, 3);

        Service rated = new Preferences(RuntimeEnvironment.getApplication()).retreiveServiceBySid(sid);
        // With scores (5, 3), Foodnow is 5, Comida is 3 and the untouched rows are 5.
        assertEquals("Foodnow:5,Comida:3,Servicio:5,Tiempo de entrega:5,Margarita:5", rated.getLog().get("Calificacion"));
        assertTrue(host.controller.get().getSupportFragmentManager().findFragmentByTag("U8LywQ").isVisible());
        String phone = service.getUserjid() + "@messaging.example: ";
        // Waits for the rating message to reach the administrator account, then checks its text:
        // each score n is written as n stars, so Comida shows three.
        host.runUntil(() -> Orders.backOfficeLine(40, "administrador@messaging.example <- " + phone + "Calificación: " + sid) != null, 10000);
        assertTrue(Orders.backOfficeLine(40, "administrador@messaging.example <- " + phone + "Calificación: " + sid + "\\nFecha: ",
                "\\nFoodnow: ★★★★★\\nComida: ★★★\\nServicio: ★★★★★\\nTiempo de entrega: ★★★★★\\nMargarita: ★★★★★\\n") != null);
        // The same rating also goes to the orders account as JSON, with the order's id and sid and
        // the command "Servicio terminado".
        assertTrue(Orders.backOfficeLine(40, "pedidos@messaging.example <- " + phone + "{\"id\":\"" + service.getId() + "\",\"sid\":\"" + sid + "\"",
                "\"Calificacion\":\"Foodnow:5,Comida:3", "\"cmd\":\"Servicio terminado\"}") != null);

        // The prompt's positive button opens the app's store page.
        storePrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        assertEquals("market://details?id=com.weldanex.foodnow", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void storePromptOnlyAtFoodnowFiveAndOnce() throws Exception {
        Account account = Fixtures.verifiedAccount();
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        // Three finished orders with sids 1 to 3, stored 61 to 63 minutes old.
        for (int sid = 1; sid <= 3; sid++) {
            Service service = Orders.newService(account, Orders.minutesAgo(60 + sid));
            service.setSid(String.valueOf(sid));
            service.logAppend("180101120000", "Servicio terminado");
            preferences.updateService(service);
        }
        Orders.launch(host);
        host.run(1500);
        Orders.drawer(host, R.id.nav_orders);
        // A Foodnow score of 4 brings no prompt.
        rate("1", 4);
        assertEquals("Foodnow:4,Comida:5,Servicio:5,Tiempo de entrega:5,Margarita:5", preferences.retreiveServiceBySid("1").getLog().get("Calificacion"));
        assertNull(storePrompt());
        Orders.drawer(host, R.id.nav_orders);
        rate("2", 5);
        // The first Foodnow 5 brings the prompt, and accepting it is recorded by alreadyRated.
        storePrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        assertTrue(preferences.alreadyRated());
        Orders.drawer(host, R.id.nav_orders);
        // Once recorded, another 5 brings no prompt, and a rated order no longer shows its rate
        // button.
        rate("3", 5);
        assertNull(storePrompt());
        Orders.drawer(host, R.id.nav_orders);
        assertFalse(Orders.sheet(host, "Servicio 3").findViewById(R.id.mbs_service_rate_button).isShown());
    }
}
