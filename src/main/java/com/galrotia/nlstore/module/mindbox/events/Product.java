package com.galrotia.nlstore.module.mindbox.events;

import java.io.Serializable;
import java.util.HashMap;

public class Product implements Serializable {
    public final HashMap<String, String> ids = new HashMap<>();

    /**
     * The id is stored as a string under a single fixed key, so 42 becomes "42".
     */
    public Product(int product_id) {
        ids.put("nlstarwebsiteid", "" + product_id);
    }
}
