// Stand-in for the restaurant back office (another program of the app's maker): answers the app's orders
// over XMPP with a service number, sends status changes and chat lines on operator commands.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.util.XmppStringUtils;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Usage (see stubs/start-servers.sh):
 *   java --add-exports java.base/sun.security.util=ALL-UNNAMED -Djavax.net.ssl.trustStore=<run>/truststore.jks
 *        -Djavax.net.ssl.trustStorePassword=changeit -cp 'standin.jar:lib/*' standin.BackOffice <run dir> <password>
 * Logs in to prosody at 127.0.0.1:5222 (TLS) as every account of ACCOUNTS with the one password, prints each
 * message it receives or sends (one line each, newlines as \n; the start script keeps it in run/backoffice.log)
 * and keeps the orders in <run dir>/orders.json.
 *
 * Orders: a package (FoodnowXmppPkg JSON) that reaches pedidos@messaging.example is handled (the app sends the
 * same one to usuario@ and administrador@ too, which only log it). An empty sid gets a new number (1001, 1002, ..)
 * and a reply from administrador@xmpp.example with cmd "Servicio creado". A cancel request (cmd "Intento de
 * cancelar servicio") is accepted (cmd and new log entry "Servicio cancelado") unless cancel-refuse was given
 * for that sid (reply cmd "Intento de cancelar servicio", log unchanged). Every reply is
 * {"id":<app id>,"sid":<sid>,"to":<branch>,"cmd":<cmd>,"extra":<the service with sid and the log>}.
 *
 * Control: 127.0.0.1:18090, one command per line, one answer line per command (stubs/backoffice.sh):
 *   orders                          [{"sid","id","from","status","log"}, ..]
 *   status <sid> cooking [<time>]   log "Prepando pedido" (and "Tiempo estimado de preparación <time>")
 *   status <sid> shipped|finished|cancelled   log "Pedido enviado" | "Servicio terminado" | "Servicio cancelado"
 *   cancel-refuse <sid>             refuse the cancel requests of this order
 *   chat <phone> <text>             chat line from chat@xmpp.example to <phone>@messaging.example
 *   chats                           [{"from","body","time"}, ..]: what users wrote to chat@messaging.example
 *   log [<n>]                       the last n (20) log lines, as a JSON list
 */
public class BackOffice {

    private static final String HOST = "127.0.0.1";
    private static final int XMPP_PORT = 5222;
    private static final int CONTROL_PORT = 18090;
    private static final String ORDERS = "pedidos@messaging.example";
    private static final String ADMIN = "administrador@xmpp.example";
    private static final String CHAT_IN = "chat@messaging.example";
    private static final String CHAT_OUT = "chat@xmpp.example";
    /**
     * Each account gets its own connection, logged in with its localpart as user name and its
     * domain as service name; only messages reaching ORDERS, ADMIN or CHAT_IN are acted on in
     * received, while the other accounts' messages are only logged.
     */
    private static final String[] ACCOUNTS = {
            ORDERS, "usuario@messaging.example", "administrador@messaging.example", "user_log@messaging.example",
            CHAT_IN, ADMIN, "usuario@xmpp.example", CHAT_OUT, "admin@shop.example"};

    private static final String CREATED = "Servicio creado";
    private static final String CANCEL_TRY = "Intento de cancelar servicio";
    private static final String CANCELLED = "Servicio cancelado";
    /**
     * Ordered by precedence, not by time: status() reports the first of these found anywhere in an
     * order's log, so a log holding both "Servicio creado" and "Pedido enviado" reads as "Pedido
     * enviado", and one holding "Servicio cancelado" reads as cancelled whatever else it holds.
     */
    private static final String[] STATUSES = {CANCELLED, "Servicio terminado", "Pedido enviado", "Prepando pedido", CREATED};

    /**
     * Autoflush and UTF-8 make each line reach the log file as soon as it is printed, with
     * accented text such as "preparación" intact whatever the platform's default charset.
     */
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Path ordersFile;
    private final Map<String, XMPPTCPConnection> connections = new HashMap<>();
    /**
     * Keyed by sid; insertion order keeps the "orders" answer and orders.json in the order the
     * services were first seen.
     */
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Map<String, String>> chats = new ArrayList<>();
    private final List<String> log = new ArrayList<>();

    /**
     * Serialized field by field by Gson into orders.json, so refuseCancel survives a restart;
     * extra is the service JSON and always holds a "log" object mapping yyMMddHHmmss keys to
     * status texts.
     */
    static class Order {
        String sid, id, from, to;
        boolean refuseCancel;
        JsonObject extra;
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the run directory and args[1] the password shared by all accounts.
        BackOffice backOffice = new BackOffice(Paths.get(args[0]));
        // Logins run one after another before the control port opens, so a failed login throws out
        // of main and no control socket is ever served.
        for (String account : ACCOUNTS) {
            backOffice.login(account, args[1]);
        }
        backOffice.serveControl();
    }

    private BackOffice(Path runDir) throws IOException {
        ordersFile = runDir.resolve("orders.json");
        // Reloading the saved orders lets newSid continue after the highest saved number; chats
        // and log lines are not saved, so they start empty on each run.
        if (Files.exists(ordersFile)) {
            List<Order> saved = gson.fromJson(Files.readString(ordersFile), new TypeToken<List<Order>>() {}.getType());
            for (Order order : saved) {
                orders.put(order.sid, order);
            }
        }
    }

    private void login(final String account, String password) throws Exception {
        String[] parts = account.split("@");
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(parts[0], password)
                .setServiceName(parts[1])
                .setHost(HOST)
                .setPort(XMPP_PORT)
                .setResource("backoffice")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .build());
        ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
        // Sync listeners run on the connection's own thread; since received, command and log all
        // lock this object, messages from all the connections and control commands never touch
        // orders or chats at the same time.
        connection.addSyncStanzaListener(stanza -> received(account, (Message) stanza), StanzaTypeFilter.MESSAGE);
        connection.connect();
        connection.login();
        connections.put(account, connection);
        log("logged in as " + account);
    }

    private synchronized void received(String account, Message message) {
        String body = message.getBody();
        // Messages without a body carry no package or chat line, so they are dropped before
        // logging.
        if (body == null || body.isEmpty()) {
            return;
        }
        // The bare JID drops the resource, so replies stored via order.from go to the account
        // rather than to one device.
        String from = XmppStringUtils.parseBareJid(message.getFrom());
        log(account + " <- " + from + ": " + body);
        switch (account) {
            case ORDERS:
                order(from, body);
                break;
            case ADMIN:
                // A package reaching the replying account only updates an order already known by
                // sid or id: no order is created and nothing is sent back.
                JsonObject pkg = parsePackage(body);
                Order order = pkg == null ? null : find(string(pkg, "sid"), string(pkg, "id"));
                if (order != null) {
                    merge(order, pkg.getAsJsonObject("extra"));
                    save();
                }
                break;
            case CHAT_IN:
                Map<String, String> chat = new LinkedHashMap<>();
                chat.put("from", XmppStringUtils.parseLocalpart(from));
                chat.put("body", body);
                chat.put("time", new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date()));
                chats.add(chat);
                break;
        }
    }

    private void order(String from, String body) {
        JsonObject pkg = parsePackage(body);
        if (pkg == null) {
            return;
        }
        String sid = string(pkg, "sid");
        String id = string(pkg, "id");
        // Lookup by sid first and then by id means a resend with empty sid but the same id reuses
        // the order: a first package (sid "", id "a7") creates 1001 and gets "Servicio creado",
        // and a second one finds 1001 and gets "Servicio creado" again with the same sid.
        Order order = find(sid, id);
        if (order == null) {
            order = new Order();
            // An unknown non-empty sid from the app is kept as it is, which is why newSid skips
            // sids that are not numbers.
            order.sid = sid.isEmpty() ? newSid() : sid;
            order.id = id;
            order.extra = new JsonObject();
            // The log object must exist before merge, setStatus and status run, as they read it
            // without a null check.
            order.extra.add("log", new JsonObject());
            orders.put(order.sid, order);
        }
        // From and to follow the latest package, so replies go to whoever sent last.
        order.from = from;
        order.to = string(pkg, "to");
        merge(order, pkg.getAsJsonObject("extra"));
        String cmd = string(pkg, "cmd");
        // Packages with a sid and any other cmd get no reply; their fields are only merged and
        // saved.
        if (CANCEL_TRY.equals(cmd)) {
            if (order.refuseCancel) {
                send(order, CANCEL_TRY);
            } else {
                setStatus(order, CANCELLED);
            }
        } else if (sid.isEmpty()) {
            send(order, CREATED);
        }
        save();
    }

    private JsonObject parsePackage(String body) {
        try {
            // Malformed JSON throws a JsonParseException, a RuntimeException, so it ends in the
            // null result like any text that is not an object with an "extra" object.
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject() && element.getAsJsonObject().get("extra") instanceof JsonObject) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // not a package
        }
        return null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing key or JSON null gives "", and a number gives its text, so "sid":1001 is read
        // as "1001".
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private Order find(String sid, String id) {
        if (!sid.isEmpty() && orders.containsKey(sid)) {
            return orders.get(sid);
        }
        for (Order order : orders.values()) {
            // An empty id never matches, so a package with both sid and id empty always makes a
            // new order.
            if (!id.isEmpty() && id.equals(order.id)) {
                return order;
            }
        }
        return null;
    }

    private String newSid() {
        // Starting at 1000 makes the first sid 1001; with saved keys "1001", "1003" and "x9" the
        // next is 1004.
        int max = 1000;
        for (String sid : orders.keySet()) {
            try {
                max = Math.max(max, Integer.parseInt(sid));
            } catch (NumberFormatException e) {
                // a sid the app made up
            }
        }
        return String.valueOf(max + 1);
    }

    /** The app's service fields win; its log entries are added, except a cancel attempt. */
    private void merge(Order order, JsonObject extra) {
        // A log entry with a key already present replaces the old text; cancel-attempt entries are
        // left out so the log shows the outcome set by order() instead.
        JsonObject log = order.extra.getAsJsonObject("log");
        for (Map.Entry<String, JsonElement> field : extra.entrySet()) {
            if (field.getKey().equals("log")) {
                if (field.getValue().isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : field.getValue().getAsJsonObject().entrySet()) {
                        if (!CANCEL_TRY.equals(entry.getValue().getAsString())) {
                            log.add(entry.getKey(), entry.getValue());
                        }
                    }
                }
            } else {
                // Any other field replaces the stored one whole, nested objects included.
                order.extra.add(field.getKey(), field.getValue());
            }
        }
        // Written last so a sid inside the app's extra can never differ from the order's key.
        order.extra.addProperty("sid", order.sid);
    }

    /**
     * Each value gets its own key: if the current second T is taken, by the app's entries or by
     * the previous value, the time moves forward a second at a time, so "cooking 20" stores
     * "Prepando pedido" at T and the time estimate at T+1 s.
     */
    private String setStatus(Order order, String... values) {
        JsonObject log = order.extra.getAsJsonObject("log");
        Calendar time = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        for (String value : values) {
            while (log.has(format.format(time.getTime()))) {
                time.add(Calendar.SECOND, 1);
            }
            log.addProperty(format.format(time.getTime()), value);
        }
        // Saved before sending, so the new status stays in the log and in orders.json even when
        // the reply cannot be sent; the reply's cmd is the first value.
        save();
        return send(order, values[0]);
    }

    private String send(Order order, String cmd) {
        JsonObject pkg = new JsonObject();
        pkg.addProperty("id", order.id);
        pkg.addProperty("sid", order.sid);
        pkg.addProperty("to", order.to);
        pkg.addProperty("cmd", cmd);
        // The reply carries the whole service, including its full log.
        pkg.add("extra", order.extra);
        // Replies always leave from the ADMIN account, whichever account received the order.
        return sendMessage(ADMIN, order.from, pkg.toString())
                ? "OK sent " + cmd + " for " + order.sid + " to " + order.from
                : "ERR not connected";
    }

    private boolean sendMessage(String account, String to, String body) {
        Message message = new Message(to, Message.Type.chat);
        message.setBody(body);
        try {
            // A NotConnectedException here, for example while the reconnection manager is still
            // retrying, yields false and a NOT SENT log line rather than an exception.
            connections.get(account).sendStanza(message);
            log(account + " -> " + to + ": " + body);
            return true;
        } catch (SmackException.NotConnectedException e) {
            log(account + " -> " + to + " NOT SENT: " + body);
            return false;
        }
    }

    private String status(Order order) {
        List<String> values = new ArrayList<>();
        // Every value of the log is gathered regardless of its timestamp; an empty log gives "".
        for (Map.Entry<String, JsonElement> entry : order.extra.getAsJsonObject("log").entrySet()) {
            values.add(entry.getValue().getAsString());
        }
        for (String status : STATUSES) {
            if (values.contains(status)) {
                return status;
            }
        }
        return "";
    }

    private void save() {
        try {
            // The whole list is rewritten on each change; a write failure is only logged and the
            // orders in memory are kept.
            Files.writeString(ordersFile, gson.toJson(orders.values()));
        } catch (IOException e) {
            log("orders not saved: " + e);
        }
    }

    private synchronized void log(String text) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " "
                + text.replace("\n", "\\n");
        log.add(line);
        OUT.println(line);
    }

    private void serveControl() throws IOException {
        // Bound to the loopback address with a backlog of 50; each client gets its own thread and
        // the accept loop never ends.
        ServerSocket server = new ServerSocket(CONTROL_PORT, 50, InetAddress.getByName(HOST));
        log("control on " + HOST + ":" + CONTROL_PORT);
        while (true) {
            final Socket socket = server.accept();
            new Thread(() -> {
                try (Socket s = socket;
                     BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                     PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true)) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Blank lines get no answer, so the count of answers matches the count of
                        // non-blank lines sent.
                        if (!line.trim().isEmpty()) {
                            out.println(command(line.trim()));
                        }
                    }
                } catch (IOException e) {
                    log("control: " + e);
                }
            }).start();
        }
    }

    /**
     * A RuntimeException from any command, such as the NumberFormatException of "log abc", becomes
     * an "ERR" answer instead of ending the client's thread.
     */
    private synchronized String command(String line) {
        log("command: " + line);
        try {
            return run(line);
        } catch (RuntimeException e) {
            return "ERR " + e;
        }
    }

    private String run(String line) {
        // The limit of 4 keeps a time with spaces whole: "status 1001 cooking 20 min" gives
        // words[3] = "20 min"; words[1] is looked up as a sid for every command and simply ignored
        // where unused.
        String[] words = line.split("\\s+", 4);
        Order order = words.length > 1 ? orders.get(words[1]) : null;
        switch (words[0]) {
            case "orders":
                JsonArray list = new JsonArray();
                for (Order o : orders.values()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("sid", o.sid);
                    item.addProperty("id", o.id);
                    item.addProperty("from", o.from);
                    item.addProperty("status", status(o));
                    item.add("log", o.extra.get("log"));
                    list.add(item);
                }
                return list.toString();
            case "status":
                if (order == null || words.length < 3) {
                    return "ERR usage: status <sid> cooking [<time>]|shipped|finished|cancelled (known sid)";
                }
                switch (words[2]) {
                    case "cooking":
                        return words.length > 3
                                ? setStatus(order, "Prepando pedido", "Tiempo estimado de preparaci\u00f3n " + words[3])
                                : setStatus(order, "Prepando pedido");
                    case "shipped":
                        return setStatus(order, "Pedido enviado");
                    case "finished":
                        return setStatus(order, "Servicio terminado");
                    case "cancelled":
                        return setStatus(order, CANCELLED);
                }
                return "ERR unknown status " + words[2];
            case "cancel-refuse":
                if (order == null) {
                    return "ERR no order with sid " + (words.length > 1 ? words[1] : "");
                }
                order.refuseCancel = true;
                save();
                return "OK cancel requests for " + order.sid + " will be refused";
            case "chat":
                String[] chat = line.split("\\s+", 3);
                if (chat.length < 3) {
                    return "ERR usage: chat <phone> <text>";
                }
                return sendMessage(CHAT_OUT, chat[1] + "@messaging.example", chat[2]) ? "OK" : "ERR not connected";
            case "chats":
                return gson.toJson(chats);
            case "log":
                int n = words.length > 1 ? Integer.parseInt(words[1]) : 20;
                // With 5 lines and n = 20 the start is max(0, -15) = 0, so all 5 are returned; a
                // negative n makes subList throw, answered as ERR.
                return gson.toJson(log.subList(Math.max(0, log.size() - n), log.size()));
        }
        // Reached for any unknown first word, including an empty command after trimming is
        // impossible since blank lines never get here.
        return "ERR commands: orders | status <sid> cooking [<time>]|shipped|finished|cancelled"
                + " | cancel-refuse <sid> | chat <phone> <text> | chats | log [<n>]";
    }
}
