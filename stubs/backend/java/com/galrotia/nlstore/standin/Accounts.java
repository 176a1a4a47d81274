// Stand-in for the shop's backend, for tests and the start command: account work that is not sign-in
// (the registration forms' countries and regions, self-registration, password restore by SMS code).
// The shop's real backend can't be had; its SMS are kept in a list instead of being sent.
package com.galrotia.nlstore.standin;

import com.galrotia.nlstore.standin.ShopBackend.Reply;
import com.galrotia.nlstore.standin.ShopBackend.Request;
import com.galrotia.nlstore.standin.ShopData.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.galrotia.nlstore.standin.ShopData.array_of;
import static com.galrotia.nlstore.standin.ShopData.obj;
import static com.galrotia.nlstore.standin.ShopData.str;

/** Account endpoints; ShopBackend calls them one at a time, synchronized on the ShopData it is given. */
final class Accounts {

    /** Seconds before another restore code may be asked for. */
    private static final int NEXT_ATTEMPT = 60;
    private static final String REQUIRED = "Обязательное поле.";

    private final ShopData data;
    /** the managers' client cards and clients */
    private final OfficeClients office_clients;
    /** geo.json: countries (id, title, region ids) and regions (id -> name). */
    private final JsonObject geo;
    /** "phone: text" of each SMS the backend sent, in order. */
    private final List<String> sms;
    private final SecureRandom random = new SecureRandom();
    /** confirmation_id -> the restore attempt it names. */
    private final Map<String, Attempt> attempts = new HashMap<>();
    private long next_login;

    private record Attempt(User user, String phone, String code) {
    }

    Accounts(ShopData data, List<String> sms, OfficeClients office_clients) throws IOException {
        this.data = data;
        this.office_clients = office_clients;
        this.sms = sms;
        geo = ShopData.read(data.dir, "geo.json");
        for (User user : data.users.values())
            if (!user.manager() && user.login.matches("\\d+")) next_login = Math.max(next_login, Long.parseLong(user.login) + 1);
    }

    /** GET registration-geo-choices/: the countries of the registration forms and their regions. */
    Reply geo_choices() {
        return Reply.ok(obj("countries", geo.getAsJsonArray("countries"), "regions", geo.getAsJsonObject("regions")));
    }

    // ------------------------------------------------------------------ password restore

    /** POST ng .../restore-v2/get-code/ {phone, login}: sends a code by SMS to the account's phone. */
    Reply get_code(Request r) {
        JsonObject body = r.json();
        String phone = digits(str(body, "phone"));
        String login = str(body, "login");
        if (phone.isEmpty()) return Reply.json(400, obj("phone", array_of(REQUIRED)));
        List<User> owners = new ArrayList<>();
        for (User user : data.users.values())
            if (phone.equals(digits(user.phone()))) owners.add(user);
        if (owners.isEmpty()) return Reply.json(400, obj("phone", array_of("Пользователь с таким номером телефона не найден.")));
        if (login != null && !login.isBlank())
            owners.removeIf(user -> !user.login.equalsIgnoreCase(login.trim()));
        if (owners.isEmpty()) return Reply.json(400, obj("login", array_of("Этот логин не принадлежит владельцу номера.")));
        if (owners.size() > 1) return Reply.json(400, obj("login", array_of("На этот номер зарегистрировано несколько учётных записей, укажите логин.")));

        User user = owners.get(0);
        attempts.values().removeIf(a -> a.user == user);
        String code = String.format("%04d", random.nextInt(10000));
        String id = data.hex(12);
        attempts.put(id, new Attempt(user, phone, code));
        sms.add("+" + phone + ": Код для восстановления пароля: " + code);
        return Reply.ok(obj("next_attempt", NEXT_ATTEMPT, "confirmation_id", id));
    }

    /** POST ng .../restore-v2/confirm/ {phone, confirmation_id, confirmation_code}: a new password, sent by SMS. */
    Reply confirm(Request r) {
        JsonObject body = r.json();
        String id = str(body, "confirmation_id");
        Attempt attempt = id == null ? null : attempts.get(id);
        String code = str(body, "confirmation_code");
        if (code == null || code.isBlank()) return Reply.json(400, obj("confirmation_code", array_of(REQUIRED)));
        if (attempt == null || !attempt.phone.equals(digits(str(body, "phone"))) || !attempt.code.equals(code.trim()))
            return Reply.json(400, obj("confirmation_code", array_of("Неверный код подтверждения.")));
        attempts.remove(id);
        attempt.user.password = password();
        sms.add("+" + attempt.phone + ": Ваш новый пароль: " + attempt.user.password);
        return Reply.ok(obj("status", "ok"));
    }

    // ------------------------------------------------------------------ self-registration

