// Stand-in for the shop's backend, for tests and the start command: the postamats, pick-up points and the
// Yandex delivery zone of the cities (data/delivery_points.json). The shop's real backend can't be had.
package com.galrotia.nlstore.standin;

import static com.galrotia.nlstore.standin.ShopData.array;
import static com.galrotia.nlstore.standin.ShopData.detail;
import static com.galrotia.nlstore.standin.ShopData.money;
import static com.galrotia.nlstore.standin.ShopData.num;
import static com.galrotia.nlstore.standin.ShopData.obj;
import static com.galrotia.nlstore.standin.ShopData.str;

import com.galrotia.nlstore.standin.ShopBackend.Reply;
import com.galrotia.nlstore.standin.ShopBackend.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Postamats (TO_POSTAMAT) and pick-up points (PICK_UP_POINT) near a city, and the area Yandex delivers to
 * (YANDEX_1): the lists the app shows, the office details, and the checks that a chosen point is the city's.
 */
final class DeliveryPoints {

    static final int TO_POSTAMAT = 4;
    static final int PICK_UP_POINT = 24;
    static final int YANDEX_1 = 36;

    private final JsonObject office_types;
    private final JsonObject by_city;

    DeliveryPoints(Path dir) throws IOException {
        JsonObject data = ShopData.read(dir, "delivery_points.json");
        office_types = data.getAsJsonObject("office_types");
        by_city = data.getAsJsonObject("cities");
    }

    private JsonObject of(JsonObject city) {
        JsonObject o = by_city.getAsJsonObject(city.get("id").getAsString());
        return o == null ? new JsonObject() : o;
    }

    /** The city's postamats as city/ answers them (CityPostResponse.Postamat). */
    JsonArray postamats(JsonObject city) {
        return array(of(city), "postamats").deepCopy();
    }

    /** The city's pick-up points with their types, as DeliveryOffices; null when it has none. */
    JsonObject offices(JsonObject city) {
        JsonArray offices = new JsonArray();
        JsonObject types = new JsonObject();
        for (JsonElement e : array(of(city), "offices")) {
            JsonObject o = e.getAsJsonObject();
            offices.add(obj("id", o.get("id"), "lat", o.get("lat"), "lon", o.get("lon"), "type", o.get("type")));
            types.add(o.get("type").getAsString(), office_types.get(o.get("type").getAsString()));
        }
        return offices.isEmpty() ? null : obj("types", types, "offices", offices);
    }

    private static JsonObject find(JsonArray points, JsonElement id) {
        if (id == null || !id.isJsonPrimitive()) return null;
        for (JsonElement e : points)
            if (e.getAsJsonObject().get("id").getAsLong() == id.getAsLong()) return e.getAsJsonObject();
        return null;
    }

    /**
     * For a pick-up point choice: why the request's delivery_office does not do in its city, or null (then
     * c.place is the office). Without an office the type's post asks for the list: only a variant needs one.
     */
    String office_problem(ShopData.Choice c, boolean with_variant) {
        if (c.type_id != PICK_UP_POINT) return null;
        JsonElement id = c.body.get("delivery_office");
        if (id == null || id.isJsonNull()) return with_variant ? "Выберите пункт выдачи заказов." : null;
        c.place = find(array(of(c.city), "offices"), id);
        return c.place == null ? "Пункт выдачи заказов " + id + " не найден в городе " + str(c.city, "city") + "." : null;
    }

    /**
     * For an order: a postamat must be one of the city's (then c.place is it), a Yandex point inside the
     * city's delivery zone; the problems go into errors under the request's field.
     */
    void order_problems(ShopData.Choice c, Map<String, List<String>> errors) {
        if (c.type_id == TO_POSTAMAT) {
            JsonElement id = c.body.get("postamat");
            if (id == null || id.isJsonNull()) errors.put("postamat", List.of("Выберите постамат."));
            else if ((c.place = find(array(of(c.city), "postamats"), id)) == null)
                errors.put("postamat", List.of("Постамат " + id + " не найден в городе " + str(c.city, "city") + "."));
        } else if (c.type_id == YANDEX_1) {
            JsonElement point = c.body.get("yandex_delivery_point");
            JsonObject zone = of(c.city).getAsJsonObject("yandex_zone");
            if (point == null || !point.isJsonObject()) errors.put("yandex_delivery_point", List.of("Укажите адрес на карте."));
            else if (zone == null || !within(zone.getAsJsonArray("lat"), num(point.getAsJsonObject(), "lat"))
                    || !within(zone.getAsJsonArray("lon"), num(point.getAsJsonObject(), "lng")))
                errors.put("yandex_delivery_point", List.of("Адрес вне зоны доставки Яндекса в городе " + str(c.city, "city") + "."));
        }
    }

    private static boolean within(JsonArray range, Double v) {
        return v != null && v >= range.get(0).getAsDouble() && v <= range.get(1).getAsDouble();
    }

    /**
     * GET delivery-office-details/?ids=1,2: the details of the known offices of those ids, keyed by id, with
     * the lowest price of the pick-up variants for the session's cart in the office's city.
     */
    Reply details(Request r, ShopData shop) {
        String ids = r.q("ids");
        if (ids == null || ids.isBlank()) return Reply.json(400, detail("Не указаны пункты выдачи."));
        ShopData.Session s = shop.session(r);
        JsonObject details = new JsonObject();
        for (String id : ids.split(","))
            for (Map.Entry<String, JsonElement> city : by_city.entrySet()) {
                JsonObject o = find(array(city.getValue().getAsJsonObject(), "offices"), new JsonPrimitive(Long.parseLong(id.trim())));
                if (o == null) continue;
                ShopData.Priced p = shop.price(s == null ? List.of() : ShopData.lines(s.cart), shop.city(Integer.parseInt(city.getKey())), s == null ? null : s.user);
                double min = Double.MAX_VALUE;
                for (JsonElement v : shop.type(PICK_UP_POINT).getAsJsonArray("variants"))
                    min = Math.min(min, ShopData.shipping(v.getAsJsonObject(), p));
                details.add(id.trim(), obj("name", str(o, "name"), "description", str(o, "description"), "address", str(o, "address"),
                        "working_hours", str(o, "working_hours"), "min_price_verbose", min == 0 ? "Бесплатно" : "от " + money(min, p.currency)));
            }
        return Reply.ok(obj("details", details));
    }
}
