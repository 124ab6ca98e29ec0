package com.weldanex.foodnow;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.weldanex.foodnow.Objects.Account;
import com.weldanex.foodnow.Objects.ChatMessage;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.xmpp.XmppConn;
import com.weldanex.foodnow.xmpp.XmppService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XmppServiceTest {

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void finish() {
        host.finish();
    }

    private boolean chatArrives(Account account, String text) throws Exception {
        Orders.backOffice("chat " + account.getPhone() + " " + text);
        return host.runUntil(() -> {
            for (ChatMessage message : new Preferences(app).retreiveChatMessages()) {
                if (message.getBody().equals(text)) return Orders.notification(900000 + message.getId()) != null;
            }
            return false;
        }, 10000);
    }

    @SuppressWarnings("unchecked")
    private XmppConn xmppConn() throws Exception {
        return (XmppConn) Orders.field(((ServiceController<XmppService>) Orders.field(host, "xmppService")).get(), "mConnection");
    }

    @Test
    public void receiversStartTheServiceWhileAnOrderIsOpen() throws Exception {
        Account account = Fixtures.verifiedAccount();
        Vars.xmppConnState = XmppConn.ConnectionState.DISCONNECTED;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(2000);
        assertEquals(XmppConn.ConnectionState.DISCONNECTED, Vars.xmppConnState);

        Service open = Orders.newService(account, Calendar.getInstance());
        open.setSid("88");
        new Preferences(app).updateService(open);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(Orders::authenticated, 20000));
        assertTrue(chatArrives(account, "Tras el arranque"));

        app.stopService(new Intent(app, XmppService.class));
        host.runUntil(() -> !Orders.authenticated(), 5000);
        assertTrue(host.runUntil(Orders::authenticated, 20000));
        assertTrue(chatArrives(account, "Tras el reinicio"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStoppedService());
        xmppConn().pingFailed();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertTrue(host.runUntil(Orders::authenticated, 20000));
        assertTrue(chatArrives(account, "Tras la alarma"));

        Service done = new Preferences(app).retreiveServiceBySid("88");
        done.logAppend("Servicio terminado");
        new Preferences(app).updateService(done);
        app.stopService(new Intent(app, XmppService.class));
        host.run(2000);
        assertEquals(XmppConn.ConnectionState.DISCONNECTED, Vars.xmppConnState);
        // the stopped services' connection threads end
        assertTrue(host.runUntil(() -> !connectionThreadAlive(), 5000));
    }

    private static boolean connectionThreadAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(XmppService.class.getName() + "$")) return true;
            }
        }
        return false;
    }

    @Test
    public void anOrderSentWhileTheConnectionIsDownArrivesAfterTheReconnect() throws Exception {
        Account account = Fixtures.verifiedAccount();
        MainActivity activity = Orders.launch(host);
        Orders.dropConnection(activity);
        host.run(200);
        Service service = Orders.newService(account, Calendar.getInstance());
        activity._ResumeComplete(Collections.singletonList(service));
        host.run(300);
        assertTrue(Vars.fnPendingMsgs.size() >= 3);
        host.runUntil(() -> !new Preferences(app).retreiveServiceById(service.getId()).getSid().isEmpty(), 40000);
        String sid = new Preferences(app).retreiveServiceById(service.getId()).getSid();
        assertTrue(Orders.backOffice("orders").contains("\"sid\":\"" + sid + "\",\"id\":\"" + service.getId()));
        host.runUntil(() -> Orders.card(activity, "Servicio " + sid) != null, 5000);
        assertTrue(AppHost.texts(Orders.card(activity, "Servicio " + sid)).contains("Esperando al restaurante"));
    }
}
