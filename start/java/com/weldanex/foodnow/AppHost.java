package com.weldanex.foodnow;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.weldanex.foodnow.xmpp.XmppService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android system that Robolectric leaves out, for the start command and the tests:
 * it launches MainActivity as the launcher does, runs the main looper while the app's background work
 * goes on in real time, and creates, starts, binds and destroys XmppService when the app asks for it.
 */
public class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private ServiceController<XmppService> xmppService;
    private int startId;
    public ActivityController<MainActivity> controller;

    /** The host of the test that runs: one app process at a time. */
    private static AppHost current;

    public AppHost() {
        // The XMPP connection an earlier test left open ends, as its process would.
        if (current != null) current.xmppService.get().stop();
        current = this;
        newXmppService();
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
            if (isXmppService(intent) && shadowApp.getBoundServiceConnections().isEmpty()) {
                xmppService.destroy();
                newXmppService();
            }
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (isXmppService(intent)) xmppService.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private boolean isXmppService(Intent intent) {
        return intent.getComponent() != null && XmppService.class.getName().equals(intent.getComponent().getClassName());
    }

    /** Ends the app: pauses and destroys the activity and the XMPP service. */
    public void finish() {
        if (controller != null) controller.pause().stop().destroy();
        xmppService.destroy();
    }
}
