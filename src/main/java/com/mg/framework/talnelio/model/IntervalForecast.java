/*
 * Holds one forecast interval parsed from feed text. Setters store int or float fields, with -9999
 * for "-", "-9999" or unparsable text. setDateTime parses the interval's time in GMT through
 * DayForecast.parseDate. getMidDate finds the middle by moving that time back half the interval in
 * seconds, then caches the result. For that reason, it must be read after setDateTime and
 * setInterval.
 */
package com.mg.framework.talnelio.model;

import com.mg.framework.talnelio.util.LogUtil;
import java.text.ParseException;
import java.util.Calendar;

/**
 * Represents a weather item from the forecast.
 */
public class IntervalForecast {

    private Calendar dateTime;
    private Calendar startTime;
    /**
     * interval is 0 until setInterval runs. Since 0 is not -9999, getMidDate then caches an
     * unshifted copy of dateTime.
     */
    private int interval;
    private Calendar midDate;
    private int weatherCode = -9999;
    private int count = -9999;
    private int dd = -9999;
    private int ff = -9999;
    private int symbolCode = -9999;
    private int sun = -9999;
    private float tt = -9999;
    private float prrr = -9999;
    private float rrr = -9999;

    public IntervalForecast() {
    }

    /**
     * val must not be null: equals throws a NullPointerException, which is not caught. Decimals
     * such as 12.5 give -9999.
     */
    private static int parseIntValue(String val) {
        int value = -9999;
        try {
            if (val.equals("-") || "-9999".equals(val)) {
                value = -9999;
            } else {
                value = Integer.parseInt(val);
            }
        } catch (NumberFormatException nfe) {
        }
        return value;
    }

    private static float parseFloatValue(String val) {
        float value = -9999;
        try {
            if (val.equals("-") || "-9999".equals(val)) {
                value = -9999;
            } else {
                value = Float.parseFloat(val);
            }
        } catch (NumberFormatException nfe) {
        }
        return value;
    }

    public Calendar getMidDate() {
        if (midDate == null) {
            // dateTime must have been parsed; if it is null, this throws NullPointerException.
            Calendar d = (Calendar) dateTime.clone();
            if (getInterval() == -9999) {
                // No valid interval: the unshifted copy is returned and not cached.
                return d;
            }
            // interval is in seconds and we need the milliseconds!
            d.add(Calendar.MILLISECOND, -(getInterval() * 1000 / 2));
            this.midDate = d;
        }
        return midDate;
    }

    public int getSymbolCode() {
        return symbolCode;
    }

    public void setPrrr(String prrr) {
        this.prrr = parseFloatValue(prrr);
    }

    public void setDd(String dd) {
        this.dd = parseIntValue(dd);
    }

    public void setWeatherCode(String ww) {
        this.weatherCode = parseIntValue(ww);
    }

    public void setCount(String n) {
        this.count = parseIntValue(n);
    }

    public void setTt(String tt) {
        this.tt = parseFloatValue(tt);
    }

    public void setInterval(String interval) {
        this.interval = parseIntValue(interval);
    }

    public void setDateTime(String dateTime) {
        try {
            // On a parse error, the failure is logged and dateTime keeps its previous value, which
            // is null on a new object.
            this.dateTime = DayForecast.parseDate(dateTime, DayForecast.getGmtTimeZone());
        } catch (ParseException pe) {
            LogUtil.logError("WeatherInterval", "Error parsing " + dateTime);
        }
    }

    public void setSymbolCode(String symbol) {
        this.symbolCode = parseIntValue(symbol);
    }

    public void setFf(String ff) {
        // ff, dd and sun are parsed as whole numbers, so decimal text stores -9999.
        this.ff = parseIntValue(ff);
    }

    public void setSun(String sun) {
        this.sun = parseIntValue(sun);
    }

    public void setRrr(String rrr) {
        this.rrr = parseFloatValue(rrr);
    }

    public int getInterval() {
        return interval;
    }

    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();
        String separator = System.getProperty("line.separator");
        output.append(getClass().getName()).append(" Object {").append(separator);
        // The Object casts give both branches of each conditional one type. A set time prints as a
        // Date and an unset one as null.
        output.append(" starttime: ").append(startTime != null ? (Object) startTime.getTime() : (Object) startTime);
        output.append(" datetime: ").append(dateTime != null ? (Object) dateTime.getTime() : (Object) dateTime);
        output.append(" midtime: ").append(midDate != null ? (Object) midDate.getTime() : (Object) midDate);
        output.append(" interval: ").append(interval);

        output.append(" tt: ").append(tt);
        output.append(" ww: ").append(weatherCode);
        output.append(" n: ").append(count);
        output.append(" dd: ").append(dd);
        output.append(" prrr: ").append(prrr);
        output.append(" rrr: ").append(rrr);
        output.append(" sun: ").append(sun);
        output.append(" n: ").append(count);
        output.append(" ww: ").append(weatherCode);
        output.append(" symbol: ").append(symbolCode);
        output.append(" sun: ").append(sun);
        output.append("}");
        return output.toString();
    }
}
