/*
 * Holds the readings for one point in time. Numeric readings are stored raw, with -9999 marking a
 * missing value. The getters convert them to the units chosen in the Settings singleton or format
 * them as display strings. The timestamp lives in date: the calendar constructor makes it a GMT
 * calendar at midnight, and setTime then moves it to the given hour, shifted by the offset in
 * timezone. When no date was given, date() parses the raw time text on first use. A set interval
 * is read as seconds, so the start times step back from date by that much, and daylight is
 * computed once per instance from the feed location and then cached.
 */
package com.mg.framework.talnelio.model;

import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.plattform.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherHour {
    /**
     * Marker for a missing reading. The float fields use -9999.0f, and getInterval returns it when
     * the interval text is absent or unparsable.
     */
    public static final int INVALID_VALUE = -9999;
    public static final String TAG = "WeatherHour";
    static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
    private String interval;
    /**
     * Captured once per instance. Every unit conversion and every local-time choice in the getters
     * reads it.
     */
    private Settings settings = Settings.getInstance();
    private SimpleDateFormat dfh;
    private SimpleDateFormat dfl;
    private float dd;
    /**
     * Held in GMT when built by the calendar constructor; the formatting getters pick the display
     * zone at call time.
     */
    private Calendar date;
    /**
     * Cache for isDaylight; INVALID means it has not been computed yet.
     */
    private Daylight isDayLight;
    private float ff;
    private float ffmax;
    private float n;
    private float ppp;
    private float prrr;
    private float rrr;
    private float rrrh;
    private float sun;
    private String symbol;
    /**
     * Raw time text. setTime reads only its first two characters as the hour, while date() parses
     * the whole string when date is null.
     */
    private String time;
    private String timezone;
    private float td;
    private float tt;
    private float ww;

    private WeatherHour() {
    }

    /**
     * Copies every reading and the shared formatters, but clones date so the copy can be moved on
     * its own; the source must have a non-null date. The daylight cache is reset, so the copy
     * computes it again.
     */
    public WeatherHour(WeatherHour weatherHour) {
        this.dfh = weatherHour.dfh;
        this.dfl = weatherHour.dfl;
        this.ww = weatherHour.ww;
        this.n = weatherHour.n;
        this.timezone = weatherHour.timezone;
        this.date = (Calendar) weatherHour.date.clone();
        this.tt = weatherHour.tt;
        this.td = weatherHour.td;
        this.dd = weatherHour.dd;
        this.ff = weatherHour.ff;
        this.ffmax = weatherHour.ffmax;
        this.rrr = weatherHour.rrr;
        this.rrrh = weatherHour.rrrh;
        this.prrr = weatherHour.prrr;
        this.ppp = weatherHour.ppp;
        this.sun = weatherHour.sun;
        this.symbol = weatherHour.symbol;
        this.time = weatherHour.time;
        this.interval = weatherHour.interval;
        this.timezone = weatherHour.timezone;
        this.dfh = weatherHour.dfh;
        this.dfl = weatherHour.dfl;
        this.isDayLight = Daylight.INVALID;
    }

    public WeatherHour(Calendar calendar, SimpleDateFormat simpleDateFormat, SimpleDateFormat simpleDateFormat2, String str) {
        if (calendar != null) {
            // Only year, month and day are taken, read in the argument's own zone, and everything
            // below the day is zeroed. This gives midnight GMT of that calendar date. Example:
            // 23:30 on some day in a GMT+2 calendar becomes 00:00 GMT of that same day.
            this.date = Calendar.getInstance();
            this.date.setTimeZone(gmtTimeZone);
            this.date.set(1, calendar.get(1));
            this.date.set(2, calendar.get(2));
            this.date.set(5, calendar.get(5));
            this.date.set(14, 0);
            this.date.set(10, 0);
            this.date.set(11, 0);
            this.date.set(12, 0);
            this.date.set(13, 0);
        }
        this.dfh = simpleDateFormat;
        this.dfl = simpleDateFormat2;
        // ww and n start at -1 rather than at the -9999 marker used by the other readings.
        this.ww = -1.0f;
        this.n = -1.0f;
        this.timezone = str;
        this.isDayLight = Daylight.INVALID;
        this.tt = -9999.0f;
        this.td = -9999.0f;
        this.dd = -9999.0f;
        this.ff = -9999.0f;
        this.ffmax = -9999.0f;
        this.rrr = -9999.0f;
        this.rrrh = -9999.0f;
        this.prrr = -9999.0f;
        this.ppp = -9999.0f;
        this.sun = -9999.0f;
    }

    public static SimpleDateFormat DateFormatFactory() {
        return new SimpleDateFormat("HH:mm");
    }

    public static SimpleDateFormat DateLongFormatFactory() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    }

    /**
     * Keeps the instant but adds the source zone's offset at that instant, so the result is later
     * by that offset. Example: 10:00 in a GMT+2 calendar is 08:00 UTC; the offset is 7,200,000 ms,
     * so the result stands at 10:00 UTC, expressed in zone to.
     */
    public static Calendar convertToTimezone(Calendar calendar, TimeZone to) {
        int offset = calendar.getTimeZone().getOffset(calendar.getTime().getTime());
        Calendar calendar2 = Calendar.getInstance(to);
        calendar2.setTime(calendar.getTime());
        calendar2.add(14, offset);
        return calendar2;
    }

    /**
     * Returns log10 of a vapour pressure divided by 6.1078. That pressure is the Magnus saturation
     * value at temperature f, scaled by f2 percent. Coefficients 7.5 and 237.3 apply at or above
     * zero, and 7.6 and 240.7 below it. Example: f = 0 and f2 = 100 give 6.1078 · 1 · 1 over about
     * 6.1078, so a result of about 0.
     */
    public static double dewpoint(float f, float f2) {
        double d;
        double d2;
        if (f >= 0.0f) {
            d = 7.5;
            d2 = 237.3;
        } else if (f < 0.0f) {
            d = 7.6;
            d2 = 240.7;
        } else {
            d = 9.5;
            d2 = 265.5;
        }
        return Math.log10(((6.1078d * Math.pow(10.0d, (f * d) / (d2 + f))) * (f2 / 100.0f)) / 6.107800006866455d);
    }

    /**
     * Null, "-", "-9999" and any text that Float.parseFloat rejects all map to the -9999 marker.
     * Example: "12.5" gives 12.5, while "n/a" gives -9999.
     */
    static float floatFromString(String str) {
        float parseFloat;
        if (str != null) {
            try {
                if (!str.equals("-")) {
                    if (!str.equals("-9999")) {
                        parseFloat = Float.parseFloat(str);
                        return parseFloat;
                    }
                }
            } catch (NumberFormatException e) {
            }
        }
        parseFloat = -9999.0f;
        return parseFloat;
    }

    /**
     * Falls back to the JVM default zone when the feed location has no zone name.
     */
    private TimeZone getZone() {
        String timezone = FeedProxy.getInstance(null).getLocation().getTimezone();
        if (timezone != null) {
            return TimeZone.getTimeZone(timezone);
        }
        return TimeZone.getDefault();
    }

    /**
     * Turns an offset such as "+02:00" into the hours to add to a local time to reach GMT. The
     * leading '+' is dropped, everything from ':' on is cut, and the sign is flipped. Example:
     * "+02:00" gives -2 and "-05:00" gives 5. Text that does not parse yields 0, and is logged
     * unless the input was empty.
     */
    static int timezoneStringToInt(String str) {
        String substring = str.indexOf(43) == 0 ? str.substring(1, str.length()) : str;
        try {
            if (substring.indexOf(58) != -1) {
                substring = substring.substring(0, substring.indexOf(58));
            }
            return substring.equals("+00") ? 0 : -Integer.parseInt(substring);
        } catch (NumberFormatException e) {
            if (str.length() > 0) {
                Log.e(TAG, "NumberFormatException timezone >" + substring + "<");
            }
            return 0;
        }
    }

    /**
     * Lazily parses time as GMT when no calendar was set. An index error is ignored and a parse
     * error is logged, so the result can still be null.
     */
    public Calendar date() {
        if (this.date == null) {
            try {
                this.date = WeatherDay.String2DateTime(this.time, gmtTimeZone);
            } catch (IndexOutOfBoundsException e) {
            } catch (ParseException e2) {
                Log.e(TAG, "Error parsing " + this.time);
            }
        }
        return this.date;
    }

    public float dd() {
        return this.dd;
    }

    /**
     * Converts to the wind unit from settings, then rounds through Settings.round.
     */
    public float ff() {
        return (float) Settings.round(Converter.getWind(this.ff, this.settings.getWindUnit()));
    }

    public int ffmax() {
        return Settings.round(Converter.getWind(this.ffmax, this.settings.getWindUnit()));
    }

    /**
     * Uses the full date style in the formatter's default zone; empty when date is unset.
     */
    public CharSequence getDayLong() {
        return this.date != null ? DateFormat.getDateInstance(0).format(this.date.getTime()) : "";
    }

    public CharSequence getDayTime() {
        return this.date != null ? DateFormat.getDateTimeInstance(3, 3).format(this.date.getTime()) : "";
    }

    public CharSequence getFf() {
        return Converter.getWindString(this.ff, this.settings.getWindUnit());
    }

    public CharSequence getFfMax() {
        return Converter.getWindString(this.ffmax, this.settings.getWindUnit());
    }

    /**
     * Parses the interval text on every call; null or non-numeric text gives -9999.
     */
    public int getInterval() {
        int parseInt;
        if (this.interval != null) {
            try {
                parseInt = Integer.valueOf(this.interval).intValue();
                return parseInt;
            } catch (NumberFormatException e) {
            }
        }
        parseInt = -9999;
        return parseInt;
    }

    public float getN() {
        return this.n;
    }

    public CharSequence getPpp() {
        return Converter.getPressureString(this.ppp, this.settings.getPressureUnit());
    }

    public CharSequence getPrrr() {
        return Converter.getPrecProbString(this.prrr);
    }

    /**
     * Without both tt and td, the stored rrrh is shown as a whole percentage, so 65 gives "65%".
     * Otherwise the humidity is derived from tt and td by Converter.
     */
    public CharSequence getRelHum() {
        return (this.tt == -9999.0f || this.td == -9999.0f) ? String.format(Locale.ENGLISH, "%2.0f%%", Float.valueOf(this.rrrh)) : Converter.getRelHumidityString(this.tt, this.td, true);
    }

    public CharSequence getRrr() {
        return Converter.getPrecString(this.rrr, this.settings.getPrecipitationUnit());
    }

    /**
     * Start of the period is date() minus getInterval() seconds. It is formatted in the location
     * zone when local time is on, else in the default zone, and the passed format's zone is
     * changed as a side effect. Example: interval "3600" with date at 12:00 GMT gives 11:00 GMT
     * before formatting. A missing interval returns "-".
     */
    public String getStartTime(DateFormat dateFormat) {
        if (getInterval() == -9999) {
            return "-";
        }
        Calendar calendar = (Calendar) date().clone();
        calendar.add(14, getInterval() * -1000);
        if (this.settings.isLocaltime()) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(this.settings.getLocation().getTimezone()));
            return dateFormat.format(calendar.getTime());
        }
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Same arithmetic as the formatting variant, but returns a new calendar. It returns null when
     * the interval is missing, and date() must not be null.
     */
    public Calendar getStartTime() {
        if (getInterval() == -9999) {
            return null;
        }
        Calendar calendar = (Calendar) date().clone();
        calendar.add(14, getInterval() * -1000);
        return calendar;
    }

    public CharSequence getSun() {
        return Converter.getSunString(this.sun, 2);
    }

    public CharSequence getSymbol() {
        return this.symbol;
    }

    public float getTd() {
        return this.td;
    }

    public String getTime() {
        return getTime(DateFormat.getTimeInstance(3));
    }

    /**
     * Reads the date field directly rather than date(), so a calendar must already be set. The
     * given format's zone is overwritten.
     */
    public String getTime(DateFormat dateFormat) {
        if (this.settings.isLocaltime()) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(this.settings.getLocation().getTimezone()));
            return dateFormat.format(this.date.getTime());
        }
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(this.date.getTime());
    }

    public CharSequence getTt() {
        return Converter.getTempString(this.tt, this.settings.getTemperatureUnit());
    }

    public CharSequence getWindchill() {
        return Converter.getWindchillString(this.tt, this.ff, this.td, this.settings.getTemperatureUnit());
    }

    public float getWw() {
        return this.ww;
    }

    /**
     * Gives the hour of day, 0..23, in the display zone: HOUR (0..11) plus 12 when AM_PM is PM.
     * Setting the zone on the clone makes its fields recompute there. Example: 13:00 GMT shown in
     * GMT+2 is 3 PM, so 12 + 3 = 15.
     */
    public int hour() {
        int i = 12;
        if (this.settings.isLocaltime()) {
            Calendar calendar = (Calendar) this.date.clone();
            calendar.setTimeZone(TimeZone.getTimeZone(this.settings.getLocation().getTimezone()));
            int i2 = calendar.get(10);
            if (calendar.get(9) <= 0) {
                i = 0;
            }
            return i + i2;
        }
        Calendar calendar2 = (Calendar) this.date.clone();
        calendar2.setTimeZone(TimeZone.getDefault());
        int i3 = calendar2.get(10);
        if (calendar2.get(9) <= 0) {
            i = 0;
        }
        return i + i3;
    }

    /**
     * Overwrites the caller's calendar with this instant and reads the hour in that calendar's
     * zone, so no new Calendar is built per call.
     */
    public int hour(Calendar calendar) {
        calendar.setTimeInMillis(this.date.getTimeInMillis());
        int i = calendar.get(10);
        if (calendar.get(9) <= 0) {
            return i;
        }
        return i + 12;
    }

    /**
     * The first call works out daylight from the sun position at date, for the feed location's
     * longitude and latitude, and caches YES or NO. Later calls only read the cache.
     */
    public boolean isDaylight() {
        boolean z = true;
        if (this.isDayLight != Daylight.INVALID) {
            if (this.isDayLight != Daylight.YES) {
                z = false;
            }
            return z;
        } else if (getTime() == null) {
            return false;
        } else {
            FeedProxy instance = FeedProxy.getInstance(null);
            this.isDayLight = SunCalculations.isDayLightAtDate(this.date, (float) instance.getLocation().getLongitude(), (float) instance.getLocation().getLatitude()) ? Daylight.YES : Daylight.NO;
            if (this.isDayLight != Daylight.YES) {
                z = false;
            }
            return z;
        }
    }

    public float ppp() {
        return Converter.getPressure(this.ppp, this.settings.getPressureUnit());
    }

    public float prrr() {
        return this.prrr;
    }

    /**
     * When tt or td is missing, truncates rrrh to an int. Otherwise it rounds the number in
     * Converter's text, and text that is not a number gives -9999.
     */
    public int relhum() {
        if (this.tt == -9999.0f || this.td == -9999.0f) {
            return (int) this.rrrh;
        }
        String relHumidityString = Converter.getRelHumidityString(this.tt, this.td, false);
        try {
            return Math.round(Float.parseFloat(relHumidityString));
        } catch (NumberFormatException e) {
            return -9999;
        }
    }

    public float rrr() {
        return Converter.getPrec(this.rrr, this.settings.getPrecipitationUnit());
    }

    public float rrrh() {
        return this.rrrh;
    }

    /**
     * Stores the calendar as given, without copying it or moving it to GMT.
     */
    public void setDate(Calendar calendar) {
        this.date = calendar;
    }

    public void setDd(double d) {
        this.dd = (float) d;
    }

    public void setDd(String str) {
        this.dd = floatFromString(str);
    }

    public void setFf(double d) {
        this.ff = (float) d;
    }

    public void setFf(String str) {
        this.ff = floatFromString(str);
    }

    public void setFfmax(double d) {
        this.ffmax = (float) d;
    }

    public void setFfmax(String str) {
        this.ffmax = floatFromString(str);
    }

    public void setInterval(String str) {
        this.interval = str;
    }

    public void setN(double d) {
        this.n = (float) d;
    }

    public void setN(String str) {
        this.n = floatFromString(str);
    }

    public void setPpp(double d) {
        this.ppp = (float) d;
    }

    public void setPpp(String str) {
        this.ppp = floatFromString(str);
    }

    public void setPrrr(double d) {
        this.prrr = (float) d;
    }

    public void setPrrr(String str) {
        this.prrr = floatFromString(str);
    }

    public void setRrr(double d) {
        this.rrr = (float) d;
    }

    public void setRrr(String str) {
        this.rrr = floatFromString(str);
    }

    public void setRrrh(double d) {
        this.rrrh = (float) d;
    }

    public void setRrrh(String str) {
        this.rrrh = floatFromString(str);
    }

    public void setSun(double d) {
        this.sun = (float) d;
    }

    public void setSun(String str) {
        this.sun = floatFromString(str);
    }

    public void setSymbol(String str) {
        this.symbol = str;
    }

    public void setTd(double d) {
        this.td = (float) d;
    }

    public void setTd(String str) {
        this.td = floatFromString(str);
    }

    /**
     * When date exists, the hour is taken from the first two characters of str, and minutes,
     * seconds and milliseconds are zeroed; str must have at least two characters. The
     * constructor's timezone then shifts the result to GMT. Example: "14:00" with timezone
     * "+02:00" sets hour 14 and adds -2, giving 12:00 GMT.
     */
    public void setTime(String str) {
        if (this.date != null) {
            this.time = str;
            try {
                this.date.set(13, 0);
                this.date.set(12, 0);
                this.date.set(14, 0);
                this.date.set(11, Integer.parseInt(str.substring(0, 2)));
                if (this.timezone != null) {
                    // Adding can roll the day back: "01:00" at "+02:00" ends at 23:00 GMT of the
                    // previous day.
                    this.date.add(10, timezoneStringToInt(this.timezone));
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "Error parsing " + e.getMessage());
            }
        } else {
            // Without a date, only the text is kept, for date() to parse later.
            this.time = str;
        }
    }

    public void setTt(double d) {
        this.tt = (float) d;
    }

    public void setTt(String str) {
        this.tt = floatFromString(str);
    }

    public void setWw(double d) {
        this.ww = (float) d;
    }

    public void setWw(String str) {
        this.ww = floatFromString(str);
    }

    public float sun() {
        return this.sun;
    }

    public float td() {
        return this.td;
    }

    public float tt() {
        return Converter.getTemp(this.tt, this.settings.getTemperatureUnit());
    }

    /**
     * Windchill from tt, ff and td in the chosen temperature unit, rounded to an int.
     */
    public int windchill() {
        return Settings.round(Converter.getWindchill(this.tt, this.ff, this.td, this.settings.getTemperatureUnit()));
    }

    private enum Daylight {
        INVALID,
        NO,
        YES
    }
}
