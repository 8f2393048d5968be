/*
 * Stand-in for the game's server, so the SDK's network calls can run on this machine.
 * It is not a real server: a small HTTP server on 127.0.0.1 that answers the url ids of
 * combo_config.json and the cashier paths from what each request carries and from what it
 * issued or recorded before (combo tokens, deducted orders, agreement versions, reports).
 */
package com.torvinor.standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StandInServer {

    private static final String CONFIG_PATH = "src/main/assets/combo_config.json";
    private static final String PREFIX_CN = "/examplestudio/";
    private static final String PREFIX_OS = "/exampleworld/";
    private static final String CASHIER = "/combo/cashier/cashier/";
    private static final int MARKETING_AGREEMENT_ID = 1;
    /** The url ids (and cashier paths) this stand-in answers; other configured ids get 404. */
    private static final Set<String> ANSWERED = Set.of("boxConfig", "logReport", "loginVerify", "cashierDeduct",
            "cashierCheckOrder", "channelCashierVerify", "qrConfirm", "cookieToken", "uaCompare",
            "marketingAgreementInfo", "marketingAgreementOperate");

    private static StandInServer instance;

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final ExecutorService executor;
    /** url path (without a trailing "?") → url id */
    private final Map<String, String> routes = new HashMap<>();
    private final Set<String> gameBizs = new LinkedHashSet<>();
    /** app_id (as text) → app_key, over every game biz and env */
    private final Map<String, String> appKeys = new HashMap<>();

    private final Map<String, Object> boxConfig = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<JsonObject> reports = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> openIds = new ConcurrentHashMap<>();   // platform:openid → open id
    private final Map<String, String> tokens = new ConcurrentHashMap<>();    // combo token → open id
    private final AtomicLong nextOpenId = new AtomicLong(100000001L);
    private final Set<String> orders = Collections.synchronizedSet(new LinkedHashSet<>());
    private final List<String> confirmedTickets = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> marketingOperations = Collections.synchronizedList(new ArrayList<>());
    private volatile long agreementMajor = 1;
    private volatile long agreementMinimum = 0;
    private volatile long marketingVersion = 1;

    /** A request the server refuses: HTTP 200 with a non-zero retcode. */
    private static final class Reject extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Reject(String message) {
            super(message);
        }
    }

    private StandInServer(JsonObject settings) throws IOException {
        for (Map.Entry<String, JsonElement> e : settings.getAsJsonObject("urls").entrySet()) {
            String path = e.getValue().getAsString();
            if (path.endsWith("?")) {
                path = path.substring(0, path.length() - 1);
            }
            routes.put(path, e.getKey());
        }
        if (settings.has("game_biz")) {
            gameBizs.add(settings.get("game_biz").getAsString());
        }
        for (Map.Entry<String, JsonElement> biz : settings.getAsJsonObject("apps").entrySet()) {
            gameBizs.add(biz.getKey());
            for (Map.Entry<String, JsonElement> env : biz.getValue().getAsJsonObject().entrySet()) {
                JsonObject app = env.getValue().getAsJsonObject();
                appKeys.put(app.get("app_id").getAsString(), app.get("app_key").getAsString());
            }
        }
        Map<String, Object> appsFlyer = new LinkedHashMap<>();
        appsFlyer.put("enabled", true);
        appsFlyer.put("device_blacklist", "[]");
        boxConfig.put("appsflyer_config", appsFlyer);
        boxConfig.put("qr_enabled", true);
        boxConfig.put("webview_track", false);
        boxConfig.put("launch_user_agreement_timeout", 2);

        URI domain = URI.create(settings.getAsJsonObject("envs").getAsJsonObject("0").get("sdk_domain").getAsString());
        server = HttpServer.create(new InetSocketAddress(domain.getHost(), domain.getPort()), 16);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on env "0"'s sdk_domain address, or returns the one already running. */
    public static synchronized StandInServer start() {
        if (instance == null) {
            try (Reader reader = Files.newBufferedReader(Paths.get(CONFIG_PATH), StandardCharsets.UTF_8)) {
                instance = new StandInServer(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server could not start", e);
            }
        }
        return instance;
    }

    public void stop() {
        synchronized (StandInServer.class) {
            server.stop(0);
            executor.shutdownNow();
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** The live box config the server answers with; changes apply to the next boxConfig request. */
    public Map<String, Object> boxConfig() {
        return boxConfig;
    }

    public List<JsonObject> reports() {
        return copy(reports);
    }

    public void clearReports() {
        reports.clear();
    }

    /** Deducted order numbers, in deduction order. */
    public List<String> orders() {
        return copy(orders);
    }

    public List<String> confirmedTickets() {
        return copy(confirmedTickets);
    }

    public List<JsonObject> marketingOperations() {
        return copy(marketingOperations);
    }

    private static <T> List<T> copy(Collection<T> synchronizedCollection) {
        synchronized (synchronizedCollection) {
            return new ArrayList<>(synchronizedCollection);
        }
    }

    public synchronized void setAgreementVersion(long major, long minimum) {
        agreementMajor = major;
        agreementMinimum = minimum;
    }

    public void setMarketingAgreementVersion(long version) {
        marketingVersion = version;
    }

    // ---- routing ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String prefix = path.startsWith(PREFIX_OS) ? PREFIX_OS : path.startsWith(PREFIX_CN) ? PREFIX_CN : null;
            if (prefix != null) {
                exchange.getResponseHeaders().set("x-rpc-ma_passport_region", PREFIX_OS.equals(prefix) ? "os" : "cn");
            }
            String id = prefix == null ? null : routeId(path.substring(prefix.length()));
            byte[] raw = exchange.getRequestBody().readAllBytes();
            if (id == null || !ANSWERED.contains(id)) {
                send(exchange, 404, reply(-1, "not found", null));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, reply(-1, "method not allowed", null));
                return;
            }
            JsonObject answer;
            try {
                JsonElement body = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (!body.isJsonObject()) {
                    throw new Reject("bad json: body must be an object");
                }
                answer = reply(0, "OK", dispatch(id, body.getAsJsonObject()));
            } catch (JsonParseException e) {
                answer = reply(-1, "bad json: " + e.getMessage(), null);
            } catch (Reject e) {
                answer = reply(-1, e.getMessage(), null);
            }
            send(exchange, 200, answer);
        } catch (RuntimeException e) {
            send(exchange, 500, reply(-1, "server error: " + e, null));
        } finally {
            exchange.close();
        }
    }

    private String routeId(String rest) {
        String id = routes.get(rest);
        if (id != null) {
            return id;
        }
        int slash = rest.indexOf('/');
        if (slash > 0 && gameBizs.contains(rest.substring(0, slash))) {
            String tail = rest.substring(slash);
            if (tail.equals(CASHIER + "deduct")) {
                return "cashierDeduct";
            }
            if (tail.equals(CASHIER + "checkOrder")) {
                return "cashierCheckOrder";
            }
        }
        return null;
    }

    private JsonElement dispatch(String id, JsonObject body) {
        switch (id) {
            case "boxConfig":
                need(body, "game_biz");
                synchronized (boxConfig) {
                    return gson.toJsonTree(boxConfig);
                }
            case "logReport":
                reports.add(body.deepCopy());
                return new JsonObject();
            case "loginVerify":
                return loginVerify(body);
            case "cashierDeduct":
                return deduct(body);
            case "cashierCheckOrder":
                return checkOrder(body);
            case "channelCashierVerify":
                return cashierVerify(body);
            case "qrConfirm":
                return qrConfirm(body);
            case "cookieToken":
                checkToken(need(body, "uid"), need(body, "token"));
                return json("cookie_token", UUID.randomUUID().toString());
            case "uaCompare":
                return uaCompare(body);
            case "marketingAgreementInfo":
                return marketingInfo(body);
            case "marketingAgreementOperate":
                return marketingOperate(body);
            default:
                throw new IllegalStateException("no handler for " + id);
        }
    }

    // ---- handlers ----

    private JsonElement loginVerify(JsonObject body) {
        // "data" is an object; a JSON text of one is taken too.
        JsonElement raw = body.get("data");
        if (raw != null && raw.isJsonPrimitive()) {
            raw = JsonParser.parseString(raw.getAsString());
        }
        if (raw == null || !raw.isJsonObject()) {
            throw new Reject("missing data");
        }
        JsonObject data = raw.getAsJsonObject();
        String openid = need(data, "openid");
        need(data, "openkey");
        String openId = openIds.computeIfAbsent(str(data, "platform") + ":" + openid,
                k -> String.valueOf(nextOpenId.getAndIncrement()));
        String token = UUID.randomUUID().toString();
        tokens.put(token, openId);
        return json("open_id", openId, "combo_token", token, "account_type", 1, "data", "{\"guest\":false}");
    }

    private JsonElement deduct(JsonObject body) {
        String orderNo = need(body, "order_no");
        JsonObject who = needObject(body, "who");
        checkToken(need(who, "account"), need(who, "token"));
        if (!orders.add(orderNo)) {
            throw new Reject("order already deducted: " + orderNo);
        }
        return json("order_no", orderNo);
    }

    private JsonElement checkOrder(JsonObject body) {
        String orderNo = need(body, "order_no");
        JsonObject who = needObject(body, "who");
        checkToken(need(who, "account"), need(who, "token"));
        return json("order_no", orderNo, "status", orders.contains(orderNo) ? 900 : 1);
    }

    private JsonElement cashierVerify(JsonObject body) {
        String receipt = need(body, "receipt");
        String appKey = appKeys.get(need(body, "app_id"));
        if (appKey == null) {
            throw new Reject("unknown app_id");
        }
        String sent = need(body, "sign");
        TreeMap<String, String> fields = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (e.getKey().equals("sign") || e.getKey().equals("pay_plat") || e.getValue().isJsonNull()) {
                continue;
            }
            JsonElement v = e.getValue();
            fields.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        StringJoiner text = new StringJoiner("&");
        fields.forEach((k, v) -> text.add(k + "=" + v));
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            expected = HexFormat.of().formatHex(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), sent.getBytes(StandardCharsets.UTF_8))) {
            throw new Reject("sign mismatch");
        }
        return json("txids", List.of(sha256Hex(receipt).substring(0, 16)));
    }

    private JsonElement qrConfirm(JsonObject body) {
        String ticket = need(body, "ticket");
        checkToken(need(body, "uid"), need(body, "token"));
        confirmedTickets.add(ticket);
        return json("ticket", ticket);
    }

    private JsonElement uaCompare(JsonObject body) {
        long major = number(body, "major");
        long minimum = number(body, "minimum");
        long heldMajor;
        long heldMinimum;
        synchronized (this) {
            heldMajor = agreementMajor;
            heldMinimum = agreementMinimum;
        }
        return json("modified", heldMajor != major || heldMinimum != minimum, "user_agreement",
                json("major", heldMajor, "minimum", heldMinimum, "language", str(body, "language")));
    }

    private JsonElement marketingInfo(JsonObject body) {
        String uid = need(body, "uid");
        long version = marketingVersion;
        boolean operated = marketingOperations().stream()
                .anyMatch(op -> uid.equals(str(op, "uid")) && number(op, "agreement_version") == version);
        return json("agreements", List.of(json("agreement_id", MARKETING_AGREEMENT_ID, "agreement_version", version,
                "reason", operated ? "NO_CHANGE" : "NEW_AGREEMENT")));
    }

    private JsonElement marketingOperate(JsonObject body) {
        if (number(body, "agreement_id") != MARKETING_AGREEMENT_ID) {
            throw new Reject("unknown agreement_id");
        }
        long version = number(body, "agreement_version");
        if (version < 1 || version > marketingVersion) {
            throw new Reject("unknown agreement_version");
        }
        String operation = need(body, "operation");
        if (!operation.equals("ACCEPT") && !operation.equals("DENY")) {
            throw new Reject("operation must be ACCEPT or DENY");
        }
        checkToken(need(body, "uid"), need(body, "token"));
        marketingOperations.add(body.deepCopy());
        return new JsonObject();
    }

    // ---- helpers ----

    /** The token must have been issued by loginVerify to this open id. */
    private void checkToken(String openId, String token) {
        if (!openId.equals(tokens.get(token))) {
            throw new Reject("invalid token");
        }
    }

    /** A non-empty primitive field as text; otherwise the request is refused. */
    private static String need(JsonObject o, String key) {
        String value = str(o, key);
        if (value.isEmpty()) {
            throw new Reject("missing " + key);
        }
        return value;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static JsonObject needObject(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonObject()) {
            throw new Reject("missing " + key);
        }
        return e.getAsJsonObject();
    }

    private static long number(JsonObject o, String key) {
        String text = need(o, key);
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new Reject("bad " + key + ": " + text);
        }
    }

    /** An object from key/value pairs; values go through Gson (JsonElements are kept as they are). */
    private JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : gson.toJsonTree(v));
        }
        return o;
    }

    private static JsonObject reply(int retcode, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("retcode", retcode);
        o.addProperty("message", message);
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    private void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("x-trace-id", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
