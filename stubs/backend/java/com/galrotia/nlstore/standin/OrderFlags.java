// Stand-in for the shop's backend, for tests and the start command: the flags of one of the user's
// orders (ng.shop.example/ru/api/store/order/flags/?order_id=...), computed from the user's orders.
package com.galrotia.nlstore.standin;

import static com.galrotia.nlstore.standin.ShopData.detail;
import static com.galrotia.nlstore.standin.ShopData.obj;
import static com.galrotia.nlstore.standin.ShopData.str;

import com.galrotia.nlstore.standin.ShopBackend.Reply;
import com.galrotia.nlstore.standin.ShopBackend.Request;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;

/** An order's flags: its id, whether it is the user's first, has its invoice, has been received. */
final class OrderFlags {
    private OrderFlags() {
    }

    /** GET ng .../store/order/flags/?order_id=...: the flags of that order of the token's user. */
    static Reply flags(ShopData data, Request r) {
        ShopData.User user = data.ng_user(r);
        if (user == null) return ShopData.forbidden();
        String id = r.q("order_id");
        if (id == null || id.isBlank()) return Reply.json(400, obj("order_id", ShopData.array_of("Обязательное поле.")));
        JsonObject order = null;
        for (JsonObject o : user.orders)
            if (id.trim().equals(str(o, "id"))) order = o;
        if (order == null) return Reply.json(404, detail("Заказ не найден."));
        OffsetDateTime created = OffsetDateTime.parse(str(order, "created"));
        boolean first = true;
        for (JsonObject o : user.orders)
            if (OffsetDateTime.parse(str(o, "created")).isBefore(created)) first = false;
        return Reply.ok(obj("order_id", order.get("id"), "first_order", first, "has_invoice", order.has("invoice_id"),
                "received", "Получен".equals(str(order, "status"))));
    }
}
