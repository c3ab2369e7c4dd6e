/*
 * Holds one hourly forecast entry. When built with a day, the date starts at 00:00 GMT on that
 * day. setTime then fills in the hour from the first two characters of the time text and shifts it
 * by the negated time zone offset. Without a day, only the text is kept and getDate parses it
 * lazily through DayForecast.parseDate. getInterval turns the interval text into seconds on its
 * first successful read and caches it. getMidDate moves the date back by half that interval and
 * caches the result. Numeric fields use -9999 for missing values, except count and weatherCode,
 * which the constructor sets to -1.
 */
package com.mg.framework.talnelio.model;

import com.mg.framework.talnelio.util.LogUtil;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Represents a weather item from the forecast.
 */
public class HourForecast {

    private static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");
    private String time;
    private String symbol;
    private String intervalText;
    private final Settings settings = Settings.getInstance();
    private int count;
    private float prrr;
    private float rrr;
    private float rrrh;
    private float sun;
    private float ffMax;
    private float ff;
    private float ppp;
    private float pressure;
    private float td;
    private float tt;
    private float dd = -9999;
    private int interval;
    private int weatherCode;
    private Calendar date;
    private Calendar midDate;
    private DayLightState dayLightState;
    private String timezone;

    /**
     * Holds information, whether there is daylight at the hour forecast
     */
    private enum DayLightState {

        INVALID, NO, YES
    }

    /**
     * Because this constructor is private, instances come from the public one, which presets the
     * missing-value markers.
     */
    private HourForecast() {
    }

    public HourForecast(Calendar date, String timezone) {
        if (date != null) {
            // A fresh Calendar is built, so later setTime calls never move the caller's object.
            // Only year, month and day are copied, as read in the argument's own zone. Example:
            // 2009-08-23 23:30 in a zone two hours ahead of GMT gives 2009-08-23 00:00 GMT.
            this.date = Calendar.getInstance();
            this.date.setTimeZone(GMT_TIME_ZONE);
            this.date.set(Calendar.YEAR, date.get(Calendar.YEAR));
            this.date.set(Calendar.MONTH, date.get(Calendar.MONTH));
            this.date.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
            this.date.set(Calendar.MILLISECOND, 0);
            this.date.set(Calendar.HOUR, 0);
            // HOUR_OF_DAY is set after HOUR, so it decides the hour.
            this.date.set(Calendar.HOUR_OF_DAY, 0);
            this.date.set(Calendar.MINUTE, 0);
            this.date.set(Calendar.SECOND, 0);
        }        
        this.count = -1;
        this.weatherCode = -1;
        this.timezone = timezone;
        this.dayLightState = DayLightState.INVALID;
        this.interval = -9999;
        // The chained assignment gives all ten float fields -9999; dd already has that value from
        // its initializer.
        this.sun = this.ppp = this.prrr = this.rrrh = this.rrr = this.ffMax = this.ff = this.pressure = this.td = this.tt = -9999;
    }

    /**
     * Parses the hours of a time zone offset such as +08 or +08:00.
     *
     * @param tz offset, may start with +
     * @return negated offset in hours
     */
    static int parseTimezoneOffset(String tz) {
        int offset = 0;        
        String toParse = tz;
        // Only a leading '+' is removed, so "-05" keeps its sign and yields 5.
        if (tz.indexOf('+') == 0) {
            toParse = tz.substring(1, tz.length());
        }
        try {
            // Minutes are dropped: "+08:00" becomes "08" and yields -8, and "+05:30" yields -5.
            if (toParse.indexOf(':') != -1) {
                toParse = toParse.substring(0, toParse.indexOf(':'));
            }
            if (toParse.equals("+00")) {
                offset = 0;
            } else {
                offset = -Integer.parseInt(toParse);
            }
        } catch (NumberFormatException nfe) {
            // Unparsable text yields 0 and is logged unless tz is empty. tz must not be null,
            // because indexOf would throw before the try.
            if (tz.length() > 0) {
                LogUtil.logErrorWithException("WeatherHour", "NumberFormatException timezone >" + toParse + "<", nfe);
            }
        }
        return offset;
    }

    static float parseFloatValue(String val) {
        float value = -9999;
        try {
            // Unlike parseIntValue below, null is accepted and gives -9999.
            if (val == null || val.equals("-") || "-9999".equals(val)) {
                value = -9999;
            } else {
                value = Float.parseFloat(val);
            }
        } catch (NumberFormatException nfe) {
        }
        return value;
    }

    private static int parseIntValue(String val, int def) {
        int value = def;
        try {
            // val must not be null: equals would throw a NullPointerException, which is not
            // caught.
            if (val.equals("-") || "-9999".equals(val)) {
                value = def;
            } else {
                value = Integer.parseInt(val);
            }
        } catch (NumberFormatException nfe) {            
        }
        return value;
    }

