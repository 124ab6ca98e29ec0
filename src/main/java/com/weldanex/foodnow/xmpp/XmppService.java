/*
 * Keeps an XMPP connection running inside an Android background service and routes its traffic
 * between the connection, stored preferences and one bound listener. onStartCommand starts a
 * worker thread with its own Looper, and that thread builds and connects the XmppConn. The
 * connection reports back through the _conn* callbacks. These update the shared Vars message maps,
 * store data through Preferences and pass events on to the registered Callback only while
 * Vars.activityisResumed is true. Outgoing messages are tracked in Vars.fnMessages and move to
 * Vars.fnPendingMsgs when there is no connection or a send fails; a successful login sends them
 * again.
 */
package com.weldanex.foodnow.xmpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.weldanex.foodnow.Chat.CreateChatNotification;
import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.GsonF;
import com.weldanex.foodnow.Objects.ChatMessage;
import com.weldanex.foodnow.Objects.FNXmppMesssage;
import com.weldanex.foodnow.Objects.FoodnowXmppPkg;
import com.weldanex.foodnow.Service.ProcessService;
import com.weldanex.foodnow.Service.ServiceFunctions;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Utils;
import com.weldanex.foodnow.Vars;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class XmppService extends Service implements XmppConn.Callback, ProcessService.Callback {

    public static final String CONNECTION = "connection";
    public static final String BUNDLE_FROM_JID = "b_from";
    public static final String BUNDLE_FROM_XMPP = "b_from";
    public static final String BUNDLE_TO = "b_to";
    public static final String BUNDLE_MESSAGE_BODY = "b_body";
    public static final String REQUEST_SUBSCRIBE = "suscribe";
    public static final String NEW_MESSAGE = "newmessage";
    public static final String GET_VCARD = "getvcard";
    public static final String NEW_VCARD = "newvcard";

    public static final String AUTH_USER = "xmpp_auth_user_account";

    /**
     * True from start() until stop(); it keeps repeated onStartCommand calls from creating further
     * worker threads or connections.
     */
    private boolean mActive;

    /**
     * Created on the worker thread the first time initConnection runs and reused on later runs;
     * while it is null, both sendMessage variants queue into Vars.fnPendingMsgs instead of
     * sending.
     */
    private XmppConn mConnection;

    private Thread mThread;
    /**
     * Bound to the worker thread's Looper and null until that thread has run; stop() can only post
     * the disconnect once it is set.
     */
    private Handler mTHandler;

    private Context context;

    public static final String BUNDLE_ACTION = "b_action";
    public static final String BUNDLE_EXTRA = "b_extra";
    public static final String UPDATE_CONNECTION = "statusconnection";
    public static final String MESSAGE_SENT = "xmpp_message_sent";
    public static final String MESSAGE_SENT_STATUS = "xmpp_message_status";
    public static final String ACCOUNT = "get_vcard";
    public static final String VCARD = "new_vcard";
    public static final String SEND_MESSAGE = "sendmessage";
    public static final String SAVE_VCARD = "savevcard";

    /**
     * Returned from onBind; a bound client calls getService() on it and then setCallback() to
     * receive the _xmpp* events.
     */
    private IBinder iBinder = new LocalBinder();

    /**
     * The single listener for connection events; at most one is held, and a later setCallback
     * replaces it.
     */
    private Callback callback;

    public XmppService() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        start();
        // The compatibility variant of START_STICKY lets the system recreate the service after it
        // is killed, but it does not guarantee that onStartCommand is called again.
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * mActive makes repeated start commands a no-op. A new worker thread is created only when none
     * is alive. The worker gets its own Looper so that mTHandler posts, including the disconnect
     * in stop(), run on the same thread that owns the connection. stop() then quits that Looper,
     * which ends the thread. The context is set before the thread starts, so the connection's
     * callbacks can use it.
     */
    private void start() {
        if (!mActive) {
            mActive = true;
            this.context = getApplicationContext();
            if (mThread == null || !mThread.isAlive()) {
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        mTHandler = new Handler();
                        initConnection();
                        Looper.loop();
                    }
                });
                mThread.start();
            }
        }
    }

    /**
     * Clears mActive first so a later start() can build a new thread. The disconnect and the
     * Looper quit are posted rather than run directly, so they happen on the worker thread after
     * any work already queued there.
     */
    public void stop() {
        mActive = false;
        if (mTHandler != null) {
            mTHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mConnection != null) {
                        mConnection.disconnect();
                    }
                    mTHandler.getLooper().quit();
                }
            });
        }
        if (mThread != null) {
            mThread.interrupt();
        }
        stopSelf();
    }

    /**
     * Runs on the worker thread. Each failure type is reported to the connection as its own state:
     * IOException as IO_ERROR, XMPPException as AUTH_ERROR and SmackException as HOSTNAME_ERROR.
     */
    private void initConnection() {
        if (mConnection == null) {
            mConnection = new XmppConn(this);
        }
        try {
            mConnection.connect();
        } catch (IOException e) {
            e.printStackTrace();
            mConnection.onConnectionError(XmppConn.ConnectionState.IO_ERROR);
        } catch (XMPPException e) {
            e.printStackTrace();
            mConnection.onConnectionError(XmppConn.ConnectionState.AUTH_ERROR);
        } catch (SmackException e) {
            e.printStackTrace();
            mConnection.onConnectionError(XmppConn.ConnectionState.HOSTNAME_ERROR);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // leave the foreground state before stopping
        stopForeground(true);
        stop();
        // The Preferences here use the context saved by start(), so the restart check relies on
        // start() having run at least once.
        if(new Preferences(context).shouldRestartXmppService()) {
            sendBroadcast(new Intent(this, RestartServiceReceiver.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("XmppService","TASK REMOVED");
        // stop() is posted to the main thread instead of being called directly from the
        // task-removal callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });
    }

    public class LocalBinder extends Binder {

        public XmppService getService() {
            return XmppService.this;
        }

    }

    public interface Callback {
        void _xmppUpdateConnection(String status);
        void _xmppMessageSent(boolean status, String type);
        void _xmppMessageReceived(String from, String body);
        void _xmppRegisterMessageSent(int status);
        void _xmppNewChatMessage(ChatMessage chatMessage);
        void _xmppChatMessageSent(ChatMessage chatMessage);
        void _xmppUpdateServiceAdapter();
    }

    /**
     * Expects the bound component to implement Callback; if it does not, the ClassCastException is
     * caught and the earlier callback stays in place.
     */
    public void setCallback(Context context) {
        try {
            callback = (Callback) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeCallback() {
        callback = null;
    }

    /**
     * Schedules XmppAlarmReceiver every 15 minutes (1000 * 60 * 15 = 900000 ms), first firing 15
     * minutes from now on the elapsed-realtime clock and waking the device. The same request code
     * and intent are reused on each login, so the earlier alarm is replaced instead of a second
     * one being added.
     */
    private void startAlarmManager() {
        AlarmManager am = (AlarmManager) context.getSystemService(this.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, XmppAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (1000 * 60 * 15), (1000 * 60 * 15), pendingIntent);
    }

    @Override
    public void _connUpdateConnection(String status) {
        // After authentication the alarm is (re)armed and queued messages are flushed; after a
        // closed-with-error status a fresh start is forced through Xmpp. In either case the status
        // still reaches the listener.
        if(status.equals(XmppConn.xmpp_auth)) {
            startAlarmManager();
            sendPendingMessages();
        } else if(status.equals(XmppConn.xmpp_closed_error)) {
            Xmpp xmpp = new Xmpp(context);
            xmpp.forceStartXmpp();
        }
        if(callback != null && Vars.activityisResumed) {
            callback._xmppUpdateConnection(status);
        }
    }

    @Override
    public void _connMessageSent(boolean status, String id) {
        // A successful send drops the tracked message. A failed one waits with the pending ones
        // for the next login.
        if(status) {
            Vars.fnMessages.remove(id);
        } else {
            Vars.fnPendingMsgs.put(id, Vars.fnMessages.remove(id));
        }
        if(callback != null && Vars.activityisResumed) {
            // The listener is never given a null id; a missing id is passed on as an empty string.
            if(id == null) {
                id = "";
            }
            callback._xmppMessageSent(status, id);
        }
    }

    @Override
    public void _connMessageReceived(Message message) {
        // The message is stored and processed before the listener hears about it, so the stored
        // data is already up to date when the activity reacts.
        handleMessage(message);
        if(callback != null && Vars.activityisResumed) {
            callback._xmppMessageReceived(message.getFrom(), message.getBody());
        }
    }

    /**
     * Stores every incoming message first, then splits the sender on Def.xmpp_at, taken literally.
     * For a sender made of user, separator, host and "/resource", from becomes the user part and
     * domain becomes the host without the resource. If the sender has no separator, domain stays
     * empty and nothing further is done.
     */
    public void handleMessage(Message message) {
        Preferences preferences = new Preferences(context);
        preferences.storeXmppMessage(message);
        String msg = message.getBody();
        String from = message.getFrom();
        String domain = "";
        try {
            String[] arr = from.split(Pattern.quote(Def.xmpp_at));
            if(arr.length > 0) {
                from = arr[0];
            }
            if(arr.length > 1) {
                domain = arr[1].split(Pattern.quote("/"))[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only chat and normal messages from this one domain are acted on; any other message is
        // only stored.
        if("xmpp.example".equalsIgnoreCase(domain)
                && (message.getType().equals(Message.Type.chat) || message.getType().equals(Message.Type.normal))) {
            // Dispatches on the user part of the sender. Senders that match no case are ignored
            // after being stored.
            switch (from) {
                case Def.xmpp_admin_acc:
                case Def.xmpp_admin_user:
                    // A null package means the body was not a service order this code acts on, so
                    // nothing is posted.
                    final FoodnowXmppPkg foodnowXmppPkg = new ProcessService(context, this).processServiceReceived(msg);
                    if(foodnowXmppPkg != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Preferences preferences = new Preferences(context);
                                com.weldanex.foodnow.Objects.Service service = GsonF.getService(foodnowXmppPkg.getExtras());
                                // shouldSetSid is checked before the incoming service is saved, so
                                // the decision is made against what was stored before this
                                // message.
                                boolean state = preferences.shouldSetSid(foodnowXmppPkg.getSid(), foodnowXmppPkg.getId());
                                preferences.updateService(service);
                                if(state) {
                                    // When a sid is accepted, the service is saved twice: once as
                                    // received, then again with the sid and a pending-payment log
                                    // entry. The package is then rebuilt from the updated service
                                    // and marked as created before it is echoed.
                                    preferences.setSid(foodnowXmppPkg);
                                    service.setSid(foodnowXmppPkg.getSid());

                                    service.logAppend(Utils.getDateForLog(), Def.log_pendingPayment);

                                    preferences.updateService(service);

                                    foodnowXmppPkg.setExtras(GsonF.getJsonService(service));
                                    foodnowXmppPkg.setCmd(Def.log_serviceCreated);
                                    String json = GsonF.serializeFoodnow(foodnowXmppPkg);

                                    if(json != null && json.length() > 0) {
                                        // Both sends use the same mid, but the tracking key is the
                                        // recipient followed by the mid, so the two entries in
                                        // Vars.fnMessages do not collide.
                                        sendMessage(json, "administrador@xmpp.example", Def.mid_foodnowrequest);
                                        sendMessage(json, "usuario@xmpp.example", Def.mid_foodnowrequest);
                                        // The readable summary goes only to the admin account, and
                                        // only when the package carries a non-empty sid.
                                        if(!foodnowXmppPkg.getSid().equals("")) {
                                            String msg = formatFoodnow(foodnowXmppPkg);
                                            sendMessage(msg, "administrador@xmpp.example", Def.mid_foodnowformat);
                                        }
                                    }
                                }
                                // The list shows the stored service, so it is refreshed once it is saved.
                                _connUpdateServiceAdapter();
                            }
                        });
                    }
                    break;
                case Def.xmpp_chat:
                    // The received time is taken on this device in its default locale, using the
                    // pattern from Def.dateformat.
                    SimpleDateFormat formatter= new SimpleDateFormat(Def.dateformat, Locale.getDefault());
                    Date date = Calendar.getInstance().getTime();
                    String timestamp = formatter.format(date);
                    ChatMessage chatMessage = new ChatMessage(msg, timestamp, from, true);
                    preferences.saveChatMessage(chatMessage);
                    // With an active, resumed listener the message is shown live; otherwise a
                    // notification is raised. In both cases it has already been saved.
                    if(callback != null && Vars.activityisResumed) {
                        callback._xmppNewChatMessage(chatMessage);
                    } else {
                        (new CreateChatNotification(context)).createNotification(chatMessage);
                    }
                    break;
            }
        }
    }

    /**
     * Builds a plain-text order summary. The header depends on whether a sid exists. If the extras
     * do not parse into a service, only the header is returned. The address block is added only
     * when an address exists, and "Franquicia" comes from the package's recipient.
     */
    private String formatFoodnow(FoodnowXmppPkg foodnowXmppPkg) {
        String msg = "";
        if(foodnowXmppPkg.getSid().equals("")) {
            msg = "SOLICITUD DE SERVICIO\n";
        } else {
            msg = "Servicio: " + foodnowXmppPkg.getSid() + "\n";
        }

        com.weldanex.foodnow.Objects.Service service = GsonF.getService(foodnowXmppPkg.getExtras());
        if(service != null) {
            msg += "Restaurante: " + service.getRestaurant() + "\n";
            msg += "Franquicia: " + foodnowXmppPkg.getTo() + "\n";
            msg += "Cliente: " + service.getUser() + "\n";
            msg += "Teléfono: " + service.getUserjid() + "\n";
            msg += "Pedido: $" + service.getFee() + "\n";
            msg += "Envío: $" + service.getShippingFee() + "\n\n";
            if(service.getAddress() != null) {
                msg += "Dirección: " + service.getAddress().getAddress();
                msg += "\n" + getMapLink(service.getAddress().getLatitude(), service.getAddress().getLongitude()) + "\n\n";
            }
            ServiceFunctions fn = new ServiceFunctions(context);
            msg += "Carrito:\n" + fn.getMealsFormat(service) + "\n\n";
            msg += "Pago: " + service.getPaymentmethod().toUpperCase();
            // General comments are read from the service log under Def.keylog_comments and
            // appended only when that key exists.
            if(service.getLog().containsKey(Def.keylog_comments)) {
                msg += "\n\nComentarios generales: " + service.getLog().get(Def.keylog_comments);
            }
        }
        return msg;
    }

    /**
     * Builds a map URL centred on the coordinates at zoom 15; lat and lon are inserted as given,
     * twice and without encoding.
     */
    private String getMapLink(String lat, String lon) {
        String link = "https://www.google.com.mx/maps/@" + lat + "," + lon;
        link += ",15z/data=!4m5!3m4!1s0x0:0x0!8m2!3d" + lat + "!4d" + lon;
        return link;
    }

    @Override
    public void sendMessage(String msg, String to, String mid) {
        // The tracking key is to+mid, so for recipient "a" and mid "m" the key is "am". A second
        // send with the same pair overwrites the first entry. The entry is added before sending so
        // that _connMessageSent can find it by id.
        if(mConnection != null) {
            Vars.fnMessages.put(to+mid, new FNXmppMesssage(to, msg));
            mConnection.sendMessage(msg, to, to+mid);
        } else {
            Vars.fnPendingMsgs.put(to+mid, new FNXmppMesssage(to, msg));
        }
    }

    /**
     * Sends what was kept while there was no connection: plain messages (a bare user name is on
     * messaging.example) and the stored chat messages not sent yet. It runs on the main thread,
     * where the sends and their callbacks run otherwise.
     */
    private void sendPendingMessages() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Works on a copy and clears the shared map first, because sendMessage may put
                // entries back into Vars.fnPendingMsgs while the loop runs.
                HashMap<String, FNXmppMesssage> pending = new HashMap<>(Vars.fnPendingMsgs);
                Vars.fnPendingMsgs.clear();
                for(String key : pending.keySet()) {
                    String to = pending.get(key).getTo();
                    // Entries addressed to Def.xmpp_chat are not resent from this map; unsent
                    // outgoing chats are resent from the stored chat list in the next loop.
                    if(!to.equals(Def.xmpp_chat)) {
                        sendMessage(pending.get(key).getMsg(), to.contains(Def.xmpp_at) ? to : to + "@messaging.example", key);
                    }
                }
                for(ChatMessage chatMessage : new Preferences(context).retreiveChatMessages()) {
                    // Only outgoing chat messages that are not yet marked sent are resent;
                    // incoming ones are skipped.
                    if(!chatMessage.isIncoming() && !chatMessage.isSent()) {
                        sendMessage(chatMessage);
                    }
                }
            }
        });
    }

    /**
     * Chat messages are tracked under the partner plus the numeric id, so partner "x" with id 7
     * gives the key "x7". That key is removed again in _connMessageSent(boolean, int).
     */
    public void sendMessage(ChatMessage chatMessage) {
        if(mConnection != null) {
            Vars.fnMessages.put(chatMessage.getWith()+String.valueOf(chatMessage.getId()), new FNXmppMesssage(chatMessage.getWith(), chatMessage.getBody()));
            mConnection.sendChatMessage(chatMessage);
        } else {
            Vars.fnPendingMsgs.put(chatMessage.getWith()+String.valueOf(chatMessage.getId()), new FNXmppMesssage(chatMessage.getWith(), chatMessage.getBody()));
        }
    }

    @Override
    public void _connRegisterMessageSent(int status) {
        if(callback != null && Vars.activityisResumed) {
            callback._xmppRegisterMessageSent(status);
        }
    }

    @Override
    public void _connMessageSent(boolean status, int id) {
        Preferences preferences = new Preferences(context);
        // updateSentChatMessage returns the stored message with its new status, or null. When it
        // is null, neither the tracking map nor the listener is touched.
        ChatMessage chatMessage = preferences.updateSentChatMessage(id, status);
        if(chatMessage != null) {
            Vars.fnMessages.remove(chatMessage.getWith()+String.valueOf(chatMessage.getId()));
            if(callback != null && Vars.activityisResumed) {
                callback._xmppChatMessageSent(chatMessage);
            }
        }
    }

    @Override
    public void _connUpdateServiceAdapter() {
        if(callback != null && Vars.activityisResumed) {
            callback._xmppUpdateServiceAdapter();
        }
    }

    @Override
    public void serviceProcessed(com.weldanex.foodnow.Objects.Service service) {
        _connUpdateServiceAdapter();
    }


}
