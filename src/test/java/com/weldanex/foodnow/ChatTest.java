/*
 * Drives the support chat end to end under Robolectric. From an order card the chat opens with a
 * prefilled text, the message reaches the back office and is marked sent, replies show on screen
 * and in Preferences, a reply that arrives while another screen is shown raises a notification
 * whose intent reopens the chat after the activity was destroyed, and a message typed offline is
 * sent once the connection returns. AppHost owns the activity controller and scheduler; Orders
 * supplies fixtures, navigation and back-office access.
 */
package com.weldanex.foodnow;

import android.app.Notification;
import android.widget.EditText;

import com.weldanex.foodnow.Objects.Account;
import com.weldanex.foodnow.Objects.ChatMessage;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.Storage.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final AppHost host = new AppHost();

    @After
    public void finish() {
        host.finish();
    }

    /**
     * The concatenated texts of the chat list, i.e. what the user would read.
     */
    private String screen() {
        return AppHost.texts(host.controller.get().findViewById(R.id.chat_recyclerview));
    }

    /**
     * Finds the stored message by body or returns null, so calls like stored(...).isSent() require
     * the message to be stored already.
     */
    private ChatMessage stored(String body) {
        for (ChatMessage message : new Preferences(RuntimeEnvironment.getApplication()).retreiveChatMessages()) {
            if (message.getBody().equals(body)) return message;
        }
        return null;
    }

    private void send(String text) throws Exception {
        MainActivity activity = host.controller.get();
        // null keeps the current input, which is how the prefilled support text is sent unchanged.
        if (text != null) ((EditText) activity.findViewById(R.id.chat_input)).setText(text);
        activity.findViewById(R.id.chat_fab).performClick();
        // Runs the scheduler 300 ms so the click's work settles before anything is asserted.
        host.run(300);
    }

    @Test
    public void supportChatWithTheBackOffice() throws Exception {
        Account account = Fixtures.verifiedAccount();
        // The service gets sid 77 and is saved before launch, so its card "Servicio 77" is listed
        // when the orders screen opens.
        Service service = Orders.newService(account, Orders.minutesAgo(5));
        service.setSid("77");
        new Preferences(RuntimeEnvironment.getApplication()).updateService(service);
        MainActivity activity = Orders.launch(host);
        Orders.drawer(host, R.id.nav_orders);
        Orders.card(activity, "Servicio 77").findViewById(R.id.service_card_support_chat).performClick();
        host.run(500);
        assertEquals("Tengo problemas con el servicio 77", ((EditText) activity.findViewById(R.id.chat_input)).getText().toString());
        send(null);
        String chat = "{\"from\":\"" + account.getPhone() + "\",\"body\":\"Tengo problemas con el servicio 77\"";
        // The expected JSON stops before the closing brace, so any fields after body do not affect
        // the match.
        host.runUntil(() -> Orders.backOffice("chats").contains(chat), 10000);
        assertTrue(Orders.backOffice("chats").contains(chat));
        assertTrue(stored("Tengo problemas con el servicio 77").isSent());

        Orders.backOffice("chat " + account.getPhone() + " Ya lo revisamos");
        host.runUntil(() -> screen().contains("Ya lo revisamos"), 10000);
        assertTrue(screen().contains("Ya lo revisamos"));
        assertTrue(stored("Ya lo revisamos").isIncoming());

        Orders.drawer(host, R.id.nav_orders);
        Orders.backOffice("chat " + account.getPhone() + " Su pedido va en camino");
        host.runUntil(() -> stored("Su pedido va en camino") != null, 10000);
        host.run(300);
        // The notification is looked up by 900000 plus the stored message id.
        Notification notification = Orders.notification(900000 + stored("Su pedido va en camino").getId());
        assertEquals("Nuevo mensaje de soporte", Orders.title(notification));
        assertEquals("Su pedido va en camino", String.valueOf(shadowOf(notification).getContentText()));
        // Destroying the activity before replaying the notification's intent means the chat must
        // be rebuilt from stored messages and that intent alone.
        host.controller.pause().stop().destroy();
        host.launch(shadowOf(notification.contentIntent).getSavedIntent());
        host.run(500);
        assertTrue(screen().contains("Su pedido va en camino"));

        Orders.dropConnection(host.controller.get());
        host.run(200);
        send("Sin conexión");
        // Right after sending offline the message is stored but not yet sent; the 30 s wait covers
        // reconnection and the resend.
        assertFalse(stored("Sin conexión").isSent());
        host.runUntil(() -> stored("Sin conexión").isSent(), 30000);
        assertTrue(Orders.backOffice("chats").contains("\"body\":\"Sin conexión\""));

        // the notification's action opened the chat once; a later return keeps the screen the user chose
        Orders.drawer(host, R.id.nav_orders);
        host.controller.pause().resume();
        host.run(500);
        assertNotNull(Orders.card(host.controller.get(), "Servicio 77"));
    }
}
