/*
 * Turns a JSON weather stream into one WeatherData, using Gson's JsonReader to read the stream
 * token by token. parse2 walks the top-level object and hands the "obs", "observation" and
 * "forecast" members to nested readers. The forecast readers fill the days, hours and intervals
 * list fields; the per-entry readers append to these lists, and each list is set on the
 * WeatherData once its array is done. Each observation entry becomes a LastObservation that
 * replaces the previous one on data. After the stream is read, an empty day list turns the result
 * into null, and when the adjust flag and a location are both present, every symbol is passed
 * through WeatherData.applyDayNightFlag.
 */
package com.mg.framework.talnelio.parser;

import android.annotation.SuppressLint;

import com.google.gson.stream.JsonReader;
import com.mg.framework.talnelio.model.DayForecast;
import com.mg.framework.talnelio.model.HourForecast;
import com.mg.framework.talnelio.model.IntervalForecast;
import com.mg.framework.talnelio.model.LastObservation;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.WeatherData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("NewApi")
public class WeatherParser implements StreamParser {

    /**
     * Final and built in the constructor, so every reader writes into this one object; nothing
     * resets it between parse2 calls.
     */
    private final WeatherData data;
    /**
     * Captured once at construction and passed to each DayForecast, so all days of one parse share
     * the same reference time.
     */
    private final Calendar now;
    /**
     * Null until readForecast meets a "days" or "day" member; readDay appends only while it is
     * non-null, and a second such member starts a new list that replaces the first on data.
     */
    private List<DayForecast> days;
    private List<HourForecast> hours;
    private List<IntervalForecast> intervals;
    /**
     * When true, parse2 rewrites symbols with adjustForLocation after a successful read; the
     * two-argument constructor leaves it false.
     */
    private boolean adjustToLocation = false;

    /**
     * Delegates all setup to the two-argument constructor, then sets the flag that parse2 checks
     * after reading.
     */
    public WeatherParser(Location location, Object rawData, boolean adjustToLocation) {
        this(location, rawData);
        this.adjustToLocation = adjustToLocation;
    }

    public WeatherParser(Location location, Object raw) {
        this.data = new WeatherData();
        this.data.setLocation(location);
        // Starting with no days lets parse2 tell an absent forecast (still null, result kept) from
        // an empty one (zero length, result null).
        this.data.setDays(null);
        this.data.setData(raw);

        // The current time: for the dayForecast objects
        this.now = Calendar.getInstance();
    }


    /**
     * Treats str as whole seconds since the epoch and converts to milliseconds, e.g. "60" gives
     * 60000 ms. A null or non-numeric string makes parseLong throw NumberFormatException, which is
     * swallowed, so the returned Calendar keeps the current time that getInstance gave it.
     */
    static Calendar parseTimestamp(TimeZone tz, String str) {
        final Calendar c = Calendar.getInstance(tz);
        try {
            c.setTimeInMillis(Long.parseLong(str) * 1000L);
        } catch (NumberFormatException nfex) {
        }
        return c;
    }

