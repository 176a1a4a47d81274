// Stand-in for the shop's backend, for tests and the start command: the personal office's endpoints
// (client bonus info, joining a consultant's client club, call-back requests, referral links, the
// downline and its contact cards, Sun help) from stubs/backend/data/office.json and the users of ShopData.
package com.galrotia.nlstore.standin;

import static com.galrotia.nlstore.standin.ShopData.array;
import static com.galrotia.nlstore.standin.ShopData.array_of;
import static com.galrotia.nlstore.standin.ShopData.bool;
import static com.galrotia.nlstore.standin.ShopData.detail;
import static com.galrotia.nlstore.standin.ShopData.forbidden;
import static com.galrotia.nlstore.standin.ShopData.integer;
import static com.galrotia.nlstore.standin.ShopData.num;
import static com.galrotia.nlstore.standin.ShopData.obj;
import static com.galrotia.nlstore.standin.ShopData.round2;
import static com.galrotia.nlstore.standin.ShopData.str;

import com.galrotia.nlstore.standin.ShopBackend.Reply;
import com.galrotia.nlstore.standin.ShopBackend.Request;
import com.galrotia.nlstore.standin.ShopData.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The office's endpoints under catalog/mobileapp/; {@link #route} answers those it knows, null for the
 * rest. The state it keeps: call-back requests and the Sun help of each user; joining a club changes the
 * client's profile in ShopData.
 */
final class Office {

    private static final ZoneId ZONE = ZoneId.of("Europe/Moscow");
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final String CURRENCY = "RUB";
    private static final String RECEIVED = "Получен";
    /** Fields of a consultant's profile block a client's profile shows. */
    private static final String[] MANAGER_PUBLIC = {"surname", "name", "name2", "mobile", "email", "birthdate", "phone",
            "country", "region", "city", "id", "phones", "full_name", "emails"};

    private final ShopData data;
    private final JsonObject office;
    /** login -> phone a call-back was asked for */
    private final Map<String, String> call_backs = new HashMap<>();
    /** login -> the monthly Sun help */
    private final Map<String, JsonObject> sun_help = new HashMap<>();

