// Stand-in for the shop's backend, for tests and the start command: the contacts endpoints
// (regions, a region's shops, offices and stores, map points) from stubs/backend/data/contacts.json.
// The shop's real backend can't be had.
package com.galrotia.nlstore.standin;

import static com.galrotia.nlstore.standin.ShopData.array;
import static com.galrotia.nlstore.standin.ShopData.detail;
import static com.galrotia.nlstore.standin.ShopData.num;
import static com.galrotia.nlstore.standin.ShopData.obj;
import static com.galrotia.nlstore.standin.ShopData.str;

import com.galrotia.nlstore.standin.ShopBackend.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The contacts of contacts.json by region; a region's title and country and its cities' names are those of
 * cities.json. Map points are the shops, representative centres and stores that have a place.
 */
final class ContactsData {

    private static final String[] KINDS = {"shops", "r_centers", "stores"};

    private final ShopData data;
    /** region id -> its entry of contacts.json */
    private final Map<Integer, JsonObject> regions = new LinkedHashMap<>();

    ContactsData(ShopData data) throws IOException {
        this.data = data;
        for (JsonElement e : ShopData.read(data.dir, "contacts.json").getAsJsonArray("regions"))
            regions.put(e.getAsJsonObject().get("region_id").getAsInt(), e.getAsJsonObject());
    }

    /** A city of cities.json in the region, which names it. */
    private JsonObject any_city(int region_id) {
        for (JsonObject city : data.cities)
            if (city.get("region_id").getAsInt() == region_id) return city;
        throw new IllegalStateException("region " + region_id + " of contacts.json is not in cities.json");
    }

    /** A region as the app's RegionItem reads it. */
    private JsonObject region_item(int region_id) {
        JsonObject city = any_city(region_id);
        return obj("pk", region_id, "title", str(city, "region"), "country_title", str(city, "country"));
    }

    /** GET contacts/regions/: every region with contacts. */
    Reply regions() {
        JsonArray out = new JsonArray();
        for (int id : regions.keySet()) out.add(region_item(id));
        return Reply.ok(out);
    }

    /** GET contacts/regions/{id}/: the region with its cities' shops, offices and stores; 404 for another. */
    Reply region(int region_id) {
        JsonObject region = regions.get(region_id);
        if (region == null) return Reply.json(404, detail("Регион не найден."));
        JsonObject out = region_item(region_id);
        JsonArray cities = new JsonArray();
        for (JsonElement e : array(region, "cities")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject city = obj("name", str(data.city(c.get("city_id").getAsInt()), "city"));
            for (String kind : KINDS) {
                JsonArray points = new JsonArray();
                for (JsonElement p : array(c, kind)) {
                    JsonObject point = p.getAsJsonObject().deepCopy();
                    point.remove("lat");
                    point.remove("lng");
                    points.add(point);
                }
                city.add(kind, points);
            }
            cities.add(city);
        }
        out.add("cities", cities);
        return Reply.ok(out);
    }

    /** GET contacts/map-points/: shops and offices (type 0, with the info panel) and stores (type 1). */
    Reply map_points() {
        JsonArray out = new JsonArray();
        for (JsonObject region : regions.values())
            for (JsonElement e : array(region, "cities"))
                for (String kind : KINDS)
                    for (JsonElement p : array(e.getAsJsonObject(), kind)) {
                        JsonObject point = p.getAsJsonObject();
                        if (num(point, "lat") == null || num(point, "lng") == null) continue;
                        String status = kind.equals("shops") ? "Магазин"
                                : kind.equals("r_centers") ? "Представительство" : str(point, "status");
                        String html = "<p><b>" + status + "</b></p><p>" + str(point, "address") + "</p><p>"
                                + str(point, "schedule") + "</p><p>" + str(point, "phone") + "</p>";
                        out.add(obj("point_type", kind.equals("stores") ? 1 : 0, "status", status, "html", html,
                                "lat", num(point, "lat"), "lng", num(point, "lng")));
                    }
        return Reply.ok(out);
    }
}
