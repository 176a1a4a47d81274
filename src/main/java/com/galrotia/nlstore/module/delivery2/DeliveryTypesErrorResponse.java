/*
 * Holds a server validation error as a map from field name to messages. It also has two fields
 * that record which delivery type id and pick-up point the failing request used. These are not
 * part of the error map, and the caller fills them through the setters after the error object is
 * built.
 */
package com.galrotia.nlstore.module.delivery2;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.HashMap;

public class DeliveryTypesErrorResponse implements Serializable {
    private final HashMap<String, String[]> delivery_types;

    public DeliveryTypesErrorResponse(HashMap<String, String[]> delivery_types) {
        this.delivery_types = delivery_types;
    }

    /**
     * Returns the first message listed under the "delivery_type" key. It returns null when the map
     * is null, empty, lacks that key, or has no messages under it.
     */
    public String get_delivery_type_message() {
        if (delivery_types != null && !delivery_types.isEmpty() && delivery_types.containsKey("delivery_type")) {
            final String[] delivery_type = delivery_types.get("delivery_type");
            if (delivery_type != null && delivery_type.length >= 1) {
                return delivery_type[0];
            }
        }
        return null;
    }

    @Expose
    private int delivery_type_id_from_request = -1;

    @Expose
    private Long delivery_pick_up_point_from_request = null;

    public Long get_delivery_pick_up_point_from_request() {
        return delivery_pick_up_point_from_request;
    }

    public int get_delivery_type_id_from_request() {
        return delivery_type_id_from_request;
    }

    public void set_delivery_pick_up_point_from_request(Long delivery_pick_up_point_from_request) {
        this.delivery_pick_up_point_from_request = delivery_pick_up_point_from_request;
    }

    public void set_delivery_type_id_from_request(int delivery_type_id_from_request) {
        this.delivery_type_id_from_request = delivery_type_id_from_request;
    }
}
