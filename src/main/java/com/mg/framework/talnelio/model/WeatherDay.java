package com.mg.framework.talnelio.model;

import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.plattform.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Information of one day of weather data. Contains temperature, precipitation and wind information.
 */
public class WeatherDay {
    public static final float INVALID_VALUE = -9999f;
    static final String TAG = "WeatherDay";
    /*
     * The time zone which is not adjusted for daylight-saving time.
     */
    private static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
    private Settings settings = Settings.getInstance();
    private String datestring;

    private String sunrise;

    private String sunset;

    private String symbol;

    private String symbolNight;

    private String timezone;

    private float ww_night;

    private float ww;

    private float n_night;

    private float n;

    private float uvic;

    private float uvi;
    private float prrrNight;

    // night value for precipitation (mm)
    private float rrrNight;
    private float prrr;

    // precipitation (mm)
    private float rrr;

    private float sun;
    // Wind: maximum wind speed during night (m/s)
    private float ffmaxNight;

    // Wind: maximum wind speed during the day (m/s)
    private float ffmax;

    // Wind: avg wind speed during night (m/s)
    private float ffNight;

    // Wind: avg wind speed (m/s)
    private float ff;

    // wind direction (angle in degress (0 - 360))
    private float ddNight;

    // wind direction (angle in degress (0 - 360))
    private float dd;
    /* Minimum temperature in °C */
    private float tn;
    /* Maximum temperature in °C */
    private float tx;
    private SimpleDateFormat sdf;
    /**
     * The date of this weather entry.
     */
    private Calendar date;

    /**
     * Creates a day without a date; all values start out invalid.
     * 
     * @param sdf
     *            The date format to use.
     */
    public WeatherDay(SimpleDateFormat sdf) {
        // Every measured value starts as INVALID_VALUE so that fields the feed never sets read as
        // missing. The other constructor skips this step and leaves those values at 0.
        ww_night = INVALID_VALUE;
        ww = INVALID_VALUE;
        n_night = INVALID_VALUE;
        n = INVALID_VALUE;
        uvic = INVALID_VALUE;
        uvi = INVALID_VALUE;
        prrrNight = INVALID_VALUE;
        rrrNight = INVALID_VALUE;
        prrr = INVALID_VALUE;
        rrr = INVALID_VALUE;
        sun = INVALID_VALUE;
        ffmaxNight = INVALID_VALUE;
        ffmax = INVALID_VALUE;
        ffNight = INVALID_VALUE;
        ff = INVALID_VALUE;
        ddNight = INVALID_VALUE;
        dd = INVALID_VALUE;
        tn = INVALID_VALUE;
        tx = INVALID_VALUE;
        this.sdf = sdf;
    }

    public WeatherDay(Calendar date, SimpleDateFormat sdf) {
        // Only date and sdf are set here. The float fields stay at 0, not INVALID_VALUE.
        super();
        this.date = date;
        this.sdf = sdf;
    }

    public static SimpleDateFormat DayFormatFactory() {
        return new SimpleDateFormat("E");
    }

