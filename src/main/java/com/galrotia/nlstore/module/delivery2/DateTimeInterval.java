package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;

/**
 * A chosen delivery day (month counts from 1) and the period within it, as sent in the order
 * request.
 */
public class DateTimeInterval implements Serializable {
    /**
     * Protected and without getters: the values are only read when the request body is built.
     */
    protected final int year;
    /**
     * Counts from 1 like DateTime.month.
     */
    protected final int month;
    protected final int day_of_month;
    protected final int start_h;
    protected final int start_m;
    protected final int end_h;
    protected final int end_m;

    public DateTimeInterval(int year, int month, int day_of_month, int start_h, int start_m, int end_h, int end_m) {
        this.year = year;
        this.month = month;
        this.day_of_month = day_of_month;
        this.start_h = start_h;
        this.start_m = start_m;
        this.end_h = end_h;
        this.end_m = end_m;
    }
}
