/*
 * Holds one forecast period parsed from text. Each setter converts its string with intFromString
 * or floatFromString, so "-", "-9999" and unparsable values become the -9999 marker. datetime is
 * parsed as GMT, and the period's start is taken as datetime minus interval seconds. isInDay tests
 * another calendar against the calendar day of datetime in a chosen zone.
 */
package com.mg.framework.talnelio.model;

import com.mg.framework.talnelio.plattform.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

public class WeatherInterval {
    public static final int INVALID_VALUE = -9999;
    public static final int LIFE_TIME_MINUTES = 720;
    static final String TAG = "WeatherInterval";
    private String datestr;
    private int dd;
    private Calendar datetime;
    private int ff;
    private int interval;
    private int n;
    private float prrr;
    private float rrr;
    private Calendar starttime;
    /**
     * sun and symbol start at the marker through their initializers; the other readings get it in
     * the constructor.
     */
    private int sun = -9999;
    private int symbol = -9999;
    private float tt;
    private int ww;

    public WeatherInterval() {
        this.ff = -9999;
        this.dd = -9999;
        this.n = -9999;
        this.ww = -9999;
        this.rrr = -9999.0f;
        this.prrr = -9999.0f;
        this.tt = -9999.0f;
    }

    /**
     * str must be non-null. "-", "-9999" and any text Float.parseFloat rejects all give -9999.
     */
    static float floatFromString(String str) {
        try {
            if (str.equals("-")) {
                return -9999.0f;
            }
            if (!str.equals("-9999")) {
                return Float.parseFloat(str);
            }
            return -9999.0f;
        } catch (NumberFormatException e) {
            return -9999.0f;
        }
    }

    /**
     * Parses integers only, so "12.5" fails and gives -9999, as do "-" and "-9999"; a null str
     * throws.
     */
    static int intFromString(String str) {
        try {
            return (str.equals("-") || str.equals("-9999")) ? -9999 : Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return -9999;
        }
    }

    public Calendar getDate() {
        return this.datetime;
    }

    public int getDd() {
        return this.dd;
    }

    public int getFf() {
        return this.ff;
    }

    public int getInterval() {
        return this.interval;
    }

    public int getN() {
        return this.n;
    }

    public float getPrrr() {
        return this.prrr;
    }

    public float getRrr() {
        return this.rrr;
    }

    /**
     * Computed once and cached, so a later setDateTime or setInterval does not move it; requires
     * datetime. Example: interval 10800 puts the start three hours before datetime.
     */
    public Calendar getStartDate() {
        if (this.starttime == null) {
            this.starttime = (Calendar) this.datetime.clone();
            this.starttime.add(14, -(getInterval() * 1000));
        }
        return this.starttime;
    }

    public int getSun() {
        return this.sun;
    }

    public int getSymbol() {
        return this.symbol;
    }

    /**
     * Changes the given format's zone; a null zone means the JVM default.
     */
    public String getTimeString(DateFormat dateFormat, TimeZone timeZone) {
        if (timeZone != null) {
            dateFormat.setTimeZone(timeZone);
            return dateFormat.format(this.datetime.getTime());
        }
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(this.datetime.getTime());
    }

    public float getTt() {
        return this.tt;
    }

    public CharSequence getTt(Settings settings) {
        return Converter.getTempString(this.tt, settings.getTemperatureUnit());
    }

    public int getWw() {
        return this.ww;
    }

    /**
     * calendar2 is scratch and gets overwritten. The day comes from datetime's fields in
     * datetime's own zone. Bounds of 00:00:00.000 and 23:59:59.000 on that day are then built in
     * timeZone, or the default zone when null. calendar counts as inside when it is neither before
     * the first nor after the second, so both bounds are included.
     */
    public boolean isInDay(Calendar calendar, Calendar calendar2, TimeZone timeZone) {
        if (this.datetime == null) {
            return false;
        }
        if (timeZone != null) {
            calendar2.setTimeZone(timeZone);
        } else {
            calendar2.setTimeZone(TimeZone.getDefault());
        }
        calendar2.set(this.datetime.get(1), this.datetime.get(2), this.datetime.get(5));
        // AM_PM, HOUR_OF_DAY and HOUR are all set, so whichever fields Calendar resolves from, the
        // hour is 0. The end bound below does the same for 23, using HOUR 11 with PM.
        calendar2.set(9, 0);
        calendar2.set(11, 0);
        calendar2.set(10, 0);
        calendar2.set(12, 0);
        calendar2.set(13, 0);
        calendar2.set(14, 0);
        if (calendar.before(calendar2)) {
            return false;
        }
        calendar2.set(this.datetime.get(1), this.datetime.get(2), this.datetime.get(5));
        calendar2.set(9, 1);
        calendar2.set(11, 23);
        calendar2.set(10, 11);
        calendar2.set(12, 59);
        calendar2.set(13, 59);
        calendar2.set(14, 0);
        return calendar.after(calendar2) ? false : true;
    }

    /**
     * The raw text is kept. On a parse error the failure is logged and datetime keeps its previous
     * value.
     */
    public void setDateTime(String str) {
        try {
            this.datestr = str;
            this.datetime = WeatherDay.String2DateTime(str, WeatherDay.gmtTimeZone());
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing " + str);
        }
    }

    public void setDateTime(Calendar calendar) {
        this.datetime = calendar;
    }

    public void setDd(String str) {
        this.dd = intFromString(str);
    }

    public void setFf(String str) {
        this.ff = intFromString(str);
    }

    public void setInterval(String str) {
        this.interval = intFromString(str);
    }

    public void setN(String str) {
        this.n = intFromString(str);
    }

    public void setPrrr(String str) {
        this.prrr = floatFromString(str);
    }

    public void setRrr(String str) {
        this.rrr = floatFromString(str);
    }

    public void setSun(String str) {
        this.sun = intFromString(str);
    }

    public void setSymbol(String str) {
        this.symbol = intFromString(str);
    }

    public void setTt(String str) {
        this.tt = floatFromString(str);
    }

    public void setWw(String str) {
        this.ww = intFromString(str);
    }
}