    /**
     * Maps a date or date time string in the format of "yyyy-mm-dd" (optionally
     * followed by a time part) into a {@link Calendar} in GMT.
     * 
     * @param s
     *            The date string.
     * @return The calendar from the given string.
     */
    static Calendar String2Date(String s) {
        // A 'T' or 't' sends the string to the date-time parser; otherwise it is read as a plain
        // date.
        if (s.indexOf('t') != -1 || s.indexOf('T') != -1) {
            try {
                return String2DateTime(s, gmtTimeZone);
            } catch (ParseException e) {
            }
        }
        Calendar c = Calendar.getInstance();
        c.setTimeZone(gmtTimeZone);
        c.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
        // Day of year is reset before month and day are set, so the day-of-year field does not
        // take precedence when the calendar recomputes. The same step appears in String2DateTime
        // and dateFormatStringFactory.
        c.set(Calendar.DAY_OF_YEAR, 0);
        int month = Integer.parseInt(s.substring(5, 7));
        // January is 0
        if (month > 0) {
            month--;
        }
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(8, 10)));

        // Clearing the time fields makes the result midnight GMT of the given day. Without this
        // the current time of day would be left over from Calendar.getInstance().
        c.clear(Calendar.MILLISECOND);
        c.clear(Calendar.HOUR);
        c.clear(Calendar.HOUR_OF_DAY);
        c.clear(Calendar.AM_PM);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        return c;
    }

    /**
     * Maps a date or date time string in the format of "yyyy-mm-ddThh:mm" or
     * "yyyy-mm-dd" into a {@link Calendar}.
     * 
     * @param s
     *            The date string in of format "yyyy-mm-ddThh:mm" or
     *            "yyyy-mm-dd".
     * @param tz
     *            The time zone of the calendar.
     * @return The calendar from the given string.
     */
    static Calendar String2DateTime(String s, TimeZone tz) throws ParseException {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTimeZone(tz);
            cal.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
            cal.set(Calendar.DAY_OF_YEAR, 0);
            int month = Integer.parseInt(s.substring(5, 7));
            // January is 0
            if (month > 0) {
                month--;
            }
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(8, 10)));
            cal.clear(Calendar.MILLISECOND);
            // The length checks decide which time parts are read. "yyyy-mm-ddThh" is exactly 13
            // characters and is treated as a plain date. With 14 or 15 characters only the hour is
            // set. The minute is read when the string has at least 16 characters, as in
            // "yyyy-mm-ddThh:mm".
            if (s.length() > 13) {
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(11, 13)));
                if (s.length() >= 16) {
                    cal.set(Calendar.MINUTE, Integer.parseInt(s.substring(14, 16)));
                    cal.clear(Calendar.SECOND);
                } else {
                    cal.clear(Calendar.MINUTE);
                    cal.clear(Calendar.SECOND);
                }
            } else {
                cal.clear(Calendar.HOUR);
                cal.clear(Calendar.HOUR_OF_DAY);
                cal.clear(Calendar.AM_PM);
                cal.clear(Calendar.MINUTE);
                cal.clear(Calendar.SECOND);
            }
            return cal;
        } catch (Exception e) {
            throw new ParseException(e.getMessage(), -1);
        }
    }

    public static String dateFormatStringFactory(DateFormat df) {
        if (df == null)
            df = DateFormat.getDateInstance(DateFormat.SHORT);
        // This changes the time zone of the DateFormat the caller passed in, not of a copy.
        df.setTimeZone(gmtTimeZone);
        Calendar c = Calendar.getInstance();
        c.setTimeZone(gmtTimeZone);
        // Builds the fixed date 6 May 2010 in GMT, formats it with df, and then turns the known
        // digits back into pattern letters. For example a short US format "5/6/10" becomes
        // "MM/dd/yy". The longer tokens are replaced first so that "05" is not handled as "5" plus
        // a stray "0".
        c.set(Calendar.YEAR, 2010);
        c.set(Calendar.DAY_OF_YEAR, 0);
        c.set(Calendar.MONTH, 4);
        c.set(Calendar.DAY_OF_MONTH, 6);
        c.clear(Calendar.MILLISECOND);
        c.clear(Calendar.HOUR);
        c.clear(Calendar.HOUR_OF_DAY);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        return df.format(c.getTime()).replace("05", "MM").replace("5", "MM").replace("06", "dd").replace("6", "dd").replace("2010", "yy").replace("10", "yy");
    }

    static float floatFromString(String string) {
        float value = WeatherDay.INVALID_VALUE;
        try// Convert String to Float.
        {
            // Null, "-" and "-9999" all count as missing and give INVALID_VALUE. A string that
            // cannot be parsed is logged and also gives INVALID_VALUE, so callers never see an
            // exception from here.
            if (string != null && !string.equals("-") && !string.equals("-9999")) {
                value = Float.parseFloat(string);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "ERROR: NumberFormatException - floatFromString(String): " + e.getMessage());
        }

        return value;
    }

    /**
     * Maps a date time string in the format of "yyyy-mm-ddThh:mm" onto a copy
     * of the date member.
     * 
     * @param s
     * @return
     */
    private Calendar fromString(String s) {
        // Works on a clone, so the stored date is never changed. With a null string the clone of
        // the day's date is returned as is. Year, month, day of month, hour and minute come from s.
        Calendar rise = (Calendar) date.clone();
        if (s != null) {
            rise.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
            int month = Integer.parseInt(s.substring(5, 7));
            // January is 0
            if (month > 0) {
                month--;
            }
            rise.set(Calendar.MONTH, month);
            if (s != null) {
                rise.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(8, 10)));
            }
            if (s != null) {
                rise.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(11, 13)));
            }
            if (s != null) {
                rise.set(Calendar.MINUTE, Integer.parseInt(s.substring(14, 16)));
            }
        }
        return rise;
    }

    public static TimeZone gmtTimeZone() {
        return gmtTimeZone;
    }

    /**
     * Determines if two calendars are specifying the same day.
     * 
     * @param c
     *            The first calendar
     * @param c2
     *            The second calendar
     * @return TRUE if both calendars represent the same day
     */
    public static boolean isSameDay(Calendar c, Calendar c2) {
        if (c != null && c2 != null) {
            // Both dates are copied into calendars in the default time zone before year and day of
            // year are compared. Two GMT calendars can therefore count as different days when the
            // local offset moves one of them across midnight.
            Calendar c1 = Calendar.getInstance();
            Calendar c3 = Calendar.getInstance();
            c1.setTime(c.getTime());
            c3.setTime(c2.getTime());
            if (c1.get(Calendar.YEAR) != c3.get(Calendar.YEAR))
                return false;
            if (c1.get(Calendar.DAY_OF_YEAR) != c3.get(Calendar.DAY_OF_YEAR))
                return false;
            return true;
        }
        return false;
    }

    /**
     * Returns a calendar instance.
     * 
     * @return Specified calendar instance.
     */
    public Calendar date() {
        return date;
    }

    /**
     * Returns the wind direction in grad.
     * 
     * @return
     */
    public double dd() {
        return this.dd;
    }

    public double ddNight() {
        return this.ddNight;
    }

    /**
     * Returns the wind speed in m/s.
     * 
     * @return
     */
    public float ff() {
        return ff;
    }

    public String getDateString() {
        return (datestring);
    }

    /**
     * Returns the wind speed as a formated String.
     * 
     * @return
     */
    public CharSequence getFf() {
        return Converter.getWindString(ff, settings.getWindUnit());
    }

    /**
     * Returns the wind speed as a formated String.
     * 
     * @return
     */
    public CharSequence getFfMax() {
        return Converter.getWindString(ffmax, settings.getWindUnit());
    }

    /**
     * Returns the wind speed as a formated String.
     * 
     * @return
     */
    public CharSequence getFfMaxNight() {
        return Converter.getWindString(ffmaxNight, settings.getWindUnit());
    }

    /**
     * Returns the wind speed as a formated String.
     * 
     * @return
     */
    public CharSequence getFfNight() {
        return Converter.getWindString(ffNight, settings.getWindUnit());
    }

    public float getN() {
        return n;
    }

    public float getNNight() {
        return n_night;
    }

    /**
     * Returns the precipitation probability of day or twelve hour period as a
     * formated String.
     * 
     * @return
     */
    public final CharSequence getPrrr() {
        return Converter.getPrecProbString(prrr);
    }

    /**
     * Returns the precipitation probability of night or twelve hour period as a
     * formated String.
     * 
     * @return
     */
    public final CharSequence getPrrrNight() {
        return Converter.getPrecProbString(prrrNight);
    }

    /**
     * Return the relative hiumidity in percent.
     * 
     * @return
     */
    public CharSequence getRelHum() {
        String result = "-";
        FeedProxy feedProxy = FeedProxy.getInstance(null);
        Object feed = feedProxy.fetchFeed();
        if (feed instanceof Forecast) {
            Forecast forecast = (Forecast) feed;
            Calendar c;
            if (settings.isLocaltime()) {
                c = Calendar.getInstance(TimeZone.getTimeZone(settings.getLocation().getTimezone()));
            } else {
                c = Calendar.getInstance();
            }
            WeatherDay daynow = this;
            ArrayList<WeatherHour> hours = forecast.getHours(daynow, c);
            // At least three hours are needed. The hour at index size/2 stands in for midday and
            // supplies the dew point, which is combined with the daily maximum temperature.
            if (hours != null && hours.size() > 2) {
                WeatherHour midday = hours.get(hours.size() >> 1);
                result = Converter.getRelHumidityString(tx, midday.getTd(), true);
            }
        }

        return result;
    }

    /**
     * Returns the precipitation of the day as a formated String.
     * 
     * @return
     */
    public final CharSequence getRrr() {
        return Converter.getPrecString(rrr, settings.getPrecipitationUnit());
    }

    /**
     * Returns the precipitation during the night
     * 
     * @return
     */
    public final CharSequence getRrrNight() {
        return Converter.getPrecString(rrrNight, settings.getPrecipitationUnit());
    }

    /**
     * Returns the total hours of sunshine as a formated String.
     * 
     * @return
     */
    public final CharSequence getSun() {
        return Converter.getSunString(sun, 1);
    }

    public CharSequence getSunrise() {
        Calendar rise = sunrise();
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
        // The location time zone is used only when local time is enabled. Otherwise the formatter
        // uses the device default zone.
        if (settings.isLocaltime() == true) {
            df.setTimeZone(TimeZone.getTimeZone(settings.getLocation().getTimezone()));
        }
        return df.format(rise.getTime());
    }

    public CharSequence getSunset() {
        Calendar set = sunset();
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
        if (settings.isLocaltime() == true) {
            df.setTimeZone(TimeZone.getTimeZone(settings.getLocation().getTimezone()));
        }
        return df.format(set.getTime());
    }

    public String getSymbol() {
        return symbol;
    }

    public String getSymbolNight() {
        return symbolNight;
    }

    /**
     * Timezone identifier of this day.
     * 
     * @return
     */
    public String getTimezone() {
        return timezone;

    }

    /**
     * Returns the minimal temperature as a formated String.
     * 
     * @return
     */
    public CharSequence getTn() {
        return Converter.getTempString(tn, settings.getTemperatureUnit());
    }

    public CharSequence getTn(Settings localSettings) {
        return Converter.getTempString(tn, localSettings.getTemperatureUnit());
    }

    /**
     * Returns the maximum temperature as a formated String.
     * 
     * @return
     */
    public final CharSequence getTx() {
        return Converter.getTempString(tx, settings.getTemperatureUnit());
    }

    public final CharSequence getTx(Settings localSettings) {
        return Converter.getTempString(tx, localSettings.getTemperatureUnit());
    }

    public final CharSequence getUVI() {
        // A missing value shows as "-". Any other value is truncated toward zero, not rounded.
        return uvi == WeatherDay.INVALID_VALUE ? "-" : String.valueOf((int) uvi);
    }

    /**
     * Returns the ultraviolet index as a formated String.
     * 
     * @return
     */
    public final CharSequence getUvIndex() {
        return Converter.getUvIndexString(uvi, uvic);
    }

    /**
     * Returns the windchill temperature.
     * 
     * @return
     */
    public CharSequence getWindchill() {

        CharSequence result = "-";
        FeedProxy feedProxy = FeedProxy.getInstance(null);
        Object feed = feedProxy.fetchFeed();
        if (feed instanceof Forecast) {
            Forecast forecast = (Forecast) feed;
            Calendar c;
            if (settings.isLocaltime()) {
                c = Calendar.getInstance(TimeZone.getTimeZone(settings.getLocation().getTimezone()));
            } else {
                c = Calendar.getInstance();
            }
            WeatherDay daynow = this;
            ArrayList<WeatherHour> hours = forecast.getHours(daynow, c);
            result = this.getWindchill(hours);

        }
        return result;
    }

    public CharSequence getWindchill(ArrayList<WeatherHour> hours) {
        CharSequence result;
        if (hours != null && hours.size() > 2) {
            // The same midday index rule as in getRelHum. Windchill is built from the daily
            // maximum temperature, the mean wind speed and the dew point of that hour.
            WeatherHour midday = hours.get(hours.size() / 2);
            result = Converter.getWindchillString(this.tx, this.ff, midday.getTd(), settings.getTemperatureUnit());
        } else {
            result = "-";
        }
        return result;
    }

    /**
     * Returns the windchill temperature during the night.
     * 
     * @return
     */
    public CharSequence getWindchillNight() {

        CharSequence result = "-";
        FeedProxy feedProxy = FeedProxy.getInstance(null);
        Object feed = feedProxy.fetchFeed();
        if (feed instanceof Forecast) {
            Forecast forecast = (Forecast) feed;
            Calendar c;
            if (settings.isLocaltime()) {
                c = Calendar.getInstance(TimeZone.getTimeZone(settings.getLocation().getTimezone()));
            } else {
                c = Calendar.getInstance();
            }
            WeatherDay daynow = this;
            ArrayList<WeatherHour> hours = forecast.getHours(daynow, c);
            result = this.getWindchillNight(hours);

        }
        return result;
    }

    public CharSequence getWindchillNight(ArrayList<WeatherHour> hours) {
        CharSequence result;
        if (hours != null && hours.size() > 2) {
            // The night value uses the minimum temperature and the night wind speed, but still
            // takes the dew point from the middle hour.
            WeatherHour midday = hours.get(hours.size() / 2);
            result = Converter.getWindchillString(this.tn, this.ffNight, midday.getTd(), settings.getTemperatureUnit());
        } else {
            result = "-";
        }
        return result;
    }

    public float getWw() {
        return ww;
    }

    public float getWwNight() {
        return ww_night;
    }

    /**
     * Compares the date members of this WeatherDay and another Calendar and
     * determines if the other day is in the specific day starting from midnight
     * 00:00:00.000 till 23:59:59.000.
     * 
     * @param other
     *            The other date to be compared.
     * @param dayRange
     *            Reusable calendar object for performance issues.
     * @return Returns true if other is in this day otherwise false.
     */
    public boolean isInDay(Calendar other, Calendar dayRange) {
        if (date != null) {
            // The day bounds are built in the location's time zone when local time is on, and
            // otherwise in the device default zone. The caller's dayRange calendar is modified as
            // part of this.
            if (Settings.getInstance().isLocaltime() == true) {
                dayRange.setTimeZone(TimeZone.getTimeZone(settings.getLocation().getTimezone()));
            } else {
                dayRange.setTimeZone(TimeZone.getDefault());
            }
            dayRange.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            // Both HOUR_OF_DAY and HOUR are set, together with AM_PM, so the calendar resolves to
            // midnight whichever hour field it uses.
            dayRange.set(Calendar.AM_PM, Calendar.AM);
            dayRange.set(Calendar.HOUR_OF_DAY, 0);
            dayRange.set(Calendar.HOUR, 0);
            dayRange.set(Calendar.MINUTE, 0);
            dayRange.set(Calendar.SECOND, 0);
            dayRange.set(Calendar.MILLISECOND, 0);
            // Both ends are inclusive, from 00:00:00.000 to 23:59:59.000. A time within the last
            // second of the day, after 23:59:59.000, falls outside.
            if (!other.before(dayRange)) {
                dayRange.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                dayRange.set(Calendar.AM_PM, Calendar.PM);
                dayRange.set(Calendar.HOUR_OF_DAY, 23);
                dayRange.set(Calendar.HOUR, 11);
                dayRange.set(Calendar.MINUTE, 59);
                dayRange.set(Calendar.SECOND, 59);
                dayRange.set(Calendar.MILLISECOND, 0);
                if (!other.after(dayRange)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the date members of this WeatherDay and another Calendar and
     * determines if the other day is in the specific day.
     * 
     * @param c
     *            The calendar whose date member to be comapred.
     * @return Returns true if the specified date of c is in this day.
     */
    public boolean isInDay2(Calendar c) {
        // Compares the calendar fields of each object in its own time zone, with no conversion.
        // Throws NullPointerException when date is unset.
        if (c.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH) && c.get(Calendar.YEAR) == date.get(Calendar.YEAR) && c.get(Calendar.MONTH) == date.get(Calendar.MONTH))
            return true;
        return false;
    }

    /**
     * Returns true if the date of the member date is one fo the weekend days:
     * Saturday or Sunday.
     * 
     * @return
     */
    public boolean isWeekend() {
        if (date != null) {
            int d = date.get(Calendar.DAY_OF_WEEK);
            if (d == Calendar.SUNDAY || d == Calendar.SATURDAY) {
                return true;
            } else {
                return false;
            }
        } else {

            return false;
        }
    }

    public void setDatestring(String datestring) {
        this.datestring = datestring;
        // The date is parsed from the string, so a malformed value throws here and leaves
        // datestring already updated.
        this.date = String2Date(datestring);
    }

    public void setDd(String dd2) {
        dd = floatFromString(dd2);
    }

    public void setDdNight(String ddNight2) {
        ddNight = floatFromString(ddNight2);
    }

    /**
     * @param ff2
     *            the mean wind speed.
     */
    public void setFf(String ff2) {
        ff = floatFromString(ff2);
    }

    /**
     * @param ffNight2
     *            the mean wind speed during night.
     */
    public void setFfNight(String ffNight2) {
        ffNight = floatFromString(ffNight2);
    }

    /**
     * @param ffmax
     *            the maximum wind speed.
     */
    public void setFfmax(String ffmax) {
        this.ffmax = floatFromString(ffmax);
    }

    /**
     * @param ffmaxNight2
     *            the maximum wind speed during night.
     */
    public void setFfmaxNight(String ffmaxNight2) {
        ffmaxNight = floatFromString(ffmaxNight2);
    }

    public void setN(String n2) {
        n = floatFromString(n2);
    }

    public void setNNight(String nNight) {
        n_night = floatFromString(nNight);
    }

    public void setPrrr(String prrr2) {
        prrr = floatFromString(prrr2);
    }

    public void setPrrrNight(String prrrNight2) {
        prrrNight = floatFromString(prrrNight2);
    }

    /**
     * @param rrr
     *            the precipitation to set
     */
    public void setRrr(String rrr) {
        this.rrr = floatFromString(rrr);
    }

    public void setRrrNight(String rrrNight2) {
        rrrNight = floatFromString(rrrNight2);
    }

    public void setSun(String sun2) {
        sun = floatFromString(sun2);
    }

    /**
     * @param sunrise
     *            the sunrise in the format "yyyy-mm-ddThh:mm"
     */
    public void setSunrise(String sunrise) {
        this.sunrise = sunrise;
    }

    /**
     * @param sunset
     *            the sunset in the format "yyyy-mm-ddThh:mm"
     */
    public void setSunset(String sunset) {
        this.sunset = sunset;
    }

    /**
     * @param symbol
     *            the symbol to set
     */
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /**
     * @param symbolNight
     *            the night symbol to set
     */
    public void setSymbolNight(String symbolNight) {
        this.symbolNight = symbolNight;
    }

    /**
     * @param timezone
     *            the timezone to set
     */
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setTn(String tn2) {
        tn = floatFromString(tn2);
    }

    public void setTx(String tx2) {
        tx = floatFromString(tx2);
    }

    /**
     * @param uvi
     *            the uvi to set
     */
    public void setUvi(String uvi) {
        this.uvi = floatFromString(uvi);
    }

    public void setUvic(String uvic2) {
        uvic = floatFromString(uvic2);
    }

    public void setWw(String ww2) {
        ww = floatFromString(ww2);
    }

    public void setWwNight(String wwNight) {
        ww_night = floatFromString(wwNight);
    }

    public Calendar sunrise() {
        return fromString(sunrise);
    }

    public Calendar sunset() {
        return fromString(sunset);
    }

    public int tn() {
        // The temperature is converted to the unit chosen in settings and then rounded to an int.
        // INVALID_VALUE is converted in the same way, so it is not mapped to "missing" here.
        return Settings.round(Converter.getTemp(tn, settings.getTemperatureUnit()));
    }

    public int tx() {
        return Settings.round(Converter.getTemp(tx, settings.getTemperatureUnit()));
    }

    public float txValue() {
        return tx;
    }

    public float uvi() {
        return uvi;
    }
}
