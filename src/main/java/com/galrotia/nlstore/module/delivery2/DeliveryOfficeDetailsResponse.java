package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Details of the asked pick-up points, keyed by office id.
 */
public class DeliveryOfficeDetailsResponse implements Serializable {
    /**
     * Keyed by Office.id. Only the offices asked for are present, so get can return null.
     */
    public final HashMap<Long, Details> details;

    public DeliveryOfficeDetailsResponse(HashMap<Long, Details> details) {
        this.details = details;
    }

    /**
     * Display data of one office. OfficeEx.details holds it once it has been loaded.
     */
    public static class Details implements Serializable {
        public final String name;
        public final String description;
        public final String address;
        public final String working_hours;
        /**
         * The lowest delivery price as text; may be null or empty.
         */
        public final String min_price_verbose;

        public Details(String name, String description, String address, String working_hours, String min_price_verbose) {
            this.name = name;
            this.description = description;
            this.address = address;
            this.working_hours = working_hours;
            this.min_price_verbose = min_price_verbose;
        }
    }
}
