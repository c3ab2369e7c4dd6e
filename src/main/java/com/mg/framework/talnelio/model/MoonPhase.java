package com.mg.framework.talnelio.model;

import java.util.Calendar;

/**
 * Calculates the moon phase of a date.
 */
public class MoonPhase {
    /**
     * Days before the first of each month, indexed 1-12; index 0 is unused.
     */
    private static final int[] dayYear = { -1, -1, 30, 58, 89, 119, 150, 180, 211, 241, 272, 303,
            333 };

    /**
     * Calculates the moon phase (0-7), accurate to 1 segment. 0 = > new moon. 4 => full moon
     *
     * @param year  0-9999
     * @param month 1-12
     * @param day   1-31
     * @return phase in range(0-7)
     */
    public static int fromDate(int year, int month, final int day) {
        // Out-of-range months are clamped: a negative month becomes 1 and 12 or more becomes 12,
        // so December passes through this branch unchanged.
        if ((month < 0) || (month >= 12)) {
            if (month < 0) {
                month = 1;
            } else if (month >= 12) {
                month = dayYear.length - 1;
            }
        }
        // now calculate day of year
        int dayOfYear = day + dayYear[month];
        // Check if we're past February and adjust for a leap year
        if ((month > 2) && isLeapYearP(year)) {
            dayOfYear++;
        }

        // Century number and golden number for the epact, which is the moon's age at the start of
        // the year.
        final int c = (year / 100) + 1;
        final int g = (year % 19) + 1;

        int epact = ((11 * g) + 20 + (((8 * c) + 5) / 25) - 5 - (((3 * c) / 4) - 12)) % 30;
        if (epact <= 0) {
            epact += 30;
        }
        // Epact adjustment for the 25 and 24 cases, applied as the code specifies.
        if (((epact == 25) && (g > 11)) || (epact == 24)) {
            epact++;
        }

        // Maps (day of year + epact) onto eight segments of the cycle; the & 7 keeps the result
        // between 0 and 7.
        return ((((((dayOfYear + epact) * 6) + 11) % 177) / 22) & 7);
    }

    /**
     * @param date to return current moon phase
     * @return phase of date
     */
    public static int fromDate(final Calendar date) {
        // Calendar months start at 0, so one is added.
        return MoonPhase.fromDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * @param year
     * @return true if it's a leap year, false if not
     */
    public static boolean isLeapYearP(final int year) {
        boolean ret = false;
        // Gregorian rule: 2000 is a leap year and 1900 is not.
        if (((year % 4) == 0) && (((year % 400) == 0) || ((year % 100) != 0))) {
            ret = true;
        }
        return ret;
    }
}
