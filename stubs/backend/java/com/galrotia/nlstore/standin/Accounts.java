// Stand-in for the shop's backend, for tests and the start command: account work that is not sign-in
// (the registration form's countries and regions). The shop's real backend can't be had.
package com.galrotia.nlstore.standin;

import com.galrotia.nlstore.standin.ShopBackend.Reply;
import com.google.gson.JsonObject;

import java.io.IOException;

/** Account endpoints; ShopBackend calls them one at a time, synchronized on the ShopData it is given. */
final class Accounts {

    private final ShopData data;
    /** geo.json: countries (id, title, region ids) and regions (id -> name). */
    private final JsonObject geo;

    Accounts(ShopData data) throws IOException {
        this.data = data;
        geo = ShopData.read(data.dir, "geo.json");
    }

    /** GET registration-geo-choices/: the countries of the registration forms and their regions. */
    Reply geo_choices() {
        return Reply.ok(ShopData.obj("countries", geo.getAsJsonArray("countries"), "regions", geo.getAsJsonObject("regions")));
    }
}
