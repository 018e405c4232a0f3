// Replacement for the app's backend API (the real one cannot be reached here): a small HTTP server on
// 127.0.0.1 doing the work of the calls in ApiService, with its state in memory and its servers,
// plans and demo account from backend-data.json. Purchases are checked with Google Play, a billing
// service that is not rebuilt: they are refused unless a test's own call accepts them.
package com.valtavo.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {
    static final String PREFIX = "/api/v2.0/";
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}");

    /** A client account: traffic, subscription, e-mail login and VPN credentials. */
    public static class Client {
        public long bytesUsed;
        public long bytesTotal;
        public boolean premium;
        public String expiryDate = "";
        public String email;
        public String password;
        public final String vpnUser = "u" + UUID.randomUUID().toString().substring(0, 8);
        public final String vpnPassword = UUID.randomUUID().toString();
    }

    /** A device: its uuid, its current token and the account it uses. */
    public static class Device {
        public final String uuid;
        public String token;
        public Client client;

        Device(String uuid) {
            this.uuid = uuid;
        }
    }

    final JsonObject data;
    final Map<String, Device> devicesByUuid = new ConcurrentHashMap<>();
    final Map<String, Device> devicesByToken = new ConcurrentHashMap<>();
    final Map<String, Client> accounts = new ConcurrentHashMap<>();
    final Map<String, Integer> calls = new ConcurrentHashMap<>();
    volatile boolean acceptPurchases = false;
    HttpServer server;

    public BackendServer() {
        InputStream in = BackendServer.class.getResourceAsStream("/backend-data.json");
        data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            Client client = new Client();
            client.email = a.get("email").getAsString();
            client.password = a.get("password").getAsString();
            client.premium = a.get("premium").getAsBoolean();
            client.bytesTotal = a.get("bytes_total").getAsLong();
            accounts.put(client.email, client);
        }
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public BackendServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL the app's "api.url" setting takes. */
    public String apiUrl() {
        return "http://127.0.0.1:" + port() + PREFIX;
    }

    /** For tests only: Google Play confirms every purchase from now on. */
    public void acceptPurchases(boolean accept) {
        acceptPurchases = accept;
    }

    public Device device(String uuid) {
        return devicesByUuid.get(uuid);
    }

    public int calls(String path) {
        return calls.getOrDefault(path, 0);
    }

    /** Forgets every device and token, as a restarted server would. */
    public void reset() {
        devicesByUuid.clear();
        devicesByToken.clear();
        calls.clear();
        acceptPurchases = false;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/flags/")) {
                String country = path.substring(7).replace(".png", "");
                send(ex, 200, "image/png", flag(country));
                return;
            }
            if (!path.startsWith(PREFIX)) {
                error(ex, 404, "Not found");
                return;
            }
            path = path.substring(PREFIX.length());
            calls.merge(path, 1, Integer::sum);
            Map<String, String> form = form(ex);
            if (path.equals("auth")) {
                auth(ex, form.get("uuid"));
                return;
            }
            Device device = devicesByToken.get(String.valueOf(ex.getRequestHeaders().getFirst("token")));
            if (device == null) {
                error(ex, 401, "Incorrect session token");
                return;
            }
            route(ex, path, device, form);
        } catch (RuntimeException e) {
            error(ex, 500, "Server error: " + e);
        }
    }

    void route(HttpExchange ex, String path, Device device, Map<String, String> form) throws IOException {
        Client client = device.client;
        switch (path) {
            case "client/info":
                json(ex, 200, clientInfo(client));
                break;
            case "network":
                json(ex, 200, network());
                break;
            case "plans": {
                JsonObject plans = new JsonObject();
                plans.add("plans", data.getAsJsonArray("plans"));
                plans.addProperty("active_devices", activeDevices(client));
                json(ex, 200, plans);
                break;
            }
            case "client/access": {
                JsonObject access = new JsonObject();
                access.addProperty("username", client.vpnUser);
                access.addProperty("password", client.vpnPassword);
                json(ex, 200, access);
                break;
            }
            case "client/disconnect":
                json(ex, 200, status("ok"));
                break;
            case "client/assoc_mail":
                associateMail(ex, client, form.get("email"));
                break;
            case "client/validate": {
                Client account = accounts.get(String.valueOf(form.get("email")));
                if (account == null || !account.password.equals(form.get("password"))) {
                    error(ex, 403, "Wrong e-mail or password");
                } else {
                    device.client = account;
                    json(ex, 200, clientInfo(account));
                }
                break;
            }
            case "client/buy":
                if (!acceptPurchases) {
                    error(ex, 402, "The purchase is not confirmed by Google Play");
                } else {
                    client.premium = true;
                    client.expiryDate = "2099-01-01";
                    json(ex, 200, status("ok"));
                }
                break;
            case "client/verify_subscription":
                json(ex, 200, status(acceptPurchases ? "ok" : "unpaid"));
                break;
            default:
                error(ex, 404, "Not found");
        }
    }

    void auth(HttpExchange ex, String uuid) throws IOException {
        if (uuid == null || uuid.isEmpty()) {
            error(ex, 400, "uuid is required");
            return;
        }
        Device device = devicesByUuid.computeIfAbsent(uuid, u -> {
            Device d = new Device(u);
            d.client = new Client();
            d.client.bytesTotal = data.get("free_bytes_total").getAsLong();
            d.client.email = u + "@vpn-backend.example";
            return d;
        });
        if (device.token != null) {
            devicesByToken.remove(device.token);
        }
        device.token = UUID.randomUUID().toString();
        devicesByToken.put(device.token, device);
        JsonObject reply = new JsonObject();
        reply.addProperty("authToken", device.token);
        json(ex, 200, reply);
    }

    void associateMail(HttpExchange ex, Client client, String email) throws IOException {
        if (email == null || !EMAIL.matcher(email).matches()) {
            error(ex, 400, "Invalid e-mail address");
            return;
        }
        if (client.email != null) {
            accounts.remove(client.email);
        }
        client.email = email;
        client.password = UUID.randomUUID().toString().substring(0, 10);
        accounts.put(email, client);
        System.out.println("[backend] mail to " + email + ": your password is " + client.password);
        json(ex, 200, status("ok"));
    }

    int activeDevices(Client client) {
        int count = 0;
        for (Device d : devicesByUuid.values()) {
            if (d.client == client) count++;
        }
        return count;
    }

    JsonObject clientInfo(Client client) {
        JsonObject info = new JsonObject();
        info.addProperty("bytes_used", client.bytesUsed);
        info.addProperty("bytes_total", client.bytesTotal);
        info.addProperty("premium", client.premium);
        info.addProperty("expiry_date", client.expiryDate);
        info.addProperty("email", client.email);
        return info;
    }

    JsonObject network() {
        JsonArray servers = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("servers")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            s.remove("color");
            s.addProperty("flagIconLarge", "http://127.0.0.1:" + port() + "/flags/" + s.get("country").getAsString() + ".png");
            servers.add(s);
        }
        JsonObject network = new JsonObject();
        network.add("servers", servers);
        return network;
    }

    static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", true);
        o.addProperty("message", message);
        json(ex, code, o);
    }

    static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 24x16 PNG in the country's colour from the data file. */
    byte[] flag(String country) throws IOException {
        int rgb = 0x808080;
        for (JsonElement e : data.getAsJsonArray("servers")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("country").getAsString().equals(country)) {
                rgb = Integer.parseInt(s.get("color").getAsString().substring(1), 16);
            }
        }
        int w = 24, h = 16;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            raw.writeTo(z);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(intBytes(content.length));
        out.write(t);
        out.write(content);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(content);
        out.write(intBytes((int) crc.getValue()));
    }

    static byte[] intBytes(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** Runs the server alone: java ... BackendServer [port]. */
    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend replacement serving " + backend.apiUrl());
    }
}
