/*
 * Owns one Smack TCP connection and turns its events into application callbacks. connect picks
 * credentials from the stored Account, requires TLS, enables automatic reconnection, logs in and
 * then registers ping and chat listeners. Each listener event writes the shared Vars.xmppConnState
 * and passes its name to the Callback through connectionStatus, which also starts or cancels the
 * ping runnable. connect must run before any send, and disconnect drops the connection and any
 * registered receiver.
 */
package com.weldanex.foodnow.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.Objects.Account;
import com.weldanex.foodnow.Objects.ChatMessage;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Vars;

import java.io.IOException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.sasl.provided.SASLDigestMD5Mechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

public class XmppConn implements ConnectionListener, ChatManagerListener, PingFailedListener, ChatMessageListener {
    private final static String LOGTAG = "XmppConnection:";

    private final Context context;
    private Callback callback;

    // getstatus nombres de estados XMPPConnection
    public final static String xmpp_connected = "CONNECTED";
    public final static String xmpp_auth = "AUTHENTICATE";
    public final static String xmpp_error = "ERROR";
    public final static String xmpp_auth_error = "AUTH_ERROR";
    public final static String xmpp_io_error = "IO_ERROR";
    public final static String xmpp_hostname_error = "HOSTNAME_ERROR";
    public final static String xmpp_security_error = "SECURITY_ERROR";
    public final static String xmpp_closed_error = "CLOSED_ERROR";
    public final static String xmpp_reconnected = "RECONNECTED";
    public final static String xmpp_reconnecting = "RECONNECTING";
    public final static String xmpp_reconnected_error = "RECONNECTED_ERROR";
    public final static String xmpp_disconnected = "DISCONNECTED";

    /**
     * Has no matching ConnectionState; the other names above equal the enum toString() values that
     * connectionStatus hands to the callback.
     */
    public final static String xmpp_no_server_response = "NO_SERVER_RESPONSE";

    /**
     * The listener methods below set every value except ERROR, AUTH_ERROR, IO_ERROR,
     * HOSTNAME_ERROR and SECURITY_ERROR, which reach the callback only through onConnectionError.
     */
    public enum ConnectionState {
        // XMPPConnection States
        AUTHENTICATE, ERROR, AUTH_ERROR, IO_ERROR, HOSTNAME_ERROR,
        SECURITY_ERROR, CONNECTED, CLOSED_ERROR,
        RECONNECTING, RECONNECTED, RECONNECTED_ERROR, DISCONNECTED
    }

    private XMPPTCPConnection mConnection;
    private String mUserName;
    private String mPassword;
    private BroadcastReceiver mReceiver;

    public XmppConn(Context mContext) {
        // The application Context serves broadcasts and receivers, while the callback keeps the
        // caller's own object; a Context that does not implement Callback throws
        // ClassCastException here.
        context = mContext.getApplicationContext();
        callback = (Callback)mContext;
    }

    /**
     * AUTHENTICATE runs the self-reposting runnable, and each such call starts another chain of
     * posts. Any other state removes all pending posts, if a handler exists yet. The callback then
     * receives the enum name, for example "AUTHENTICATE".
     */
    private void connectionStatus(ConnectionState status) {
        if (status.equals(ConnectionState.AUTHENTICATE)) {
            runnable.run();
        } else {
            if (pingHandler != null) {
                pingHandler.removeCallbacks(runnable);
            }
        }
        callback._connUpdateConnection(status.toString());
    }

