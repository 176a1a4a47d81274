// Stand-in for the shop's backend (part of ShopBackend): the manager office's clients, client cards, client
// registration with an SMS code, CIC creation and manager registration, from data/office_clients.json.
// The shop's real backend can't be had.
package com.galrotia.nlstore.standin;

import static com.galrotia.nlstore.standin.ShopData.array;
import static com.galrotia.nlstore.standin.ShopData.array_of;
import static com.galrotia.nlstore.standin.ShopData.detail;
import static com.galrotia.nlstore.standin.ShopData.num;
import static com.galrotia.nlstore.standin.ShopData.obj;
import static com.galrotia.nlstore.standin.ShopData.round2;
import static com.galrotia.nlstore.standin.ShopData.str;

import com.galrotia.nlstore.standin.ShopBackend.Reply;
import com.galrotia.nlstore.standin.ShopBackend.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The office of a signed-in manager: the clients and the free client cards kept per manager login, cards
 * registered from the issued ones, a client registered in two steps (the form, then the code "sent" to the
 * client's phone, recorded in the backend's SMS list), the CIC and a new manager registered on a client's card.
 * Refusals answer 200 with the error fields of the app's response classes, as the screens read them.
 */
final class OfficeClients {

    private static final ZoneId ZONE = ZoneId.of("Europe/Moscow");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String REQUIRED = "Обязательное поле.";
    private static final int ADULT_YEARS = 18;

    private final ShopData data;
    private final JsonObject office;
    /** geo.json: the registration forms' countries (with their region ids) and regions */
    private final JsonObject geo;
    private final List<String> sms;
    /** manager login -> the client form waiting for its code (with "code") */
    private final Map<String, JsonObject> pending_clients = new HashMap<>();
    /** manager login -> the client card given to registration-init ("" for none) */
    private final Map<String, String> pending_managers = new HashMap<>();
    private final Set<String> cics = new HashSet<>();

    OfficeClients(ShopData data, List<String> sms) throws IOException {
        this.data = data;
        this.office = ShopData.read(data.dir, "office_clients.json");
        this.geo = ShopData.read(data.dir, "geo.json");
        this.sms = sms;
    }

    /** The session's manager; null when the session has none. */
    private ShopData.User manager(Request r) {
        ShopData.User user = data.user(r);
        return user != null && user.manager() ? user : null;
    }

    private static Reply not_manager(Request r, ShopData data) {
        return data.user(r) == null ? ShopData.forbidden() : Reply.json(403, detail("Доступно только менеджерам."));
    }

    /** The manager's office block (clients, cards), made on first use for a manager the file does not name. */
    private JsonObject block(ShopData.User manager) {
        JsonObject managers = office.getAsJsonObject("managers");
        if (!managers.has(manager.login)) managers.add(manager.login, obj("cards", new JsonArray(), "clients", new JsonArray()));
        return managers.getAsJsonObject(manager.login);
    }

    private static JsonObject find(JsonArray clients, String id) {
        for (JsonElement c : clients)
            if (id.equals(str(c.getAsJsonObject(), "id"))) return c.getAsJsonObject();
        return null;
    }

    /** The country of geo.json with that id; null when there is none. */
    private JsonObject country(String id) {
        for (JsonElement c : geo.getAsJsonArray("countries"))
            if (String.valueOf(id).trim().equals(str(c.getAsJsonObject(), "id"))) return c.getAsJsonObject();
        return null;
    }

    // ------------------------------------------------------------------ client list

    /** GET api/catalog3/v1/client/: the manager's clients and free cards. */
    Reply clients(Request r) {
        ShopData.User manager = manager(r);
        if (manager == null) return not_manager(r, data);
        JsonObject block = block(manager);
        JsonArray clients = new JsonArray();
        for (JsonElement c : block.getAsJsonArray("clients")) clients.add(client_out(c.getAsJsonObject()));
        JsonArray cards = new JsonArray();
        for (JsonElement c : block.getAsJsonArray("cards")) cards.add(obj("id", c.getAsString()));
        return Reply.ok(obj("clients", clients, "cards", cards));
    }

