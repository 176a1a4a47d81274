package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;

/**
 * The validated order request plus the public offer consent. It is a ValidateOrderRequest so the
 * same serializer writes both.
 */
public class CreateOrderRequest extends ValidateOrderRequest implements Serializable {
    /**
     * False until set_public_offer is called.
     */
    protected boolean public_offer;

    /**
     * Copies every value of the validated request; the maps are copied, not shared, so later
     * changes to the validate request do not alter this one.
     */
    public CreateOrderRequest(ValidateOrderRequest prev) {
        super(prev);
        // putAll copies into this request's own maps; keys already there are overwritten by prev's
        // values.
        _payment_map_wrapper.putAll(prev._payment_map_wrapper);
        cardholder.putAll(prev.cardholder);
        // A field added to ValidateOrderRequest that super(prev) does not copy has to be added
        // here too, or it keeps its default value.
        worldwide_agreement = prev.worldwide_agreement;
        pod_agreement = prev.pod_agreement;
        comment = prev.comment;
        city_name = prev.city_name;
        index = prev.index;
        recipient_surname = prev.recipient_surname;
        recipient_name = prev.recipient_name;
        recipient_name2 = prev.recipient_name2;
        recipient_phone = prev.recipient_phone;
        recipient_email = prev.recipient_email;
        data_processing_agreement = prev.data_processing_agreement;
        inside_mrr_agreement = prev.inside_mrr_agreement;
        street = prev.street;
        house = prev.house;
        building = prev.building;
        room = prev.room;
        yandex_delivery_point = prev.yandex_delivery_point;
        yandex_delivery_interval = prev.yandex_delivery_interval;
        delivery_interval = prev.delivery_interval;
        fast_delivery_interval = prev.fast_delivery_interval;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public CreateOrderRequest set_public_offer(boolean public_offer) {
        this.public_offer = public_offer;
        return this;
    }
}
