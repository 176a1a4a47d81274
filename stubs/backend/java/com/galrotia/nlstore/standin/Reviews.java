// Stand-in for the shop's backend, for tests and the start command: the reviews of received invoices
// (www.shop.example/api/reviews/service_review/{invoice}/ and .../product_review/{invoice}/), with
// the reasons of stubs/backend/data/reviews.json. A review left is kept with the user's order.
package com.galrotia.nlstore.standin;

import static com.galrotia.nlstore.standin.ShopData.array;
import static com.galrotia.nlstore.standin.ShopData.detail;
import static com.galrotia.nlstore.standin.ShopData.obj;
import static com.galrotia.nlstore.standin.ShopData.str;

import com.galrotia.nlstore.standin.ShopBackend.Reply;
import com.galrotia.nlstore.standin.ShopBackend.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * GET answers whether the signed-in user's invoice can be reviewed and the reviews already left;
 * POST stores one (a rating of 1 to 5 is required, reasons from the choices, once per invoice for
 * the service and once per product).
 */
final class Reviews {
    /** The status of an order whose goods the client has; only such an invoice can be reviewed. */
    private static final String RECEIVED = "Получен";

    private final ShopData data;
    private final JsonObject reasons;

    Reviews(ShopData data) {
        this.data = data;
        try {
            reasons = ShopData.read(data.dir, "reviews.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** GET or POST reviews/{service|product}_review/{invoice}/. */
    Reply review(Request r, boolean service, long invoice_id) {
        ShopData.User user = data.user(r);
        if (user == null) return ShopData.forbidden();
        JsonObject order = null;
        for (JsonObject o : user.orders)
            if (o.has("invoice_id") && o.get("invoice_id").getAsLong() == invoice_id) order = o;
        if (order == null) return Reply.json(404, detail("Накладная не найдена."));
        if (!RECEIVED.equals(str(order, "status")))
            return Reply.json(400, detail("Оценить можно только полученный заказ."));
        JsonArray choices = array(reasons, service ? "service_reasons" : "product_reasons");
        if (r.method().equals("POST")) {
            JsonObject body = r.json();
            String problem = service ? post_service(order, body, choices) : post_product(order, body, choices);
            if (problem != null) return Reply.json(400, detail(problem));
        }
        JsonElement left = service ? order.get("service_review") : array(order, "product_reviews");
        return Reply.ok(obj("data", left, "extra", obj("reason_choices", choices)));
    }

    private static String post_service(JsonObject order, JsonObject body, JsonArray choices) {
        if (order.has("service_review")) return "Отзыв об этом заказе уже оставлен.";
        String problem = problem(body, choices);
        if (problem != null) return problem;
        JsonElement contact = body.get("contact");
        order.add("service_review", obj("invoice", order.get("invoice_id"), "star", body.get("star"),
                "reasons", reasons_of(body, choices), "comment", comment(body),
                "contact", contact != null && contact.isJsonPrimitive() && contact.getAsBoolean()));
        return null;
    }

    private static String post_product(JsonObject order, JsonObject body, JsonArray choices) {
        Integer product = ShopData.integer(body, "product");
        boolean in_invoice = false;
        for (JsonElement line : array(order, "products"))
            if (product != null && line.getAsJsonObject().get("id").getAsInt() == product) in_invoice = true;
        if (!in_invoice) return "Этого товара нет в накладной.";
        JsonArray left = array(order, "product_reviews");
        for (JsonElement review : left)
            if (review.getAsJsonObject().get("product").getAsInt() == product) return "Отзыв об этом товаре уже оставлен.";
        String problem = problem(body, choices);
        if (problem != null) return problem;
        JsonArray images = new JsonArray();
        for (JsonElement image : array(body, "image")) images.add(obj("image", image.getAsString()));
        left.add(obj("product", product, "star", body.get("star"), "invoice", order.get("invoice_id"),
                "reasons", reasons_of(body, choices), "comment", comment(body), "image", images));
        order.add("product_reviews", left);
        return null;
    }

    /** What is wrong with the rating or the reasons, or null. */
    private static String problem(JsonObject body, JsonArray choices) {
        Integer star = ShopData.integer(body, "star");
        if (star == null || star < 1 || star > 5) return "Поставьте оценку от 1 до 5.";
        for (JsonElement id : array(body, "reasons"))
            if (choice(choices, id.getAsInt()) == null) return "Неизвестная причина: " + id.getAsInt() + ".";
        return null;
    }

    private static JsonObject choice(JsonArray choices, int id) {
        for (JsonElement c : choices)
            if (c.getAsJsonObject().get("id").getAsInt() == id) return c.getAsJsonObject();
        return null;
    }

    /** The reasons named, as {id, name}. */
    private static JsonArray reasons_of(JsonObject body, JsonArray choices) {
        JsonArray out = new JsonArray();
        for (JsonElement id : array(body, "reasons")) out.add(choice(choices, id.getAsInt()));
        return out;
    }

    private static String comment(JsonObject body) {
        String comment = str(body, "comment");
        return comment == null ? "" : comment.trim();
    }
}
