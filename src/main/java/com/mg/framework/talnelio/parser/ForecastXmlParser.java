/*
 * Turns a weather forecast XML stream into a WeatherData holding day, hour and interval forecasts
 * and the last observation, or into the server's message text when no forecast data came back.
 * parse2 runs one pull loop and hands each day, unit or hour, interval and lastObs start tag to a
 * matching reader that copies known attributes as strings onto a fresh model object. The inDays
 * flag is set by a days element and is never cleared on this object; it changes how hours are
 * dated and how sunrise and sunset are read. Because inDays and errorMessage are fields, they
 * carry over if parse2 is called again on the same instance. The location and extra object given
 * to the constructor are copied onto each result unchanged.
 */
package com.mg.framework.talnelio.parser;

import android.util.Xml;

import com.mg.framework.talnelio.model.DayForecast;
import com.mg.framework.talnelio.model.HourForecast;
import com.mg.framework.talnelio.model.IntervalForecast;
import com.mg.framework.talnelio.model.LastObservation;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.WeatherData;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ForecastXmlParser implements StreamParser
{
    private Location location = null;
    /**
     * A value left by an earlier parse2 call on this object can still be returned by a later call
     * that reads no Message.
     */
    private String errorMessage = null;

    /**
     * True between a Message start tag and its end tag; text is captured only during that span.
     */
    private boolean inMessage = false;
    private Object data = null;
    /**
     * Makes hours undated, and makes sunrise and sunset be read as epoch seconds.
     */
    private boolean inDays = false;

    private final TimeZone gmtZone = TimeZone.getTimeZone("GMT");



    public ForecastXmlParser()
    {
    }

    /**
     * Every result this parser returns carries this location and extra object.
     */
    public ForecastXmlParser(final Location location, final Object param)
    {
        this.location = location;
        this.data = param;
    }


    /**
     * Switching on the first character narrows the name tests, and any unknown name falls through
     * with nothing set. Where two spellings map to one setter, such as ffNight and ff_n, whichever
     * attribute comes later wins.
     */
    private void parseDay(final XmlPullParser parser, final DayForecast day)
    {
        for (int i = 0, cnt = parser.getAttributeCount(); i < cnt; i++)
        {
            final String attrName = parser.getAttributeName(i);
            switch (attrName.charAt(0))
            {
                case 't':
                {
                    if ("tx".equals(attrName))
                    {
                        day.setTx(parser.getAttributeValue(i));
                    }
                    else if ("timezone".equals(attrName))
                    {
                        day.setTimezone(parser.getAttributeValue(i));
                    }
                    else if ("tn".equals(attrName))
                    {
                        day.setTn(parser.getAttributeValue(i));
                    }
                    break;
                }
                case 'f':
                {
                    if ("ff".equals(attrName))
                    {
                        day.setFf(parser.getAttributeValue(i));
                    }
                    else if ("ffg".equals(attrName))
                    {
                        day.setFfGust(parser.getAttributeValue(i));
                    }
                    else if ("ffNight".equals(attrName) || "ff_n".equals(attrName))
                    {
                        day.setWindSpeedNight(parser.getAttributeValue(i));
                    }
                    else if ("ffgNight".equals(attrName) || "ffg_n".equals(attrName))
                    {
                        day.setWindGustNight(parser.getAttributeValue(i));
                    }
                    break;
                }

                case 'r':
                {
                    if ("rrrNight".equals(attrName) || "rrr_n".equals(attrName))
                        day.setRrrNight(parser.getAttributeValue(i));
                    else if ("rrr".equals(attrName))
                        day.setRrr(parser.getAttributeValue(i));
                    break;
                }

                case 's':
                {
                    if ("sunset".equals(attrName))
                    {
                        // Inside days the value is seconds since the epoch shown in GMT, so "3600"
                        // becomes "1970-01-01T01:00Z". Outside days the text is stored as read.
                        if (this.inDays)
                        {
                            day.setSunset(formatUnixTime(this.gmtZone, parser.getAttributeValue(i)));
                        }
                        else
                        {
                            day.setSunset(parser.getAttributeValue(i));
                        }
                    }
                    else if ("sunrise".equals(attrName))
                    {
                        if (this.inDays)
                        {
                            day.setSunrise(formatUnixTime(this.gmtZone, parser.getAttributeValue(i)));
                        }
                        else
                        {
                            day.setSunrise(parser.getAttributeValue(i));
                        }
                    }
                    else if ("symbol".equals(attrName))
                        day.setSymbol(parser.getAttributeValue(i));
                    else if ("symbolNight".equals(attrName) || "symbol_n".equals(attrName))
                        day.setSymbolNight(parser.getAttributeValue(i));
                    else if ("sun".equals(attrName))
                        day.setSun(parser.getAttributeValue(i));
                    break;
                }

                case 'd':
                {
                    if ("date".equals(attrName))
                        day.setDateString(parser.getAttributeValue(i));
                    else if ("dd".equals(attrName))
                        day.setWindDirection(parser.getAttributeValue(i));
                    else if ("ddNight".equals(attrName))
                        day.setWindDirectionNight(parser.getAttributeValue(i));
                    break;
                }
                case 'n':
                {
                    if ("n".equals(attrName))
                        day.setCloudCover(parser.getAttributeValue(i));
                    else if ("n_n".equals(attrName))
                        day.setCloudCoverNight(parser.getAttributeValue(i));
                    break;
                }
                case 'p':
                {
                    if ("prrr_n".equals(attrName))
                        day.setPrrrNight(parser.getAttributeValue(i));
                    else if ("prrr".equals(attrName))
                        day.setPrrr(parser.getAttributeValue(i));
                    break;
                }
                case 'w':
                {
                    if ("ww".equals(attrName))
                        day.setWeatherCode(parser.getAttributeValue(i));
                    else if ("ww_n".equals(attrName))
                        day.setWeatherCodeNight(parser.getAttributeValue(i));
                    break;
                }
                case 'u':
                {
                    if ("uvi".equals(attrName))
                        day.setUvIndex(parser.getAttributeValue(i));
                    else if ("uvic".equals(attrName))
                        day.setUvIndexClass(parser.getAttributeValue(i));
                    break;
                }
            }
        }
    }

    /**
     * Fills an hour from a unit or hour element in the same way that parseDay fills a day. Because
     * ffmax and ffg both set the maximum wind, the later of the two wins.
     */
    private void parseHour(final XmlPullParser parser, final HourForecast hour)
    {
        for (int i = 0, cnt = parser.getAttributeCount(); i < cnt; i++)
        {
            final String attrName = parser.getAttributeName(i);
            switch (attrName.charAt(0))
            {
                case 't':
                {
                    if ("time".equals(attrName))
                        hour.setTime(parser.getAttributeValue(i));
                    else if ("tt".equals(attrName))
                        hour.setTt(parser.getAttributeValue(i));
                    else if ("td".equals(attrName))
                        hour.setTd(parser.getAttributeValue(i));
                    break;
                }
                case 'f':
                {
                    if ("ff".equals(attrName))
                        hour.setFf(parser.getAttributeValue(i));
                    else if ("ffmax".equals(attrName) || "ffg".equals(attrName))
                        hour.setFfMax(parser.getAttributeValue(i));
                    break;
                }

                case 'r':
                {
                    if ("rrr".equals(attrName))
                        hour.setRrr(parser.getAttributeValue(i));
                    else if ("rrrh".equals(attrName))
                        hour.setRrrh(parser.getAttributeValue(i));
                    break;
                }

                case 's':
                {
                    if ("symbol".equals(attrName))
                        hour.setSymbol(parser.getAttributeValue(i));
                    else if ("sun".equals(attrName))
                        hour.setSun(parser.getAttributeValue(i));
                    break;
                }

                case 'd':
                {
                    if ("dd".equals(attrName))
                        hour.setWindDirection(parser.getAttributeValue(i));
                    break;
                }

                case 'i':
                {
                    if ("interval".equals(attrName))
                        hour.setIntervalText(parser.getAttributeValue(i));
                    break;
                }

                case 'n':
                {
                    if ("n".equals(attrName))
                        hour.setCount(parser.getAttributeValue(i));
                    break;
                }

                case 'w':
                {
                    if ("ww".equals(attrName))
                        hour.setWeatherCode(parser.getAttributeValue(i));
                    break;
                }

                case 'p':
                {
                    if ("prrr".equals(attrName))
                        hour.setPrrr(parser.getAttributeValue(i));
                    else if ("ppp".equals(attrName))
                        hour.setPressure(parser.getAttributeValue(i));
                    break;
                }
            }
        }
    }

    /**
     * A plain chain of name tests is used here, and unknown names are ignored.
     */
    private void parseInterval(final XmlPullParser parser, final IntervalForecast interval)
    {
        for (int i = 0, cnt = parser.getAttributeCount(); i < cnt; i++)
        {
            final String attrName = parser.getAttributeName(i);
            if ("datetime".equals(attrName))
                interval.setDateTime(parser.getAttributeValue(i));
            else if ("tt".equals(attrName))
                interval.setTt(parser.getAttributeValue(i));
            else if ("interval".equals(attrName))
                interval.setInterval(parser.getAttributeValue(i));
            else if ("n".equals(attrName))
                interval.setCount(parser.getAttributeValue(i));
            else if ("ww".equals(attrName))
                interval.setWeatherCode(parser.getAttributeValue(i));
            else if ("dd".equals(attrName))
                interval.setDd(parser.getAttributeValue(i));
            else if ("ff".equals(attrName))
                interval.setFf(parser.getAttributeValue(i));
            else if ("prrr".equals(attrName))
                interval.setPrrr(parser.getAttributeValue(i));
            else if ("rrr".equals(attrName))
                interval.setRrr(parser.getAttributeValue(i));
            else if ("symbol".equals(attrName))
                interval.setSymbolCode(parser.getAttributeValue(i));
            else if ("sun".equals(attrName))
                interval.setSun(parser.getAttributeValue(i));
        }
    }

    /**
     * stationId is matched but leads to no setter, the same outcome as an unknown name.
     */
    private void parseLastObservation(final XmlPullParser parser, final LastObservation last)
    {
        for (int i = 0, cnt = parser.getAttributeCount(); i < cnt; i++)
        {
            final String attrName = parser.getAttributeName(i);
            if ("datetime".equals(attrName))
                last.setDatetime(parser.getAttributeValue(i));
            else if ("tt".equals(attrName))
                last.setTemperature(parser.getAttributeValue(i));
            else if ("td".equals(attrName))
                last.setDewPoint(parser.getAttributeValue(i));
            else if ("dd".equals(attrName))
                last.setWindDirection(parser.getAttributeValue(i));
            else if ("ff".equals(attrName))
                last.setWindSpeed(parser.getAttributeValue(i));
            else if ("ffmax".equals(attrName) || "ffg".equals(attrName))
                last.setWindGust(parser.getAttributeValue(i));
            else if ("rrr".equals(attrName))
                last.setPrecipitation(parser.getAttributeValue(i));
            else if ("rrrh".equals(attrName))
                last.setPrecipitationHourly(parser.getAttributeValue(i));
            else if ("n".equals(attrName))
                last.setCloudCover(parser.getAttributeValue(i));
            else if ("ww".equals(attrName))
                last.setWeatherCode(parser.getAttributeValue(i));
            else if ("ppp".equals(attrName))
                last.setPressure(parser.getAttributeValue(i));
            else if ("symbol".equals(attrName))
                last.setSymbol(parser.getAttributeValue(i));
            else if ("stationId".equals(attrName))
            {
                ;
            }
        }
    }

    /**
     * Formats a time given in seconds since the epoch as "yyyy-MM-dd'T'HH:mm'Z'" in the given zone.
     * An unparsable value yields the current time.
     */
    public static String formatUnixTime(final TimeZone timezone, final String unixTime)
    {
        final Calendar calendar = Calendar.getInstance(timezone);
        try
        {
            long time = Long.parseLong(unixTime);
            // Seconds become milliseconds, so "1" gives 1000 ms, shown as 1970-01-01T00:00Z in
            // GMT. On a parse failure the calendar keeps the moment getInstance gave it.
            calendar.setTimeInMillis(time * 1000);

        }
        catch (NumberFormatException ex)
        {
        }

        // A new formatter is built on each call, so no SimpleDateFormat is shared between threads.
        // The quoted Z is printed as a literal letter whatever the zone is.
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ENGLISH);
        isoDateFormat.setTimeZone(timezone);

        return isoDateFormat.format(calendar.getTime());
    }

    /**
     * Returns WeatherData when at least one day, hour or last observation was read. Otherwise it
     * returns the text of the last Message element, or null. IO and XML errors give null.
     */
    @Override
    public Object parse2(InputStream in)
    {
        // The lists are local, so data from an earlier call never leaks in; the sizes are only
        // starting capacities.
        final WeatherData weatherData = new WeatherData();
        List<DayForecast> days = new ArrayList<>(16);
        List<HourForecast> hours = new ArrayList<>(24);
        List<IntervalForecast> intervals = new ArrayList<>(8);

        try
        {
            XmlPullParser parser  = Xml.newPullParser();
            // The null check turns a missing parser into the same null result as any other XML
            // error.
            if (parser == null)
            {
                throw new XmlPullParserException("Can't create Xml.newPullParser()");
            }
            parser.setInput(in, null);
            int eventType = parser.getEventType();

            while(eventType != XmlPullParser.END_DOCUMENT)
            {
                switch(eventType)
                {
                    case XmlPullParser.START_TAG:
                    {

                        String nodeName = parser.getName();
                        // unit and hour elements are treated the same way.
                        if ("unit".equals(nodeName) || "hour".equals(nodeName))
                        {
                            // hours belong to the most recently parsed day
                            DayForecast day = null;

                            // Walks to the end so that day becomes the last day added. It stays
                            // null when no day has been seen yet.
                            ListIterator<DayForecast> iterator = days.listIterator();
                            try
                            {
                                while (iterator.hasNext())
                                    day = iterator.next();
                            }
                            catch (NoSuchElementException ex)
                            {
                            }

                            Calendar calendar = null;
                            // Inside days the hour gets no calendar. Elsewhere it takes the last
                            // day's date, or the current time when there is no day.
                            if (!this.inDays)
                            {
                                if (day != null)
                                    calendar = day.getDate();
                                else
                                    calendar = Calendar.getInstance();
                            }

                            // The hour takes the day's timezone text, or null when there is no
                            // day.
                            HourForecast hour = new HourForecast(calendar, day != null ? day.getTimezone() : null);

                            // Outside days, an hour with no preceding day is still parsed below
                            // but dropped, so it never reaches the result.
                            if (this.inDays || day != null)
                                hours.add(hour);

                            // The hour is filled after being added; the list holds this same
                            // object, so the result sees the filled values.
                            parseHour(parser, hour);
                        }
                        else if ("days".equals(nodeName))
                        {
                            this.inDays = true;
                        }
                        else if ("day".equals(nodeName))
                        {
                            DayForecast day = new DayForecast();
                            parseDay(parser, day);

                            // Days keep document order, which is what makes the last entry the day
                            // that later hours attach to.
                            days.add(day);
                        }
                        else if ("lastObs".equals(nodeName))
                        {
                            LastObservation last = new LastObservation();
                            parseLastObservation(parser, last);
                            // A later lastObs element replaces an earlier one.
                            weatherData.setLastObservation(last);
                        }
                        else if ("interval".equals(nodeName))
                        {
                            IntervalForecast interval = new IntervalForecast();
                            parseInterval(parser, interval);
                            intervals.add(interval);
                        }
                        else if ("Message".equals(nodeName))
                        {
                            this.inMessage = true;
                            // Each Message start resets the text to empty, so an empty Message
                            // element leaves an empty string rather than null.
                            this.errorMessage = new String();
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG:
                    {
                        String nodeName = parser.getName();
                        if ("Message".equals(nodeName))
                        {
                            this.inMessage = false;
                        }
                        break;
                    }
                    case XmlPullParser.TEXT:
                    {
                        if (this.inMessage)
                        {
                            // Each text event replaces the stored message, so only the last text
                            // piece inside Message is kept.
                            this.errorMessage = parser.getText();
                        }
                        break;
                    }

                }

                eventType = parser.next();
            }

            // The stream is closed only after the whole document has been read; the error path
            // returns without closing it.
            in.close();
        }
        catch (IOException | XmlPullParserException ex)
        {
            // Any read or XML error discards the partial lists and gives null, even if a message
            // had already been read.
            return null;
        }

        // Days and hours are set even when empty; the final test then decides whether this object
        // is returned at all.
        weatherData.setDays(days);
        weatherData.setHours(hours);

        weatherData.setLocation(location);
        weatherData.setData(data);

        // Intervals are set only when at least one was read, and intervals alone do not count as
        // forecast data in the final test.
        if (intervals != null && intervals.size() > 0)
            weatherData.setIntervals(intervals);

        // without any forecast data the server's error message (if any) is returned instead
        return (weatherData != null && ((weatherData.getDays() != null && weatherData.getDays().length != 0) || (weatherData.getHours() != null && weatherData.getHours().size() != 0) || weatherData.getLastObservation() != null)) ? weatherData : ((this.errorMessage != null) ? this.errorMessage : null);
    }

}
