/*
 * Starts XmppService on any broadcast it receives, but only while Preferences reports that the
 * service should be restarted; otherwise the broadcast is ignored.
 */
package com.weldanex.foodnow.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldanex.foodnow.Storage.Preferences;

public class RestartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Preferences storage = new Preferences(context);
        if (storage.shouldRestartXmppService()) {
            Intent xmppService = new Intent(context, XmppService.class);
            context.startService(xmppService);
        }
    }

}
