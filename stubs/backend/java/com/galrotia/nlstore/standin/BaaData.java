// Stand-in for the shop's backend, for tests and the start command: the BAA program picker of
// ng.shop.example (the quiz, the user's chosen program, a program with its catalog products) from
// stubs/backend/data/baa.json. The shop's real backend can't be had.
package com.galrotia.nlstore.standin;

import static com.galrotia.nlstore.standin.ShopData.array;
import static com.galrotia.nlstore.standin.ShopData.array_of;
import static com.galrotia.nlstore.standin.ShopData.detail;
import static com.galrotia.nlstore.standin.ShopData.forbidden;
import static com.galrotia.nlstore.standin.ShopData.obj;
import static com.galrotia.nlstore.standin.ShopData.str;

import com.galrotia.nlstore.standin.ShopBackend.Reply;
import com.galrotia.nlstore.standin.ShopBackend.Request;
import com.galrotia.nlstore.standin.ShopData.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The quiz and programs of baa.json and each user's chosen program. Every call is a user's, named by the
 * token of the NG login.
 */
final class BaaData {

    private final ShopData data;
    private final JsonArray answers;
    /** slug -> program of baa.json */
    private final Map<String, JsonObject> programs = new LinkedHashMap<>();
    /** user -> slug of the chosen program */
    private final Map<User, String> selected = new HashMap<>();

    BaaData(ShopData data) throws IOException {
        this.data = data;
        JsonObject baa = ShopData.read(data.dir, "baa.json");
        answers = baa.getAsJsonArray("answers");
        for (JsonElement e : baa.getAsJsonArray("programs"))
            programs.put(str(e.getAsJsonObject(), "slug"), e.getAsJsonObject());
    }

    /** GET baa/answers/: the quiz. */
    Reply answers(Request r) {
        if (data.ng_user(r) == null) return forbidden();
        return Reply.ok(answers);
    }

    /** GET baa/selected-program/: the user's chosen program, none before a choice. */
    Reply selected(Request r) {
        User user = data.ng_user(r);
        if (user == null) return forbidden();
        return Reply.ok(obj("program_slug", selected.get(user)));
    }

    /** POST baa/selected-program/ {program_slug}: keeps the user's choice of a known program. */
    Reply select(Request r) {
        User user = data.ng_user(r);
        if (user == null) return forbidden();
        String slug = str(r.json(), "program_slug");
        if (slug == null || !programs.containsKey(slug))
            return Reply.json(400, obj("program_slug", array_of("Программа не найдена.")));
        selected.put(user, slug);
        return Reply.ok(obj("program_slug", slug));
    }

    /** GET baa/program/{slug}/: the program with its products and ration lines from the catalog; 404 for another. */
    Reply program(Request r, String slug) {
        if (data.ng_user(r) == null) return forbidden();
        JsonObject p = programs.get(slug);
        if (p == null) return Reply.json(404, detail("Программа не найдена."));
        JsonArray product_ids = new JsonArray();
        for (JsonElement id : array(p, "products"))
            if (data.products.containsKey(id.getAsInt())) product_ids.add(id);
        JsonArray rations = new JsonArray();
        for (JsonElement e : array(p, "rations")) {
            JsonObject ration = e.getAsJsonObject();
            JsonObject out = obj("interval", str(ration, "interval"));
            for (String meal : new String[]{"breakfast", "lunch", "dinner"}) {
                JsonArray items = new JsonArray();
                for (JsonElement i : array(ration, meal)) {
                    JsonObject product = data.products.get(i.getAsJsonObject().get("product_id").getAsInt());
                    if (product != null)
                        items.add(obj("product", str(product, "Title"), "label", str(i.getAsJsonObject(), "label")));
                }
                out.add(meal + "_items", items);
            }
            rations.add(out);
        }
        return Reply.ok(obj("slug", slug, "title", str(p, "title"), "description", str(p, "description"),
                "pdf", str(p, "pdf"), "components", array(p, "components"), "product_ids", product_ids,
                "rations", rations, "nutrition_recos", array(p, "nutrition_recos"), "recos", array(p, "recos")));
    }
}
