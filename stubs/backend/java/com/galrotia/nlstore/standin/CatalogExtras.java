// Stand-in for the shop's backend, for tests and the start command: the catalog's extras that
// stubs/backend/data/catalog_extras.json holds (starter offers, max-benefit recommendations,
// certificates, product reviews, the NG promo's per-user figures) and the images of the data, each
// a small solid placeholder PNG in stubs/backend/data/media. The shop's real backend can't be had.
package com.galrotia.nlstore.standin;

import static com.galrotia.nlstore.standin.ShopData.array;
import static com.galrotia.nlstore.standin.ShopData.bool;
import static com.galrotia.nlstore.standin.ShopData.detail;
import static com.galrotia.nlstore.standin.ShopData.num;
import static com.galrotia.nlstore.standin.ShopData.obj;
import static com.galrotia.nlstore.standin.ShopData.str;

import com.galrotia.nlstore.standin.ShopBackend.Reply;
import com.galrotia.nlstore.standin.ShopBackend.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The work of the catalog's extra endpoints; ShopBackend calls it under its lock on the data. */
final class CatalogExtras {

    private static final Pattern STARTER_OFFERS = Pattern.compile("/api/catalog3/starter-offers/(\\d+)/");
    private static final Pattern CERTIFICATES = Pattern.compile("/api/catalog3/certificates/(\\d+)/");
    private static final Pattern REVIEWS = Pattern.compile("/api/catalog3/product-reviews/(\\d+)/");
    private static final Pattern MAX_BENEFIT = Pattern.compile("/ru/api/store/city/(\\d+)/product/(\\d+)/max-benefit/");
    private static final String REVIEWS_URL = "https://shop.example/api/catalog3/product-reviews/";
    private static final int REVIEWS_PAGE_SIZE = 10;
    private static final int REVIEWS_MAX_PAGE_SIZE = 50;

    private final ShopData data;
    private final JsonObject extras;
    private final JsonArray categories;
    private final Path media;

    CatalogExtras(ShopData data) throws IOException {
        this.data = data;
        extras = ShopData.read(data.dir, "catalog_extras.json");
        categories = ShopData.read(data.dir, "products.json").getAsJsonArray("categories");
        media = data.dir.resolve("media").toAbsolutePath().normalize();
    }

    /** www.shop.example and shop.example: starter offers, certificates, reviews; null for other paths. */
    Reply site(Request r) {
        if (!r.method().equals("GET")) return null;
        Matcher m = STARTER_OFFERS.matcher(r.path());
        if (m.matches()) return starter_offers(r, Integer.parseInt(m.group(1)));
        m = CERTIFICATES.matcher(r.path());
        if (m.matches()) return certificates(Integer.parseInt(m.group(1)));
        m = REVIEWS.matcher(r.path());
        if (m.matches()) return reviews(r, Integer.parseInt(m.group(1)));
        return null;
    }