    /** GET api/catalog3/v1/client/{id}/: one of the manager's clients with the purchases. */
    Reply client(Request r, String id) {
        ShopData.User manager = manager(r);
        if (manager == null) return not_manager(r, data);
        JsonObject client = find(block(manager).getAsJsonArray("clients"), id);
        if (client == null) return Reply.json(404, detail("Клиент не найден."));
        return Reply.ok(obj("client", client_out(client), "purchases", purchases(client)));
    }

    /** PATCH api/catalog3/v1/client/{id}/ {comments}: keeps the manager's comment on the client. */
    Reply client_patch(Request r, String id) {
        ShopData.User manager = manager(r);
        if (manager == null) return not_manager(r, data);
        JsonObject client = find(block(manager).getAsJsonArray("clients"), id);
        if (client == null) return Reply.json(404, detail("Клиент не найден."));
        JsonObject body = r.json();
        if (!body.has("comments")) return Reply.json(400, obj("comments", array_of(REQUIRED)));
        client.add("comments", body.get("comments"));
        return Reply.ok(client_out(client));
    }

    /** The client as the app reads it: a user's own data filled in, the sum of purchases and this month's PV. */
    private JsonObject client_out(JsonObject client) {
        JsonObject out = client.deepCopy();
        out.remove("purchases");
        ShopData.User user = data.users.get(str(client, "id"));
        JsonObject own = user == null ? null : user.profile.getAsJsonObject("client");
        if (own != null)
            for (String k : new String[]{"full_name", "city", "phone", "birthdate"})
                if (!out.has(k) || out.get(k).isJsonNull()) out.add(k, own.get(k));
        double money = 0;
        double pv = 0;
        String month = LocalDate.now(ZONE).withDayOfMonth(1).toString();
        for (JsonElement e : purchases(client)) {
            JsonObject p = e.getAsJsonObject();
            money += num(p, "total_price");
            if (month.equals(str(p, "period")) && num(p, "total_pv") != null) pv += num(p, "total_pv");
        }
        out.addProperty("money", round2(money));
        out.addProperty("pv", round2(pv));
        return out;
    }

    /** A user's orders (those made here too), else the purchases of the data file, newest first. */
    private JsonArray purchases(JsonObject client) {
        ShopData.User user = data.users.get(str(client, "id"));
        JsonArray out = new JsonArray();
        if (user != null) {
            for (int i = user.orders.size() - 1; i >= 0; i--) {
                JsonObject o = user.orders.get(i);
                OffsetDateTime created = OffsetDateTime.parse(str(o, "created")).atZoneSameInstant(ZONE).toOffsetDateTime();
                out.add(obj("status", str(o, "status"), "total_pv", ShopData.order_pv(o), "order_id", o.get("id"),
                        "invoice_id", str(o, "invoice_id"), "period", created.toLocalDate().withDayOfMonth(1).toString(),
                        "currency", str(o, "currency"), "total_price", ShopData.order_price(o),
                        "order_created", created.format(STAMP)));
            }
            return out;
        }
        for (JsonElement e : array(client, "purchases")) {
            JsonObject p = e.getAsJsonObject();
            String created = str(p, "created");
            out.add(obj("status", str(p, "status"), "total_pv", p.get("total_pv"), "invoice_id", str(p, "invoice_id"),
                    "period", created.substring(0, 8) + "01", "currency", str(p, "currency"),
                    "total_price", p.get("total_price"), "invoice_created", created));
        }
        return out;
    }

    // ------------------------------------------------------------------ client cards

    /** GET available-client-cards/: the manager's cards that have no client yet. */
    Reply cards(Request r) {
        ShopData.User manager = manager(r);
        if (manager == null) return not_manager(r, data);
        return Reply.ok(obj("cards", block(manager).getAsJsonArray("cards").deepCopy()));
    }

    /** Whether a card number is some manager's card, some client or a user. */
    boolean taken(String number) {
        if (data.users.containsKey(number)) return true;
        for (Map.Entry<String, JsonElement> m : office.getAsJsonObject("managers").entrySet()) {
            JsonObject block = m.getValue().getAsJsonObject();
            for (JsonElement c : block.getAsJsonArray("cards"))
                if (number.equals(c.getAsString())) return true;
            if (find(block.getAsJsonArray("clients"), number) != null) return true;
        }
        return false;
    }

    /** The code printed on an issued card; null for a card never issued. */
    String stock_code(String number) {
        for (JsonElement e : office.getAsJsonArray("card_stock"))
            if (number.equals(str(e.getAsJsonObject(), "number"))) return str(e.getAsJsonObject(), "code");
        return null;
    }

