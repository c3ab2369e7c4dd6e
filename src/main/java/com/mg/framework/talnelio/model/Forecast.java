/*
 * Holds one location's forecast — arrays of days, hours and intervals plus the last observation —
 * and answers date-based queries over them. The setters copy incoming lists into arrays. Setting
 * days also stamps the update time, which validContent compares with a supplied calendar to decide
 * whether the data is stale. Lookups ask each WeatherDay through isInDay whether a time lies
 * within it, passing a second calendar along. mdata is stored and returned without being read.
 */
package com.mg.framework.talnelio.model;

import com.mg.framework.talnelio.plattform.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

public class Forecast {
    public static final int LASTOBS_LIFE_TIME_MINUTES = 15;
    /**
     * validContent treats the content as stale once the last update is more than this many minutes
     * before the supplied time.
     */
    public static final int LIFE_TIME_MINUTES = 15;
    static final String TAG = "Forecast";
    private WeatherDay[] days;
    private WeatherHour[] hours;
    private WeatherInterval[] intervals;
    // Last observation
    private WeatherLastObservation lastobs;
    private Location location;
    private Object mdata;
    // Calendar of last update
    private Calendar updated;

    /**
     * Stamps the current clock; only the setDays overloads call it.
     */
    private void setUpdated() {
        updated = Calendar.getInstance();
    }

