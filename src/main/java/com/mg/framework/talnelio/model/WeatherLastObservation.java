/*
 * Holds the latest observed readings. Setters parse text into floats, while the datetime text is
 * kept raw and parsed again through str2Cal whenever a calendar or display string is needed. The
 * getters convert or format readings in the units from the Settings singleton. Readings start at
 * the -9999 marker, but floatFromString returns NaN for "-", "-9999" and unparsable text. So a
 * reading that was set but missing is NaN, while one never set stays -9999.
 */
package com.mg.framework.talnelio.model;

import com.mg.framework.talnelio.util.LogUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherLastObservation {
    public static final float INVALID_VALUE = -9999.0f;
    static final int LIFE_TIME_MINUTES = 60;
    static final String TAG = "WeatherLastObservation";
    private String symbol;
    /**
     * Captured at construction; the overloads that take a Settings use the caller's instead.
     */
    Settings settings = Settings.getInstance();
    private float rrr = INVALID_VALUE;
    private float tt = INVALID_VALUE;
    private float td = INVALID_VALUE;
    private float dd = INVALID_VALUE;
    private float ff = INVALID_VALUE;
    private float ffmax = INVALID_VALUE;
    private float ppp = INVALID_VALUE;
    private float ww = INVALID_VALUE;
    private float n = INVALID_VALUE;
    private float rrrh = INVALID_VALUE;
    private String datetime;

    /**
     * Unlike the other model classes, this returns NaN rather than -9999 for missing or bad input,
     * and it logs parse failures; str must be non-null.
     */
    static float floatFromString(String str) {
        try {
            if (str.equals("-")) {
                return Float.NaN;
            }
            return !str.equals("-9999") ? Float.parseFloat(str) : Float.NaN;
        } catch (NumberFormatException e) {
            LogUtil.logError(TAG, "NumberFormatException (" + str + ") - " + e.getMessage());
            return Float.NaN;
        }
    }

    /**
     * Compares year and day of year, each read in its own calendar's zone. Whether two instants
     * match can therefore depend on the calendars' zones.
     */
    public static boolean sameDay(Calendar calendar, Calendar calendar2) {
        return calendar.get(1) == calendar2.get(1) && calendar.get(6) == calendar2.get(6);
    }

    /**
     * Reads a fixed layout such as "2020-05-01T12:00:00+02:00": the fields are placed in the zone
     * given by the offset at 19..25. A string shorter than 25 characters throws.
     */
    private Calendar str2Cal(String str) {
        Calendar instance = Calendar.getInstance();
        // A null str skips parsing, and the current time is returned.
        if (!(str == null || instance == null)) {
            instance.setTimeZone(TimeZone.getTimeZone("GMT" + str.substring(19, 25)));
            int year = Integer.parseInt(str.substring(0, 4));
            int month = Integer.parseInt(str.substring(5, 7));
            instance.set(1, year);
            // Months run 1..12 in the text but 0..11 in Calendar; a month of 0 stays 0.
            if (month > 0) {
                month--;
            }
            instance.set(2, month);
            instance.set(5, Integer.parseInt(str.substring(8, 10)));
            instance.set(11, Integer.parseInt(str.substring(11, 13)));
            instance.set(12, Integer.parseInt(str.substring(14, 16)));
            // The millisecond field is never set, so it keeps the value from
            // Calendar.getInstance().
            instance.set(13, Integer.parseInt(str.substring(17, 19)));
            instance.setTimeZone(TimeZone.getTimeZone("GMT" + str.substring(19, 25)));
        }
        return instance;
    }

    public Calendar date() {
        return str2Cal(this.datetime);
    }

    /**
     * Both formats are switched to the location's zone, and their outputs are joined by a space.
     * Empty text gives an empty result; datetime must not be null.
     */
    public CharSequence dateUsingDF(DateFormat dateFormat, DateFormat dateFormat2, Location location) {
        String str = "";
        if (!this.datetime.equals("")) {
            Calendar str2Cal = str2Cal(this.datetime);
            dateFormat.setTimeZone(TimeZone.getTimeZone(location.getTimezone()));
            dateFormat2.setTimeZone(TimeZone.getTimeZone(location.getTimezone()));
            str = dateFormat.format(str2Cal.getTime()) + " " + dateFormat2.format(str2Cal.getTime());
        }
        return str;
    }

    public float dd() {
        return this.dd;
    }

    public float ff() {
        return this.ff;
    }

    /**
     * Null or empty text gives an empty string; otherwise short date and time are shown in the
     * formatter's default zone.
     */
    public CharSequence getDate() {
        if (this.datetime == null || this.datetime.equals("")) {
            return "";
        }
        return DateFormat.getDateTimeInstance(3, 3).format(str2Cal(this.datetime).getTime());
    }

    /**
     * Like getDate(), but shown in the location's zone. Only empty text is checked, so datetime
     * must be set.
     */
    public CharSequence getDate(Location location) {
        if (this.datetime.equals("")) {
            return "";
        }
        Calendar str2Cal = str2Cal(this.datetime);
        DateFormat dateTimeInstance = DateFormat.getDateTimeInstance(3, 3);
        dateTimeInstance.setTimeZone(TimeZone.getTimeZone(location.getTimezone()));
        return dateTimeInstance.format(str2Cal.getTime());
    }

    public CharSequence getFf() {
        return getFf(this.settings);
    }

    public CharSequence getFf(Settings settings) {
        return Converter.getWindString(this.ff, settings.getWindUnit());
    }

    public CharSequence getFfmax() {
        return Converter.getWindString(this.ffmax, this.settings.getWindUnit());
    }

    public CharSequence getPpp() {
        return Converter.getPressureString(this.ppp, this.settings.getPressureUnit());
    }

    public CharSequence getRelHum() {
        return Converter.getRelHumidityString(this.tt, this.td, true);
    }

    public double getRelHumidity() {
        return Converter.getRelHumidity(this.tt, this.td);
    }

    public CharSequence getRrr() {
        return Converter.getPrecString(this.rrr, this.settings.getPrecipitationUnit());
    }

    /**
     * Blank only while rrrh equals the -9999 marker; otherwise the value is rounded to a whole
     * number, so 64.6 gives "65".
     */
    public CharSequence getRrrh() {
        return this.rrrh == INVALID_VALUE ? "" : String.format(Locale.ENGLISH, "%1.0f", Float.valueOf(this.rrrh));
    }

    public CharSequence getSymbol() {
        return this.symbol;
    }

    public CharSequence getTd() {
        return Converter.getTempString(this.td, this.settings.getTemperatureUnit());
    }

    public CharSequence getTt() {
        return getTt(this.settings);
    }

    public CharSequence getTt(Settings settings) {
        return Converter.getTempString(this.tt, settings.getTemperatureUnit());
    }

    public CharSequence getWindchill() {
        return Converter.getWindchillString(this.tt, this.ff, this.td, this.settings.getTemperatureUnit());
    }

    public float n() {
        return this.n;
    }

    public float ppp() {
        return this.ppp;
    }

    /**
     * Of the float getters, only this one converts its value, here to the precipitation unit; the
     * others return the stored number.
     */
    public float rrr() {
        return Converter.getPrec(this.rrr, this.settings.getPrecipitationUnit());
    }

    public void setDate(String str) {
        this.datetime = str;
    }

    public void setDd(String str) {
        this.dd = floatFromString(str);
    }

    public void setFf(String str) {
        this.ff = floatFromString(str);
    }

    public void setFfmax(String str) {
        this.ffmax = floatFromString(str);
    }

    public void setN(String str) {
        this.n = floatFromString(str);
    }

    public void setPpp(String str) {
        this.ppp = floatFromString(str);
    }

    public void setRrr(String str) {
        this.rrr = floatFromString(str);
    }

    public void setRrrh(String str) {
        this.rrrh = floatFromString(str);
    }

    public void setSymbol(String str) {
        this.symbol = str;
    }

    public void setTd(String str) {
        this.td = floatFromString(str);
    }

    public void setTt(String str) {
        this.tt = floatFromString(str);
    }

    public void setWw(String str) {
        this.ww = floatFromString(str);
    }

    public float td() {
        return this.td;
    }

    public float tt() {
        return this.tt;
    }

    public float ww() {
        return this.ww;
    }
}