    /** POST register-cards/ total_forms, n-card, n-code: each card issued, its code right and not taken; all or none. */
    Reply register_cards(Request r) {
        ShopData.User manager = manager(r);
        if (manager == null) return not_manager(r, data);
        Map<String, String> form = r.form();
        int total = Integer.parseInt(form.getOrDefault("total_forms", "0").trim());
        if (total < 1)
            return Reply.ok(obj("status", "errors", "errors", array_of(obj("card", array_of("Укажите номер карты.")))));
        JsonArray errors = new JsonArray();
        Set<String> numbers = new HashSet<>();
        boolean ok = true;
        for (int i = 0; i < total; i++) {
            String number = form.getOrDefault(i + "-card", "").trim();
            String code = form.getOrDefault(i + "-code", "").trim();
            String stock = number.isEmpty() ? null : stock_code(number);
            JsonObject e = new JsonObject();
            if (number.isEmpty()) e.add("card", array_of(REQUIRED));
            else if (stock == null) e.add("card", array_of("Карта " + number + " не выпускалась."));
            else if (taken(number) || !numbers.add(number)) e.add("card", array_of("Карта " + number + " уже зарегистрирована."));
            else if (!stock.equals(code)) e.add("code", array_of("Неверный код карты " + number + "."));
            ok &= e.size() == 0;
            errors.add(e);
        }
        if (!ok) return Reply.ok(obj("status", "errors", "errors", errors));
        JsonArray cards = block(manager).getAsJsonArray("cards");
        for (int i = 0; i < total; i++) cards.add(form.get(i + "-card").trim());
        return Reply.ok(obj("status", "ok"));
    }

    // ------------------------------------------------------------------ client registration

    /** POST create-client-step1/: checks the form, keeps it and sends a new code to the client's phone. */
    Reply client_step1(Request r) {
        ShopData.User manager = manager(r);
        if (manager == null) return not_manager(r, data);
        Map<String, String> form = r.form();
        JsonObject errors = new JsonObject();
        for (String k : new String[]{"surname", "name", "phone"})
            if (form.getOrDefault(k, "").isBlank()) errors.add(k, array_of(REQUIRED));
        String phone = form.getOrDefault("phone", "").trim();
        if (!phone.isEmpty() && phone.replaceAll("\\D", "").length() < 10)
            errors.add("phone", array_of("Введите номер телефона полностью, с кодом страны."));
        if (form.containsKey("country") && country(form.get("country")) == null)
            errors.add("country", array_of("Выберите страну из списка."));
        if (errors.size() > 0) return Reply.ok(obj("status", "errors", "errors", errors));
        String card = form.get("card_id");
        if (card != null && !contains(block(manager).getAsJsonArray("cards"), card))
            return Reply.ok(obj("status", "error", "error", "Карты " + card + " нет среди ваших свободных карт."));

        String code = String.format(Locale.ROOT, "%04d", Integer.parseInt(data.hex(2), 16) % 10000);
        JsonObject pending = new JsonObject();
        form.forEach(pending::addProperty);
        pending.addProperty("code", code);
        pending_clients.put(manager.login, pending);
        sms.add(phone + ": Код подтверждения: " + code);
        return Reply.ok(obj("status", "ok"));
    }

    /** POST create-client-step2/ code: the right code makes the kept form the manager's client. */
    Reply client_step2(Request r) {
        ShopData.User manager = manager(r);
        if (manager == null) return not_manager(r, data);
        JsonObject pending = pending_clients.get(manager.login);
        if (pending == null) return Reply.ok(obj("status", "error", "error", "Сначала отправьте данные клиента."));
        if (!str(pending, "code").equals(r.form().getOrDefault("code", "").trim()))
            return Reply.ok(obj("status", "error", "error", "Неверный код подтверждения."));
        pending_clients.remove(manager.login);

        JsonObject block = block(manager);
        String id = str(pending, "card_id");
        if (id != null) {
            block.getAsJsonArray("cards").remove(new JsonPrimitive(id));
        } else {
            long next = office.get("next_client_id").getAsLong();
            while (taken(String.valueOf(next))) next++;
            id = String.valueOf(next);
            office.addProperty("next_client_id", next + 1);
        }
        String full_name = String.join(" ", str(pending, "surname").trim(), str(pending, "name").trim(),
                pending.has("name2") ? str(pending, "name2").trim() : "").trim();
        String city = str(pending, "city");
        block.getAsJsonArray("clients").add(obj("id", id, "full_name", full_name,
                "city", city == null || city.isBlank() ? null : city.trim(), "phone", str(pending, "phone").trim(),
                "email", str(pending, "email"), "birthdate", str(pending, "birthdate"), "currency", currency(str(pending, "country")),
                "present_balance", new JsonArray(), "open", false, "novice", true, "purchases", new JsonArray()));
        return Reply.ok(obj("status", "ok"));
    }