    /**
     * POST registration/ (form): a new client with a manager given by number, one the shop picks
     * (i_need_manager), the manager holding a free client card (the client gets its number) or none;
     * the new user is signed in. Refusals are status "error" with errors by field.
     */
    Reply register(Request r) {
        Map<String, String> form = r.form();
        Map<String, List<String>> errors = new LinkedHashMap<>();
        for (String field : new String[]{"surname", "name", "phone", "email", "city", "country", "birthdate"})
            if (form.getOrDefault(field, "").isBlank()) error(errors, field, REQUIRED);

        if (!List.of("M", "F").contains(form.getOrDefault("sex", ""))) error(errors, "sex", "Выберите пол.");
        String birthdate = form.getOrDefault("birthdate", "");
        if (!birthdate.isBlank()) {
            try {
                if (LocalDate.parse(birthdate).isAfter(LocalDate.now())) error(errors, "birthdate", "Дата рождения в будущем.");
            } catch (DateTimeParseException e) {
                error(errors, "birthdate", "Неверная дата.");
            }
        }
        String country = form.getOrDefault("country", "");
        if (!country.isBlank() && !has_country(country)) error(errors, "country", "Страна не найдена.");

        String phone = digits(form.get("phone"));
        if (!form.getOrDefault("phone", "").isBlank()) {
            if (phone.length() < 10 || phone.length() > 15) error(errors, "phone", "Неверный номер телефона.");
            for (User user : data.users.values())
                if (phone.equals(digits(user.phone())))
                    error(errors, "phone", "Пользователь с таким номером телефона уже зарегистрирован.");
        }
        String email = form.getOrDefault("email", "").trim();
        if (!email.isEmpty()) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) error(errors, "email", "Неверный адрес электронной почты.");
            for (User user : data.users.values())
                if (email.equalsIgnoreCase(email(user)))
                    error(errors, "email", "Пользователь с таким адресом электронной почты уже зарегистрирован.");
        }

        User manager = null;
        String card = null;
        switch (form.getOrDefault("type", "")) {
            case "manager_id": {
                String number = form.getOrDefault("manager_id", "").trim();
                User found = data.users.get(number.toLowerCase(Locale.ROOT));
                if (number.isEmpty()) error(errors, "manager_id", REQUIRED);
                else if (found == null || !found.manager()) error(errors, "manager_id", "Менеджер с таким номером не найден.");
                else manager = found;
                break;
            }
            case "i_need_manager":
                for (User user : data.users.values())
                    if (user.manager() && manager == null) manager = user;
                break;
            case "clientcard": {
                String number = form.getOrDefault("clientcard_id", "").trim();
                String stock = number.isEmpty() ? null : office_clients.stock_code(number);
                String holder = stock == null ? null : office_clients.card_holder(number);
                if (number.isEmpty()) error(errors, "clientcard_id", REQUIRED);
                else if (stock == null) error(errors, "clientcard_id", "Клиентская карта не найдена.");
                else if (holder == null) error(errors, "clientcard_id", "Клиентская карта уже зарегистрирована.");
                else if (!stock.equals(form.getOrDefault("clientcard_code", "").trim()))
                    error(errors, "clientcard_code", "Неверный код карты.");
                else {
                    card = number;
                    manager = data.users.get(holder);
                }
                break;
            }
            case "other":
                break;
            default:
                error(errors, "type", "Выберите вариант участия.");
        }
        if (!errors.isEmpty()) return Reply.ok(obj("status", "error", "errors", errors));

        while (card == null && office_clients.taken(String.valueOf(next_login))) next_login++;
        String login = card != null ? card : String.valueOf(next_login++);
        String password = password();
        String full_name = String.join(" ", form.get("surname").trim(), form.get("name").trim(),
                form.getOrDefault("name2", "").trim()).trim();
        JsonObject client = obj("full_name", full_name, "birthdate", birthdate, "city", form.get("city").trim(),
                "phone", form.get("phone").trim());
        JsonObject profile = obj("usertype", "client", "id", login, "client", client, "is_clientclub", false,
                "family_contract", false, "full_name", full_name,
                "manager", manager == null ? null : Office.manager_public(manager),
                "hero", false, "hero2", 0, "discount_rate", 0.0, "has_cic_access", false, "status", "active");
        User user = new User(obj("login", login, "password", password, "ng_name", form.get("name").trim(),
                "email", email, "profile", profile));
        data.users.put(login, user);
        if (card != null) office_clients.register_on_card(manager.login, card, email, country);
        sms.add("+" + phone + ": Вы зарегистрированы. Логин: " + login + ", пароль: " + password);

        JsonArray messages = array_of("Регистрация прошла успешно. Логин и пароль отправлены в SMS на номер " + client.get("phone").getAsString() + ".");
        Reply reply = Reply.ok(obj("status", "ok", "id", login, "login", login, "password", password, "messages", messages,
                "client_card", card));
        return ShopData.with_session(reply, data.new_session(user, data.session(r)));
    }

    private boolean has_country(String id) {
        for (JsonElement c : geo.getAsJsonArray("countries"))
            if (c.getAsJsonObject().get("id").getAsString().equals(id.trim())) return true;
        return false;
    }

    /** The user's e-mail: the one given at registration, or a manager's own. */
    private static String email(User user) {
        String email = str(user.raw, "email");
        return email != null || !user.manager() ? email : str(user.profile.getAsJsonObject("manager"), "email");
    }

    private static void error(Map<String, List<String>> errors, String field, String message) {
        errors.computeIfAbsent(field, k -> new ArrayList<>()).add(message);
    }

    /** Digits of a phone number, a leading Russian 8 read as 7. */
    private static String digits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        return d.length() == 11 && d.startsWith("8") ? "7" + d.substring(1) : d;
    }

    private String password() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }
}
