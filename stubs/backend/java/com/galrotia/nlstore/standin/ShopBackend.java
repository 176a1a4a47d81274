// Stand-in for the shop's backend, for tests and the start command: an HTTPS server at the app's own
// host names (mapped to 127.0.0.1 by stubs/backend/hosts) that answers the endpoints of NLApi from the
// data files in stubs/backend/data. The shop's real backend can't be had.
package com.galrotia.nlstore.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The shop's backend as the app sees it: HTTPS on the address the hosts file gives www.shop.example, port 443,
 * with the certificate in stand_in.keystore, data from the folder stand_in.data. One handler routes on
 * the Host header, the method and the path; {@link ShopData} holds the data and the sessions and does
 * the work. Unknown routes answer 404. The user is the one of the {@code sessionid} cookie (the app
 * sends all its cookies to every host) or, on ng.shop.example, of the {@code Authorization: token ...}
 * header.
 */
public final class ShopBackend implements AutoCloseable {

    /** "METHOD host path?query" of each request served, in arrival order (path and query decoded). */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** "phone: text" of each SMS the backend sent (restore codes, new passwords, registrations, a client's code), in order. */
    public final List<String> sms = new CopyOnWriteArrayList<>();

    private static final String BASE = "/catalog/mobileapp/";
    private static final String V1 = "/api/catalog3/v1/";
    private static final Pattern MY_ORDER = Pattern.compile("my-orders/(order|invoice)/(\\d+)/");
    private static final Pattern TEMPLATE = Pattern.compile("template/(\\d+)/");
    private static final Pattern SHARE_CART = Pattern.compile("/share-cart/([^/]+)/");
    private static final Pattern NG_BANNERS = Pattern.compile("/ru/api/store/city/(\\d+)/banners/");
    private static final Pattern CONTACTS_REGION = Pattern.compile("contacts/regions/(\\d+)/");
    private static final Pattern BAA_PROGRAM = Pattern.compile("/ru/api/baa/program/([^/]+)/");
    private static final Pattern CLIENT = Pattern.compile("client/([^/]+)/");
    private static final Pattern REVIEW = Pattern.compile("/api/reviews/(service|product)_review/(\\d+)/");

    private final HttpsServer server;
    private final ExecutorService pool;
    private final ShopData data;
    private final ContactsData contacts;
    private final BaaData baa;
    private final OfficeClients office_clients;
    private final Accounts accounts;
    private final CheckScanData check_scan;
    private final Reviews reviews;
    private final Office office;
    private final CatalogExtras extras;

    private ShopBackend(HttpsServer server, ExecutorService pool, ShopData data) throws IOException {
        this.server = server;
        this.pool = pool;
        this.data = data;
        this.contacts = new ContactsData(data);
        this.baa = new BaaData(data);
        this.office_clients = new OfficeClients(data, sms);
        this.accounts = new Accounts(data, sms, office_clients);
        this.check_scan = new CheckScanData(data.dir.resolve("checkscan"));
        this.reviews = new Reviews(data);
        this.office = new Office(data);
        this.extras = new CatalogExtras(data);
    }

    public static ShopBackend start() {
        int port = 443;
        String data_dir = System.getProperty("stand_in.data");
        String keystore = System.getProperty("stand_in.keystore");
        if (data_dir == null || keystore == null)
            throw new IllegalStateException("stand_in.data and stand_in.keystore must be set");
        try {
            ShopData data = new ShopData(Path.of(data_dir));

            char[] password = "stand-in".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(keystore))) {
                store.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("www.shop.example"), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stand-in backend");
                t.setDaemon(true);
                return t;
            });
            ShopBackend backend = new ShopBackend(server, pool, data);
            server.createContext("/", backend::handle);
            server.setExecutor(pool);
            server.start();
            return backend;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("the backend stand-in did not start: " + e, e);
        }
    }

    /** The X-Timestamp that products.json is served with from now on. */
    public void set_catalog_timestamp(String ts) {
        data.catalog_timestamp = ts;
    }

    @Override
    public void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ------------------------------------------------------------------ HTTP

    /** One request as the routes read it. */
    record Request(String method, String host, String path, Map<String, List<String>> query, byte[] body,
                   Map<String, String> cookies, String authorization, String remote) {

        String q(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> qs(String name) {
            return query.getOrDefault(name, List.of());
        }

        JsonObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return new JsonObject();
            JsonElement e = JsonParser.parseString(text);
            if (!e.isJsonObject()) throw new JsonParseException("a JSON object is expected");
            return e.getAsJsonObject();
        }

        Map<String, String> form() {
            Map<String, String> out = new LinkedHashMap<>();
            params(new String(body, StandardCharsets.UTF_8)).forEach((k, v) -> out.put(k, v.get(0)));
            return out;
        }
    }

    /** An answer: status, JSON body (or raw bytes, or none) and extra headers. */
    static final class Reply {
        final int code;
        final JsonElement body;
        final byte[] raw;
        final List<String[]> headers = new ArrayList<>();

        Reply(int code, JsonElement body, byte[] raw) {
            this.code = code;
            this.body = body;
            this.raw = raw;
        }

        static Reply json(int code, JsonElement body) {
            return new Reply(code, body, null);
        }

        static Reply ok(JsonElement body) {
            return json(200, body);
        }

        Reply header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            URI uri = ex.getRequestURI();
            requests.add(method + " " + host + " " + uri.getPath() + (uri.getQuery() == null ? "" : "?" + uri.getQuery()));

            Map<String, String> cookies = new HashMap<>();
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            Request r = new Request(method, host, uri.getPath().replaceAll("/{2,}", "/"), params(uri.getRawQuery()),
                    ex.getRequestBody().readAllBytes(), cookies, ex.getRequestHeaders().getFirst("Authorization"),
                    ex.getRemoteAddress().getAddress().getHostAddress());

            Reply reply;
            try {
                synchronized (data) {
                    reply = route(r);
                }
            } catch (JsonParseException | IllegalStateException | NumberFormatException | UnsupportedOperationException e) {
                reply = Reply.json(400, ShopData.detail("Неверный запрос: " + e.getMessage()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Reply.json(500, ShopData.detail("Ошибка сервера: " + e));
            }
            send(ex, method, reply);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String method, Reply reply) throws IOException {
        Headers headers = ex.getResponseHeaders();
        for (String[] h : reply.headers) headers.add(h[0], h[1]);
        byte[] bytes = reply.raw != null ? reply.raw
                : reply.body != null ? ShopData.GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8) : null;
        if (bytes != null && !headers.containsKey("Content-Type")) headers.set("Content-Type", "application/json; charset=utf-8");
        if (bytes == null || bytes.length == 0 || method.equals("HEAD")) {
            ex.sendResponseHeaders(reply.code, -1);
        } else {
            ex.sendResponseHeaders(reply.code, bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    /** Query or form parameters, each name with its values in order. */
    private static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return out;
    }

    // ------------------------------------------------------------------ routes

    private Reply route(Request r) {
        switch (r.host()) {
            case "www.shop.example":
            case "shop.example":
                return site(r);
            case "ng.shop.example":
                return ng(r);
            case "cdn.shop.example":
                if (r.path().equals("/media/catalog/mobileapp/dev/products.json") && (r.method().equals("GET") || r.method().equals("HEAD")))
                    return data.catalog();
                break;
            case "checkscan.example":
                return check_scan.route(r);
            case "www.shop-host.example":
                return extras.media(r);
        }
        return not_found();
    }

    /** www.shop.example and shop.example: one site. */
    private Reply site(Request r) {
        String m = r.method();
        String p = r.path();
        if (p.equals("/") && m.equals("HEAD")) return data.bootstrap(r);
        Reply extra = extras.site(r);
        if (extra != null) return extra;

        if (p.startsWith(BASE)) {
            String q = p.substring(BASE.length());
            switch (m + " " + q) {
                case "POST login/": return data.login(r);
                case "GET profile/": return data.profile(r);
                case "GET products/": return data.catalog();
                case "GET products-availability/": return data.availability(r);
                case "GET banners": return data.banners();
                case "GET manager-brief/": return data.manager_brief(r);
                case "GET notifications/user-notifications/": return data.notifications(r);
                case "GET notifications/user-notifications-unread-count/": return data.notifications_unread(r);
                case "POST notifications/mark-notification-received/": return data.notification_received(r);
                case "GET available-client-cards/": return office_clients.cards(r);
                case "POST register-cards/": return office_clients.register_cards(r);
                case "POST create-client-step1/": return office_clients.client_step1(r);
                case "POST create-client-step2/": return office_clients.client_step2(r);
                case "POST create-cic/": return office_clients.create_cic(r);
                case "POST registration-init/": return office_clients.registration_init(r);
                case "POST registration-manager/": return office_clients.registration_manager(r);
                case "GET registration-geo-choices/": return accounts.geo_choices();
                case "POST registration/": return accounts.register(r);
            }
            Reply office_reply = office.route(r, q);
            if (office_reply != null) return office_reply;
            Matcher order = MY_ORDER.matcher(q);
            if (m.equals("GET") && order.matches()) return data.order_details(r, order.group(1), Long.parseLong(order.group(2)));
        }

        if (p.startsWith(V1)) {
            String q = p.substring(V1.length());
            switch (m + " " + q) {
                case "GET city/": return data.city_get(r);
                case "POST city/": return data.city_post(r);
                case "GET cart/": return data.cart_get(r);
                case "POST cart/": return data.cart_post(r);
                case "POST delivery-types/":
                case "POST delivery-offices/": return data.delivery_types(r);
                case "POST delivery-variants/": return data.delivery_variants(r);
                case "GET delivery-office-details/": return data.points.details(r, data);
                case "POST validate-order/": return data.order(r, false);
                case "POST create-order/": return data.order(r, true);
                case "GET cart-to-url/": return data.cart_share_create(r);
                case "GET template/": return data.templates(r);
                case "POST template/": return data.template_post(r);
                case "GET contacts/regions/": return contacts.regions();
                case "GET contacts/map-points/": return contacts.map_points();
                case "GET client/": return office_clients.clients(r);
            }
            Matcher client = CLIENT.matcher(q);
            if (client.matches()) {
                if (m.equals("GET")) return office_clients.client(r, client.group(1));
                if (m.equals("PATCH")) return office_clients.client_patch(r, client.group(1));
            }
            Matcher region = CONTACTS_REGION.matcher(q);
            if (m.equals("GET") && region.matches()) return contacts.region(Integer.parseInt(region.group(1)));
            Matcher template = TEMPLATE.matcher(q);
            if (template.matches()) {
                int id = Integer.parseInt(template.group(1));
                if (m.equals("GET")) return data.template_get(r, id);
                if (m.equals("DELETE")) return data.template_delete(r, id);
            }
        }

        if (p.equals("/api/catalog3/device/")) {
            switch (m) {
                case "GET": return data.devices(r);
                case "POST": return data.device_post(r);
                case "DELETE": return data.device_delete(r);
            }
        }
        if (p.equals("/api/managers/registration/city/") && m.equals("GET")) return data.city_search(r.q("term"), null);

        Matcher review = REVIEW.matcher(p);
        if ((m.equals("GET") || m.equals("POST")) && review.matches())
            return reviews.review(r, review.group(1).equals("service"), Long.parseLong(review.group(2)));

        Matcher share = SHARE_CART.matcher(p);
        if (m.equals("GET") && share.matches()) return data.cart_share_get(share.group(1));
        return not_found();
    }

    /** ng.shop.example/ru/api/ (the app's double slashes are folded). */
    private Reply ng(Request r) {
        String m = r.method();
        String p = r.path();
        switch (m + " " + p) {
            case "POST /ru/api/store/login/": return data.ng_login(r);
            case "POST /ru/api/store/login/restore-v2/get-code/": return accounts.get_code(r);
            case "POST /ru/api/store/login/restore-v2/confirm/": return accounts.confirm(r);
            case "GET /ru/api/store/promo/": return extras.promo(r);
            case "GET /ru/api/store/promo/tickets/": return data.promo_tickets(r);
            case "GET /ru/api/store/my-orders/": return data.my_orders(r, false);
            case "GET /ru/api/store/my-orders/archive/": return data.my_orders(r, true);
            case "GET /ru/api/store/my-orders/order-qr/": return data.order_qr(r);
            case "GET /ru/api/baa/answers/": return baa.answers(r);
            case "GET /ru/api/baa/selected-program/": return baa.selected(r);
            case "POST /ru/api/baa/selected-program/": return baa.select(r);
            case "GET /ru/api/store/order/flags/": return OrderFlags.flags(data, r);
        }
        Matcher program = BAA_PROGRAM.matcher(p);
        if (m.equals("GET") && program.matches()) return baa.program(r, program.group(1));
        Matcher banners = NG_BANNERS.matcher(p);
        if (m.equals("GET") && banners.matches()) return data.ng_banners(r, Integer.parseInt(banners.group(1)));
        Reply extra = extras.ng(r);
        return extra != null ? extra : not_found();
    }

    private static Reply not_found() {
        return Reply.json(404, ShopData.detail("Не найдено."));
    }
}