    Office(ShopData data) {
        this.data = data;
        try {
            office = ShopData.read(data.dir, "office.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The answer of an office endpoint (q: the path after catalog/mobileapp/), null when q is none. */
    Reply route(Request r, String q) {
        switch (r.method() + " " + q) {
            case "GET client-bonus-info/": return client_bonus_info(r);
            case "POST join-client-club/": return join_client_club(r);
            case "POST i-need-manager/": return need_manager(r);
            case "GET ref/": return referral_links(r);
            case "GET downline/get-data/": return downline(r);
            case "GET downline/get-vcf-card/": return vcf_card(r);
            case "GET v1/sun-help/": return sun_help_get(r);
            case "POST v1/sun-help/": return sun_help_post(r);
            case "DELETE v1/sun-help/": return sun_help_delete(r);
        }
        return null;
    }

    private static boolean client(User user) {
        return "client".equals(str(user.profile, "usertype"));
    }

    private static Reply clients_only() {
        return Reply.json(400, detail("Доступно только клиентам."));
    }

    private static Reply managers_only() {
        return Reply.json(400, detail("Доступно только менеджерам."));
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    // ------------------------------------------------------------------ client

    /** GET client-bonus-info/: the percent reached by the client's received purchases, the next one and the balances. */
    Reply client_bonus_info(Request r) {
        User user = data.user(r);
        if (user == null) return forbidden();
        if (!client(user)) return clients_only();
        JsonObject entry = office.getAsJsonObject("clients").getAsJsonObject(user.login);
        double sum = entry == null || num(entry, "accumulated") == null ? 0 : num(entry, "accumulated");
        for (JsonObject o : user.orders)
            if (RECEIVED.equals(str(o, "status")) && CURRENCY.equals(str(o, "currency"))) sum += ShopData.order_price(o);
        int current = 0;
        JsonObject next = null;
        for (JsonElement e : office.getAsJsonArray("bonus_tiers")) {
            JsonObject tier = e.getAsJsonObject();
            if (num(tier, "from") <= sum) current = integer(tier, "percent");
            else if (next == null) next = tier;
        }
        return Reply.ok(obj("current_percent", current,
                "next_percent", next == null ? current : integer(next, "percent"),
                "estimated_money", next == null ? 0.0 : round2(num(next, "from") - sum),
                "accumulated_currency", CURRENCY,
                "is_clientclub", bool(user.profile, "is_clientclub"),
                "money_balances", entry == null ? new JsonArray() : array(entry, "money_balances")));
    }

    /** The fields of a consultant's profile block that a client's profile shows (MANAGER_PUBLIC). */
    static JsonObject manager_public(User manager) {
        JsonObject block = manager.profile.getAsJsonObject("manager");
        JsonObject shown = new JsonObject();
        for (String k : MANAGER_PUBLIC)
            if (block.has(k)) shown.add(k, block.get(k).deepCopy());
        return shown;
    }

    /** POST join-client-club/ (form manager_id): the client joins the club of that consultant. */
    Reply join_client_club(Request r) {
        User user = data.user(r);
        if (user == null) return forbidden();
        if (!client(user)) return clients_only();
        String id = r.form().getOrDefault("manager_id", "").trim();
        if (id.isEmpty()) return Reply.ok(obj("status", "error", "message", "Укажите номер консультанта."));
        User manager = data.users.get(digits(id));
        if (manager == null || !manager.manager())
            return Reply.ok(obj("status", "error", "message", "Консультант с номером " + id + " не найден."));
        user.profile.add("manager", manager_public(manager));
        user.profile.addProperty("is_clientclub", true);
        return Reply.ok(obj("status", "ok", "message", "Вы в клубе клиентов консультанта " + manager.name() + " (" + manager.login + ")."));
    }

    /** POST i-need-manager/: a call-back request to the client's phone; one at a time. */
    Reply need_manager(Request r) {
        User user = data.user(r);
        if (user == null) return forbidden();
        if (!client(user)) return clients_only();
        String phone = user.phone();
        if (phone == null || phone.isBlank())
            return Reply.ok(obj("status", "error", "message", "Укажите телефон в профиле, чтобы консультант мог вам позвонить."));
        if (call_backs.containsKey(user.login))
            return Reply.ok(obj("status", "error", "message", "Заявка уже принята: консультант позвонит вам по номеру " + call_backs.get(user.login) + "."));
        call_backs.put(user.login, phone);
        // A client without a consultant has "manager": null (as self-registration makes it).
        JsonObject manager = user.profile.get("manager") instanceof JsonObject m ? m : null;
        String who = manager != null && str(manager, "full_name") != null ? "Ваш консультант " + str(manager, "full_name") : "Консультант";
        return Reply.ok(obj("status", "ok", "message", "Заявка принята. " + who + " позвонит вам по номеру " + phone + "."));
    }

    // ------------------------------------------------------------------ manager

    private JsonObject manager_entry(User user) {
        JsonObject managers = office.getAsJsonObject("managers");
        return managers.has(user.login) ? managers.getAsJsonObject(user.login) : new JsonObject();
    }

    /** GET ref/: the shop's referral links, each carrying the manager's number. */
    Reply referral_links(Request r) {
        User user = data.user(r);
        if (user == null) return forbidden();
        if (!user.manager()) return managers_only();
        JsonArray out = new JsonArray();
        for (JsonElement e : array(office, "ref_links")) {
            JsonObject link = e.getAsJsonObject();
            out.add(obj("title", str(link, "title"), "url", str(office, "ref_base") + str(link, "path") + "?ref=" + user.login));
        }
        return Reply.ok(out);
    }

    /** The registration date of a member: a date, or a number of months before the current one. */
    private static LocalDate registration(JsonObject member, LocalDate today) {
        JsonElement e = member.get("registration");
        if (e.getAsJsonPrimitive().isNumber()) return today.withDayOfMonth(5).minusMonths(e.getAsInt());
        return LocalDate.parse(e.getAsString());
    }

    /** The member's personal PV in the month months_ago before the current one. */
    private static double pv(JsonObject member, int months_ago) {
        JsonArray pv = array(member, "pv");
        return months_ago < pv.size() ? pv.get(months_ago).getAsDouble() : 0;
    }

    /** The member's star PV in the month months_ago before the current one. */
    private static double star_pv(JsonObject member, int months_ago) {
        JsonArray star = array(member, "star_pv");
        return months_ago < star.size() ? star.get(months_ago).getAsDouble() : 0;
    }

    /** The members whose sponsor is the given id. */
    private static List<JsonObject> children(List<JsonObject> members, String id) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : members)
            if (str(m, "parent").equals(id)) out.add(m);
        return out;
    }

    private static void descendants(List<JsonObject> members, String id, int level, Map<JsonObject, Integer> out) {
        for (JsonObject c : children(members, id)) {
            out.put(c, level);
            descendants(members, str(c, "manager"), level + 1, out);
        }
    }

    private static double group_pv(List<JsonObject> members, JsonObject m, int months_ago) {
        double sum = pv(m, months_ago);
        for (JsonObject c : children(members, str(m, "manager"))) sum += group_pv(members, c, months_ago);
        return sum;
    }

    private static Double param(Request r, String name) {
        String v = r.q(name);
        return v == null || v.isEmpty() ? null : Double.parseDouble(v);
    }

    private static boolean in(double value, Double from, Double to) {
        return (from == null || value >= from) && (to == null || value <= to);
    }

    /**
     * GET downline/get-data/: the members under the manager (or under for_manager_id) registered by the end
     * of the period, with that period's volumes, filtered by the query's use_* filters.
     */
    Reply downline(Request r) {
        User user = data.user(r);
        if (user == null) return forbidden();
        if (!user.manager()) return managers_only();
        if (r.q("period_year") == null || r.q("period_month") == null)
            return Reply.json(400, detail("Укажите период."));
        int year = Integer.parseInt(r.q("period_year")), month = Integer.parseInt(r.q("period_month"));
        LocalDate today = LocalDate.now(ZONE);
        int months_ago = (today.getYear() * 12 + today.getMonthValue()) - (year * 12 + month);
        if (month < 1 || month > 12 || months_ago < 0) return Reply.json(400, detail("Нет данных за этот период."));
        LocalDate period_end = LocalDate.of(year, month, 1).plusMonths(1).minusDays(1);

        List<JsonObject> members = new ArrayList<>();
        for (JsonElement e : array(manager_entry(user), "downline"))
            if (!registration(e.getAsJsonObject(), today).isAfter(period_end)) members.add(e.getAsJsonObject());

        String root = "1".equals(r.q("use_for_manager_id")) ? digits(r.q("for_manager_id")) : user.login;
        Map<JsonObject, Integer> levels = new LinkedHashMap<>();
        descendants(members, root, 1, levels);
        if (!root.equals(user.login)) {
            Map<JsonObject, Integer> mine = new HashMap<>();
            descendants(members, user.login, 1, mine);
            levels.keySet().retainAll(mine.keySet());
        }
        if ("1".equals(r.q("use_exclusions")))
            for (String x : r.qs("exclusions")) {
                Map<JsonObject, Integer> excluded = new HashMap<>();
                descendants(members, digits(x), 1, excluded);
                levels.keySet().removeAll(excluded.keySet());
                levels.keySet().removeIf(m -> str(m, "manager").equals(digits(x)));
            }

        Double priv_from = param(r, "priv_limit_from"), priv_to = param(r, "priv_limit_to");
        Double group_from = param(r, "group_limit_from"), group_to = param(r, "group_limit_to");
        Set<String> quals = new HashSet<>();
        for (String code : r.qs("quals")) quals.add(str(office.getAsJsonObject("quals"), code));
        Set<Integer> cities = new HashSet<>();
        for (String c : r.qs("cities")) cities.add(Integer.parseInt(c));
        String surname = r.q("surname_filter") == null ? "" : r.q("surname_filter").trim().toLowerCase(Locale.ROOT);

        List<JsonObject> found = new ArrayList<>();
        for (Map.Entry<JsonObject, Integer> e : levels.entrySet()) {
            JsonObject m = e.getKey();
            double pv = pv(m, months_ago), group = group_pv(members, m, months_ago);
            LocalDate reg = registration(m, today);
            if ("1".equals(r.q("use_priv_limit")) && !in(pv, priv_from, priv_to)) continue;
            if ("1".equals(r.q("use_group_limit")) && !in(group, group_from, group_to)) continue;
            if ("1".equals(r.q("use_registration_month_filter"))
                    && (reg.getYear() != Integer.parseInt(r.q("registration_month_filter_year"))
                    || reg.getMonthValue() != Integer.parseInt(r.q("registration_month_filter_month")))) continue;
            if ("1".equals(r.q("use_surname_filter")) && !str(m, "surname").toLowerCase(Locale.ROOT).startsWith(surname)) continue;
            if ("1".equals(r.q("first_line")) && e.getValue() != 1) continue;
            if ("1".equals(r.q("clean1")) && !bool(m, "clean1")) continue;
            if ("1".equals(r.q("clean2")) && !bool(m, "clean2")) continue;
            if ("1".equals(r.q("use_cities")) && !cities.contains(integer(m, "city"))) continue;
            if ("1".equals(r.q("use_quals")) && !quals.contains(str(m, "qual"))) continue;
            if ("1".equals(r.q("with_tickets")) && !bool(m, "with_tickets")) continue;
            found.add(item(members, m, e.getValue(), months_ago, year, month, today));
        }
        found.sort(Comparator.comparingInt((JsonObject i) -> i.get("level").getAsInt()).thenComparing(i -> str(i, "full_name")));
        JsonArray list = new JsonArray();
        found.forEach(list::add);
        return Reply.ok(obj("count", found.size(), "downline", list));
    }

    private String city_name(Integer id) {
        JsonObject city = id == null ? null : data.city(id);
        return city == null ? null : str(city, "city");
    }

    private static String date(String iso) {
        return iso == null ? null : LocalDate.parse(iso).format(DMY);
    }

    private static Integer age(String iso, LocalDate today) {
        return iso == null ? null : Period.between(LocalDate.parse(iso), today).getYears();
    }

    /** A member as Downline2Response.Item reads it. */
    private JsonObject item(List<JsonObject> members, JsonObject m, int level, int months_ago, int year, int month, LocalDate today) {
        String id = str(m, "manager"), parent = str(m, "parent");
        User parent_user = data.users.get(parent);
        JsonObject parent_member = null;
        for (JsonObject p : members)
            if (str(p, "manager").equals(parent)) parent_member = p;
        int new_ones = 0;
        Map<JsonObject, Integer> group = new HashMap<>();
        descendants(members, id, 1, group);
        for (JsonObject d : group.keySet()) {
            LocalDate reg = registration(d, today);
            if (reg.getYear() == year && reg.getMonthValue() == month) new_ones++;
        }
        String full_name = str(m, "surname") + " " + str(m, "name");
        JsonObject co = m.has("co") ? m.getAsJsonObject("co") : null;
        return obj("manager", id, "qualification", str(m, "qual"), "level", level, "full_name", full_name,
                "period", String.format(Locale.ROOT, "%02d.%d", month, year),
                "PV", round2(pv(m, months_ago)), "group_pv", round2(group_pv(members, m, months_ago)), "star_pv", round2(star_pv(m, months_ago)),
                "month_registration_count", new_ones, "parent_id", parent,
                "parent_name", parent_user != null ? parent_user.name()
                        : parent_member != null ? str(parent_member, "surname") + " " + str(parent_member, "name") : null,
                "registration", registration(m, today).format(DMY), "city", city_name(integer(m, "city")),
                "family_contract", co != null, "with_tickets", bool(m, "with_tickets"),
                "name", full_name, "birthdate", date(str(m, "birthdate")), "age", age(str(m, "birthdate"), today),
                "phone", str(m, "phone"), "email", str(m, "email"), "social_network", str(m, "social_network"),
                "co_name", str(co, "name"), "co_birthdate", date(str(co, "birthdate")), "co_age", age(str(co, "birthdate"), today),
                "co_phone", str(co, "phone"), "co_email", str(co, "email"), "co_city", city_name(integer(co, "city")),
                "co_social_network", str(co, "social_network"),
                "clean1", bool(m, "clean1"), "clean2", bool(m, "clean2"), "start", bool(m, "start"),
                "start_in_this_month", bool(m, "start_in_this_month"));
    }

    /** GET downline/get-vcf-card/?manager_id=&partner=: a vCard of a member of the manager's downline (partner=1: of the co-applicant). */
    Reply vcf_card(Request r) {
        User user = data.user(r);
        if (user == null) return forbidden();
        if (!user.manager()) return managers_only();
        List<JsonObject> members = new ArrayList<>();
        for (JsonElement e : array(manager_entry(user), "downline")) members.add(e.getAsJsonObject());
        Map<JsonObject, Integer> mine = new HashMap<>();
        descendants(members, user.login, 1, mine);
        JsonObject m = null;
        for (JsonObject x : mine.keySet())
            if (str(x, "manager").equals(digits(r.q("manager_id")))) m = x;
        if (m == null) return Reply.json(404, detail("Менеджер не найден в вашей структуре."));
        String full_name, phone, email, birthdate, social;
        Integer city;
        if ("1".equals(r.q("partner"))) {
            JsonObject co = m.has("co") ? m.getAsJsonObject("co") : null;
            if (co == null) return Reply.json(404, detail("У менеджера нет созаявителя."));
            full_name = str(co, "name");
            phone = str(co, "phone");
            email = str(co, "email");
            birthdate = str(co, "birthdate");
            city = integer(co, "city");
            social = str(co, "social_network");
        } else {
            full_name = str(m, "surname") + " " + str(m, "name");
            phone = str(m, "phone");
            email = str(m, "email");
            birthdate = str(m, "birthdate");
            city = integer(m, "city");
            social = str(m, "social_network");
        }
        String[] parts = full_name.split(" ", 3);
        StringBuilder vcf = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        vcf.append("N:").append(parts[0]).append(';').append(parts.length > 1 ? parts[1] : "").append(';')
                .append(parts.length > 2 ? parts[2] : "").append(";;\r\n");
        vcf.append("FN:").append(full_name).append("\r\n");
        if (phone != null) vcf.append("TEL;TYPE=CELL:").append(phone).append("\r\n");
        if (email != null) vcf.append("EMAIL:").append(email).append("\r\n");
        if (birthdate != null) vcf.append("BDAY:").append(birthdate).append("\r\n");
        if (city_name(city) != null) vcf.append("ADR;TYPE=HOME:;;;").append(city_name(city)).append(";;;\r\n");
        if (social != null) vcf.append("X-SOCIALPROFILE:").append(social).append("\r\n");
        vcf.append("NOTE:Менеджер ").append(str(m, "manager")).append(", ").append(str(m, "qual")).append("\r\n");
        vcf.append("END:VCARD\r\n");
        return new Reply(200, null, vcf.toString().getBytes(StandardCharsets.UTF_8)).header("Content-Type", "text/vcard; charset=utf-8");
    }

    // ------------------------------------------------------------------ Sun help

    private JsonObject sun_help_data() {
        return office.getAsJsonObject("sun_help");
    }

    /** GET v1/sun-help/: the user's monthly help (null when none) and the sums offered. */
    Reply sun_help_get(Request r) {
        User user = data.user(r);
        if (user == null) return forbidden();
        JsonObject out = obj("choices", array(sun_help_data(), "choices"));
        out.add("active", sun_help.containsKey(user.login) ? sun_help.get(user.login) : JsonNull.INSTANCE);
        return Reply.ok(out);
    }

    /** POST v1/sun-help/ {type, sum_choices | sum_other}: type 2 starts the monthly help, type 1 pays once. */
    Reply sun_help_post(Request r) {
        User user = data.user(r);
        if (user == null) return forbidden();
        JsonObject body = r.json();
        Integer type = integer(body, "type"), choice = integer(body, "sum_choices"), other = integer(body, "sum_other");
        if (type == null || (type != 1 && type != 2)) return Reply.json(400, obj("type", array_of("Выберите разовую или ежемесячную помощь.")));
        if ((choice == null) == (other == null)) return Reply.json(400, detail("Выберите сумму или укажите свою."));
        if (choice != null && !ShopData.contains(array(sun_help_data(), "choices"), choice))
            return Reply.json(400, obj("sum_choices", array_of("Такой суммы нет среди предложенных.")));
        int least = integer(sun_help_data(), "least");
        if (other != null && other < least) return Reply.json(400, obj("sum_other", array_of("Сумма должна быть не меньше " + least + " ₽.")));
        if (type == 2 && sun_help.containsKey(user.login)) return Reply.json(400, detail("Ежемесячная помощь уже оформлена."));
        int sum = choice != null ? choice : other;
        JsonObject active = obj("sum_r", (float) sum);
        if (type == 2) sun_help.put(user.login, active);
        return Reply.json(201, active);
    }

    /** DELETE v1/sun-help/: ends the user's monthly help. */
    Reply sun_help_delete(Request r) {
        User user = data.user(r);
        if (user == null) return forbidden();
        return sun_help.remove(user.login) != null ? Reply.json(204, null) : Reply.json(404, detail("Ежемесячная помощь не оформлена."));
    }
}