    /**
     * Reads a single observation object whose "lastObs" member is one observation entry;
     * readObservations falls back to it when "obs" is not an array. All other members, "stationId"
     * included, are skipped.
     */
    private void readLastObs(final JsonReader reader)
            throws IOException {

        // works with last obs
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            if ("lastObs".equals(name)) {
                readObservationEntry(reader);
            } else if ("stationId".equals(name)) {
                reader.skipValue();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

    }

    /**
     * Passes each symbol with its time and the given coordinates to WeatherData.applyDayNightFlag
     * and stores the returned value. This covers the last observation, the days, the hours and the
     * intervals.
     */
    private static void adjustForLocation(WeatherData wd, float lat, float lon) {
        // last observation
        final LastObservation lo = wd.getLastObservation();
        if (lo != null) {
            lo.setSymbol(WeatherData.applyDayNightFlag((String) lo.getSymbol(), lo.getDatetime(), lat, lon));
        }

        // daily forecast
        final DayForecast[] ds = wd.getDays();
        if (ds != null) {
            for (DayForecast d : ds) {
                // The day's time is copied into a fresh calendar in the location's zone before the
                // hour is changed, so the DayForecast's own date is not altered.
                Calendar dc = new GregorianCalendar();
                dc.setTimeZone(TimeZone.getTimeZone(wd.getLocation().getTimezone()));
                dc.setTimeInMillis(d.getDate().getTimeInMillis());
                // Moves the check to midday local time, so the day's symbol is judged at noon
                // rather than at whatever hour the stored date carries.
                dc.set(Calendar.HOUR_OF_DAY, 12);

                d.setSymbol(WeatherData.applyDayNightFlag(d.getSymbol(), dc, lat, lon));
            }
        }

        // hourly forecast
        for (HourForecast hf : wd.getHours()) {
            hf.setSymbol(WeatherData.applyDayNightFlag((String) hf.getSymbol(), hf.getDate(), lat, lon));
        }
        final LastObservation last = wd.getLastObservation();
        if (last != null) {
            final Calendar cal = last.getDatetime();
            if (cal != null) {
                last.setSymbol(WeatherData.applyDayNightFlag((String) last.getSymbol(), cal, lat, lon));
            }
        }

        // interval
        final IntervalForecast[] ints = wd.getIntervals();
        if (ints != null) {
            for (IntervalForecast intf : ints) {
                // The interval keeps its symbol as an int, so it is turned into a string for the
                // call and the result is passed back to the String setter.
                intf.setSymbolCode(WeatherData.applyDayNightFlag(Integer.toString(intf.getSymbolCode()), intf.getMidDate(), lat, lon));
            }
        }

    }

    /**
     * The "obs" value may be an array of entries or a single object.
     */
    private void readObservations(final JsonReader reader)
            throws IOException {

        try {
            // If the next token is not an array, beginArray throws IllegalStateException without
            // consuming anything, so the catch below can still read the value as an object.
            reader.beginArray();
            while (reader.hasNext()) {
                readObservationEntry(reader);
            }
            reader.endArray();
        } catch (final IllegalStateException err) {
            // not an array: read a single observation record instead
            readLastObs(reader);
        }
    }

    /**
     * Reads the "observation" form: an object with an "obse" object whose "obs" member goes to
     * readObservations, plus an "expires" timestamp. Other members are skipped.
     */
    private void readObservation(final JsonReader reader)
            throws IOException {

        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            if ("obse".equals(name)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    if ("obs".equals(reader.nextName())) {
                        readObservations(reader);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if ("stationId".equals(name)) {
                reader.skipValue();
            } else if ("expires".equals(name)) {
                if (data != null) {
                    // The expiry is parsed as epoch seconds in GMT and handed to
                    // setEarlierExpires. readForecast feeds the same setter, so both sections
                    // report their expiry to it.
                    data.setEarlierExpires(parseTimestamp(gmtZone, reader.nextString()));
                } else reader.skipValue();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Builds one LastObservation from the current object. Every value is read with nextString,
     * which also accepts JSON numbers; a null, array or object value throws IllegalStateException,
     * and parse2 then returns null.
     */
    private void readObservationEntry(final JsonReader reader)
            throws IOException {

        reader.beginObject();
        final LastObservation o = new LastObservation();
        while (reader.hasNext()) {
            final String name = reader.nextName();

            if ("stationId".equals(name)) {
                reader.nextString();
            } else if ("datetime".equals(name)) {
                o.setDatetime(reader.nextString());
            } else if ("tt".equals(name)) {
                o.setTemperature(reader.nextString());
            } else if ("td".equals(name)) {
                o.setDewPoint(reader.nextString());
            } else if ("dd".equals(name)) {
                o.setWindDirection(reader.nextString());
            } else if ("ff".equals(name)) {
                o.setWindSpeed(reader.nextString());
            } else if ("ffg".equals(name) || "ffmax".equals(name)) {
                o.setWindGust(reader.nextString());
            } else if ("rrr".equals(name)) {
                o.setPrecipitation(reader.nextString());
            } else if ("rrrh".equals(name)) {
                o.setPrecipitationHourly(reader.nextString());
            } else if ("n".equals(name)) {
                o.setCloudCover(reader.nextString());
            } else if ("ww".equals(name)) {
                o.setWeatherCode(reader.nextString());
            } else if ("symbol".equals(name)) {
                o.setSymbol(reader.nextString());
            } else if ("ppp".equals(name)) {
                o.setPressure(reader.nextString());
            } else if ("dtg".equals(name)) {
                o.setDatetime(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        // Set only after all members are read, and each entry replaces the previous one, so an
        // array of several observations leaves the last one on data.
        data.setLastObservation(o);
        reader.endObject();

    }

    /**
     * Takes the forecast object apart. Days come either wrapped ("days" holding a "day" array) or
     * as a bare "day" array; hours and intervals come in wrapped form. Each list is created just
     * before its reader runs, so readDay, readHour and readInterval find it non-null and append to
     * it.
     */
    private void readForecast(final JsonReader reader)
            throws IOException {

        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();

            if ("days".equals(name)) {
                days = new ArrayList<>(16);
                readDays(reader);
                data.setDays(days);
            } else if ("day".equals(name)) {
                days = new ArrayList<>(16);
                reader.beginArray();
                while (reader.hasNext()) {
                    readDay(reader);
                }
                reader.endArray();
                if (data != null) {
                    data.setDays(days);
                }
            } else if ("hours".equals(name)) {
                hours = new ArrayList<>(24);
                readHours(reader);
                if (data != null) {
                    data.setHours(hours);
                }
            } else if ("intervals".equals(name)) {
                intervals = new ArrayList<>(8);
                readIntervals(reader);
                // The list object itself goes to data once the array is read; a later "intervals"
                // member replaces it with a new list.
                data.setIntervals(intervals);
            } else if ("stationId".equals(name)) {
                reader.skipValue();
            } else if ("expires".equals(name)) {
                if (data != null) {
                    data.setEarlierExpires(parseTimestamp(gmtZone, reader.nextString()));
                } else {
                    reader.skipValue();
                }
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
    }

    /**
     * Unwraps the "days" object: only its "day" array is read, one readDay per element, and other
     * members are skipped.
     */
    private void readDays(JsonReader reader) throws IOException {

        reader.beginObject();
        while (reader.hasNext()) {
            if ("day".equals(reader.nextName())) {
                reader.beginArray();
                while (reader.hasNext()) {
                    readDay(reader);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

    }

    /**
     * Builds one DayForecast from the current object and appends it to days. Switching on the
     * first character of the name narrows the string compares to a few candidates per letter, and
     * any unknown name is skipped so its value is still consumed.
     */
    private void readDay(JsonReader reader) throws IOException {

        reader.beginObject();
        final DayForecast d = new DayForecast(now);
        // Lets "tx_n" stand in for "tn" only if "tn" has not come earlier in this object:
        // {"tx_n":"3","tn":"5"} and {"tn":"5","tx_n":"3"} both end with 5, while {"tx_n":"3"}
        // alone gives 3.
        boolean tnSeen = false;
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name == null || name.isEmpty()) {
                continue;
            }

            switch (name.charAt(0)) {
                case 'i':
                    if ("interval".equals(name)) {
                        // The value is read and dropped, but still has to be consumed so the
                        // reader stays in step.
                        reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 'd':
                    if ("date".equals(name)) {
                        // "date" and "dtg" go to the same setter, so whichever comes last in the
                        // object sets the date.
                        d.setDateString(reader.nextString());
                    } else if ("dd".equals(name)) {
                        d.setWindDirection(reader.nextString());
                    } else if ("dd_n".equals(name)) {
                        d.setWindDirectionNight(reader.nextString());
                    } else if ("dtg".equals(name)) {
                        d.setDateString(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 'f':
                    if ("ff".equals(name)) {
                        d.setFf(reader.nextString());
                    } else if ("ffg".equals(name)) {
                        d.setFfGust(reader.nextString());
                    } else if ("ffmax".equals(name)) {
                        d.setFfGust(reader.nextString());
                    } else if ("ff_n".equals(name)) {
                        d.setWindSpeedNight(reader.nextString());
                    } else if ("ffg_n".equals(name)) {
                        d.setWindGustNight(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 'p':
                    if ("prrr_n".equals(name)) {
                        d.setPrrrNight(reader.nextString());
                    } else if ("prrr".equals(name)) {
                        d.setPrrr(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 'r':
                    if ("rrr_n".equals(name)) {
                        d.setRrrNight(reader.nextString());
                    } else if ("rrr".equals(name)) {
                        d.setRrr(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 's':
                    if ("symbol".equals(name)) {
                        d.setSymbol(reader.nextString());
                    } else if ("symbol_n".equals(name)) {
                        d.setSymbolNight(reader.nextString());
                    } else if ("sun".equals(name)) {
                        d.setSun(reader.nextString());
                    } else if ("sunrise".equals(name)) {
                        // Sunrise and sunset are epoch seconds parsed into GMT calendars; an
                        // unparsable value leaves the parse time in place.
                        d.setSunrise(parseTimestamp(gmtZone, reader.nextString()));
                    } else if ("sunset".equals(name)) {
                        d.setSunset(parseTimestamp(gmtZone, reader.nextString()));
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 't':
                    if ("tx".equals(name)) {
                        d.setTx(reader.nextString());
                    } else if ("tn".equals(name)) {
                        d.setTn(reader.nextString());
                        tnSeen = true;
                    } else if ("tx_n".equals(name)) {
                        if (!tnSeen) {
                            d.setTn(reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    } else if ("timezone".equals(name)) {
                        d.setTimezone(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 'u':
                    if ("uvi".equals(name)) {
                        d.setUvIndex(reader.nextString());
                    } else if ("uvic".equals(name)) {
                        d.setUvIndexClass(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 'w':
                    if ("ww_n".equals(name)) {
                        d.setWeatherCodeNight(reader.nextString());
                    } else if ("ww".equals(name)) {
                        d.setWeatherCode(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 'n':
                    if ("n_n".equals(name)) {
                        d.setCloudCoverNight(reader.nextString());
                    } else if ("n".equals(name)) {
                        d.setCloudCover(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }

        // readDay is reached only through readForecast, which creates days first, so in these
        // paths the entry is kept.
        if (days != null) {
            days.add(d);
        }
        reader.endObject();

    }

    /**
     * Unwraps the "hours" object: each element of its "hour" array goes to readHour, and other
     * members are skipped.
     */
    private void readHours(JsonReader reader) throws IOException {

        reader.beginObject();
        while (reader.hasNext()) {
            if ("hour".equals(reader.nextName())) {
                reader.beginArray();
                while (reader.hasNext()) {
                    readHour(reader);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

    }

    /**
     * Builds one HourForecast the same way readDay does. Names that share a setter ("dtg" and the
     * 'i' second-letter branch, "ffg" and "ffmax", "ww" and "ww3") overwrite one another, so the
     * last one in the object wins.
     */
    private void readHour(JsonReader reader) throws IOException {

        reader.beginObject();
        final HourForecast h = new HourForecast(null, null);
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name == null || name.length() <= 0) {
                continue;
            }

            switch (name.charAt(0)) {
                case 'i':
                    if ("interval".equals(name)) {
                        h.setIntervalText(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 'd':
                    if ("dd".equals(name)) {
                        h.setWindDirection(reader.nextString());
                    } else if ("dtg".equals(name)) {
                        h.setTime(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 'f':
                    if ("ff".equals(name)) {
                        h.setFf(reader.nextString());
                    } else if ("ffg".equals(name)) {
                        h.setFfMax(reader.nextString());
                    } else if ("ffmax".equals(name)) {
                        h.setFfMax(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 'p':
                    if ("prrr".equals(name)) {
                        h.setPrrr(reader.nextString());
                    } else if ("ppp".equals(name)) {
                        h.setPressure(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 'r':
                    if ("rrr".equals(name)) {
                        h.setRrr(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 's':
                    if ("symbol".equals(name)) {
                        h.setSymbol(reader.nextString());
                    } else if ("sun".equals(name)) {
                        h.setSun(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 't':
                    // Picks by the second character only: "td" goes to setTd, "tt" to setTt and
                    // "time" to setTime. Any longer name with those first two letters lands in the
                    // same setter, and other names such as "tx" are skipped.
                    if (name.length() > 1) {
                        switch (name.charAt(1)) {
                            case 'd':
                                h.setTd(reader.nextString());
                                break;
                            case 't':
                                h.setTt(reader.nextString());
                                break;
                            case 'i':
                                h.setTime(reader.nextString());
                                break;
                            default:
                                reader.skipValue();
                        }
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 'w':
                    if ("ww".equals(name)) {
                        h.setWeatherCode(reader.nextString());
                    } else if ("ww3".equals(name)) {
                        h.setWeatherCode(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                case 'n':
                    if ("n".equals(name)) {
                        // The "n" value is stored with setCount.
                        h.setCount(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }

        if (hours != null) {
            hours.add(h);
        }
        reader.endObject();

    }

    /**
     * Unwraps the "intervals" object: each element of its "interval" array goes to readInterval.
     */
    private void readIntervals(JsonReader reader) throws IOException {

        reader.beginObject();
        while (reader.hasNext()) {
            if ("interval".equals(reader.nextName())) {
                reader.beginArray();
                while (reader.hasNext()) {
                    readInterval(reader);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

    }

    /**
     * Builds one IntervalForecast from a flat member list; "datetime" and "dtg" both set the time,
     * so the later one wins. The entry is appended only while intervals is non-null, which
     * readForecast ensures.
     */
    private void readInterval(JsonReader reader)
            throws IOException {

        reader.beginObject();
        final IntervalForecast i = new IntervalForecast();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            if ("datetime".equals(name)) {
                i.setDateTime(reader.nextString());
            } else if ("tt".equals(name)) {
                i.setTt(reader.nextString());
            } else if ("interval".equals(name)) {
                i.setInterval(reader.nextString());
            } else if ("n".equals(name)) {
                i.setCount(reader.nextString());
            } else if ("ww".equals(name)) {
                i.setWeatherCode(reader.nextString());
            } else if ("dd".equals(name)) {
                i.setDd(reader.nextString());
            } else if ("ff".equals(name)) {
                i.setFf(reader.nextString());
            } else if ("prrr".equals(name)) {
                i.setPrrr(reader.nextString());
            } else if ("rrr".equals(name)) {
                i.setRrr(reader.nextString());
            } else if ("symbol".equals(name)) {
                i.setSymbolCode(reader.nextString());
            } else if ("sun".equals(name)) {
                i.setSun(reader.nextString());
            } else if ("dtg".equals(name)) {
                i.setDateTime(reader.nextString());
            } else {
                reader.skipValue();
            }
        }

        if (intervals != null) {
            intervals.add(i);
        }
        reader.endObject();

    }

    /**
     * Shared by every timestamp parse, so sunrise, sunset and expiry calendars are all in GMT.
     */
    private static final TimeZone gmtZone = TimeZone.getTimeZone("GMT");

    /**
     * Hands back whatever the WeatherData holds as its data, which the constructor set from its
     * raw argument.
     */
    public Object getData() {
        return data != null ? data.getData() : null;
    }

    /**
     * Reads the whole stream into the WeatherData. The top level is an object whose "obs",
     * "observation" and "forecast" members are parsed; all other members are skipped. A stream
     * that is cut short or malformed gives null.
     */
    @Override
    public Object parse2(InputStream is) {
        JsonReader reader = null;
        try {
            // Decodes the bytes as UTF-8 through a buffer; the reader owns the stream from here
            // on.
            reader = new JsonReader(new BufferedReader(new InputStreamReader(is, "UTF-8")));
            // Lenient mode lets the reader accept input that strict JSON would reject, such as
            // unquoted names or single-quoted strings.
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("obs".equals(name)) {
                    readObservations(reader);
                } else if ("forecast".equals(name)) {
                    readForecast(reader);
                } else if ("observation".equals(name)) {
                    readObservation(reader);
                } else if ("rev".equals(name)) {
                    reader.skipValue();
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
        } catch (UnsupportedEncodingException uee) {

        } catch (IOException e) {
            // A stream that ends early or holds malformed JSON surfaces as an IOException, so the
            // partly filled data is discarded.
            return null;
        } catch (IllegalStateException err) {
            // Thrown when a token is of the wrong kind for the call, e.g. nextString on an object,
            // or nextName meeting a value.
            return null;
        } finally {
            // Closing the JsonReader closes the underlying reader and with it the input stream,
            // even when parsing failed; a failure to close is ignored.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {

            }
        }

        // A forecast with an empty day array, such as "day": [], leaves a zero-length days array
        // and yields null. When no day member appeared, days stays null and the result is kept.
        if (data != null && data.getDays() != null && data.getDays().length == 0) {
            return null;
        }

        // Symbols are adjusted only after a complete read, using the location's coordinates cast
        // to float.
        if (adjustToLocation && data != null && data.getLocation()!= null) {
            adjustForLocation(data,(float) data.getLocation().getLatitude(), (float) data.getLocation().getLongitude());
        }

        return data;
    }

}