    /********* !!!CHAT IMPLEMENT *******/
    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        // Registers this object on every chat, whether opened locally or by a peer, so
        // processMessage sees all incoming messages.
        chat.addMessageListener(this);
    }

    @Override
    public void processMessage(Chat chat, Message message) {
        if (message.getBody() != null && message.getBody().length() > 0) {
            callback._connMessageReceived(message);
        }
    }

    /********** !!!PING IMPLEMENT ***********/
    @Override
    public void pingFailed() {
        // Drops the connection and any receiver, then reports DISCONNECTED itself.
        disconnect();
        Vars.xmppConnState = ConnectionState.DISCONNECTED;
        connectionStatus(Vars.xmppConnState);
    }

    /********** !!!! CONNECTION IMPLEMENT ************/
    //Cuando inicio la conexion
    @Override
    public void connected(XMPPConnection connection) {
        Vars.xmppConnState = ConnectionState.CONNECTED;
        connectionStatus(Vars.xmppConnState);
    }

    //Cuando es autenticadao
    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        Vars.xmppConnState = ConnectionState.AUTHENTICATE;
        connectionStatus(Vars.xmppConnState);
    }

    //Cuando se cierra la conexion de forma intencional
    @Override
    public void connectionClosed() {
        Vars.xmppConnState = ConnectionState.DISCONNECTED;
        connectionStatus(Vars.xmppConnState);
    }

    //Cuando se cierra la conexion por un error
    @Override
    public void connectionClosedOnError(Exception e) {
        Vars.xmppConnState = ConnectionState.CLOSED_ERROR;
        connectionStatus(Vars.xmppConnState);
    }

    @Override
    public void reconnectingIn(int seconds) {
        Vars.xmppConnState = ConnectionState.RECONNECTING;
        connectionStatus(Vars.xmppConnState);
    }

    @Override
    public void reconnectionSuccessful() {
        Vars.xmppConnState = ConnectionState.RECONNECTED;
        connectionStatus(Vars.xmppConnState);
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Vars.xmppConnState = ConnectionState.RECONNECTED_ERROR;
        connectionStatus(Vars.xmppConnState);
    }

    /**
     * Each step is guarded, so a repeated call or a call before connect changes nothing; connect
     * must run again before sending.
     */
    public void disconnect() {
        if (mConnection != null) {
            mConnection.disconnect();
        }
        mConnection = null;


        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Derives the login password from two numeric codes. The three low bytes of sn are summed as a
     * signed byte that wraps, added to sn, XORed with sm and cut to the low 20 bits. For example,
     * sn 100000 has bytes 160, 134 and 1; as bytes -96 + -122 wraps to 38, plus 1 gives 39. So sn
     * becomes 100039, XOR 1234 gives 98837 and the password is "98837". A null or empty code
     * returns "", and a non-numeric one throws NumberFormatException.
     */
    private String calculatePassword(String smscode, String sncode) {
        String pass = "";
        if (smscode != null && !smscode.equals("")) {
            if (sncode != null && !sncode.equals("")) {
                int sm = Integer.parseInt(smscode);
                int sn = Integer.parseInt(sncode);

                byte chk = (byte) (sn & 255);
                chk += (byte) ((sn >> 8) & 255);
                chk += (byte) ((sn >> 16) & 255);
                sn += chk;
                sn ^= sm;

                pass = String.valueOf(sn & 1048575);
            }
        }
        return pass;
    }

    /**** !!!!! CONNECTION STARTER ********/
    //Se encarga de establecer la conexion XMPPConnect
    public void connect() throws IOException, XMPPException, SmackException {
        //Define configuration
        Account ac = new Preferences(context).getAccount();

        if (ac != null) {
            // Init and waiting-for-SMS statuses log in as the shared new-user account with a fixed
            // password. Complete and SMS-response statuses use the phone number with the derived
            // password. A null Account or any other status keeps earlier credentials, which are
            // null on a first call, so nothing connects.
            switch (ac.getRegisterStatus()) {
                case Def.regInit:
                case Def.regWaitingSms: mUserName = Def.xmpp_newuserName; mPassword = "PLACEHOLDER_PASSWORD";
                    break;

                case Def.regComplete:
                case Def.regSmsResponse: mUserName = ac.getPhone(); mPassword = this.calculatePassword(ac.getSmsCode(), ac.getSnCode());
                    break;
            }
        }

        if (mUserName != null && mPassword != null) {

            XMPPTCPConnectionConfiguration.Builder builder =
                    XMPPTCPConnectionConfiguration.builder();

            // TLS is mandatory: a server that does not offer it makes connect fail instead of
            // continuing unencrypted.
            builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

            // These calls change Smack's static, process-wide SASL mechanism list, not only this
            // connection, and they repeat on every connect.
            SASLMechanism sasl = new SASLDigestMD5Mechanism();
            SASLAuthentication.registerSASLMechanism(sasl);
            SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
            SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
            builder.setHost("messaging.example");
            builder.setServiceName("messaging.example");
            builder.setResource("messaging.example");
            builder.setSendPresence(true);
            builder.setPort(5222);

            mConnection = new XMPPTCPConnection(builder.build());

            // Reconnects with randomly increasing delays, reported through reconnectingIn,
            // reconnectionSuccessful and reconnectionFailed. The two static setters also change
            // defaults for connections created later.
            ReconnectionManager connMgr = ReconnectionManager.getInstanceFor(mConnection);

            connMgr.enableAutomaticReconnection();
            ReconnectionManager.setEnabledPerDefault(true);
            ReconnectionManager.setDefaultReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.RANDOM_INCREASING_DELAY);


            // Added before connect, so the connected and authenticated events of this attempt
            // reach the listener methods.
            mConnection.addConnectionListener(this);

            // Both calls block and throw on failure; the exception leaves connect with mConnection
            // already set and no ping or chat listener registered.
            mConnection.connect();
            mConnection.login(mUserName, mPassword);

            // A static 30-second default that PingManager instances created afterwards use,
            // including the next one; an unanswered server ping triggers pingFailed.
            PingManager.setDefaultPingInterval(30);

            PingManager pingManager = PingManager.getInstanceFor(mConnection);
            pingManager.registerPingFailedListener(this);

            ChatManager chatManager = ChatManager.getInstanceFor(mConnection);
            chatManager.addChatListener(this);
        }

    }

    /**
     * Reports an error state without writing Vars.xmppConnState, so code reading that global keeps
     * seeing the previous state.
     */
    public void onConnectionError(ConnectionState error) {
        //Conexion con error
        connectionStatus(error);
    }

    /**
     * Opens a new Chat for each send. Only NotConnectedException marks the send failed, and the
     * finally block reports the outcome together with the caller's action string.
     */
    public void sendMessage(String mensaje, String toJabberId, String action) {
        Log.i("XmppConnection", "Enviando mensaje: " + mensaje);
        boolean sent = true;
        try {
            org.jivesoftware.smack.chat.Chat chat =
                    ChatManager.getInstanceFor(mConnection).createChat(toJabberId);
            chat.sendMessage(mensaje);
        } catch (SmackException.NotConnectedException e) {
            sent = false;
            e.printStackTrace();
        } finally {
            callback._connMessageSent(sent, action);
        }
    }

    /**
     * Same flow as sendMessage, but the JID comes from the chat partner and the callback gets the
     * message's numeric id.
     */
    public void sendChatMessage(ChatMessage message) {
        Log.i("XmppConnection", "Enviando mensaje: " + message.getBody());
        boolean sent = true;
        try {
            String jid = message.getWith() + "@messaging.example";
            org.jivesoftware.smack.chat.Chat chat =
                    ChatManager.getInstanceFor(mConnection).createChat(jid);
            chat.sendMessage(message.getBody());
        } catch (SmackException.NotConnectedException e) {
            sent = false;
            e.printStackTrace();
        } finally {
            callback._connMessageSent(sent, message.getId());
        }
    }

    /**
     * Adds the JID to the roster named restid, or re-creates an entry whose name differs. An
     * unchanged name makes no server call, and any failure is only printed.
     */
    private void suscribeRequest(String jid, String restid) {
        Roster roster = Roster.getInstanceFor(mConnection);
        if (roster != null) {
            RosterEntry suscription = roster.getEntry(jid);

            if (roster.getEntry(jid) == null) {
                try {
                    roster.createEntry(jid, restid, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (!suscription.getName().equals(restid)) {
                    try {
                        roster.createEntry(jid, restid, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Sends the bundle as a NEW_VCARD broadcast limited to this app's package, under the
     * XmppService.VCARD extra.
     */
    private void sendVCard(Bundle b) {
        Intent intent = new Intent(XmppService.NEW_VCARD);
        intent.setPackage(context.getPackageName());
        intent.putExtra(XmppService.VCARD, b);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    /**
     * The Context passed to the constructor implements this. The two _connMessageSent overloads
     * separate plain sends, which carry an action string, from chat sends, which carry a message
     * id.
     */
    public interface Callback {
        void _connMessageReceived(Message msg);
        void _connMessageSent(boolean sent, String action);
        void _connMessageSent(boolean sent, int mid);
        void _connRegisterMessageSent(int mid);
        void _connUpdateConnection(String status);
        void _connUpdateServiceAdapter();
    }

    /**
     * Created on the runnable's first run, bound to the Looper of the thread running it.
     */
    private Handler pingHandler;
    // Se reprograma a sí mismo mientras la conexión está autenticada
    private Runnable runnable = new Runnable() {
        public void run() {
            if (pingHandler == null) {
                pingHandler = new Handler();
            }
            // The runnable does nothing but repost itself every 15000 ms; removeCallbacks in
            // connectionStatus cancels all of its pending posts together.
            pingHandler.postDelayed(runnable, 15000); //Cada 15 seg
        }
    };
}
