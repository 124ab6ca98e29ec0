// Stand-in for the app's web/API servers (www.app-server.example data and images, app-server.example
// date.php, service.example:10080 registration, service.example:8001 requestmenu) and for the SMS gateway.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Usage: java -cp 'standin.jar:lib/*' standin.WebServer [port]   (port 18080 by default, on 127.0.0.1)
 * The app reaches it as its HTTP proxy (http.proxyHost/http.proxyPort), so each request carries the
 * absolute URI and the host tells the services apart.
 * System properties: stubs.dir (default: three folders above the jar or classes folder), data in
 * <stubs.dir>/web-data, SMS in <stubs.dir>/run/sms/<phone>.txt, prosody.config (default
 * <stubs.dir>/run/prosody.cfg.lua).
 *
 * GET www.app-server.example (or app-server.example, or 127.0.0.1 directly):
 *   /cityList, /categorylist, /ratingkeys            -> <name>.json
 *   /<city>/main, /<city>/mainaux                    -> <city>/main.json, "map" filled with each restaurant's date
 *   /<city>/<rid>/menu, /<city>/menu/<rid>           -> <city>/<rid>/menu.json
 *   /<city>/operativerestaurants, outofstock, inshipping, paymentm, shipping, discount -> <city>/<name>.json
 *   any path ending in date.php                      -> server time, yyyy-MM-dd-HH:mm:ss
 *   any other *.jpg                                  -> the file if present, else placeholder.jpg
 *   Paths are matched after the app's Utils.getWebString rule (lower case, no accents, other
 *   characters as '_'), so "/morelia/Pizzería_Napoli/menu" finds morelia/pizzeria_napoli/menu.json.
 * POST service.example:10080/requests                -> registration (Account JSON)
 * POST service.example:8001/requestmenu (also www.)  -> menu sync ("OK", "ERR", "WRQ" or MenuUpdateResponse JSON)
 */
public class WebServer {

    private static final String XMPP_DOMAIN = "messaging.example";
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000;

    private final Path data;
    private final Path smsDir;
    private final String prosodyConfig;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, PendingCode> pendingCodes = new ConcurrentHashMap<>();

    private static class PendingCode {
        final String code;
        final long created;

        PendingCode(String code, long created) {
            this.code = code;
            this.created = created;
        }
    }

