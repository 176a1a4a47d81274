package com.galrotia.nlstore.module.history;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answer of the old order history request; it also knows how the history writes a period.
 */
public class OrderHistoryResponse implements Serializable {

    /**
     * A period is written year first, "2021-03", and may carry a day, "2021-03-01".
     */
    private static final Pattern PERIOD_PATTERN = Pattern.compile("^\\s*(\\d{4})-(\\d{1,2})(?:-\\d{1,2})?\\s*$");

    /**
     * Gives the month of a period string, e.g. "2021-03" gives March 2021; null when the string is
     * null or not a period, or the month is not 1 to 12.
     */
    public static OrderHistoryPeriod parsePeriod(String period) {
        if (period == null) return null;
        Matcher matcher = PERIOD_PATTERN.matcher(period);
        // The day is matched but never captured, so "2021-03-45" still gives March 2021; spaces
        // around the text are allowed.
        if (!matcher.matches()) return null;
        // The pattern allows only four year digits and one or two month digits, so parseInt cannot
        // fail here.
        int year = Integer.parseInt(matcher.group(1));
        int month = Integer.parseInt(matcher.group(2));
        // The pattern lets "2021-13" and "2021-0" through, and this check turns them into null.
        if (month < 1 || month > 12) return null;
        return new OrderHistoryPeriod(year, month);
    }
}
