/*
 * Matches XmppService to the current network whenever a broadcast arrives and the stored restart
 * flag is set: it starts the service on a connected network and stops it on a disconnected one.
 * The intent is not read; the state comes from ConnectivityManager.
 */
package com.weldanex.foodnow.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.weldanex.foodnow.Storage.Preferences;

public class InternetConnection extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Preferences storage = new Preferences(context);
        if (storage.shouldRestartXmppService()) {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            Intent xmppService = new Intent(context, XmppService.class);
            try {
                // With no active network at all, nothing is started or stopped, so the service
                // keeps its current state.
                if (activeNetwork != null) {
                    if (activeNetwork.isConnected()) {
                        context.startService(xmppService);
                    } else {
                        context.stopService(xmppService);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
