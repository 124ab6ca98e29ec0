/*
 * On each broadcast, unless the shared connection state is AUTHENTICATE, stops XmppService for the
 * listed states and then starts it again for a fresh connect attempt. It never binds to the
 * service.
 */
package com.weldanex.foodnow.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldanex.foodnow.Vars;

public class XmppAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Vars.xmppConnState != XmppConn.ConnectionState.AUTHENTICATE) {
            //Se detiene el servicio en los siguientes estados antes de reiniciarlo
            switch (Vars.xmppConnState) {
                // Unlike Xmpp.startXmpp, DISCONNECTED is also stopped here. States such as
                // RECONNECTING or ERROR skip the stop and go straight to a plain start.
                case DISCONNECTED:
                case CONNECTED:
                case RECONNECTED:
                case RECONNECTED_ERROR:
                case CLOSED_ERROR:
                    context.stopService(new Intent(context, XmppService.class));
                    break;
            }

            try {
                context.startService(new Intent(context, XmppService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
