/*
 * A stand-in for the aMember Pro server, which can't be had here: it answers what AmemberProService sends, from what it
 * holds in memory, on the localhost port of the library's URL resources. It is a billing stand-in: nobody is subscribed
 * unless a test's own call subscribes them, and every charge is recorded and answered unpaid.
 */
package amember;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AmemberServer {

    /** The port of the library's URL resources. */
    public static final int PORT = 18089;

    /** The catalogue: aMember product id and the store SKU that it sells. */
    public static final Map<Integer, String> PRODUCTS = Map.of(1, "magazine.monthly", 2, "magazine.yearly");

    private static class User {
        String login;
        String pass;
        boolean subscribed;
        List<String> publications = new ArrayList<>();
        List<String> editions = new ArrayList<>();
        boolean earlyAccess;
        int ttl;
        int deviceLimit = 3;
        final Set<String> udids = new HashSet<>();
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Set<String> registrationTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, User> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, User> refreshTokens = new ConcurrentHashMap<>();

    /** Each request as "METHOD path body", in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The product id of each invoice; invoice n is at index n - 1. */
    public final List<Integer> invoicedProducts = new CopyOnWriteArrayList<>();
    /** The purchase token that each invoice was charged with, by invoice id. */
    public final Map<Integer, String> chargeTokens = new ConcurrentHashMap<>();

    private final HttpServer server;

    private AmemberServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
    }

    public static AmemberServer start() throws IOException {
        AmemberServer amember = new AmemberServer();
        amember.server.start();
        return amember;
    }

    public void stop() {
        server.stop(0);
    }

    public void addUser(String login, String pass) {
        User user = new User();
        user.login = login;
        user.pass = pass;
        users.put(login, user);
    }

    public void subscribe(String login, List<String> publications, List<String> editions, boolean earlyAccess, int ttlMinutes) {
        User user = users.get(login);
        user.subscribed = true;
        user.publications = publications;
        user.editions = editions;
        user.earlyAccess = earlyAccess;
        user.ttl = ttlMinutes;
    }

    public void setDeviceLimit(String login, int limit) {
        users.get(login).deviceLimit = limit;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        requests.add(exchange.getRequestMethod() + " " + path + " " + body);
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        bearer = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : "";
        int status;
        JSONObject answer;
        try {
            if (path.startsWith("/api/access/")) {
                String token = UUID.randomUUID().toString();
                registrationTokens.add(token);
                status = 200;
                answer = new JSONObject().put("AccessToken", token);
            } else if (path.equals("/amember/api/users")) {
                status = register(registrationTokens.contains(bearer), form(body), answer = new JSONObject());
            } else if (path.equals("/api/login")) {
                status = 200;
                answer = login(new JSONObject(body));
            } else if (!accessTokens.containsKey(bearer)) {
                status = 401;
                answer = new JSONObject().put("message", "Invalid access token");
            } else if (path.equals("/amember/api2/products")) {
                JSONArray data = new JSONArray();
                for (Map.Entry<Integer, String> product : PRODUCTS.entrySet()) {
                    data.put(new JSONObject().put("product_id", product.getKey()).put("title", product.getValue()));
                }
                status = 200;
                answer = new JSONObject().put("data", data);
            } else if (path.equals("/amember/api2/user/invoice")) {
                String productId = form(body).getOrDefault("products[0][product_id]", "");
                if (productId.matches("\\d+") && PRODUCTS.containsKey(Integer.parseInt(productId))) {
                    invoicedProducts.add(Integer.parseInt(productId));
                    status = 200;
                    answer = new JSONObject().put("data", new JSONObject().put("invoice_id", invoicedProducts.size()));
                } else {
                    status = 400;
                    answer = new JSONObject().put("message", "Unknown product");
                }
            } else if (path.matches("/amember/api2/user/invoice/\\d+/charge")) {
                int invoiceId = Integer.parseInt(path.split("/")[5]);
                if (invoiceId < 1 || invoiceId > invoicedProducts.size()) {
                    status = 404;
                    answer = new JSONObject().put("message", "Unknown invoice");
                } else {
                    chargeTokens.put(invoiceId, form(body).getOrDefault("token", ""));
                    status = 402;
                    answer = new JSONObject().put("message", "Payment not completed");
                }
            } else {
                status = 404;
                answer = new JSONObject().put("message", "Not found");
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int register(boolean knownToken, Map<String, String> fields, JSONObject answer) throws JSONException {
        if (!knownToken) {
            answer.put("message", "Invalid access token");
            return 401;
        }
        JSONObject hint = new JSONObject();
        for (String field : new String[]{"login", "pass", "email"}) {
            if (fields.getOrDefault(field, "").isEmpty()) {hint.put(field, "The field " + field + " is required");}
        }
        if (hint.length() == 0 && users.containsKey(fields.get("login"))) {
            hint.put("login", "Username " + fields.get("login") + " is already taken");
            answer.put("message", "Conflict").put("hint", hint);
            return 409;
        }
        if (hint.length() > 0) {
            answer.put("message", "Invalid fields").put("hint", hint);
            return 400;
        }
        addUser(fields.get("login"), fields.get("pass"));
        answer.put("login", fields.get("login"));
        return 201;
    }

    private JSONObject login(JSONObject request) throws JSONException {
        User user;
        if (request.has("token")) {
            user = refreshTokens.get(request.getString("token"));
        } else {
            user = users.get(request.optString("username"));
            if (user != null && !user.pass.equals(request.optString("password"))) {user = null;}
        }
        JSONObject answer = new JSONObject().put("access", false);
        if (user == null) {return answer;}
        String udid = request.optString("udid");
        if (!user.udids.contains(udid) && user.udids.size() >= user.deviceLimit) {
            return answer.put("errorMessage", "Device limit exceeded");
        }
        user.udids.add(udid);
        if (!user.subscribed) {
            return answer.put("errorMessage", "No active subscription");
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        return answer.put("access", true)
                .put("publications", new JSONArray(user.publications))
                .put("editions", new JSONArray(user.editions))
                .put("userID", user.login)
                .put("token", access)
                .put("refreshToken", refresh)
                .put("ttl", user.ttl)
                .put("earlyAccess", user.earlyAccess);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {continue;}
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }
}
