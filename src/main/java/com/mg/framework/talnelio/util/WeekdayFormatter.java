package com.mg.framework.talnelio.util;

import android.text.format.DateFormat;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class WeekdayFormatter {
    private static String[] shortWeekdays;

    /**
     * Returns the weekday (e.g. 'Tue' for Tuesday) from the specified date in local language.
     * @param cal  The date.
     * @return  The weekday string.
     */
    public static String getShortWeekday(final Calendar cal) {
        if (shortWeekdays == null) shortWeekdays = new DateFormatSymbols().getShortWeekdays();

        // DAY_OF_WEEK runs 1 to 7, matching the indices of getShortWeekdays, whose index 0 is
        // empty.
        String day = shortWeekdays[cal.get(Calendar.DAY_OF_WEEK)];
        try {
            // Some locales yield numeric short weekday names; any nonzero number is replaced by
            // the formatted "E" pattern.
            if (Integer.parseInt(day) != 0) day = DateFormat.format("E", cal).toString();
        } catch (NumberFormatException e) {
            // Weekday name is not numeric
        }
        return day;
    }

    public static String getFullWeekday(final Calendar cal) {
        return DateFormat.format("EEEE", cal).toString();
    }
}