    private static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    public WebServer(Path stubs) {
        data = stubs.resolve("web-data");
        smsDir = stubs.resolve("run").resolve("sms");
        prosodyConfig = System.getProperty("prosody.config", stubs.resolve("run").resolve("prosody.cfg.lua").toString());
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String stubsDir = System.getProperty("stubs.dir");
        Path stubs = stubsDir != null ? Paths.get(stubsDir)
                : Paths.get(WebServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().getParent().getParent();
        final WebServer webServer = new WebServer(stubs.toAbsolutePath().normalize());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", webServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        log("listening on 127.0.0.1:" + port + ", data " + webServer.data);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        String method = exchange.getRequestMethod();
        String path = decodePath(uri.getRawPath());
        try {
            if (host == null) {
                // Origin-form request straight to the stand-in (curl http://127.0.0.1:18080/cityList).
                host = "www.app-server.example";
            }
            host = host.toLowerCase(Locale.US);
            if (host.equals("service.example") || host.equals("www.service.example")) {
                String body = readBody(exchange);
                if (method.equals("POST") && path.equals("/requests")) {
                    reply = register(body);
                } else if (method.equals("POST") && path.equals("/requestmenu")) {
                    reply = requestMenu(body);
                } else {
                    reply = Reply.text(404, "Not found");
                }
            } else if ((host.equals("www.app-server.example") || host.equals("app-server.example")) && method.equals("GET")) {
                reply = get(path);
            } else {
                reply = Reply.text(404, "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "Server error");
        }
        log(method + " " + uri + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    // ---- GET downloads ----

    private Reply get(String path) throws IOException {
        String key = webString(path).replaceAll("^/+", "").replaceAll("/+$", "");
        String[] parts = key.split("/");

        if (key.endsWith("date.php")) {
            return Reply.text(200, new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US).format(new Date()));
        }
        if (parts.length == 2 && (parts[1].equals("main") || parts[1].equals("mainaux"))) {
            JsonObject mainMenu = mainMenu(parts[0]);
            return mainMenu == null ? Reply.text(404, "Not found") : Reply.json(gson.toJson(mainMenu));
        }
        if (parts.length == 3 && parts[1].equals("menu")) {
            key = parts[0] + "/" + parts[2] + "/menu";
        }

        Map<String, Path> files = index();
        Path file = files.containsKey(key) ? files.get(key) : files.get(key + ".json");
        if (file != null) {
            String type = file.toString().endsWith(".jpg") ? "image/jpeg" : "application/json; charset=utf-8";
            return new Reply(200, type, Files.readAllBytes(file));
        }
        if (key.endsWith(".jpg") || key.endsWith(".jpeg") || key.endsWith(".png")) {
            return new Reply(200, "image/jpeg", Files.readAllBytes(data.resolve("placeholder.jpg")));
        }
        return Reply.text(404, "Not found");
    }

    /** Every data file by its path relative to the data folder, written the way getWebString writes it. */
    private Map<String, Path> index() throws IOException {
        Map<String, Path> files = new HashMap<>();
        try (Stream<Path> walk = Files.walk(data)) {
            walk.filter(Files::isRegularFile).forEach(p -> files.put(webString(data.relativize(p).toString().replace('\\', '/')), p));
        }
        return files;
    }

    private JsonObject readJson(String key) throws IOException {
        Path file = index().get(key);
        if (file == null) {
            return null;
        }
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private JsonElement readJsonElement(String key) throws IOException {
        Path file = index().get(key);
        return file == null ? null : JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** The city's main menu with "map" = rid -> date of that restaurant's menu file; null for an unknown city. */
    private JsonObject mainMenu(String city) throws IOException {
        JsonObject mainMenu = readJson(city + "/main.json");
        if (mainMenu == null) {
            return null;
        }
        JsonObject map = new JsonObject();
        for (JsonElement rid : mainMenu.getAsJsonArray("order")) {
            JsonObject restaurant = restaurant(city, rid.getAsString());
            if (restaurant != null) {
                map.addProperty(rid.getAsString(), restaurant.get("date").getAsString());
            }
        }
        mainMenu.add("map", map);
        return mainMenu;
    }

    private JsonObject restaurant(String city, String rid) throws IOException {
        return readJson(city + "/" + webString(rid) + "/menu.json");
    }

    // ---- requestmenu ----

    /**
     * Body {"city":..,"extra":<main menu date>,"object":{rid:date}} (HttpRequest.updateMenu + create).
     * "WRQ" for a malformed body, "ERR" for an unknown city, "OK" when every date matches, else a
     * MenuUpdateResponse with the restaurants whose date differs.
     */
    private Reply requestMenu(String body) throws IOException {
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return Reply.text(200, "WRQ");
        }
        JsonElement cityElement = request.get("city");
        JsonElement object = request.get("object");
        if (cityElement == null || !cityElement.isJsonPrimitive() || (object != null && !object.isJsonObject())) {
            return Reply.text(200, "WRQ");
        }
        String city = webString(cityElement.getAsString());
        JsonObject mainMenu = mainMenu(city);
        if (mainMenu == null) {
            return Reply.text(200, "ERR");
        }
        JsonElement extra = request.get("extra");
        String appDate = extra != null && extra.isJsonPrimitive() ? extra.getAsString() : "";
        JsonObject appMap = object != null ? object.getAsJsonObject() : new JsonObject();
        JsonObject map = mainMenu.getAsJsonObject("map");

        if (appDate.equals(mainMenu.get("date").getAsString()) && appMap.equals(map)) {
            return Reply.text(200, "OK");
        }

        JsonObject menus = new JsonObject();
        for (String rid : map.keySet()) {
            if (!map.get(rid).equals(appMap.get(rid))) {
                menus.add(rid, restaurant(city, rid));
            }
        }
        JsonObject response = new JsonObject();
        response.add("mainmenu", mainMenu);
        response.add("menus", menus);
        response.add("inshipping", readJsonElement(city + "/inshipping.json"));
        response.add("categorylist", readJsonElement("categorylist.json"));
        response.add("stock", readJsonElement(city + "/outofstock.json"));
        response.add("operative", readJsonElement(city + "/operativerestaurants.json"));
        return Reply.json(gson.toJson(response));
    }

    // ---- registration ----

    /**
     * Body: the app's Account JSON (FragmentSignup.requestRegister). The app reads only regStatus
     * of the reply: 3000 = code sent, 3001 = verified; any HTTP error shows its registration error.
     */
    private synchronized Reply register(String body) throws IOException, InterruptedException {
        JsonObject account;
        try {
            account = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return Reply.text(400, "WRQ");
        }
        String name = string(account, "name");
        String phone = string(account, "phone");
        String snCode = string(account, "snCode");
        String smsCode = string(account, "smsCode");
        int status = account.has("regStatus") ? account.get("regStatus").getAsInt() : 3000;

        if (name.trim().isEmpty() || !phone.matches("\\d{10}") || !snCode.matches("\\d{6}")) {
            log("registration refused, incomplete account: " + body);
            return Reply.text(400, "Cuenta incompleta");
        }

        if (status == 3000) {
            String code = String.valueOf(100000 + random.nextInt(900000));
            pendingCodes.put(phone, new PendingCode(code, System.currentTimeMillis()));
            sendSms(phone, "FoodNow: " + code);
            return accountReply(account, 3000);
        }
        if (status == 3001) {
            PendingCode pending = pendingCodes.get(phone);
            if (pending == null || System.currentTimeMillis() - pending.created > CODE_LIFETIME_MS) {
                pendingCodes.remove(phone);
                log("registration refused, no valid code for " + phone);
                return Reply.text(403, "Código expirado");
            }
            if (!pending.code.equals(smsCode)) {
                log("registration refused, wrong code for " + phone);
                return Reply.text(403, "Código incorrecto");
            }
            if (!createXmppAccount(phone, calculatePassword(smsCode, snCode))) {
                return Reply.text(500, "Server error");
            }
            pendingCodes.remove(phone);
            return accountReply(account, 3001);
        }
        return Reply.text(400, "WRQ");
    }

    private Reply accountReply(JsonObject account, int status) {
        JsonObject reply = account.deepCopy();
        reply.remove("smsCode");
        reply.addProperty("regStatus", status);
        return Reply.json(gson.toJson(reply));
    }

    private static String string(JsonObject object, String member) {
        JsonElement element = object.get(member);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    /**
     * Nothing is delivered to a phone here, unlike a real SMS gateway: the text is written to
     * run/sms/<phone>.txt and logged. A second code for the same phone overwrites that file, so
     * only the latest code can be read there.
     */
    private void sendSms(String phone, String text) throws IOException {
        Files.createDirectories(smsDir);
        Files.write(smsDir.resolve(phone + ".txt"), text.getBytes(StandardCharsets.UTF_8));
        log("SMS to " + phone + ": " + text);
    }

    /**
     * The XMPP password both sides derive from the two codes; the app's copy is
     * XmppConn.calculatePassword in src/main/java/com/weldanex/foodnow/xmpp/XmppConn.java.
     */
    static String calculatePassword(String smsCode, String snCode) {
        int sm = Integer.parseInt(smsCode);
        int sn = Integer.parseInt(snCode);
        byte chk = (byte) (sn & 255);
        chk += (byte) ((sn >> 8) & 255);
        chk += (byte) ((sn >> 16) & 255);
        sn += chk;
        sn ^= sm;
        return String.valueOf(sn & 1048575);
    }

    private boolean createXmppAccount(String user, String password) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("prosodyctl", "--config", prosodyConfig, "register", user, XMPP_DOMAIN, password)
                .redirectErrorStream(true).start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8).trim();
        boolean done = process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0;
        log("prosodyctl register " + user + "@" + XMPP_DOMAIN + (done ? " done" : " failed") + (output.isEmpty() ? "" : ": " + output));
        return done;
    }

    // ---- helpers ----

    /** Same rule as the app's Utils.getWebString: lower case, accents dropped, other characters as '_'. */
    static String webString(String s) {
        String result = Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return result.toLowerCase(Locale.US).replaceAll("[^a-z0-9:/._\\-]", "_");
    }

    /**
     * The request line reaches HttpServer as ISO-8859-1, so UTF-8 bytes sent unescaped arrive as
     * one char per byte; %XX escapes are decoded too.
     */
    static String decodePath(String raw) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '%' && i + 2 < raw.length() && isHex(raw.charAt(i + 1)) && isHex(raw.charAt(i + 2))) {
                bytes.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c <= 0xFF) {
                bytes.write(c);
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private static void log(String message) {
        System.out.println(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " [web] " + message);
        System.out.flush();
    }
}
