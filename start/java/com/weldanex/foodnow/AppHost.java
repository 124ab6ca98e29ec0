package com.weldanex.foodnow;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.provider.Telephony;

import com.weldanex.foodnow.xmpp.XmppService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android system that Robolectric leaves out, for the start command and the tests:
 * it launches MainActivity as the launcher does, runs the main looper while the app's background work
 * goes on in real time, and creates, starts, binds and destroys XmppService when the app asks for it.
 */
public class AppHost {

    static {
        // A name look-up cut short by an interrupt (a stopped XMPP service's thread) must not be kept as a failure.
        Security.setProperty("networkaddress.cache.negative.ttl", "0");
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private ServiceController<XmppService> xmppService;
    private int startId;
    private boolean released;
    public ActivityController<MainActivity> controller;

    /** The host of the test that runs: one app process at a time. */
    private static AppHost current;

    public AppHost() {
        // The XMPP connection an earlier test left open ends, as its process would.
        if (current != null) current.xmppService.get().stop();
        current = this;
        trackBindings();
        newXmppService();
    }

    /**
     * As the system does: an unbind drops every binding of its connection, and a stopped service
     * whose last binding went is destroyed, so a later bind reaches the new instance.
     */
    private void trackBindings() {
        try {
            Field field = ShadowInstrumentation.class.getDeclaredField("boundServiceConnections");
            field.setAccessible(true);
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            field.set(instrumentation, new ArrayList<ServiceConnection>((List<ServiceConnection>) field.get(instrumentation)) {
                @Override
                public boolean remove(Object connection) {
                    boolean removed = removeAll(Collections.singleton(connection));
                    released |= removed && isEmpty();
                    return removed;
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void newXmppService() {
        xmppService = Robolectric.buildService(XmppService.class).create();
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, XmppService.class),
                xmppService.get().onBind(null));
    }

    public MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts MainActivity with the given intent, e.g. the one a notification holds. */
    public MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        services();
        return controller.get();
    }

    /** Runs the main looper and the services for the given time. */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis, last = System.currentTimeMillis();
        do {
            // the simulated clock follows real time, so delayed tasks (animations, timeouts) run too
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(System.currentTimeMillis() - last));
            last = System.currentTimeMillis();
            services();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds or the time is up; returns the condition. */
    public boolean runUntil(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) run(100);
        return condition.call();
    }

    private void services() {
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            if (isXmppService(intent) && (released || shadowApp.getBoundServiceConnections().isEmpty())) {
                xmppService.destroy();
                newXmppService();
                for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
                    connection.onServiceConnected(new ComponentName(app, XmppService.class), xmppService.get().onBind(null));
                }
            }
        }
        released = false;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (isXmppService(intent)) xmppService.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private boolean isXmppService(Intent intent) {
        return intent.getComponent() != null && XmppService.class.getName().equals(intent.getComponent().getClassName());
    }

    /** Delivers an SMS as the platform does: the SMS_RECEIVED broadcast with one 3GPP SMS-DELIVER PDU (UCS-2 text). */
    public void receiveSms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(from.length());
        pdu.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0); // protocol id
        pdu.write(0x08); // UCS-2
        byte[] stamp = {0x62, 0x21, 0x71, (byte) 0x80, 0, 0, 0}; // service centre time stamp
        pdu.write(stamp, 0, stamp.length);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
    }

    /** The visible texts under the view, one a line: what a user reads there. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append(((TextView) view).getText()).append('\n');
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Ends the app: pauses and destroys the activity and the XMPP service. */
    public void finish() {
        if (controller != null) controller.pause().stop().destroy();
        xmppService.destroy();
    }
}