    /** The login of the manager who holds the card among the free cards; null when none does. */
    String card_holder(String number) {
        for (Map.Entry<String, JsonElement> m : office.getAsJsonObject("managers").entrySet())
            if (contains(m.getValue().getAsJsonObject().getAsJsonArray("cards"), number)) return m.getKey();
        return null;
    }

    /** A client self-registered on a manager's free card: the card leaves the free cards, the client joins the list. */
    void register_on_card(String manager, String card, String email, String country) {
        JsonObject block = office.getAsJsonObject("managers").getAsJsonObject(manager);
        block.getAsJsonArray("cards").remove(new JsonPrimitive(card));
        block.getAsJsonArray("clients").add(obj("id", card, "email", email, "currency", currency(country),
                "present_balance", new JsonArray(), "open", false, "novice", true));
    }

    /** The currency of the country of geo.json with that id; RUB when none is given. */
    private String currency(String country) {
        JsonObject c = country(country);
        return c == null ? "RUB" : str(c, "currency");
    }

    private static boolean contains(JsonArray a, String value) {
        for (JsonElement e : a)
            if (value.equals(e.getAsString())) return true;
        return false;
    }

    // ------------------------------------------------------------------ CIC

    /** POST create-cic/ is_agree: a manager with CIC access who agrees gets the CIC, once. */
    Reply create_cic(Request r) {
        ShopData.User manager = manager(r);
        if (manager == null) return not_manager(r, data);
        if (!ShopData.bool(manager.profile, "has_cic_access"))
            return Reply.ok(obj("status", "errors", "errors", obj("__all__", array_of("Создание КИЦ вам недоступно."))));
        if (!"true".equalsIgnoreCase(r.form().getOrDefault("is_agree", "")))
            return Reply.ok(obj("status", "errors", "errors", obj("is_agree", array_of("Необходимо принять условия создания КИЦ."))));
        if (!cics.add(manager.login))
            return Reply.ok(obj("status", "errors", "errors", obj("__all__", array_of("КИЦ уже создан."))));
        return Reply.ok(obj("status", "ok"));
    }

    // ------------------------------------------------------------------ manager registration

    private static LocalDate min_birthdate() {
        return LocalDate.now(ZONE).minusYears(ADULT_YEARS);
    }

    /** POST registration-init/ client_card: the form's rules and the card's client data ("" for no card). */
    Reply registration_init(Request r) {
        ShopData.User manager = manager(r);
        if (manager == null) return not_manager(r, data);
        String card = r.form().getOrDefault("client_card", "").trim();
        JsonObject personal = null;
        if (!card.isEmpty()) {
            JsonObject client = find(block(manager).getAsJsonArray("clients"), card);
            if (client == null)
                return Reply.ok(obj("status", "errors", "errors", "Клиент с картой " + card + " не найден."));
            boolean registered = false;
            for (ShopData.User user : data.users.values())
                registered |= user.manager() && (card.equals(user.login) || card.equals(str(user.raw, "client_card")));
            if (registered)
                return Reply.ok(obj("status", "errors", "errors", "По карте " + card + " уже зарегистрирован менеджер."));
            JsonObject c = client_out(client);
            String[] names = String.valueOf(str(c, "full_name")).split(" ");
            String phone = str(c, "phone");
            personal = obj("surname", names[0], "name", names.length > 1 ? names[1] : null, "birthdate", str(c, "birthdate"),
                    "phone", phone == null ? null : phone.replaceAll("\\D", ""), "email", str(c, "email"));
        }
        pending_managers.put(manager.login, card);
        return Reply.ok(obj("status", "ok", "allowed_mobile_prefixes", office.getAsJsonArray("mobile_prefixes").deepCopy(),
                "min_birthdate", min_birthdate().toString(), "registration_month", LocalDate.now(ZONE).withDayOfMonth(1).toString(),
                "personal_information", personal));
    }

