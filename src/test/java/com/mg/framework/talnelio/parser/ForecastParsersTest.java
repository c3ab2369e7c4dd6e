/*
 * Reads the same Berlin forecast from a JSON resource with WeatherParser and from an XML resource
 * with ForecastXmlParser, and holds both to one shared set of expectations. parse2 returns an
 * Object. For a good forecast it is WeatherData. For an XML error answer it is the server's
 * message string. For a forecast-less or cut-short body it is null. More JSON cases check the
 * shapes that day dates and the observation block may take.
 */
package com.mg.framework.talnelio.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.model.WeatherData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Instant;
import java.util.Calendar;

/** The two forecast formats the feed serves, read into WeatherData. */
@RunWith(RobolectricTestRunner.class)
public class ForecastParsersTest {

    /**
     * Both parsers are built with this location, and the parsed WeatherData must carry an equal
     * Location.
     */
    static final Location BERLIN = new Location(10168, 6, 49, "Germany", 52.53f, 13.38f, "Berlin", "Berlin", "Europe/Berlin", 18228265);

    /**
     * Loads a resource from the classpath; getResourceAsStream returns null if the file is absent.
     */
    static InputStream feed(String name) {
        return ForecastParsersTest.class.getResourceAsStream("/feeds/" + name);
    }

    /**
     * One list of expectations for both formats, so the JSON and XML parsers are held to the same
     * result.
     */
    private static void assertBerlinForecast(WeatherData data) {
        assertEquals(2, data.getDays().length);
        assertEquals(13, data.getDays()[0].getDate().get(Calendar.DAY_OF_MONTH));
        assertEquals(14, data.getDays()[1].getDate().get(Calendar.DAY_OF_MONTH));
        assertEquals("210000", data.getDays()[0].getSymbol());
        assertEquals(1, data.getHours().size());
        assertEquals("200000", data.getHours().get(0).getSymbol().toString());
        // Temperatures are formatted with the Settings singleton and come out as whole degrees.
        assertEquals("4", data.getLastObservation().formatTemperature(Settings.getInstance()).toString());
        // The Calendar reports hour 10 for an instant at 09:00 UTC, so its time zone is one hour
        // ahead of UTC at that instant.
        assertEquals(10, data.getLastObservation().getDatetime().get(Calendar.HOUR_OF_DAY));
        assertEquals(Instant.parse("2026-12-13T09:00:00Z").toEpochMilli(), data.getLastObservation().getDatetime().getTimeInMillis());
        assertEquals(BERLIN, data.getLocation());
    }

    @Test
    public void readsJsonForecast() {
        // The second constructor argument is null in every test here.
        Object result = new WeatherParser(BERLIN, null).parse2(feed("weather.json"));
        assertBerlinForecast((WeatherData) result);
    }

    @Test
    public void readsXmlForecast() {
        Object result = new ForecastXmlParser(BERLIN, null).parse2(feed("weather.xml"));
        assertBerlinForecast((WeatherData) result);
    }

    @Test
    public void xmlWithoutForecastGivesServerMessage() {
        String xml = "<error><Message>unknown location</Message></error>";
        // An XML answer with a Message element and no forecast returns that message as a String. A
        // weather element with nothing inside returns null.
        assertEquals("unknown location", new ForecastXmlParser(BERLIN, null).parse2(new ByteArrayInputStream(xml.getBytes())));
        assertNull(new ForecastXmlParser(BERLIN, null).parse2(new ByteArrayInputStream("<weather/>".getBytes())));
    }

    /** A forecast or account answer cut short is a failure, not part of its data. */
    @Test
    public void bodyCutShortGivesNull() throws Exception {
        byte[] json = feed("weather.json").readAllBytes();
        // Each body is cut at half its length, so input ends in the middle of a structure. The
        // result must be null, not the days read up to that point.
        assertNull(new WeatherParser(BERLIN, null).parse2(new ByteArrayInputStream(json, 0, json.length / 2)));
        byte[] xml = feed("weather.xml").readAllBytes();
        assertNull(new ForecastXmlParser(BERLIN, null).parse2(new ByteArrayInputStream(xml, 0, xml.length / 2)));
        // An account answer cut off inside an attribute value, read by ApiResponseParser.
        String answer = "<response status=\"1\"><authorisation><payload><user name=\"some";
        assertNull(new ApiResponseParser().parse2(new ByteArrayInputStream(answer.getBytes())));
    }

    @Test
    public void dayDateMayCarryATimeOfDay() {
        String json = "{\"forecast\":{\"day\":[{\"date\":\"2026-12-13T06:00\",\"symbol\":\"1\"}]}}";
        WeatherData data = (WeatherData) new WeatherParser(BERLIN, null).parse2(new ByteArrayInputStream(json.getBytes()));
        // A day date with a time of day and no offset is read as that time in UTC, not as
        // midnight.
        assertEquals(Instant.parse("2026-12-13T06:00:00Z").toEpochMilli(), data.getDays()[0].getDate().getTimeInMillis());
    }

    @Test
    public void jsonObservationMayBeSingleObject() {
        // Here lastObs is a single object rather than a list. Its -2.4 formats as -2, the nearest
        // whole degree.
        String json = "{\"obs\":{\"lastObs\":{\"datetime\":\"2026-12-13T08:00:00+00:00\",\"tt\":\"-2.4\"}},"
                + "\"forecast\":{\"day\":[{\"date\":\"2026-12-13\",\"symbol\":\"1\"}]}}";
        WeatherData data = (WeatherData) new WeatherParser(BERLIN, null).parse2(new ByteArrayInputStream(json.getBytes()));
        assertEquals("-2", data.getLastObservation().formatTemperature(Settings.getInstance()).toString());
        assertTrue(data.hasData());
    }

    @Test
    public void observationBlockMayCarryItsStation() {
        // The observations sit under observation.obse next to a stationId. Their time carries a
        // +01:00 offset, and 3.6 formats as 4.
        String json = "{\"observation\":{\"obse\":{\"stationId\":\"10384\",\"obs\":[{\"datetime\":\"2026-12-13T10:00:00+01:00\",\"tt\":\"3.6\"}]}},"
                + "\"forecast\":{\"day\":[{\"date\":\"2026-12-13\",\"symbol\":\"1\"}]}}";
        WeatherData data = (WeatherData) new WeatherParser(BERLIN, null).parse2(new ByteArrayInputStream(json.getBytes()));
        assertEquals("4", data.getLastObservation().formatTemperature(Settings.getInstance()).toString());
        // The single day still comes through when the station block is present.
        assertEquals(1, data.getDays().length);
    }
}