    /**
     * Searches the day in days that contains the given date.
     *
     * @param date
     * @param dateTest
     * @return Index of matching element or 0
     */
    public int findIndexOf(final Calendar date, final Calendar dateTest) {
        // days must be non-null here. Because a miss also yields 0, a result of 0 does not prove
        // that the first day matched.
        for (int i = 0; i < days.length; i++) {
            Log.v(TAG, "search " + date.get(Calendar.MONTH) + "." + date.get(Calendar.DAY_OF_MONTH)
                    + " - " + days[i].date().get(Calendar.MONTH) + "." + days[i].date().get(Calendar.DAY_OF_MONTH));
            if (days[i].isInDay(date, dateTest)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Extracts from days array only the ones starting today or later
     *
     * @return The array only containing days from current date
     */
    public final ArrayList<WeatherDay> getCurrentDays(final Settings settings) {
        // The location comes from the Settings singleton, not from the settings argument, which
        // only supplies the local-time flag.
        final Location location = Settings.getInstance().getLocation();
        return getCurrentDaysV2(settings, location);
    }

    public final ArrayList<WeatherDay> getCurrentDaysV2(final Settings settings,
                                                        final Location location) {
        Calendar date;
        // With local time on, "now" is taken in the location's time zone, which near midnight can
        // fall on another calendar day than the device's; an unrecognised zone ID gives GMT.
        if (settings.isLocaltime() && (location != null)) {
            // Now, in the location's time zone
            final String timezone = location.getTimezone();
            final TimeZone timeZone = TimeZone.getTimeZone(timezone);
            date = Calendar.getInstance(timeZone);
        } else {
            date = Calendar.getInstance();
        }

        return getDays(date);
    }

    public Object getData() {
        return mdata;
    }

    /**
     * Passes the current time as isInDay's second argument; returns null when days is unset or no
     * day matches.
     */
    public WeatherDay getDayAt(final Calendar datetime) {
        if (days != null) {
            final Calendar now = Calendar.getInstance();
            for (int i = 0; i < days.length; i++) {
                if (days[i].isInDay(datetime, now)) {
                    return days[i];
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Extracts from days array only the ones starting today or later
     *
     * @return The array only containing days from current date
     */
    public final ArrayList<WeatherDay> getDays(final Calendar date) {
        final ArrayList<WeatherDay> rc = new ArrayList<WeatherDay>();

        if (days != null) {
            // Truncate the date to the start of the day in GMT
            date.setTimeZone(TimeZone.getTimeZone("GMT"));
            date.clear(Calendar.MILLISECOND);
            date.set(Calendar.AM_PM, 0);
            date.clear(Calendar.AM_PM);
            date.set(Calendar.HOUR, 0);
            date.clear(Calendar.HOUR);
            date.clear(Calendar.HOUR_OF_DAY);
            date.clear(Calendar.MINUTE);
            date.clear(Calendar.SECOND);

            for (int i = 0; i < days.length; i++) {
                // Keeps, in array order, the days whose date() is at or after the truncated date.
                if ((days[i].date()).compareTo(date) >= 0) {
                    rc.add(days[i]);
                }
            }
        }
        return rc;
    }

    public final WeatherDay[] getDays() {
        return days;
    }

    public final ArrayList<WeatherHour> getHours() {
        final ArrayList<WeatherHour> ret = new ArrayList<WeatherHour>();

        if (hours != null) {
            for (int i = 0; i < hours.length; i++) {
                ret.add(hours[i]);
            }
        }

        return ret;
    }

    public final ArrayList<WeatherHour> getHours(final WeatherDay day, final Calendar datetest) {
        return getHoursV2(day, datetest, false);
    }

    public final WeatherHour[] getHoursArray() {
        return hours;
    }

    public final ArrayList<WeatherHour> getHoursV2(final WeatherDay day, Calendar datetest,
                                                   final boolean withInterval) {
        final ArrayList<WeatherHour> ret = new ArrayList<WeatherHour>();

        // This is a reference comparison: if the caller passed day.date() itself, a clone is used
        // from here on, so the day's own calendar object is not handed to isInDay as datetest.
        if (datetest == day.date()) {// test for only parameter date! DON't use pointer of day!
            Log.e("PARAMETER ERROR!", "Don't use WatherDay.date() as datetest (modified!)");
            datetest = (Calendar) datetest.clone();
        }

        if (hours != null) {
            for (final WeatherHour hour : hours) {
                // With withInterval set, an hour whose interval is not -9999 counts when either
                // getStartTime() or date() falls in the day.
                if (withInterval && hour.getInterval() != -9999) {
                    if (day.isInDay(hour.getStartTime(), datetest) || day.isInDay(hour.date(), datetest)) {
                        ret.add(hour);
                    }
                } else if (day.isInDay(hour.date(), datetest)) {
                    ret.add(hour);
                }
            }
        }
        return ret;
    }

    public final ArrayList<WeatherInterval> getIntervals(final Calendar datetest) {
        final ArrayList<WeatherInterval> ret = new ArrayList<WeatherInterval>();

        if (intervals != null) {
            for (int i = 0; i < intervals.length; i++) {
                // Both tests are strict, so an interval whose dates both equal datetest is left
                // out.
                if (intervals[i].getDate().after(datetest)
                        || intervals[i].getStartDate().after(datetest)) {
                    ret.add(intervals[i]);
                }
            }
        }

        return ret;
    }

    public final WeatherLastObservation getLastObs() {
        return lastobs;
    }

    public final Location getLocation() {
        return location;
    }

    public WeatherDay getNextDay(final WeatherDay day) {
        WeatherDay ret = null;

        // days must be non-null. This returns the first day in array order dated after the given
        // one, which is the following day only when days is sorted ascending; it returns null if
        // there is none.
        for (int i = 0; i < days.length; i++) {
            if (days[i].date().after(day.date())) {
                ret = days[i];
                return ret;
            }
        }
        return ret;
    }

    public boolean hasHours() {
        return (hours != null) && (hours.length != 0);
    }

    public void setData(final Object save) {
        mdata = save;
    }

    /**
     * An empty or null list leaves the previous days in place, yet the update time is still
     * refreshed.
     */
    public void setDays(final List<WeatherDay> toArray) {
        if ((toArray != null) && (toArray.size() > 0)) {
            days = toArray.toArray(new WeatherDay[0]);
        }
        setUpdated();
    }

    public void setDays(final Vector<WeatherDay> ret) {
        if ((ret != null) && (ret.size() > 0)) {
            days = new WeatherDay[ret.size()];
            ret.copyInto(days);
        }
        setUpdated();
    }

    /**
     * Unlike setIntervals, null or empty input keeps the previous hours; the update time is not
     * touched.
     */
    public void setHours(final List<WeatherHour> toArray) {
        if ((toArray != null) && (toArray.size() > 0)) {
            hours = toArray.toArray(new WeatherHour[0]);
        }
    }

    public void setHours(final Vector<WeatherHour> retHours) {
        if ((retHours != null) && (retHours.size() > 0)) {
            hours = new WeatherHour[retHours.size()];
            retHours.copyInto(hours);
        }
    }

    /**
     * Null or empty input resets intervals to null, so getIntervals then returns an empty list.
     */
    public void setIntervals(final List<WeatherInterval> retIntervals) {
        if ((retIntervals != null) && (retIntervals.size() > 0)) {
            intervals = retIntervals.toArray(new WeatherInterval[0]);
        } else {
            intervals = null;
        }
    }

    public void setIntervals(final Vector<WeatherInterval> retIntervals) {
        if ((retIntervals != null) && (retIntervals.size() > 0)) {
            intervals = new WeatherInterval[retIntervals.size()];
            retIntervals.copyInto(intervals);
        } else {
            intervals = null;
        }
    }

    public void setLastObservation(final WeatherLastObservation lastobs) {
        this.lastobs = lastobs;
    }

    public void setLocation(final Location locationArg) {
        location = locationArg;
    }

    /**
     * Sets the update time from epoch milliseconds in the default time zone.
     */
    public void setUpdated(final long time) {
        updated = Calendar.getInstance();
        updated.setTimeInMillis(time);
    }

    public Calendar updateDate() {
        return updated;
    }

    /**
     * Tests, if content is valid
     *
     * @return true, if content is viable
     */
    public boolean validContent(final Calendar today) {
        boolean ret = false;

        if ((days != null) && (days.length != 0)) {
            // The passed calendar is changed in place: it ends 60 minutes earlier when the
            // observation check fails, otherwise 15 minutes earlier. updated must already be set,
            // by setDays or setUpdated(long).
            today.add(Calendar.MINUTE, -60);
            // The content is stale when WeatherLastObservation.sameDay reports that the
            // observation is not on the day of today minus one hour; with no observation this
            // check is skipped.
            if ((lastobs != null) && !WeatherLastObservation.sameDay(today, lastobs.date())) {
                Log.v(TAG, "validContext out-of-date lastObs " + lastobs.date().getTime().toString());
            } else {
                // Re-write date
                today.add(Calendar.MINUTE, 60);
                // Example: with today at 12:00 the cutoff becomes 11:45, so an update at 11:50 is
                // valid and one at 11:40 is stale.
                today.add(Calendar.MINUTE, -Forecast.LIFE_TIME_MINUTES);

                if (updated.before(today)) {
                    // out of date
                    Log.v(TAG, "validContext out-of-date update date " + updated.getTime().toString());
                } else {
                    ret = true;
                }
            }
        }
        return ret;
    }
}