    /**
     * POST registration-manager/: checks the form, makes the new manager (a user who can sign in) and sends the
     * login and password by SMS to the form's mobile.
     */
    Reply registration_manager(Request r) {
        ShopData.User manager = manager(r);
        if (manager == null) return not_manager(r, data);
        Map<String, String> form = r.form();
        Map<String, List<String>> errors = new LinkedHashMap<>();
        String card = pending_managers.get(manager.login);
        if (card == null) errors.put("client_card", List.of("Сначала укажите карту клиента."));
        for (String k : new String[]{"surname", "name", "birthdate", "mobile", "email"})
            if (form.getOrDefault(k, "").isBlank()) errors.put(k, List.of(REQUIRED));
        String birthdate = form.getOrDefault("birthdate", "").trim();
        if (!birthdate.isEmpty()) {
            try {
                if (LocalDate.parse(birthdate).isAfter(min_birthdate()))
                    errors.put("birthdate", List.of("Регистрация возможна с " + ADULT_YEARS + " лет."));
            } catch (DateTimeParseException e) {
                errors.put("birthdate", List.of("Неверная дата."));
            }
        }
        String mobile = form.getOrDefault("mobile", "").trim();
        if (!mobile.isEmpty()) {
            boolean allowed = false;
            for (JsonElement p : office.getAsJsonArray("mobile_prefixes"))
                allowed |= mobile.startsWith("+" + p.getAsString());
            if (!allowed || mobile.replaceAll("\\D", "").length() < 10)
                errors.put("mobile", List.of("Номер с таким кодом страны не принимается."));
        }
        String email = form.getOrDefault("email", "").trim();
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            errors.put("email", List.of("Введите правильный адрес электронной почты."));
        String city_name = null;
        String region = null;
        if (form.containsKey("city")) {
            JsonObject city = data.city(Integer.parseInt(form.get("city").trim()));
            if (city == null) errors.put("city", List.of("Населённый пункт не найден."));
            else {
                city_name = str(city, "city");
                region = str(city, "region");
            }
        } else if ("true".equals(form.get("use_other_city")) && !form.getOrDefault("other_city", "").isBlank()) {
            city_name = form.get("other_city").trim();
            JsonObject country = country(form.get("country"));
            String region_id = String.valueOf(form.get("region")).trim();
            for (JsonElement id : array(country, "regions"))
                if (id.getAsString().equals(region_id)) region = str(geo.getAsJsonObject("regions"), region_id);
            if (region == null) errors.put("region", List.of("Выберите страну и регион из списка."));
        } else {
            errors.put("city", List.of("Укажите населённый пункт."));
        }
        if (!errors.isEmpty()) return Reply.ok(obj("status", "errors", "errors", errors));

        long next = office.get("next_manager_id").getAsLong();
        while (taken(String.valueOf(next))) next++;
        office.addProperty("next_manager_id", next + 1);
        String id = String.valueOf(next);
        String password = data.hex(4);
        String surname = form.get("surname").trim();
        String name = form.get("name").trim();
        JsonObject profile = obj("usertype", "manager", "id", id, "full_name", surname + " " + name,
                "is_clientclub", false, "family_contract", false,
                "manager", obj("surname", surname, "name", name, "mobile", mobile, "phone", mobile, "email", email,
                        "birthdate", birthdate, "city", city_name, "region", region, "id", id, "full_name", surname + " " + name,
                        "sex", form.get("sex"), "mentor", manager.login),
                "hero", false, "hero2", 0, "discount_rate", 0, "has_cic_access", false, "status", "active");
        ShopData.User created = new ShopData.User(obj("login", id, "password", password, "ng_name", name,
                "client_card", card.isEmpty() ? null : card, "profile", profile));
        data.users.put(id, created);
        pending_managers.remove(manager.login);
        sms.add(mobile + ": Вы зарегистрированы. Логин: " + id + ", пароль: " + password);
        return Reply.ok(obj("status", "ok", "id", id, "login", id, "password", password,
                "messages", array_of("Менеджер " + surname + " " + name + " зарегистрирован."),
                "client_card", card.isEmpty() ? null : card));
    }
}
