/*
 * Client-side facade over XmppService: it starts, stops and binds to the service and routes
 * outgoing messages through it once bound. Sends made while unbound go into Vars.fnPendingMsgs
 * instead, keyed by recipient plus message id. Service requests are wrapped in a FoodnowXmppPkg,
 * serialized with GsonF and sent to fixed admin accounts, optionally followed by a readable
 * summary. Connection state comes from the global Vars.xmppConnState, which XmppConn's listeners
 * write.
 */
package com.weldanex.foodnow.xmpp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.GsonF;
import com.weldanex.foodnow.Objects.ChatMessage;
import com.weldanex.foodnow.Objects.FNXmppMesssage;
import com.weldanex.foodnow.Objects.FoodnowXmppPkg;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.Service.ServiceFunctions;
import com.weldanex.foodnow.Vars;
import com.google.gson.JsonElement;

public class Xmpp {
    public Integer failedIntents;
    private boolean stopped = true;
    private Context context;

    /**
     * Set by onServiceConnected and not cleared by stopXmpp or unbindService; stopXmpp does
     * nothing until a bind has completed once.
     */
    private XmppService xmppService = null;
    /**
     * True from onServiceConnected until onServiceDisconnected or a successful unbindService;
     * sends reach the service only while it is true.
     */
    private boolean bound = false;
    //Service Interface server
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            XmppService.LocalBinder binder = (XmppService.LocalBinder) service;
            xmppService = binder.getService();
            binder.getService().setCallback(context);
            bound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            bound = false;
        }
    };

    public Xmpp(Context mContext) {
        context = mContext;
    }

    public boolean isAuthenticated() {
        return Vars.xmppConnState == XmppConn.ConnectionState.AUTHENTICATE;
    }

    /**
     * When stopXmpp acts, it sets the state to DISCONNECTED, so the following startXmpp skips its
     * stop step and only starts and binds.
     */
    public void forceStartXmpp() {
        stopXmpp();
        startXmpp();
    }

    /**
     * Does nothing while authenticated. Otherwise a service in a connected, reconnected or
     * closed-on-error state is stopped first, so startService creates a fresh one. Other states go
     * straight to start, and binding follows so that later sends reach the service.
     */
    public void startXmpp() {
        if (!isAuthenticated()) {
            //Se reinicia XMPP cuando ocurre alguno de los siguientes eventos
            switch (Vars.xmppConnState) {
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

            setServiceInterface();
        }
    }

    public void stopXmpp() {
        if(xmppService != null) {
            xmppService.removeCallback();
            context.stopService(new Intent(context, XmppService.class));
            unbindService();
            // Written here so isAuthenticated turns false and a following startXmpp does not stop
            // the service a second time.
            Vars.xmppConnState = XmppConn.ConnectionState.DISCONNECTED;
        }
    }

    public void sendXmppMessage(String to, String message, String mid) {
        // The recipient id becomes a bare JID on the fixed domain, and to+mid is the action handed
        // to the service. For example, to "abc" and mid "m1" give "abcm1", the same key under
        // which the message is queued when unbound.
        if (bound && xmppService != null) {
            xmppService.sendMessage(message, to+"@messaging.example", to+mid);
        } else {
            Vars.fnPendingMsgs.put(to+mid, new FNXmppMesssage(to, message));
        }

    }

    public void sendChatMessage(ChatMessage chatMessage) {
        if (bound && xmppService != null) {
            xmppService.sendMessage(chatMessage);
        } else {
            // Queued under partner plus numeric id (for example, partner "abc" with id 7 gives
            // "abc7"); only partner and body are kept.
            Vars.fnPendingMsgs.put(chatMessage.getWith() + String.valueOf(chatMessage.getId()), new FNXmppMesssage(chatMessage.getWith(), chatMessage.getBody()));
        }

    }

    /**
     * If the embedded Service has an empty sid, it takes the package's sid and the extras are
     * rebuilt, so the JSON matches the envelope. A parse failure leaves service null and the
     * package goes out unchanged. Three admin ids get the same JSON and mid; for example, id 7 and
     * sid "S1" give Def.mid_foodnow+"7S1". The summary goes only to the account admin, and only
     * when format is true and the sid is non-empty.
     */
    private void sendFoodnow(FoodnowXmppPkg foodnowXmppPkg, boolean format) {
        Service service = null;
        try {
            service = GsonF.getService(foodnowXmppPkg.getExtras());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (service != null && service.getSid().equals("")) {
            service.setSid(foodnowXmppPkg.getSid());
            String ngson = GsonF.serializeService(service);
            if (ngson != null && !ngson.equals("")) {
                foodnowXmppPkg.setExtras(GsonF.getJsonService(service));
            }
        }

        String gson = GsonF.serializeFoodnow(foodnowXmppPkg);
        if (gson != null && gson.length() > 0) {
            this.sendXmppMessage(Def.xmpp_admin_user, gson, Def.mid_foodnow + foodnowXmppPkg.getId() + foodnowXmppPkg.getSid());
            this.sendXmppMessage(Def.xmpp_admin_acc, gson, Def.mid_foodnow + foodnowXmppPkg.getId() + foodnowXmppPkg.getSid());
            this.sendXmppMessage(Def.xmpp_admin_services, gson, Def.mid_foodnow + foodnowXmppPkg.getId() + foodnowXmppPkg.getSid());
            if (!foodnowXmppPkg.getSid().equals("") && format) {
                this.sendXmppMessage(Def.xmpp_admin_acc, formatFoodnow(foodnowXmppPkg), Def.mid_foodnowformat + foodnowXmppPkg.getId() + foodnowXmppPkg.getSid());
            }
        }
    }

    /**
     * Builds readable text with one of two headers: a request header when there is no sid yet,
     * otherwise the service number. Then come restaurant, franchise, client, phone, amounts, an
     * optional address with map link, cart lines, the upper-cased payment method and any comments.
     * Extras that do not parse to a Service yield only the header.
     */
    private String formatFoodnow(FoodnowXmppPkg fnpkg) {
        String ffn;

        if (fnpkg.getSid().equals("")) {
            ffn = "SOLICITUD DE SERVICIO" + "\n";
        } else {
            ffn = "Servicio: " + fnpkg.getSid() + "\n";
        }

        Service service = GsonF.getService(fnpkg.getExtras());
        if (service != null) {
            ffn += "Restaurante: " + service.getRestaurant() + "\n";
            ffn += "Franquicia: " + fnpkg.getTo() + "\n";
            ffn += "Cliente: " + service.getUser() + "\n";
            ffn += "Tel\u00e9fono: " + service.getUserjid() + "\n";
            ffn += "Pedido: $" + service.getFee() + "\n";
            ffn += "Env\u00edo: $" + service.getShippingFee() + "\n" + "\n";

            if (service.getAddress() != null) {
                ffn += "Direcci\u00f3n: " + service.getAddress().getAddress();
                ffn += "\n" + getMapLink(service.getAddress().getLatitude(), service.getAddress().getLongitude()) + "\n" + "\n";
            }

            ffn += "Carrito:" + "\n"
                    + new ServiceFunctions(context).getMealsFormat(service) + "\n" + "\n";

            ffn += "Pago: " + service.getPaymentmethod().toUpperCase();

            if (service.getLog().containsKey(Def.keylog_comments)) {
                ffn += "\n" + "\n" + "Comentarios generales: " + service.getLog().get(Def.keylog_comments);
            }
        }
        return ffn;
    }

    private String getMapLink(String lat, String lng) {
        String link = "https://www.google.com.mx/maps/@" + lat + "," + lng;
        return link + ",15z/data=!4m5!3m4!1s0x0:0x0!8m2!3d" + lat + "!4d" + lng;
    }

    /**
     * Returns false without sending when the client JID is null or the service serializes to
     * nothing. An empty JID still sends the package but returns false, and no summary is sent.
     */
    public boolean requestServerUpdateService(Service service, String cmd) {
        String to = service.getClientjid();
        if (to != null) {
            JsonElement extras = GsonF.getJsonService(service);
            if (extras != null && extras.toString().length() > 0) {
                FoodnowXmppPkg fnpkg = new FoodnowXmppPkg(service.getId(), to, cmd, extras);
                fnpkg.setSid(service.getSid());

                sendFoodnow(fnpkg, false);
                return to.equals("") ? false : true;
            }
        }
        return false;
    }

    /**
     * Maps the payment method to a command: Def.payment_cash to CMD_CASH and Def.payment_terminal
     * to CMD_TERMINAL. Any other method, a null JID or an empty serialization returns false and
     * sends nothing. On success the summary also goes out when the sid is set.
     */
    public boolean requestServerID(Service service) {
        String to = service.getClientjid();
        if (to != null) {
            //Validar método de pago
            String cmd = null;
            if (service.getPaymentmethod().equals(Def.payment_cash)) {
                cmd = Def.CMD_CASH;
            } else if (service.getPaymentmethod().equals(Def.payment_terminal)) {
                cmd = Def.CMD_TERMINAL;
            }

            if (cmd != null) {
                JsonElement extras = GsonF.getJsonService(service);
                if (extras != null && extras.toString().length() > 0) {
                    FoodnowXmppPkg fnpkg = new FoodnowXmppPkg(service.getId(), to, cmd, extras);
                    fnpkg.setSid(service.getSid());
                    sendFoodnow(fnpkg, true);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Binding is asynchronous: bound and xmppService are set later in onServiceConnected, so sends
     * made right after this call are still queued.
     */
    public void setServiceInterface() {
        if (!bound) {
            Intent intent = new Intent(context, XmppService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbindService() {
        if (bound && context != null) {
            try {
                context.unbindService(serviceConnection);
                bound = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
