package com.weldanex.foodnow;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.Storage.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    private final AppHost host = new AppHost();

    @After
    public void finish() {
        host.finish();
    }

    private String card(int position) {
        return Orders.texts(Orders.servicesList(host.controller.get()).getChildAt(position));
    }

    private void assertCard(String expected) throws Exception {
        host.runUntil(() -> expected.equals(card(0)), 5000);
        assertEquals(expected, card(0));
    }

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
        assertCard("Servicio " + sid + "\nEsperando al restaurante\n");
        assertEquals("Nuevo servicio: " + sid, Orders.title(Orders.notification(100000 + Integer.parseInt(sid))));
        assertTrue(Orders.backOffice("orders").contains("\"sid\":\"" + sid + "\",\"id\":\"" + service.getId()));
        assertTrue(Orders.backOffice("log 40").contains("administrador@xmpp.example <- " + service.getUserjid()
                + "@messaging.example: Servicio: " + sid + "\\\\nRestaurante: Pizzería Napoli"));

        assertEquals("Preparando pedido: " + sid, Orders.title(status(service, "cooking 0:30", 200000)));
        assertCard("Servicio " + sid + "\nPreparando tu pedido\nTiempo estimado: 0:30 hrs\n");
        Orders.swipe(host, Orders.servicesList(activity), 0);
        assertEquals(1, Orders.servicesList(activity).getAdapter().getItemCount());
        assertNotNull(new Preferences(activity).retreiveServiceBySid(sid));

        assertEquals("Pedido enviado: " + sid, Orders.title(status(service, "shipped", 300000)));
        assertCard("Servicio " + sid + "\nTu pedido va en camino\n");
        Notification finished = status(service, "finished", 400000);
        assertEquals("Servicio terminado: " + sid, Orders.title(finished));
        assertCard("Servicio " + sid + "\nPedido entregado\n");

        RecyclerView list = Orders.servicesList(activity);
        Orders.swipe(host, list, 0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(new Preferences(activity).retreiveServiceBySid(sid));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        host.run(300);
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(new Preferences(activity).retreiveServiceBySid(sid));

        Intent tapped = shadowOf(finished.contentIntent).getSavedIntent();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME, tapped.getFlags());
        Orders.drawer(host, R.id.nav_support_chat);
        host.controller.pause().stop().destroy();
        activity = host.launch(tapped);
        host.run(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("2QVfg7").isVisible());
        assertCard("Servicio " + sid + "\nPedido entregado\n");

        Service second = Orders.order(host, Orders.newService(new Preferences(activity).getAccount(), Orders.minutesAgo(0)));
        assertEquals("Servicio cancelado: " + second.getSid(), Orders.title(status(second, "cancelled", 500000)));
        assertCard("Servicio " + second.getSid() + "\nPedido cancelado\n");
        Orders.swipe(host, Orders.servicesList(activity), 0);
        assertEquals(2, Orders.servicesList(activity).getAdapter().getItemCount());
    }
}
