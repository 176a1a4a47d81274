/*
 * Holds one delivery day as year, month and day numbers, together with the time periods offered on
 * it. Both the day and each nested Period are Serializable.
 */
package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;
import java.util.List;

/**
 * A day open for delivery (month counts from 1) and the periods offered on it.
 */
public class DateTime implements Serializable {
    public final int year;
    public final int month;
    public final int day_of_month;
    public final List<Period> periods;

    public DateTime(int year, int month, int day_of_month, List<Period> periods) {
        this.year = year;
        this.month = month;
        this.day_of_month = day_of_month;
        this.periods = periods;
    }

    /**
     * One offered time window. Its start and end are each split into an hour and a minute, in the
     * same four fields that DateTimeInterval carries for a chosen period.
     */
    public static class Period implements Serializable {
        public final int start_h;
        public final int start_m;
        public final int end_h;
        public final int end_m;

        public Period(int start_h, int start_m, int end_h, int end_m) {
            this.start_h = start_h;
            this.start_m = start_m;
            this.end_h = end_h;
            this.end_m = end_m;
        }
    }
}