    /** ng.shop.example: the max-benefit recommendations; null for other paths. */
    Reply ng(Request r) {
        Matcher m = MAX_BENEFIT.matcher(r.path());
        if (r.method().equals("GET") && m.matches())
            return recommendations(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        return null;
    }

    // ------------------------------------------------------------------ images

    /** GET www.shop-host.example/media/{path}.{ext}: the placeholder media/{path}.png; 404 for any other. */
    Reply media(Request r) {
        String p = r.path();
        if (!(r.method().equals("GET") || r.method().equals("HEAD")) || !p.startsWith("/media/")) return not_found();
        int dot = p.lastIndexOf('.');
        if (dot < p.lastIndexOf('/')) return not_found();
        Path file = media.resolve(p.substring("/media/".length(), dot) + ".png").normalize();
        if (!file.startsWith(media) || !Files.isRegularFile(file)) return not_found();
        try {
            return new Reply(200, null, Files.readAllBytes(file)).header("Content-Type", "image/png");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ------------------------------------------------------------------ starter offers

    /** GET starter-offers/{city_id}/: the offers of the city's country, goods priced in its currency. */
    Reply starter_offers(Request r, int city_id) {
        JsonObject city = data.city(city_id);
        if (city == null) return Reply.json(404, detail("Город не найден."));
        String code = str(city, "country_code");
        String cc = ShopData.price_suffix(code);
        Map<Integer, JsonObject> avail = data.availability_of(city_id);
        JsonArray offers = new JsonArray();
        for (JsonElement e : extras.getAsJsonArray("starter_offers")) {
            JsonObject offer = e.getAsJsonObject();
            boolean here = false;
            for (JsonElement c : array(offer, "countries")) here |= c.getAsString().equalsIgnoreCase(code);
            if (!here) continue;
            JsonArray positions = new JsonArray();
            double price = 0, pv = 0;
            boolean not_available = false;
            for (JsonElement pos : array(offer, "positions")) {
                JsonArray variants = new JsonArray();
                JsonObject first = null;
                for (JsonElement id : pos.getAsJsonArray()) {
                    JsonObject variant = variant(id.getAsInt(), cc, avail);
                    if (variant == null) continue;
                    variants.add(variant);
                    if (first == null) first = variant;
                }
                // A slot none of whose goods are sold in the country makes the offer unavailable there.
                if (first == null) not_available = true;
                else {
                    price += first.get("price").getAsDouble();
                    pv += first.get("pv").getAsDouble();
                }
                positions.add(variants);
            }
            offers.add(obj("key", str(offer, "key"), "title", str(offer, "title"), "description", str(offer, "description"),
                    "benefits", str(offer, "benefits"), "consist", str(offer, "consist"), "prepare", str(offer, "prepare"),
                    "positions", positions, "price", ShopData.round2(price), "pv", ShopData.round2(pv), "not_available", not_available));
        }
        // A starter pack is bought only once, with the first order.
        ShopData.Session s = data.session(r);
        List<JsonObject> orders = s == null ? List.of() : s.user != null ? s.user.orders : s.orders;
        return Reply.ok(obj("offers", offers, "can_buy_starter_pack", orders.isEmpty()));
    }

    /** A catalog product as a starter offer's variant, priced for the country suffix; null if not sold there. */
    private JsonObject variant(int id, String cc, Map<Integer, JsonObject> avail) {
        JsonObject p = data.products.get(id);
        Double price = num(p, "Price_" + cc);
        if (p == null || price == null || !bool(p, "In_" + cc)) return null;
        JsonObject a = avail.get(id);
        String status = a == null ? "out_of_stock" : str(a, "status");
        Double pv = num(p, "PV_" + cc);
        String preview = str(p, "PreviewImageURL"), big = str(p, "BigImageURL");
        JsonObject group = p.getAsJsonObject("Group");
        return obj("id", id, "full_name", str(p, "Title"), "short_name", str(p, "Title"), "present_name", str(p, "Title"),
                "comment_name", str(group, "ValueTitle"), "price", price, "pv", pv == null ? 0.0 : pv,
                "image", preview, "main_image", big, "main_image_thumb_300", preview, "main_image_thumb_80", preview,
                "images", ShopData.array_of(big), "images_thumb_300", ShopData.array_of(preview), "images_thumb_80", ShopData.array_of(preview),
                "is_new", bool(p, "Is_new_" + cc), "enhanced_formula", bool(p, "EnhancedFormula"), "allowed", true,
                "available", !"out_of_stock".equals(status), "on_transfer", "on_transfer".equals(status),
                "not_for_sale_online", bool(p, "NFSO_" + cc), "payment_present_allowed", false, "suncity", false, "url", str(p, "Url"));
    }

    // ------------------------------------------------------------------ product card

    /** GET ng .../city/{city_id}/product/{product_id}/max-benefit/: the product's set, of goods sold and in stock in the city. */
    Reply recommendations(int city_id, int product_id) {
        JsonObject city = data.city(city_id);
        if (city == null || !data.products.containsKey(product_id)) return not_found();
        JsonObject rec = extras.getAsJsonObject("recommendations");
        String cc = ShopData.price_suffix(str(city, "country_code"));
        Map<Integer, JsonObject> avail = data.availability_of(city_id);
        JsonArray products = new JsonArray();
        for (JsonElement id : array(rec.getAsJsonObject("products"), String.valueOf(product_id))) {
            JsonObject variant = variant(id.getAsInt(), cc, avail);
            if (variant == null || !variant.get("available").getAsBoolean()) continue;
            products.add(obj("id", variant.get("id"), "short_name", variant.get("short_name"), "price", variant.get("price"),
                    "pv", variant.get("pv"), "images_thumb_300", variant.get("images_thumb_300"),
                    "payment_present_allowed", false, "is_new", variant.get("is_new")));
        }
        JsonArray out = new JsonArray();
        if (products.size() > 0) out.add(obj("title", str(rec, "title"), "smile", str(rec, "smile"), "products", products));
        return Reply.ok(out);
    }

    /** GET certificates/{category_id}/: the certificates of a catalog category. */
    Reply certificates(int category_id) {
        JsonObject category = null;
        for (JsonElement c : categories)
            if (c.getAsJsonObject().get("id").getAsInt() == category_id) category = c.getAsJsonObject();
        if (category == null) return not_found();
        JsonObject category_out = obj("image", str(category, "ImageUrl_Rus"), "tag", String.valueOf(category_id),
                "name", str(category, "Title_Rus"), "name2", str(category, "Title_Eng"));
        JsonArray out = new JsonArray();
        for (JsonElement e : extras.getAsJsonArray("certificates")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("category").getAsInt() == category_id)
                out.add(obj("id", c.get("id"), "category", category_out, "title", str(c, "title"), "group", c.get("group"), "big", str(c, "big")));
        }
        return Reply.ok(out);
    }

    /** GET product-reviews/{product_id}/?page=&page_size=: one page of the product's reviews, next the following page's URL. */
    Reply reviews(Request r, int product_id) {
        if (!data.products.containsKey(product_id)) return not_found();
        JsonArray all = array(extras.getAsJsonObject("reviews"), String.valueOf(product_id));
        int page = r.q("page") == null ? 1 : Integer.parseInt(r.q("page"));
        int size = r.q("page_size") == null ? REVIEWS_PAGE_SIZE : Math.min(REVIEWS_MAX_PAGE_SIZE, Integer.parseInt(r.q("page_size")));
        int from = (page - 1) * size;
        if (page < 1 || size < 1 || (page > 1 && from >= all.size())) return Reply.json(404, detail("Неверная страница."));
        JsonArray results = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + size); i++) results.add(all.get(i));
        String next = from + size < all.size() ? REVIEWS_URL + product_id + "/?page=" + (page + 1) + "&page_size=" + size : null;
        return Reply.ok(obj("count", all.size(), "results", results, "next", next));
    }

    // ------------------------------------------------------------------ promo

    /** GET ng .../promo/: the promo of content.json with the signed-in user's own figures. */
    Reply promo(Request r) {
        Reply reply = data.promo(r);
        ShopData.User user = data.ng_user(r);
        if (reply.code != 200 || user == null) return reply;
        JsonObject out = reply.body.getAsJsonObject().deepCopy();
        JsonObject own = extras.getAsJsonObject("promo_users").getAsJsonObject(user.login);
        // A user the data gives no figures has no tries and no points yet.
        out.addProperty("try_count", own == null ? 0 : own.get("try_count").getAsInt());
        out.addProperty("love_points", own == null ? 0 : own.get("love_points").getAsInt());
        return Reply.ok(out);
    }

    private static Reply not_found() {
        return Reply.json(404, detail("Не найдено."));
    }
}
