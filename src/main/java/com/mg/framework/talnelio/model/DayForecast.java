/*
 * Holds one day's forecast as parsed from feed text. Most setters pass their string through
 * parseFloatValue or parseIntValue, which store -9999 for "-", "-9999" or unparsable text, so
 * -9999 marks a missing value across the numeric fields. setDateString keeps the text and derives
 * the day through parseDateTime. parseDateTime tries parseDate when the text holds a 'T' and
 * otherwise reads only the date at 00:00 GMT; parseDate and the GMT zone are also used by
 * HourForecast and IntervalForecast. Sunrise and sunset are each held twice, as feed text and as
 * Calendar, through overloaded setters that write separate fields.
 */
package com.mg.framework.talnelio.model;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Represents a weather item from the forecast.
 */
public class DayForecast {

    private static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");
    private int humidity;
    private int weatherCode;
    private String symbol;
    private String description;
    private int cloudCover;
    private int count;
    private float dewPoint;
    private float dewPointMin;
    private float prrrNight;
    private float rrrNight;
    private float prrr;
    private float rrr;
    private float sun;
    private float ffMin;
    private float ffMax;
    private float ffAvg;
    private float ff;
    private float ffGust;
    private float pressure;
    private float tn;
    private float tx;
    private String timezone;
    private String dateString;
    private Calendar fromDate;
    private String fromTime;
    private Calendar toDate;
    private String toTime;
    private Calendar date;
    /**
     * These six fields get -9999 at declaration, so both constructors leave them at that. The
     * other numeric fields get -9999 only from the no-argument constructor.
     */
    private float dd = -9999;
    private float ddNight = -9999;
    private float ffNight = -9999;
    private float ffGustNight = -9999;
    private int cloudCoverNight = -9999;
    private int weatherCodeNight = -9999;
    private String symbolNight;
    private String uvIndex;
    private String uvIndexClass;
    private String sunriseText;
    private String sunsetText;
    private Calendar sunrise;
    private Calendar sunset;
    private Settings settings = Settings.getInstance();

    public DayForecast() {
        humidity = -9999;
        weatherCode = -9999;
        cloudCover = -9999;
        count = -9999;
        dewPoint = -9999;
        dewPointMin = -9999;
        prrrNight = -9999;
        rrrNight = -9999;
        prrr = -9999;
        rrr = -9999;
        sun = -9999;
        ffMin = -9999;
        ffMax = -9999;
        ffAvg = -9999;
        ff = -9999;
        ffGust = -9999;
        pressure = -9999;
        tn = -9999;
        tx = -9999;
    }

    /**
     * Only the date is set: numeric fields without a declaration initializer stay 0, not -9999,
     * until their setters run.
     */
    public DayForecast(Calendar day) {
        this.date = day;
    }

    public static TimeZone getGmtTimeZone() {
        return GMT_TIME_ZONE;
    }

