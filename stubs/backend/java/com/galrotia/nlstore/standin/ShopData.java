// Stand-in for the shop's backend, for tests and the start command: the data files of
// stubs/backend/data, the state the backend keeps (sessions, carts, orders, templates, devices) and
// the work of each endpoint. JSON names are the ones the app's model classes read.
package com.galrotia.nlstore.standin;

import com.galrotia.nlstore.standin.ShopBackend.Reply;
import com.galrotia.nlstore.standin.ShopBackend.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Data and state of the backend stand-in. Every method answers one endpoint; ShopBackend calls them
 * one at a time (it synchronizes on this object).
 */
final class ShopData {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final ZoneId ZONE = ZoneId.of("Europe/Moscow");
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final String NOTIFICATIONS_URL = "https://shop.example/catalog/mobileapp/notifications/user-notifications/?page=";
    /** Orders older than this are in the archive list of the history. */
    private static final int ARCHIVE_DAYS = 90;
    private static final int PAGE_SIZE = 10;
    /** Days until goods "on transfer" reach the city. */
    private static final int TRANSFER_DAYS = 3;
    private static final int TO_OFFICE = 1;
    private static final String REWARD = "Вознаграждение";

    private final SecureRandom random = new SecureRandom();

    private final byte[] catalog_bytes;
    volatile String catalog_timestamp;
    final Map<Integer, JsonObject> products = new LinkedHashMap<>();
    final Path dir;
    private final JsonObject availability;
    private final JsonObject delivery;
    final DeliveryPoints points;
    private final JsonObject content;
    private final JsonObject by_ip;
    final List<JsonObject> cities = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();

    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    private final Map<String, List<int[]>> shared_carts = new HashMap<>();
    private long next_order_id = 1200001;
    private long next_notification_id = 9001;
    private long next_ticket_id = 90001;
    private int next_template_id = 1;

    static final class User {
        final JsonObject raw;
        final String login;
        String password;
        final String ng_name;
        final JsonObject profile;
        final JsonObject brief;
        final List<Long> seed_tickets = new ArrayList<>();
        final List<JsonObject> orders = new ArrayList<>();
        final List<JsonObject> notifications = new ArrayList<>();
        final List<JsonObject> templates = new ArrayList<>();
        final List<JsonObject> devices = new ArrayList<>();
        /** device_id -> the id of the session that registered it */
        final Map<String, String> device_sessions = new HashMap<>();

        User(JsonObject u) {
            raw = u;
            login = str(u, "login");
            password = str(u, "password");
            ng_name = str(u, "ng_name");
            profile = u.getAsJsonObject("profile");
            brief = u.has("manager_brief") ? u.getAsJsonObject("manager_brief") : null;
            for (JsonElement t : array(u, "promo_tickets")) seed_tickets.add(t.getAsLong());
            for (JsonElement o : array(u, "orders")) orders.add(o.getAsJsonObject());
            for (JsonElement n : array(u, "notifications")) {
                JsonObject notification = n.getAsJsonObject().deepCopy();
                notification.addProperty("user_id", str(profile, "id"));
                notifications.add(notification);
            }
        }

        boolean manager() {
            return "manager".equals(str(profile, "usertype"));
        }

        String name() {
            String name = str(profile, "full_name");
            if (name == null && profile.has("client")) name = str(profile.getAsJsonObject("client"), "full_name");
            return name;
        }

        String phone() {
            JsonObject block = profile.has("client") ? profile.getAsJsonObject("client")
                    : profile.has("manager") ? profile.getAsJsonObject("manager") : null;
            return str(block, "phone");
        }
    }

    static final class Session {
        final String id;
        final User user;
        /** product id -> quantity, in the order the app sent them */
        final LinkedHashMap<Integer, Integer> cart = new LinkedHashMap<>();
        Integer city;
        String ng_token;
        /** orders of a guest session (a user's orders are kept with the user) */
        final List<JsonObject> orders = new ArrayList<>();

        Session(String id, User user) {
            this.id = id;
            this.user = user;
        }
    }

    ShopData(Path dir) throws IOException {
        this.dir = dir;
        catalog_bytes = Files.readAllBytes(dir.resolve("products.json"));
        for (JsonElement p : read(dir, "products.json").getAsJsonArray("products"))
            products.put(p.getAsJsonObject().get("id").getAsInt(), p.getAsJsonObject());
        catalog_timestamp = str(read(dir, "catalog.json"), "x_timestamp");
        availability = read(dir, "availability.json");
        delivery = read(dir, "delivery.json");
        points = new DeliveryPoints(dir);
        content = read(dir, "content.json");
        JsonObject c = read(dir, "cities.json");
        by_ip = c.getAsJsonObject("by_ip");
        for (JsonElement city : c.getAsJsonArray("cities")) cities.add(city.getAsJsonObject());
        for (JsonElement u : read(dir, "users.json").getAsJsonArray("users")) {
            User user = new User(u.getAsJsonObject());
            users.put(user.login.toLowerCase(Locale.ROOT), user);
        }
    }

    static JsonObject read(Path dir, String name) throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve(name), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ------------------------------------------------------------------ sessions

    Session session(Request r) {
        String sid = r.cookies().get("sessionid");
        return sid == null ? null : sessions.get(sid);
    }

    User user(Request r) {
        Session s = session(r);
        return s == null ? null : s.user;
    }

    /** On ng.shop.example the token of the Authorization header names the user; else the session. */
    User ng_user(Request r) {
        String auth = r.authorization();
        if (auth != null && auth.startsWith("token ")) {
            User user = tokens.get(auth.substring("token ".length()).trim());
            if (user != null) return user;
        }
        return user(r);
    }

    /** A new session for the user (null for a guest) that keeps the cart and city of the one it replaces. */
    Session new_session(User user, Session previous) {
        Session s = new Session(hex(16), user);
        if (previous != null) {
            s.cart.putAll(previous.cart);
            s.city = previous.city;
            sessions.remove(previous.id);
        }
        sessions.put(s.id, s);
        return s;
    }

