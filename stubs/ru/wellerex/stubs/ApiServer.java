/*
 * Stand-in for the app.example server, which can't be had on these machines. Written from the
 * app's callers alone: only the endpoints and fields the app calls. The bank catalogue, merchants
 * and the published app version come from stubs/api-data.json; users, sessions, cards and
 * purchases live in memory. start() serves it on a free port of 127.0.0.1 and routes every
 * https://app.example/... URL of this JVM there; any other https host is refused.
 */
package ru.wellerex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {

    private static ApiServer running;

    /** Events posted to /api/metrics, as "name data"; written by the server thread, read by others. */
    public static final List<String> metrics = new CopyOnWriteArrayList<>();

    private final JSONObject data;
    private JSONObject version;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final HttpServer server;

    /** While set, app.example is unreachable, as without a network. */
    public volatile boolean offline;

    private static final class User {
        String password, name, email;
        final List<JSONObject> cards = new ArrayList<>();
        final List<JSONObject> purchases = new ArrayList<>();
    }

    private static final class Reply extends Exception {
        final int code;
        Reply(int code, String error) { super(error); this.code = code; }
    }

    private ApiServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "api-data.json")), StandardCharsets.UTF_8));
        version = data.getJSONObject("version");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per JVM and routes https://app.example there. */
    public static synchronized ApiServer start() throws Exception {
        if (running != null) return running;
        running = new ApiServer();
        int port = running.server.getAddress().getPort();
        int closedPort;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        URLStreamHandler https = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String host = u.getHost();
                if (!host.equals("app.example") && !host.endsWith(".app.example")) {
                    throw new IOException("no network here: " + host);
                }
                // Android's own HTTP stack, as on a device (its header names are case-insensitive).
                // While offline, connections go to a closed port and fail as an unreachable host does.
                int target = running.offline ? closedPort : port;
                // The request goes out as plain HTTP to the loopback port, so no TLS handshake or
                // certificate check takes place, unlike a real https connection to app.example.
                // The path and query of the https URL are carried over unchanged.
                return new URL(null, "http://127.0.0.1:" + target + u.getFile(), new com.android.okhttp.HttpHandler()).openConnection();
            }
        };
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? https : null);
        System.out.println("app.example replacement on 127.0.0.1:" + port);
        return running;
    }

    /** Publishes an app version for /app-version.json; null publishes none (404). */
    public synchronized void publish(Integer versionCode) throws Exception {
        version = versionCode == null ? null
                : new JSONObject().put("versionCode", versionCode).put("url", "https://app.example/api/app.apk");
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String cookie = null;
        String out;
        try {
            synchronized (this) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
                if (route.equals("POST /api/auth/register") || route.equals("POST /api/auth/login")) {
                    User user = route.endsWith("register") ? register(in) : login(in);
                    String token = UUID.randomUUID().toString();
                    sessions.put(token, user.email);
                    cookie = "session=" + token + "; Path=/";
                    out = account(user).toString();
                } else {
                    out = route(route, in, ex).toString();
                }
            }
        } catch (Reply r) {
            code = r.code;
            out = "{\"error\":" + JSONObject.quote(r.getMessage()) + "}";
        } catch (Exception e) {
            code = 400;
            out = "{\"error\":\"Неверный запрос\"}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", cookie);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JSONObject route(String route, JSONObject in, HttpExchange ex) throws Exception {
        switch (route) {
            case "GET /app-version.json":
                if (version == null) throw new Reply(404, "Версия не опубликована");
                return version;
            case "POST /api/metrics":
                String event = in.optString("event") + " " + in.opt("data");
                metrics.add(event);
                System.out.println("metrics: " + event);
                return new JSONObject().put("ok", true);
            case "GET /api/banks":
                return new JSONObject().put("banks", data.getJSONArray("banks"));
            case "GET /api/geo/merchants":
                return new JSONObject().put("merchants", nearby(query(ex)));
            default:
                break;
        }
        User user = session(ex);
        switch (route) {
            case "POST /api/auth/logout":
                sessions.remove(token(ex));
                return new JSONObject().put("ok", true);
            case "GET /api/account":
                return account(user);
            case "GET /api/cards":
                JSONArray cards = new JSONArray();
                for (JSONObject card : user.cards) cards.put(withLimits(user, card));
                return new JSONObject().put("cards", cards);
            case "POST /api/cards":
                return new JSONObject().put("card", addCard(user, in));
            case "POST /api/recommend":
                checkPurchase(in);
                JSONObject best = best(user, in.getString("category"), in.getDouble("amount"));
                return best == null ? new JSONObject() : new JSONObject().put("best", best);
            case "POST /api/purchases":
                return new JSONObject().put("purchase", addPurchase(user, in));
            case "GET /api/purchases":
                return new JSONObject().put("purchases", new JSONArray(user.purchases));
            case "GET /api/report":
                return report(user);
            default:
                throw new Reply(404, "Не найдено");
        }
    }

    private User register(JSONObject in) throws Exception {
        String email = in.optString("email").trim().toLowerCase();
        String password = in.optString("password");
        if (email.isEmpty() || password.isEmpty()) throw new Reply(400, "Укажите email и пароль");
        if (users.containsKey(email)) throw new Reply(409, "Такой email уже зарегистрирован");
        User user = new User();
        user.email = email;
        user.password = password;
        user.name = in.optString("name");
        users.put(email, user);
        return user;
    }

    private User login(JSONObject in) throws Exception {
        User user = users.get(in.optString("email").trim().toLowerCase());
        if (user == null || !user.password.equals(in.optString("password"))) {
            throw new Reply(401, "Неверный email или пароль");
        }
        return user;
    }

    private static String token(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        for (String part : header == null ? new String[0] : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("session")) return kv[1];
        }
        return null;
    }

    private User session(HttpExchange ex) throws Exception {
        String email = sessions.get(token(ex));
        if (email == null) throw new Reply(401, "Войдите в аккаунт");
        return users.get(email);
    }

    private static JSONObject account(User user) throws Exception {
        JSONObject u = new JSONObject().put("name", user.name).put("email", user.email).put("phone", "");
        JSONObject stats = new JSONObject().put("cards", user.cards.size()).put("purchases", user.purchases.size());
        return new JSONObject().put("user", u).put("stats", stats);
    }

    private JSONObject addCard(User user, JSONObject in) throws Exception {
        JSONArray banks = data.getJSONArray("banks");
        for (int i = 0; i < banks.length(); i++) {
            JSONObject bank = banks.getJSONObject(i);
            if (!bank.getString("id").equals(in.optString("bankId"))) continue;
            JSONArray products = bank.getJSONArray("products");
            for (int j = 0; j < products.length(); j++) {
                JSONObject product = products.getJSONObject(j);
                if (!product.getString("id").equals(in.optString("productId"))) continue;
                JSONObject card = new JSONObject().put("id", String.valueOf(user.cards.size() + 1))
                        .put("product_name", product.getString("name")).put("bank_name", bank.getString("name"))
                        .put("conditions", product.getJSONArray("conditions"));
                user.cards.add(card);
                return withLimits(user, card);
            }
        }
        throw new Reply(404, "Нет такой карты");
    }

    /** The card as the app reads it: each condition's limitLeft is its limit less the cashback used. */
    private static JSONObject withLimits(User user, JSONObject card) throws Exception {
        JSONArray conditions = new JSONArray();
        JSONArray source = card.getJSONArray("conditions");
        for (int i = 0; i < source.length(); i++) {
            JSONObject c = source.getJSONObject(i);
            Object left = JSONObject.NULL;
            if (c.has("limit")) {
                double used = 0;
                for (JSONObject p : user.purchases) {
                    if (p.getString("card_id").equals(card.getString("id"))
                            && p.getString("category").equalsIgnoreCase(c.getString("category"))) {
                        used += p.getDouble("expected_cashback");
                    }
                }
                left = Math.max(0, c.getDouble("limit") - used);
            }
            conditions.put(new JSONObject().put("category", c.getString("category"))
                    .put("percent", c.getDouble("percent")).put("limitLeft", left));
        }
        return new JSONObject().put("id", card.getString("id")).put("product_name", card.getString("product_name"))
                .put("bank_name", card.getString("bank_name")).put("conditions", conditions);
    }

    private static void checkPurchase(JSONObject in) throws Exception {
        if (in.optString("category").trim().isEmpty()) throw new Reply(400, "Укажите категорию");
        if (in.optDouble("amount", 0) <= 0) throw new Reply(400, "Укажите сумму");
    }

    /** The user's card with the highest percent on the category, limit left above zero. */
    private static JSONObject best(User user, String category, double amount) throws Exception {
        JSONObject best = null;
        for (JSONObject stored : user.cards) {
            JSONObject card = withLimits(user, stored);
            JSONArray conditions = card.getJSONArray("conditions");
            for (int i = 0; i < conditions.length(); i++) {
                JSONObject c = conditions.getJSONObject(i);
                boolean spent = !c.isNull("limitLeft") && c.getDouble("limitLeft") <= 0;
                if (spent || !c.getString("category").equalsIgnoreCase(category.trim())) continue;
                if (best != null && best.getDouble("percent") >= c.getDouble("percent")) continue;
                double cashback = amount * c.getDouble("percent") / 100;
                if (!c.isNull("limitLeft")) cashback = Math.min(cashback, c.getDouble("limitLeft"));
                best = new JSONObject().put("card", card).put("cashback", cashback).put("percent", c.getDouble("percent"));
            }
        }
        return best;
    }

    private static JSONObject addPurchase(User user, JSONObject in) throws Exception {
        checkPurchase(in);
        String category = in.getString("category").trim();
        double amount = in.getDouble("amount");
        JSONObject best = best(user, category, amount);
        JSONObject card = best == null ? new JSONObject() : best.getJSONObject("card");
        JSONObject purchase = new JSONObject().put("merchant", in.optString("merchant"))
                .put("category", category).put("amount", amount)
                .put("expected_cashback", best == null ? 0 : best.getDouble("cashback"))
                .put("card_id", card.optString("id")).put("card_name", card.optString("product_name"))
                .put("bank_name", card.optString("bank_name")).put("month", YearMonth.now().toString());
        user.purchases.add(purchase);
        return purchase;
    }

    private static JSONObject report(User user) throws Exception {
        String month = YearMonth.now().toString();
        double spent = 0, cashback = 0;
        int n = 0;
        for (JSONObject p : user.purchases) {
            if (!p.getString("month").equals(month)) continue;
            spent += p.getDouble("amount");
            cashback += p.getDouble("expected_cashback");
            n++;
        }
        return new JSONObject().put("month", month)
                .put("total", new JSONObject().put("spent", spent).put("cashback", cashback).put("n", n));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getQuery();
        if (raw != null) {
            for (String part : raw.split("&")) {
                String[] kv = part.split("=", 2);
                q.put(kv[0], kv.length == 2 ? kv[1] : "");
            }
        }
        return q;
    }

    private JSONArray nearby(Map<String, String> q) throws Exception {
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("lon"));
        double radius = Double.parseDouble(q.getOrDefault("radius", "8000"));
        JSONArray all = data.getJSONArray("merchants");
        JSONArray near = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (meters(lat, lon, m.getDouble("lat"), m.getDouble("lon")) <= radius) near.put(m);
        }
        return near;
    }

    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000.0 * Math.asin(Math.sqrt(a));
    }
}