    /**
     * Parses a date such as 2009-08-23T12 or 2009-08-23 in the given time zone.
     *
     * @param dateString the text to parse
     * @param timeZone the time zone of the result
     * 
     * @return the parsed date
     * @throws ParseException if the text can not be parsed
     */
    static Calendar parseDate(String dateString, TimeZone timeZone) throws ParseException {
        // Calendar.getInstance starts at the current moment, so every field the text does not
        // supply is set or cleared explicitly below.
        Calendar date = Calendar.getInstance();
        try {
            date.setTimeZone(timeZone);
            // Positions are fixed: year at 0-3, month at 5-6 and day at 8-9. The separator
            // characters are not checked.
            date.set(Calendar.YEAR, Integer.parseInt(dateString.substring(0, 4)));
            // DAY_OF_YEAR is reset first and MONTH and DAY_OF_MONTH are set after it. That makes
            // month and day the most recently set fields, so Calendar computes the date from them.
            date.set(Calendar.DAY_OF_YEAR, 0);
            int month = Integer.parseInt(dateString.substring(5, 7));
            // Feed months 01-12 become Calendar months 0-11, so 08 becomes 7 (August). A month of
            // 00 is kept as 0 rather than becoming -1.
            date.set(Calendar.MONTH, month > 0 ? month - 1 : month);
            date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateString.substring(8, 10)));
            date.clear(Calendar.MILLISECOND);
            // The hour is read only when the text is at least 13 characters long, and the minute
            // only when it is at least 16. Parts not read are cleared to zero.
            if (dateString.length() >= 13) {
                // Example: 2009-08-23T12 has length 13, so the hour is 12 and minute and second
                // are cleared.
                date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateString.substring(11, 13)));
                if (dateString.length() >= 16) {
                    // Example: 2009-08-23T12:30 has length 16 and gives 12:30:00.
                    date.set(Calendar.MINUTE, Integer.parseInt(dateString.substring(14, 16)));
                    date.clear(Calendar.SECOND);
                } else {
                    date.clear(Calendar.MINUTE);
                    date.clear(Calendar.SECOND);
                }
            } else {
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.clear(Calendar.MINUTE);
                date.clear(Calendar.SECOND);
            }
        } catch (Exception e) {
            // Any failure becomes a ParseException, including text too short for a substring,
            // non-digits or null text. The exception carries only the simple name of the cause and
            // error offset -1.
            throw new ParseException(e.getClass().getSimpleName(), -1);
        }

        return date;
    }

    /**
     * Returns -9999 for "-", "-9999" and any text Float.parseFloat rejects. Only
     * NumberFormatException is caught, so null text throws NullPointerException to the caller.
     */
    static float parseFloatValue(String val) {
        float value = -9999;
        if (!"-".equals(val) && !"-9999".equals(val)) {
            try {
                value = Float.parseFloat(val);
            } catch (NumberFormatException nfe) {
            }
        }

        return value;
    }

    /**
     * Parses a date time; with a 'T' or 't' in the text the time of day is parsed too,
     * otherwise only the date.
     *
     * @param dateTimeString the text to parse
     * 
     * @return calendar in GMT
     */
    public static Calendar parseDateTime(String dateTimeString) {

        // A 'T' or 't' triggers parsing with the time of day. Otherwise, or if that fails, the
        // date alone is parsed at 00:00 GMT.
        int index = Math.max(dateTimeString.indexOf('t'), dateTimeString.indexOf('T'));
        // The Math.max of both searches is -1 only when neither letter is present.
        if (index != -1) {
            try {
                // If parseDate fails, the code falls through to the date-only path. Example:
                // 2009-08-23TXX:00 fails on the hour and yields 2009-08-23 00:00 GMT.
                return parseDate(dateTimeString, GMT_TIME_ZONE);
            } catch (ParseException pe) {
            }
        }
        // These are the same steps as parseDate without the time of day, but nothing is caught
        // here. Text shorter than 10 characters, or with non-digits, throws an unchecked
        // exception.
        Calendar dt = Calendar.getInstance();
        dt.setTimeZone(GMT_TIME_ZONE);
        dt.set(Calendar.YEAR, Integer.parseInt(dateTimeString.substring(0, 4)));
        dt.set(Calendar.DAY_OF_YEAR, 0);
        int month = Integer.parseInt(dateTimeString.substring(5, 7));
        dt.set(Calendar.MONTH, month > 0 ? month - 1 : month);
        dt.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateTimeString.substring(8, 10)));
        dt.clear(Calendar.MILLISECOND);
        dt.set(Calendar.HOUR_OF_DAY, 0);
        dt.clear(Calendar.MINUTE);
        dt.clear(Calendar.SECOND);

        return dt;
    }

    /**
     * Returns def for "-", "-9999", decimals such as 12.5 and other non-integer text. Null also
     * gives def, because Integer.parseInt reports it with NumberFormatException.
     */
    static int parseIntValue(String val, int def) {
        int value = def;
        try {
            if (!"-".equals(val) && !"-9999".equals(val)) {
                value = Integer.parseInt(val);
            }

        } catch (NumberFormatException nfe) {
        }
        return value;
    }

    public String getTimezone() {
        return timezone;
    }

    public Calendar getDate() {
        return date;
    }

    public void setPrrr(String prrr) {
        this.prrr = parseFloatValue(prrr);
    }

    public void setPrrrNight(String prrrNight) {
        this.prrrNight = parseFloatValue(prrrNight);
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setFromTime(String from) {
        this.fromTime = from;
    }

    public void setToTime(String to) {
        this.toTime = to;
    }

    public void setPressure(String pressure) {
        this.pressure = parseFloatValue(pressure);
    }

    public void setFfGust(String ffGust) {
        this.ffGust = parseFloatValue(ffGust);
    }

    public void setFfMax(String ffmaxString) {
        this.ffMax = parseFloatValue(ffmaxString);
    }

    public void setFfMin(String ffminString) {
        this.ffMin = parseFloatValue(ffminString);
    }

    public void setDewPointMin(String dewPointMin) {
        this.dewPointMin = parseFloatValue(dewPointMin);
    }

    public void setDewPoint(String dewPoint) {
        this.dewPoint = parseFloatValue(dewPoint);
    }

    public void setDateString(String date) {
        this.dateString = date;
        // dateString is stored before parsing, so if parseDateTime throws, the text is kept while
        // date keeps its previous value.
        this.date = parseDateTime(date);
    }

    public void setWeatherCode(String ww) {
        this.weatherCode = parseIntValue(ww, -9999);
    }

    public void setCount(String n) {
        this.count = parseIntValue(n, -9999);
    }

    public void setHumidity(String h) {
        this.humidity = parseIntValue(h, -9999);
    }

    public void setCloudCover(String n) {
        this.cloudCover = parseIntValue(n, -9999);
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTn(String tn) {
        this.tn = parseFloatValue(tn);
    }

    public void setFf(String ff) {
        this.ff = parseFloatValue(ff);
    }

    public void setFfAvg(String ff) {
        this.ffAvg = parseFloatValue(ff);
    }

    public void setTx(String tx) {
        this.tx = parseFloatValue(tx);
    }

    public void setSun(String sun) {
        this.sun = parseFloatValue(sun);
    }

    public void setRrr(String rrr) {
        this.rrr = parseFloatValue(rrr);
    }

    public void setWindDirection(String dd) {
        this.dd = parseFloatValue(dd);
    }

    public void setWindDirectionNight(String dd) {
        this.ddNight = parseFloatValue(dd);
    }

    public void setWindSpeedNight(String ff) {
        this.ffNight = parseFloatValue(ff);
    }

    public void setWindGustNight(String ffGust) {
        this.ffGustNight = parseFloatValue(ffGust);
    }

    public void setCloudCoverNight(String n) {
        this.cloudCoverNight = parseIntValue(n, -9999);
    }

    public void setWeatherCodeNight(String ww) {
        this.weatherCodeNight = parseIntValue(ww, -9999);
    }

    public void setSymbolNight(String symbol) {
        this.symbolNight = symbol;
    }

    public void setUvIndex(String uvIndex) {
        this.uvIndex = uvIndex;
    }

    public void setUvIndexClass(String uvIndexClass) {
        this.uvIndexClass = uvIndexClass;
    }

    /**
     * The text as the feed gives it.
     */
    public void setSunrise(String sunrise) {
        this.sunriseText = sunrise;
    }

    /**
     * The Calendar overload writes a different field from the text overload, and neither updates
     * the other.
     */
    public void setSunrise(Calendar sunrise) {
        this.sunrise = sunrise;
    }

    public void setSunset(String sunset) {
        this.sunsetText = sunset;
    }

    public void setSunset(Calendar sunset) {
        this.sunset = sunset;
    }

    public void setRrrNight(String rrr) {
        this.rrrNight = parseFloatValue(rrr);
    }

    public String getSymbol() {
        return symbol;
    }

    public void setFromDate(Calendar fromDate) {
        // Setting the Calendar clears the text time, but setFromTime does not clear fromDate.
        // setToDate and setToTime behave the same way.
        this.fromTime = null;
        this.fromDate = fromDate;
    }

    public void setToDate(Calendar toDate) {
        this.toTime = null;
        this.toDate = toDate;
    }

    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();
        String separator = System.getProperty("line.separator");
        // The line separator follows only the header; the fields follow on one line, each prefixed
        // by a space.
        output.append(getClass().getName()).append(" Object {").append(separator);


        // date must have been set, either by setDateString or by the Calendar constructor. After
        // the no-argument constructor alone, this throws NullPointerException.
        output.append(" date: ").append(date.getTime());
        output.append(" tx: ").append(tx);
        output.append(" tn: ").append(tn);
        output.append(" ff: ").append(ff);
        output.append(" ffmax: ").append(ffMax);

        output.append(" rrr: ").append(rrr);
        output.append(" rrrNight: ").append(rrrNight);
        output.append(" prrr: ").append(prrr);
        output.append(" prrrNight: ").append(prrrNight);
        output.append(" sun: ").append(sun);
        output.append(" n: ").append(count);
        output.append(" ww: ").append(weatherCode);

        output.append(" symbol: ").append(symbol);
        output.append("}");
        return output.toString();
    }
}