    /** The reply with the session's cookie. */
    static Reply with_session(Reply reply, Session s) {
        return reply.header("Set-Cookie", "sessionid=" + s.id + "; Path=/; HttpOnly; Max-Age=1209600");
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static Reply forbidden() {
        return Reply.json(403, detail("Учетные данные не были предоставлены."));
    }

    // ------------------------------------------------------------------ start, login, profile

    /** HEAD https://www.shop.example: hands out the CSRF cookie when the client has none. */
    Reply bootstrap(Request r) {
        Reply reply = Reply.json(200, null);
        if (r.cookies().get("csrftoken") == null)
            reply.header("Set-Cookie", "csrftoken=" + hex(16) + "; Path=/; Max-Age=31449600; SameSite=Lax");
        return reply;
    }

    /** POST login/: form login and password, or unregistered (a guest session). */
    Reply login(Request r) {
        Map<String, String> form = r.form();
        if (form.containsKey("unregistered"))
            return with_session(Reply.ok(obj("status", "ok")), new_session(null, session(r)));
        String login = form.getOrDefault("login", "").trim();
        String password = form.getOrDefault("password", "");
        if (login.isEmpty() || password.isEmpty())
            return Reply.ok(obj("status", "error", "message", "Введите логин и пароль"));
        User user = users.get(login.toLowerCase(Locale.ROOT));
        if (user == null || !user.password.equals(password))
            return Reply.ok(obj("status", "error", "message", "Неверный логин или пароль"));
        return with_session(Reply.ok(obj("status", "ok")), new_session(user, session(r)));
    }

    /** GET profile/: the session user's profile; a guest session gets a profile with an error; 403 without a session. */
    Reply profile(Request r) {
        Session s = session(r);
        if (s == null) return forbidden();
        return Reply.ok(s.user == null ? obj("error", "Вы не вошли в учётную запись.") : s.user.profile);
    }

    /** POST ng .../store/login/: a token for the session's user. */
    Reply ng_login(Request r) {
        Session s = session(r);
        if (s == null || s.user == null) return forbidden();
        if (s.ng_token == null) {
            s.ng_token = hex(20);
            tokens.put(s.ng_token, s.user);
        }
        return Reply.ok(obj("token", obj("token", s.ng_token), "customer", obj("name", s.user.ng_name)));
    }

    // ------------------------------------------------------------------ catalog

    /** products.json (cdn, GET and HEAD) and its fallback products/, with X-Timestamp. */
    Reply catalog() {
        return new Reply(200, null, catalog_bytes).header("X-Timestamp", catalog_timestamp);
    }

    /** GET products-availability/?city_id= */
    Reply availability(Request r) {
        String city = r.q("city_id");
        JsonArray list = availability.has(city == null ? "" : city) ? availability.getAsJsonArray(city) : availability.getAsJsonArray("default");
        return Reply.ok(obj("status", "ok", "products", list));
    }

    Map<Integer, JsonObject> availability_of(int city_id) {
        String key = String.valueOf(city_id);
        Map<Integer, JsonObject> out = new HashMap<>();
        for (JsonElement e : availability.getAsJsonArray(availability.has(key) ? key : "default"))
            out.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        return out;
    }

    Reply banners() {
        return Reply.ok(content.getAsJsonArray("banners"));
    }

    /** NG banners of a city, those meant for every user type or for the caller's. */
    Reply ng_banners(Request r, int city_id) {
        User user = ng_user(r);
        String usertype = user == null ? null : str(user.profile, "usertype");
        JsonArray out = new JsonArray();
        for (JsonElement e : content.getAsJsonArray("ng_banners")) {
            JsonObject b = e.getAsJsonObject();
            boolean city_ok = !b.has("cities") || b.get("cities").isJsonNull() || contains(b.getAsJsonArray("cities"), city_id);
            String only = str(b, "usertype");
            if (city_ok && (only == null || only.equals(usertype))) out.add(b.get("banner"));
        }
        return Reply.ok(out);
    }

    // ------------------------------------------------------------------ cities

    /** GET city/?by_ip=1, ?id=, ?term=&country= */
    Reply city_get(Request r) {
        if (r.q("by_ip") != null) {
            JsonElement id = by_ip.has(r.remote()) ? by_ip.get(r.remote()) : by_ip.get("default");
            return Reply.ok(obj("data", city_out(city(id.getAsInt()))));
        }
        if (r.q("id") != null) {
            JsonObject city = city(Integer.parseInt(r.q("id")));
            return city == null ? Reply.json(404, obj("data", JsonNull.INSTANCE, "detail", "Город не найден."))
                    : Reply.ok(obj("data", city_out(city)));
        }
        return city_search(r.q("term"), r.q("country"));
    }

    /** Cities whose Russian or English name holds the term, of the given country code if any. */
    Reply city_search(String term, String country) {
        String t = term == null ? "" : term.trim().toLowerCase(Locale.ROOT);
        JsonArray out = new JsonArray();
        for (JsonObject city : cities) {
            if (country != null && !country.isEmpty() && !country.equalsIgnoreCase(str(city, "country_code"))) continue;
            if (!t.isEmpty() && !str(city, "city").toLowerCase(Locale.ROOT).contains(t)
                    && !str(city, "city_en").toLowerCase(Locale.ROOT).contains(t)) continue;
            out.add(city_out(city));
        }
        return Reply.ok(obj("data", out));
    }

    JsonObject city(int id) {
        for (JsonObject city : cities)
            if (city.get("id").getAsInt() == id) return city;
        return null;
    }

    /** A city as the app's City reads it. */
    private static JsonObject city_out(JsonObject city) {
        JsonObject out = new JsonObject();
        for (String k : new String[]{"id", "label", "city", "region", "region_id", "country", "country_id", "is_megalopolis"})
            out.add(k, city.get(k));
        return out;
    }

    // ------------------------------------------------------------------ cart

    /** A cart priced for a city: the "extra" of every cart answer and the sums the checkout needs. */
    static final class Priced {
        final JsonObject extra = new JsonObject();
        double price, pv, discount;
        String currency;
        final Map<Integer, String> names = new HashMap<>();
        /** not sold in the region, or out of stock in the city */
        final Map<Integer, String> unavailable = new LinkedHashMap<>();
        final Set<Integer> on_transfer = new LinkedHashSet<>();
        final List<JsonObject> items = new ArrayList<>();
    }

    /** Prices the lines (product id, quantity) with the catalog prices of the city's country. */
    Priced price(Collection<int[]> lines, JsonObject city, User user) {
        Priced p = new Priced();
        String cc = price_suffix(str(city, "country_code"));
        p.currency = currency(cc);
        Map<Integer, JsonObject> avail = availability_of(city.get("id").getAsInt());
        int quantity = 0;
        JsonArray cart = new JsonArray();
        for (int[] line : lines) {
            JsonObject product = products.get(line[0]);
            if (product == null || line[1] <= 0) continue;
            int id = line[0];
            p.names.put(id, str(product, "Title"));
            Double price = num(product, "Price_" + cc);
            double unit = 0, pv = 0;
            if (price == null || !bool(product, "In_" + cc)) {
                p.unavailable.put(id, "Товар не продаётся в вашем регионе");
            } else {
                JsonObject a = avail.get(id);
                String status = a == null ? "out_of_stock" : str(a, "status");
                if ("out_of_stock".equals(status)) p.unavailable.put(id, a != null && str(a, "message") != null ? str(a, "message") : "Нет в наличии");
                if ("on_transfer".equals(status)) p.on_transfer.add(id);
                unit = price;
                JsonObject discount = a != null && a.has("discount") ? a.getAsJsonObject("discount") : null;
                Double percent = num(discount, "percent");
                if (percent != null) unit = round2(unit * (100 - percent) / 100);
                pv = num(product, "PV_" + cc) == null ? 0 : num(product, "PV_" + cc);
                p.price += unit * line[1];
                p.pv += pv * line[1];
                quantity += line[1];
            }
            JsonObject item = obj("id", id, "quantity", line[1], "price", unit, "pv", pv, "short_name", str(product, "Title"),
                    "present_name", str(product, "Title"), "main_image_thumb_300", str(product, "PreviewImageURL"));
            p.items.add(item);
            cart.add(item);
        }
        p.price = round2(p.price);
        p.pv = round2(p.pv);
        Double rate = user == null ? null : num(user.profile, "discount_rate");
        p.discount = rate == null ? 0 : round2(p.price * rate);

        JsonObject availability_by_type = new JsonObject();
        for (int type : city_types(city)) {
            JsonArray list = new JsonArray();
            if (type == TO_OFFICE) {
                for (JsonElement store : city_delivery(city).getAsJsonArray("stores"))
                    list.add(availability_entry(p, store.getAsJsonObject()));
            } else {
                list.add(availability_entry(p, null));
            }
            availability_by_type.add(String.valueOf(type), list);
        }
        p.extra.add("presents", new JsonArray());
        p.extra.add("offers", new JsonArray());
        p.extra.add("discount", obj("total_dicount", p.discount, "discount_rate", rate == null ? 0.0 : rate));
        p.extra.add("total", obj("price", p.price, "pv", p.pv, "discount", p.discount, "min_fiscal_price", 0.0, "quantity", quantity));
        p.extra.add("cart", cart);
        p.extra.add("availability", availability_by_type);
        return p;
    }

    /** Products of the cart a store lacks, on top of those missing in the whole city. */
    private static Map<Integer, String> unavailable_at(Priced p, JsonObject store) {
        Map<Integer, String> out = new LinkedHashMap<>(p.unavailable);
        if (store != null)
            for (JsonElement id : array(store, "missing"))
                if (p.names.containsKey(id.getAsInt())) out.putIfAbsent(id.getAsInt(), "Нет в наличии в этом офисе");
        return out;
    }

    private static JsonObject availability_entry(Priced p, JsonObject store) {
        Map<Integer, String> unavailable = unavailable_at(p, store);
        JsonObject not_allowed = new JsonObject();
        unavailable.forEach((id, message) -> not_allowed.add(String.valueOf(id),
                array_of(obj("message", message, "code", "not_allowed", "label", p.names.get(id)))));
        JsonObject on_transfer = new JsonObject();
        String date = LocalDate.now(ZONE).plusDays(TRANSFER_DAYS).format(DMY);
        for (int id : p.on_transfer)
            if (!unavailable.containsKey(id))
                on_transfer.add(String.valueOf(id), array_of(obj("message", "Ожидается поступление " + date, "code", "on_transfer",
                        "params", obj("delivery_date", date), "label", p.names.get(id))));
        List<Integer> transfer = new ArrayList<>(p.on_transfer);
        transfer.removeAll(unavailable.keySet());
        return obj("unavailable_products", unavailable.keySet(), "on_transfer_products", transfer,
                "store", store == null ? null : str(store, "id"),
                "messages_ext", obj("not_allowed", not_allowed, "on_transfer", on_transfer, "low_stock_balance", new JsonObject()));
    }

    private static List<int[]> lines(JsonObject body) {
        Map<Integer, Integer> merged = new LinkedHashMap<>();
        for (JsonElement e : array(body, "cart")) {
            JsonObject line = e.getAsJsonObject();
            merged.merge(line.get("id").getAsInt(), line.has("quantity") ? line.get("quantity").getAsInt() : 1, Integer::sum);
        }
        List<int[]> out = new ArrayList<>();
        merged.forEach((id, q) -> out.add(new int[]{id, q}));
        return out;
    }

    static List<int[]> lines(Map<Integer, Integer> cart) {
        List<int[]> out = new ArrayList<>();
        cart.forEach((id, q) -> out.add(new int[]{id, q}));
        return out;
    }

    JsonObject city_or_default(Integer id) {
        JsonObject city = id == null ? null : city(id);
        return city != null ? city : city(1878);
    }

    /** GET cart/: the session's cart, priced for the session's city. */
    Reply cart_get(Request r) {
        Session s = session(r);
        if (s == null) return Reply.ok(obj("extra", price(List.of(), city_or_default(null), null).extra));
        return Reply.ok(obj("extra", price(lines(s.cart), city_or_default(s.city), s.user).extra));
    }

    /** POST cart/ {city, cart}: keeps the cart (a guest gets a session for it) and prices it. */
    Reply cart_post(Request r) {
        JsonObject body = r.json();
        Session s = session(r);
        boolean fresh = s == null;
        if (fresh) s = new_session(null, null);
        s.cart.clear();
        for (int[] line : lines(body))
            if (line[1] > 0 && products.containsKey(line[0])) s.cart.put(line[0], line[1]);
        Integer city = integer(body, "city");
        if (city != null && city(city) != null) s.city = city;
        Reply reply = Reply.ok(obj("extra", price(lines(s.cart), city_or_default(s.city), s.user).extra));
        return fresh ? with_session(reply, s) : reply;
    }

    /** GET cart-to-url/: saves the session's cart under a share code. */
    Reply cart_share_create(Request r) {
        Session s = session(r);
        if (s == null || s.cart.isEmpty()) return Reply.json(400, detail("Корзина пуста."));
        String code = hex(5);
        shared_carts.put(code, lines(s.cart));
        return Reply.ok(obj("url", "https://share.example/share-cart/" + code + "/"));
    }

    /** GET https://shop.example/share-cart/{code}/ */
    Reply cart_share_get(String code) {
        List<int[]> lines = shared_carts.get(code);
        if (lines == null) return Reply.json(404, detail("Корзина не найдена."));
        JsonArray out = new JsonArray();
        for (int[] line : lines) out.add(obj("id", line[0], "quantity", line[1]));
        return Reply.ok(obj("products", out));
    }

    // ------------------------------------------------------------------ checkout

    private JsonObject city_delivery(JsonObject city) {
        JsonObject by_city = delivery.getAsJsonObject("cities");
        String key = city.get("id").getAsString();
        return by_city.getAsJsonObject(by_city.has(key) ? key : "default");
    }

    private List<Integer> city_types(JsonObject city) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement t : city_delivery(city).getAsJsonArray("types")) out.add(t.getAsInt());
        return out;
    }

    JsonObject type(int id) {
        return delivery.getAsJsonObject("types").getAsJsonObject(String.valueOf(id));
    }

    /** A delivery type as the app's DeliveryType reads it. */
    private JsonObject type_out(int id) {
        JsonObject t = type(id);
        return obj("id", id, "label", str(t, "label"), "name", str(t, "name"), "active", true, "verbose", str(t, "verbose"));
    }

    private JsonObject store(JsonObject city, String store_id) {
        for (JsonElement s : city_delivery(city).getAsJsonArray("stores"))
            if (str(s.getAsJsonObject(), "id").equals(store_id)) return s.getAsJsonObject();
        return null;
    }

    private static JsonObject variant(JsonObject type, String id) {
        for (JsonElement v : type.getAsJsonArray("variants"))
            if (str(v.getAsJsonObject(), "id").equals(id)) return v.getAsJsonObject();
        return null;
    }

    /** The variant's price, free from its free_from sum of the discounted goods. */
    static double shipping(JsonObject variant, Priced p) {
        Double free_from = num(variant, "free_from");
        if (free_from != null && p.price - p.discount >= free_from) return 0;
        return num(variant, "price");
    }

    /** The fields a type needs: its own, and for a guest the guest ones. */
    private List<JsonObject> fields(JsonObject type, User user) {
        List<JsonObject> out = new ArrayList<>();
        List<JsonElement> names = new ArrayList<>();
        array(type, "fields").forEach(names::add);
        if (user == null) array(type, "guest_fields").forEach(names::add);
        for (JsonElement name : names) out.add(delivery.getAsJsonObject("fields").getAsJsonObject(name.getAsString()));
        return out;
    }

    /** The days and periods of a type's delivery interval, from today on; today's begun periods are gone. */
    private static JsonArray datetimes(JsonObject interval) {
        JsonArray out = new JsonArray();
        LocalDateTime now = LocalDateTime.now(ZONE);
        int from = interval.get("from").getAsInt();
        for (int d = from; d < from + interval.get("count").getAsInt(); d++) {
            LocalDate day = now.toLocalDate().plusDays(d);
            JsonArray periods = new JsonArray();
            for (JsonElement pe : interval.getAsJsonArray("periods")) {
                JsonArray a = pe.getAsJsonArray();
                if (d == 0 && a.get(0).getAsInt() <= now.getHour()) continue;
                periods.add(obj("start_h", a.get(0).getAsInt(), "start_m", a.get(1).getAsInt(), "end_h", a.get(2).getAsInt(), "end_m", a.get(3).getAsInt()));
            }
            if (periods.size() > 0)
                out.add(obj("year", day.getYear(), "month", day.getMonthValue(), "day_of_month", day.getDayOfMonth(), "periods", periods));
        }
        return out;
    }

    /** POST city/ {city, cart}: the city's delivery types, stores and days, and the cart priced there. */
    Reply city_post(Request r) {
        JsonObject body = r.json();
        Integer city_id = integer(body, "city");
        JsonObject city = city_id == null ? null : city(city_id);
        if (city == null) return Reply.json(400, obj("city", array_of("Город не найден.")));
        Session s = session(r);
        Priced p = price(lines(body), city, s == null ? null : s.user);
        JsonArray types = new JsonArray();
        JsonObject data = obj("delivery_type_ext", types, "postamats", points.postamats(city));
        for (int t : city_types(city)) {
            types.add(type_out(t));
            JsonObject interval = type(t).getAsJsonObject("interval");
            if (interval != null)
                data.add(interval.has("datetimes") ? str(interval, "datetimes") : str(interval, "field").equals("fast_delivery_interval") ? "express_delivery_datetimes" : "delivery_datetimes", datetimes(interval));
        }
        JsonArray stores = new JsonArray();
        for (JsonElement st : city_delivery(city).getAsJsonArray("stores")) {
            JsonObject store = st.getAsJsonObject();
            stores.add(obj("id", str(store, "id"), "address", str(store, "address"), "is_valid_certificate", bool(store, "is_valid_certificate")));
        }
        data.add("stores", stores);
        return Reply.ok(obj("extra", p.extra, "data", data));
    }

    /** What a checkout request chose, checked against the data; error holds the first problem. */
    final class Choice {
        final JsonObject body;
        final Session session;
        final User user;
        JsonObject city, type, store, variant;
        /** the chosen postamat or pick-up point */
        JsonObject place;
        int type_id;
        String error;
        Priced priced;

        Choice(Request r, boolean with_variant) {
            body = r.json();
            session = session(r);
            user = session == null ? null : session.user;
            Integer city_id = integer(body, "city");
            city = city_id == null ? null : city(city_id);
            Integer t = integer(body, "delivery_type");
            type_id = t == null ? -1 : t;
            if (city == null) {
                error = "Выберите город.";
                city = city_or_default(null);
            } else if (!city_types(city).contains(type_id)) {
                error = "Этот способ доставки недоступен в городе " + str(city, "city") + ".";
            } else {
                type = type(type_id);
                if (type_id == TO_OFFICE && (store = store(city, str(body, "store_id"))) == null)
                    error = "Выберите офис.";
                else if ((error = points.office_problem(this, with_variant)) == null && with_variant && (variant = variant(type, str(body, "delivery_variant"))) == null)
                    error = "Выберите вариант доставки.";
            }
            priced = price(lines(body), city, user);
        }

        double shipping() {
            return variant == null ? 0 : ShopData.shipping(variant, priced);
        }

        /** The goods of the cart that can't be had with this choice. */
        Map<Integer, String> unavailable() {
            return unavailable_at(priced, store);
        }

        /** name -> payment type the choice allows the user. */
        Map<String, JsonObject> payment_types() {
            Map<String, JsonObject> out = new LinkedHashMap<>();
            for (JsonElement e : delivery.getAsJsonArray("payment_types")) {
                JsonObject pt = e.getAsJsonObject();
                String name = str(pt, "name");
                if (bool(pt, "managers_only") && (user == null || !user.manager())) continue;
                if (name.equals("payment_pod") && (type == null || !bool(type, "pod"))) continue;
                out.put(name, pt);
            }
            return out;
        }
    }

    private static Reply types_error(String message) {
        return Reply.json(400, obj("delivery_types", obj("delivery_type", array_of(message))));
    }

    /** POST delivery-types/ (and delivery-offices/): the type's variants, notes and fields. */
    Reply delivery_types(Request r) {
        Choice c = new Choice(r, false);
        if (c.error != null) return types_error(c.error);
        if (c.type_id == DeliveryPoints.PICK_UP_POINT && c.place == null) {
            JsonObject offices = points.offices(c.city);
            if (offices == null) return types_error("Нет пунктов выдачи заказов в городе " + str(c.city, "city") + ".");
            return Reply.ok(obj("extra", c.priced.extra, "data", obj("delivery_offices", offices)));
        }
        JsonArray variants = new JsonArray();
        for (JsonElement e : c.type.getAsJsonArray("variants")) {
            JsonObject v = e.getAsJsonObject();
            double price = shipping(v, c.priced);
            variants.add(obj("id", str(v, "id"), "name", str(v, "name"), "label", str(v, "label"), "verbose", str(v, "verbose"),
                    "price", price, "price_verbose", price == 0 ? "Бесплатно" : money(price, c.priced.currency)));
        }
        JsonArray messages = new JsonArray();
        Map<Integer, String> unavailable = c.unavailable();
        if (!unavailable.isEmpty()) messages.add("Нет в наличии: " + names(c.priced, unavailable.keySet()));
        List<Integer> transfer = new ArrayList<>(c.priced.on_transfer);
        transfer.removeAll(unavailable.keySet());
        if (!transfer.isEmpty())
            messages.add("Под заказ, поступят " + LocalDate.now(ZONE).plusDays(TRANSFER_DAYS).format(DMY) + ": " + names(c.priced, transfer));
        JsonArray fields = new JsonArray();
        fields(c.type, c.user).forEach(fields::add);
        return Reply.ok(obj("extra", c.priced.extra, "data", obj("delivery", obj("variants", variants, "messages", messages),
                "options", obj("fields", fields))));
    }

    /** POST delivery-variants/: the payment types open for the chosen variant. */
    Reply delivery_variants(Request r) {
        Choice c = new Choice(r, true);
        if (c.error != null) return Reply.json(400, obj("delivery_variants", obj("delivery_variant", array_of(c.error))));
        JsonArray types = new JsonArray();
        for (JsonObject pt : c.payment_types().values()) {
            JsonObject out = obj("id", pt.get("id").getAsInt(), "name", str(pt, "name"), "label", str(pt, "label"), "fiscal", bool(pt, "fiscal"));
            if (str(pt, "name").equals("payment_reward")) out.addProperty("balance", reward_balance(c.user, c.priced.currency));
            types.add(out);
        }
        return Reply.ok(obj("extra", c.priced.extra, "data", obj("payment", obj("gates", gates(c.city), "payment_types", types),
                "options", obj("show_force_finish_approved_sum", false, "mixed_card_payment_allowed", true))));
    }

    /**
     * POST validate-order/ and create-order/: checks the cart, the delivery choice, the fields the type
     * requires and that the payments cover the order exactly; create-order then makes the order.
     */
    Reply order(Request r, boolean create) {
        Choice c = new Choice(r, true);
        JsonObject body = c.body;
        Map<String, List<String>> cart_errors = new LinkedHashMap<>();
        Map<String, List<String>> delivery_errors = new LinkedHashMap<>();
        Map<String, List<String>> payment_errors = new LinkedHashMap<>();

        if (c.priced.items.isEmpty()) cart_errors.put("cart", List.of("Корзина пуста"));
        c.unavailable().forEach((id, message) -> cart_errors.put(String.valueOf(id), List.of(message)));
        if (c.error != null) delivery_errors.put(c.type == null ? "delivery_type" : "delivery_variant", List.of(c.error));

        if (c.type != null) {
            points.order_problems(c, delivery_errors);
            for (JsonObject field : fields(c.type, c.user)) {
                String name = str(field, "name");
                String problem = field_problem(body.get(name), field);
                if (problem != null) delivery_errors.put(name, List.of(problem));
            }
            JsonObject interval = c.type.getAsJsonObject("interval");
            if (interval != null && body.get(str(interval, "field")) instanceof JsonObject chosen
                    && !offered(datetimes(interval), chosen))
                delivery_errors.put("delivery_interval", List.of("Выбранный интервал доставки недоступен"));
        }

        double shipping = c.shipping();
        double to_pay = round2(c.priced.price - c.priced.discount + shipping);
        Map<String, JsonObject> allowed = c.payment_types();
        Map<String, Double> paid = new LinkedHashMap<>();
        double sum = 0;
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!e.getKey().startsWith("payment_") || !e.getValue().isJsonPrimitive()) continue;
            double amount = e.getValue().getAsDouble();
            if (!allowed.containsKey(e.getKey())) payment_errors.put(e.getKey(), List.of("Этот способ оплаты недоступен"));
            paid.put(e.getKey(), amount);
            sum += amount;
        }
        sum = round2(sum);
        if (paid.isEmpty()) payment_errors.put("payment", List.of("Выберите способ оплаты"));
        else if (Math.abs(sum - to_pay) > 0.009)
            payment_errors.put("payment", List.of("Сумма оплаты " + money(sum, c.priced.currency) + " не равна сумме заказа " + money(to_pay, c.priced.currency)));
        if (paid.containsKey("payment_reward") && paid.get("payment_reward") > reward_balance(c.user, c.priced.currency) + 0.009)
            payment_errors.put("payment_reward", List.of("На счёте вознаграждения " + money(reward_balance(c.user, c.priced.currency), c.priced.currency)));
        if (paid.containsKey("payment_card")) gate_problems(c.city, body, payment_errors);
        if (paid.containsKey("payment_pod") && !bool(body, "pod_agreement"))
            payment_errors.put("pod_agreement", List.of("Подтвердите оплату при получении"));
        if (create && !bool(body, "public_offer"))
            delivery_errors.put("public_offer", List.of("Необходимо принять условия публичной оферты"));

        if (!cart_errors.isEmpty() || !delivery_errors.isEmpty() || !payment_errors.isEmpty()) {
            JsonObject error = obj("extra", c.priced.extra);
            if (!cart_errors.isEmpty()) error.add("cart", GSON.toJsonTree(cart_errors));
            if (!delivery_errors.isEmpty()) error.add("delivery_variants", GSON.toJsonTree(delivery_errors));
            if (!payment_errors.isEmpty()) error.add("payment", GSON.toJsonTree(payment_errors));
            return Reply.json(400, error);
        }

        JsonArray payments = new JsonArray();
        paid.forEach((name, amount) -> payments.add(obj("label", str(allowed.get(name), "label"), "price", amount)));
        String address = c.store != null ? str(c.store, "address") : c.place != null ? str(c.place, "address") : address(body, c.city);
        String recipient = join(" ", str(body, "recipient_surname"), str(body, "recipient_name"), str(body, "recipient_name2"));
        if (recipient.isEmpty() && c.user != null) recipient = c.user.name();
        String phone = str(body, "recipient_phone") != null ? str(body, "recipient_phone") : c.user == null ? null : c.user.phone();
        JsonObject interval = c.type.getAsJsonObject("interval");
        JsonObject chosen = interval != null && body.get(str(interval, "field")) instanceof JsonObject o ? o : null;
        LocalDate arrival = chosen != null ? LocalDate.of(chosen.get("year").getAsInt(), chosen.get("month").getAsInt(), chosen.get("day_of_month").getAsInt())
                : LocalDate.now(ZONE).plusDays(c.variant.get("days").getAsInt());
        String date = chosen == null ? "с " + arrival.format(DMY) : String.format(Locale.ROOT, "%s, %02d:%02d–%02d:%02d", arrival.format(DMY),
                chosen.get("start_h").getAsInt(), chosen.get("start_m").getAsInt(), chosen.get("end_h").getAsInt(), chosen.get("end_m").getAsInt());
        JsonObject delivery_out = obj("delivery_type", type_out(c.type_id), "delivery_address", address, "recipient", recipient,
                "phone", phone, "delivery_date", date, "delivery_price", shipping);

        if (!create)
            return Reply.ok(obj("extra", c.priced.extra, "data", obj("delivery", delivery_out, "order", obj("payments", payments), "messages", new JsonArray())));

        Session s = c.session != null ? c.session : new_session(null, null);
        long id = next_order_id++;
        JsonArray lines = new JsonArray();
        for (JsonObject item : c.priced.items)
            lines.add(obj("id", item.get("id"), "quantity", item.get("quantity"), "price", item.get("price"), "pv", item.get("pv")));
        JsonObject order = obj("id", id, "created", OffsetDateTime.now(ZONE).withNano(0).toString(), "arrival_date", arrival.toString(),
                "status", "Новый", "city", c.city.get("id"), "delivery_type", c.type_id, "delivery_address", address,
                "delivery_price", shipping, "currency", c.priced.currency, "discount", c.priced.discount, "recipient", recipient,
                "payments", payments, "paid", GSON.toJsonTree(paid), "products", lines, "tickets", tickets_for(to_pay, c.priced.currency));
        (s.user != null ? s.user.orders : s.orders).add(order);
        s.cart.clear();
        if (s.user != null)
            s.user.notifications.add(obj("id", next_notification_id++, "user_id", str(s.user.profile, "id"), "type", "OR_NW",
                    "type_display", "Заказ", "title", "Заказ " + id + " оформлен",
                    "body", "Сумма заказа " + money(to_pay, c.priced.currency) + ". " + str(c.type, "label") + ": " + address + ".",
                    "created", str(order, "created"), "read", false, "data", obj("order_id", id)));
        boolean local = !paid.containsKey("payment_card");
        Reply reply = Reply.ok(obj("data", obj("order", obj("id", id, "payments", payments), "delivery", delivery_out, "local", local,
                "redirect_url", local ? null : "https://www.shop.example/catalog/payment/" + id + "/")));
        return c.session != null ? reply : with_session(reply, s);
    }

    /** The card payment gates of the city's country, their fields written out. */
    private JsonArray gates(JsonObject city) {
        JsonArray out = new JsonArray();
        for (JsonElement e : array(delivery.getAsJsonObject("gates"), str(city, "country_code"))) {
            JsonObject gate = e.getAsJsonObject().deepCopy();
            JsonArray fields = new JsonArray();
            for (JsonElement name : gate.getAsJsonArray("fields")) fields.add(delivery.getAsJsonObject("fields").get(name.getAsString()));
            gate.add("fields", fields);
            out.add(gate);
        }
        return out;
    }

    /** A card payment where the country has gates: the cardholder's gate_index must be one of them, with its fields. */
    private void gate_problems(JsonObject city, JsonObject body, Map<String, List<String>> errors) {
        JsonArray gates = gates(city);
        if (gates.isEmpty()) return;
        JsonObject cardholder = body.get("cardholder") instanceof JsonObject o ? o : new JsonObject();
        for (JsonElement e : gates) {
            JsonObject gate = e.getAsJsonObject();
            if (!String.valueOf(gate.get("index").getAsInt()).equals(str(cardholder, "gate_index"))) continue;
            for (JsonElement f : gate.getAsJsonArray("fields")) {
                String problem = field_problem(cardholder.get(str(f.getAsJsonObject(), "name")), f.getAsJsonObject());
                if (problem != null) errors.put(str(f.getAsJsonObject(), "name"), List.of(problem));
            }
            return;
        }
        errors.put("cardholder", List.of("Выберите способ оплаты картой"));
    }

    /** Why a field's value does not do, or null; an empty field is refused when it is required, with its label. */
    private static String field_problem(JsonElement value, JsonObject field) {
        String missing = bool(field, "required") ? "Заполните поле «" + str(field, "label") + "»" : null;
        if (value == null || value.isJsonNull()) return missing;
        if (value.isJsonObject()) return null;
        JsonPrimitive p = value.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean() ? null : missing;
        String text = p.getAsString().trim();
        if (text.isEmpty()) return missing;
        Double min = num(field, "min_length"), max = num(field, "max_length");
        if (min != null && text.length() < min) return "Не менее " + min.intValue() + " символов";
        if (max != null && text.length() > max) return "Не более " + max.intValue() + " символов";
        return null;
    }

    private static boolean offered(JsonArray days, JsonObject chosen) {
        for (JsonElement d : days) {
            JsonObject day = d.getAsJsonObject();
            if (!same(day, chosen, "year", "month", "day_of_month")) continue;
            for (JsonElement period : day.getAsJsonArray("periods"))
                if (same(period.getAsJsonObject(), chosen, "start_h", "start_m", "end_h", "end_m")) return true;
        }
        return false;
    }

    private static boolean same(JsonObject a, JsonObject b, String... keys) {
        for (String k : keys)
            if (!a.has(k) || !b.has(k) || a.get(k).getAsInt() != b.get(k).getAsInt()) return false;
        return true;
    }

    private static String address(JsonObject body, JsonObject city) {
        String house = str(body, "house"), building = str(body, "building"), room = str(body, "room");
        return join(", ", str(body, "index"), str(city, "label"), str(body, "street"), house == null ? null : "д. " + house,
                building == null || building.isBlank() ? null : "корп. " + building, room == null || room.isBlank() ? null : "кв. " + room);
    }

    /** Promo tickets an order of this sum earns: one per denominator of its currency, at most max_value. */
    private JsonArray tickets_for(double sum, String currency) {
        JsonArray out = new JsonArray();
        JsonObject promo = content.getAsJsonObject("promo");
        if (!bool(promo, "active")) return out;
        for (JsonElement d : promo.getAsJsonArray("denominators")) {
            JsonObject den = d.getAsJsonObject();
            if (!currency.equalsIgnoreCase(str(den, "currency"))) continue;
            int n = (int) Math.min(Math.floor(sum / num(den, "value")), promo.get("max_value").getAsInt());
            for (int i = 0; i < n; i++) out.add(next_ticket_id++);
        }
        return out;
    }

    // ------------------------------------------------------------------ order history

    static double order_price(JsonObject order) {
        double sum = 0;
        for (JsonElement e : order.getAsJsonArray("products"))
            sum += num(e.getAsJsonObject(), "price") * e.getAsJsonObject().get("quantity").getAsInt();
        return round2(sum - num(order, "discount") + num(order, "delivery_price"));
    }

    static double order_pv(JsonObject order) {
        double sum = 0;
        for (JsonElement e : order.getAsJsonArray("products"))
            sum += num(e.getAsJsonObject(), "pv") * e.getAsJsonObject().get("quantity").getAsInt();
        return round2(sum);
    }

    private static OffsetDateTime created(JsonObject order) {
        return OffsetDateTime.parse(str(order, "created"));
    }

    /** GET ng .../store/my-orders/ and .../archive/ ?doc_num&month&year: the user's orders, newest first. */
    Reply my_orders(Request r, boolean archive) {
        User user = ng_user(r);
        if (user == null) return forbidden();
        OffsetDateTime edge = OffsetDateTime.now(ZONE).minusDays(ARCHIVE_DAYS);
        String doc = r.q("doc_num"), month = r.q("month"), year = r.q("year");
        List<JsonObject> orders = new ArrayList<>(user.orders);
        orders.sort(Comparator.comparing(ShopData::created).reversed());
        JsonArray results = new JsonArray();
        for (JsonObject o : orders) {
            OffsetDateTime created = created(o).atZoneSameInstant(ZONE).toOffsetDateTime();
            if (created.isBefore(edge) != archive) continue;
            if (doc != null && !doc.equals(str(o, "id")) && !doc.equals(str(o, "invoice_id"))) continue;
            if (month != null && created.getMonthValue() != Integer.parseInt(month)) continue;
            if (year != null && created.getYear() != Integer.parseInt(year)) continue;
            boolean invoice = o.has("invoice_id");
            boolean received = "Получен".equals(str(o, "status"));
            results.add(obj("id", invoice ? o.get("invoice_id") : o.get("id"), "type", invoice ? "invoice" : "order", "id_1c", str(o, "id_1c"),
                    "order", obj("id", o.get("id"), "created", str(o, "created")),
                    "client", obj("id", str(user.profile, "id"), "fullname", user.name()),
                    "arrival_info", obj("arrival_date_planned", str(o, "arrival_date"), "arrival_date_actual", received ? str(o, "arrival_date") : null),
                    "total_price", order_price(o), "total_pv", order_pv(o), "currency_info", obj("sign", sign(str(o, "currency"))),
                    "period", created.toLocalDate().withDayOfMonth(1).toString(), "status_string", str(o, "status")));
        }
        return Reply.ok(obj("results", results, "count", results.size()));
    }

    /** GET my-orders/{order|invoice}/{id}/: the documents of one of the user's orders. */
    Reply order_details(Request r, String type, long id) {
        User user = user(r);
        if (user == null) return forbidden();
        for (JsonObject o : user.orders) {
            boolean match = type.equals("order") ? o.get("id").getAsLong() == id : o.has("invoice_id") && o.get("invoice_id").getAsLong() == id;
            if (!match) continue;
            JsonArray docs = new JsonArray();
            docs.add(document(o, "order"));
            if (o.has("invoice_id")) docs.add(document(o, "invoice"));
            return Reply.ok(obj("documents", docs));
        }
        return Reply.json(404, detail("Документ не найден."));
    }

    private JsonObject document(JsonObject o, String type) {
        boolean invoice = type.equals("invoice");
        JsonArray lines = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("products")) {
            JsonObject line = e.getAsJsonObject();
            JsonObject product = products.get(line.get("id").getAsInt());
            lines.add(obj("product_id", line.get("id"), "product_name", str(product, "Title"), "product_small_image", str(product, "PreviewImageURL"),
                    "amount", line.get("quantity"), "price", line.get("price"), "pv", line.get("pv")));
        }
        String currency = str(o, "currency");
        OffsetDateTime created = created(o);
        JsonArray header = new JsonArray();
        header.add(array_of("Способ доставки", str(type(o.get("delivery_type").getAsInt()), "label")));
        header.add(array_of("Адрес", str(o, "delivery_address")));
        header.add(array_of("Статус", str(o, "status")));
        JsonArray footer = new JsonArray();
        footer.add(array_of("Скидка", money(num(o, "discount"), currency)));
        footer.add(array_of("Доставка", money(num(o, "delivery_price"), currency)));
        return obj("id", invoice ? o.get("invoice_id") : o.get("id"), "type", type, "id_1c", str(o, "id_1c"),
                "title", (invoice ? "Накладная № " + str(o, "invoice_id") : "Заказ № " + str(o, "id")),
                "date", created.toString(), "period", created.toLocalDate().toString().substring(0, 7), "currency", currency,
                "products", lines, "total_price", order_price(o), "total_pv", order_pv(o),
                "can_review", invoice && "Получен".equals(str(o, "status")), "review", invoice ? o.get("service_review") : null,
                "extra_header", header, "extra_footer", footer);
    }

    /** GET ng .../my-orders/order-qr/?orderd_id=...: QR texts of the user's orders asked for. */
    Reply order_qr(Request r) {
        User user = ng_user(r);
        if (user == null) return forbidden();
        JsonArray out = new JsonArray();
        for (String id : r.qs("orderd_id"))
            for (JsonObject o : user.orders)
                if (str(o, "id").equals(id)) out.add(obj("id", o.get("id"), "raw_code", "ORDER:" + id + ";CLIENT:" + str(user.profile, "id")));
        return Reply.ok(out);
    }

    // ------------------------------------------------------------------ promo, manager, notifications

    Reply promo(Request r) {
        return ng_user(r) == null ? forbidden() : Reply.ok(content.getAsJsonObject("promo"));
    }

    /** The user's tickets: those of the data and those the orders made here earned. */
    Reply promo_tickets(Request r) {
        User user = ng_user(r);
        if (user == null) return forbidden();
        JsonArray out = new JsonArray();
        user.seed_tickets.forEach(t -> out.add(obj("id", t)));
        for (JsonObject o : user.orders)
            for (JsonElement t : array(o, "tickets")) out.add(obj("id", t));
        return Reply.ok(out);
    }

    /** The reward balance of a manager in a currency, less what orders made here paid from it. */
    private static double reward_balance(User user, String currency) {
        if (user == null || user.brief == null) return 0;
        double balance = 0;
        for (JsonElement e : user.brief.getAsJsonArray("money_balances")) {
            JsonArray b = e.getAsJsonArray();
            if (b.get(1).getAsString().equals(currency) && b.get(2).getAsString().equals(REWARD)) balance += b.get(0).getAsDouble();
        }
        for (JsonObject o : user.orders)
            if (currency.equals(str(o, "currency")) && o.has("paid")) balance -= num(o.getAsJsonObject("paid"), "payment_reward") == null ? 0 : num(o.getAsJsonObject("paid"), "payment_reward");
        return round2(balance);
    }

    /**
     * GET manager-brief/: the manager's figures, zero for a manager the data has none for (a new one);
     * this month's own PV counts the orders made here.
     */
    Reply manager_brief(Request r) {
        User user = user(r);
        if (user == null) return forbidden();
        if (!user.manager()) return Reply.json(400, detail("Доступно только менеджерам."));
        JsonObject out = user.brief != null ? user.brief.deepCopy()
                : obj("group_pv", "0", "star_pv", 0.0, "private_pv", "0", "client_pv", "0", "money_balances", new JsonArray());
        LocalDate now = LocalDate.now(ZONE);
        double private_pv = Double.parseDouble(str(out, "private_pv"));
        for (JsonObject o : user.orders) {
            LocalDate d = created(o).atZoneSameInstant(ZONE).toLocalDate();
            if (o.has("paid") && d.getYear() == now.getYear() && d.getMonthValue() == now.getMonthValue()) private_pv += order_pv(o);
        }
        out.addProperty("private_pv", String.valueOf(round2(private_pv)));
        JsonArray balances = new JsonArray();
        for (JsonElement e : out.getAsJsonArray("money_balances")) {
            JsonArray b = e.getAsJsonArray();
            balances.add(!b.get(2).getAsString().equals(REWARD) ? b
                    : array_of(String.format(Locale.ROOT, "%.2f", reward_balance(user, b.get(1).getAsString())), b.get(1).getAsString(), REWARD));
        }
        out.add("money_balances", balances);
        out.addProperty("year", now.getYear());
        out.addProperty("month", now.getMonthValue());
        return Reply.ok(out);
    }

    private static List<JsonObject> newest_first(List<JsonObject> notifications) {
        List<JsonObject> out = new ArrayList<>(notifications);
        out.sort(Comparator.comparing((JsonObject n) -> OffsetDateTime.parse(str(n, "created"))).reversed());
        return out;
    }

    /** GET notifications/user-notifications/?page=: pages of ten, newest first. */
    Reply notifications(Request r) {
        User user = user(r);
        if (user == null) return forbidden();
        List<JsonObject> all = newest_first(user.notifications);
        int page = r.q("page") == null ? 1 : Math.max(1, Integer.parseInt(r.q("page")));
        JsonArray results = new JsonArray();
        all.stream().skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE).forEach(results::add);
        boolean more = all.size() > page * PAGE_SIZE;
        return Reply.ok(obj("count", all.size(), "results", results, "next", more ? NOTIFICATIONS_URL + (page + 1) : null));
    }

    Reply notifications_unread(Request r) {
        User user = user(r);
        if (user == null) return forbidden();
        return Reply.ok(obj("count", user.notifications.stream().filter(n -> !bool(n, "read")).count()));
    }

    /** POST mark-notification-received/ (form notification_id, device_id). */
    Reply notification_received(Request r) {
        User user = user(r);
        if (user == null) return forbidden();
        String id = r.form().get("notification_id");
        for (JsonObject n : user.notifications)
            if (str(n, "id").equals(id)) {
                n.addProperty("read", true);
                return Reply.ok(obj("status", "ok"));
            }
        return Reply.json(404, detail("Уведомление не найдено."));
    }

    // ------------------------------------------------------------------ templates, devices

    /** GET template/?city=: the user's delivery templates, of that city if given. */
    Reply templates(Request r) {
        User user = user(r);
        if (user == null) return forbidden();
        JsonArray out = new JsonArray();
        for (JsonObject t : user.templates)
            if (r.q("city") == null || r.q("city").equals(str(t.getAsJsonObject("data"), "city"))) out.add(t);
        return Reply.ok(out);
    }

    /** POST template/ (TemplateForm): keeps it with an id and the address written out. */
    Reply template_post(Request r) {
        User user = user(r);
        if (user == null) return forbidden();
        JsonObject form = r.json();
        Integer city_id = integer(form, "city"), type = integer(form, "delivery_type");
        JsonObject city = city_id == null ? null : city(city_id);
        if (city == null || type == null || !city_types(city).contains(type))
            return Reply.json(400, obj("delivery_type", array_of("Укажите город и способ доставки.")));
        JsonObject store = type == TO_OFFICE ? store(city, str(form, "store")) : null;
        String address = store != null ? str(store, "address") : address(form, city);
        JsonObject template = obj("id", next_template_id++, "address", address, "data", form);
        user.templates.add(template);
        return Reply.json(201, template);
    }

    Reply template_get(Request r, int id) {
        User user = user(r);
        if (user == null) return forbidden();
        for (JsonObject t : user.templates)
            if (t.get("id").getAsInt() == id) return Reply.ok(t);
        return Reply.json(404, detail("Шаблон не найден."));
    }

    Reply template_delete(Request r, int id) {
        User user = user(r);
        if (user == null) return forbidden();
        return user.templates.removeIf(t -> t.get("id").getAsInt() == id) ? Reply.json(204, null) : Reply.json(404, detail("Шаблон не найден."));
    }

    Reply devices(Request r) {
        User user = user(r);
        if (user == null) return forbidden();
        return Reply.ok(GSON.toJsonTree(user.devices));
    }

    /** POST device/ {device_id, description}: registers the device for the user (again). */
    Reply device_post(Request r) {
        User user = user(r);
        if (user == null) return forbidden();
        JsonObject body = r.json();
        String device_id = str(body, "device_id");
        if (device_id == null || device_id.isEmpty()) return Reply.json(400, obj("device_id", array_of("Обязательное поле.")));
        user.devices.removeIf(d -> device_id.equals(str(d, "device_id")));
        JsonObject device = obj("device_id", device_id, "description", str(body, "description"),
                "created", String.valueOf(System.currentTimeMillis() / 1000));
        user.devices.add(device);
        user.device_sessions.put(device_id, session(r).id);
        return Reply.json(201, device);
    }

    /** DELETE device/ {device_id}: ends that device's session; answers the devices left. */
    Reply device_delete(Request r) {
        User user = user(r);
        if (user == null) return forbidden();
        String device_id = str(r.json(), "device_id");
        if (!user.devices.removeIf(d -> str(d, "device_id").equals(device_id))) return Reply.json(404, detail("Устройство не найдено."));
        Session ended = sessions.remove(user.device_sessions.remove(device_id));
        if (ended != null && ended.ng_token != null) tokens.remove(ended.ng_token);
        return Reply.ok(GSON.toJsonTree(user.devices));
    }

    // ------------------------------------------------------------------ helpers

    static JsonObject detail(String text) {
        return obj("detail", text);
    }

    /** A JSON object of name/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) continue;
            o.add((String) kv[i], v instanceof JsonElement e ? e : GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonArray array_of(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) a.add(v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e : GSON.toJsonTree(v));
        return a;
    }

    static JsonArray array(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static boolean contains(JsonArray a, int value) {
        for (JsonElement e : a)
            if (e.getAsInt() == value) return true;
        return false;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static Double num(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive()) return null;
        try {
            return e.getAsDouble();
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static Integer integer(JsonObject o, String k) {
        Double d = num(o, k);
        return d == null ? null : d.intValue();
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : e.getAsString().equalsIgnoreCase("true"));
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String join(String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts)
            if (p != null && !p.isBlank()) sb.append(sb.length() > 0 ? sep : "").append(p.trim());
        return sb.toString();
    }

    private static String names(Priced p, Collection<Integer> ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(p.names.get(id));
        return String.join(", ", out);
    }

    /** The suffix of the catalog's per-country fields (Price_ru ...) for a city's country code. */
    static String price_suffix(String country_code) {
        switch (country_code == null ? "RU" : country_code.toUpperCase(Locale.ROOT)) {
            case "RU": case "AB": case "WORLDWIDE": return "ru";
            case "KZ": case "RU-FROM-KZ": case "WORLDWIDEKZ": return "kz";
            default: return country_code.toLowerCase(Locale.ROOT);
        }
    }

    static String currency(String suffix) {
        switch (suffix) {
            case "kz": return "KZT";
            case "by": return "BYN";
            case "ua": return "UAH";
            case "kg": return "KGS";
            case "uz": return "UZS";
            case "ge": return "GEL";
            case "md": return "MDL";
            default: return "RUB";
        }
    }

    static String sign(String currency) {
        switch (currency) {
            case "RUB": return "₽";
            case "KZT": return "₸";
            case "BYN": return "Br";
            default: return currency;
        }
    }

    static String money(double v, String currency) {
        String n = v == Math.rint(v) ? String.format(Locale.ROOT, "%.0f", v) : String.format(Locale.ROOT, "%.2f", v);
        return n + " " + sign(currency);
    }
}