    public Calendar getDate() {
        // With no date, each call parses one from the time text until that succeeds. On failure,
        // null is returned and the ParseException is logged.
        if (date == null) {
            try {
                date = DayForecast.parseDate(time, GMT_TIME_ZONE);
            } catch (IndexOutOfBoundsException ioobe) {
            } catch (ParseException pe) {
                LogUtil.logError("WeatherHour", "Error parsing " + time);
            }
        }
        return date;
    }

    public CharSequence getSymbol() {
        return symbol;
    }

    public Calendar getMidDate() {
        if (midDate == null) {
            try {
                // The clone leaves date unmoved. If getDate returns null, the NullPointerException
                // is caught below and logged, and null is returned.
                Calendar d = (Calendar) getDate().clone();
                int intervalSeconds = getInterval();
                if (intervalSeconds == -9999) {
                    // No valid interval yet: the unshifted copy is returned and not cached.
                    return d;
                }
                // interval is in seconds and we need the milliseconds!
                d.add(Calendar.MILLISECOND, -(intervalSeconds * 1000 / 2));
                this.midDate = d;
            } catch (NullPointerException e) {
                LogUtil.logError("WeatherHour", e + " in getMidDate(): can not determine date correctly");
            }
        }
        return midDate;
    }

    public void setPrrr(String prrr) {
        this.prrr = parseFloatValue(prrr);
    }

    public void setPressure(String ppp) {
        this.pressure = parseFloatValue(ppp);
    }

    public void setFfMax(String ffmaxString) {
        this.ffMax = parseFloatValue(ffmaxString);
    }

    public void setWeatherCode(String ww) {
        this.weatherCode = parseIntValue(ww, -9999);
    }

    public void setCount(String n) {
        this.count = parseIntValue(n, -9999);
    }

    public void setTt(String tt) {
        this.tt = parseFloatValue(tt);
    }

    public void setTd(String td) {
        this.td = parseFloatValue(td);
    }

    public void setRrrh(String rrrh) {
        this.rrrh = parseFloatValue(rrrh);
    }

    public void setPpp(String ppp) {
        this.ppp = parseFloatValue(ppp);
    }

    public void setIntervalText(String interval) {
        this.intervalText = interval;
    }

    /**
     * Example: date 2009-08-23 00:00 GMT, time "14:00" and timezone "+02" give hour 14, then minus
     * two hours, so 12:00 GMT. The day is not reset, so a shift that crossed midnight carries into
     * later calls.
     */
    public void setTime(String time) {
        if (date != null) {
            this.time = time;
            try {
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MINUTE, 0);
                date.set(Calendar.MILLISECOND, 0);
                // Only NumberFormatException is caught, so a null time or one shorter than two
                // characters throws out of this method.
                date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
                if (timezone != null) {
                    date.add(Calendar.HOUR, parseTimezoneOffset(this.timezone));
                }
            } catch (NumberFormatException nfe) {
                LogUtil.logErrorWithException("WeatherHour", "Error parsing ", nfe);
            }
        } else {
            // Without a date, the text is kept for getDate, which reads it in parseDate's full
            // date format.
            this.time = time;
        }

    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setFf(String ff) {
        this.ff = parseFloatValue(ff);
    }

    public void setWindDirection(String dd) {
        this.dd = parseFloatValue(dd);
    }

    public void setSun(String sun) {
        this.sun = parseFloatValue(sun);
    }

    public void setRrr(String rrr) {
        this.rrr = parseFloatValue(rrr);
    }

    public int getInterval() {
        int result = -9999;
        // -9999 means not parsed yet. A null or non-integer text leaves it at -9999, and parsing
        // is retried on the next call.
        if (interval == -9999) {

            try {
                if (intervalText != null) {
                    interval = Integer.valueOf(intervalText);
                    result = interval;
                }
            } catch (NumberFormatException nfe) {
            }
        } else {
            result = interval;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();
        String separator = System.getProperty("line.separator");
        output.append(getClass().getName()).append(" Object {").append(separator);
        output.append(" date: ").append(date);
        output.append(" time: ").append(time);
        output.append(" tt: ").append(tt);
        output.append(" td: ").append(td);
        output.append(" ff: ").append(ff);
        output.append(" ff: ").append(ff);
        output.append(" rrr: ").append(rrr);
        output.append(" rrrh: ").append(rrrh);
        output.append(" prrr: ").append(prrr);
        output.append(" ppp: ").append(ppp);
        output.append(" sun: ").append(sun);
        output.append(" n: ").append(count);
        output.append(" ww: ").append(weatherCode);
        output.append(" symbol: ").append(symbol);
        output.append(" isDayLight: ").append(dayLightState);
        output.append("}");
        return output.toString();
    }
}
