/*
 * Wraps a Date at month granularity. Year and month are read back through Calendar, and toString
 * shows them as a month-and-year label with a capital first letter.
 */
package com.galrotia.nlstore.module.history;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A calendar month; only year and month are meaningful. A period made from a year and month is on
 * its 1st, and other fields keep whatever the creation time had.
 */
public class OrderHistoryPeriod implements Comparable<OrderHistoryPeriod> {
    /**
     * LLLL is the standalone month name, formatted in Russian. The formatter is shared by every
     * period.
     */
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("LLLL yyyy", new Locale("ru"));

    private Date mDate;

    public OrderHistoryPeriod(Date date) {
        mDate = date;
    }

    public OrderHistoryPeriod(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so an argument of 1 becomes the first calendar month and
        // 12 becomes the last.
        calendar.set(Calendar.MONTH, month - 1);
        mDate = calendar.getTime();
    }

    public int getYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDate);
        return calendar.get(Calendar.YEAR);
    }

    public int getMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDate);
        return calendar.get(Calendar.MONTH) + 1;
    }

    @Override
    public String toString() {
        String date = sDateFormat.format(mDate);
        // Upper-cases only the first character and leaves the rest of the label as formatted.
        return date.substring(0, 1).toUpperCase() + date.substring(1);
    }

    @Override
    public int compareTo(OrderHistoryPeriod o) {
        int res = Integer.compare(getYear(), o.getYear());
        if (res == 0) {
            res = Integer.compare(getMonth(), o.getMonth());
            res = -res;
        } else {
            res = -res;
        }

        return res;
    }
}
