/*
 * Checks how TropicalStormData turns a storm XML feed into Storm objects: which storms are kept,
 * how observed and forecast tracks and cone points are filled, which sample is picked for a given
 * time, and how longitudes are kept on one side of the date line. Each test hands the constructor
 * a string, either a whole test resource or inline XML, and reads the public arrays it fills.
 */
package com.evveza.meteoearthbase;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Date;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class TropicalStormDataTest {

    /**
     * The "\\A" delimiter matches only at the start of input, so next() returns the whole stream
     * as one token. A missing resource makes getResourceAsStream return null, and the read then
     * fails.
     */
    static String read(String name) {
        InputStream in = TropicalStormDataTest.class.getResourceAsStream(name);
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** Storms with a forecast still ahead are kept, with their tracks and cone; past ones go. */
    @Test
    public void readsStormsWithFutureForecast() {
        TropicalStormData data = new TropicalStormData(read("/feeds/storms.xml"));
        assertEquals(1, data.storms.length);
        TropicalStormData.Storm storm = data.storms[0];
        assertEquals("ALPHA", storm.name);
        assertEquals(1, storm.obsTrack.length);
        assertEquals(1, storm.fcstTrack.length);
        assertEquals(1, storm.fcstTrack[0].category);
        assertEquals(70, storm.fcstTrack[0].gust, 0.001);
        // Index 1 is a point in the middle of the cone, so the count and the order of the parsed
        // points are both checked.
        assertEquals(3, storm.cone10.length);
        assertEquals(-61, storm.cone10[1].lon, 0.001);
        // Asking for a sample at exactly the first forecast time must give that forecast point's
        // own storm type.
        assertEquals("HU", storm.stormSampleForDateTime(storm.fcstTrack[0].date).stormtype);
    }

    @Test
    public void unreadableFeedGivesNoStorms() {
        // Input cut off inside an attribute neither throws nor leaves storms null; the array is
        // empty.
        assertEquals(0, new TropicalStormData("<storms><stormdata name=").storms.length);
    }

    /** A new storm with forecast positions only: before its first one, the first one is given. */
    @Test
    public void stormWithoutObservedTrackStartsAtItsFirstForecast() {
        // The valid times lie in 2099, so this storm's forecast stays ahead of the clock and the
        // storm is kept.
        TropicalStormData.Storm storm = new TropicalStormData("<storms><stormdata name=\"NEW\" basin=\"atlantic\" advdate=\"2026-12-13 06:00:00\"><fcst_track>"
                + "<fcst_hour hour=\"12\"><lon>-50.0</lon><lat>15.0</lat><stormtype>TS</stormtype><validtime>2099-01-01 12:00:00</validtime></fcst_hour>"
                + "<fcst_hour hour=\"24\"><lon>-52.0</lon><lat>16.0</lat><stormtype>TS</stormtype><validtime>2099-01-02 00:00:00</validtime></fcst_hour>"
                + "</fcst_track></stormdata></storms>").storms[0];
        // Now lies before the first forecast time, so the sample is held at that first point and
        // its longitude is -50.
        assertEquals(-50, storm.stormSampleForDateTime(new Date()).longitude, 0.001);
    }

    /** Observed at 179E, forecast past 180: the observed track joins the forecast's range. */
    @Test
    public void trackAcrossTheDatelineStaysInOneRange() {
        // Observed at 179.0 and forecast at -179.0, the positions are only 2 degrees apart across
        // the date line.
        TropicalStormData.Storm storm = new TropicalStormData("<storms><stormdata name=\"WEST\" basin=\"westpacific\" advdate=\"2026-12-13 06:00:00\"><obs_track>"
                + "<position><lon>179.0</lon><lat>15.0</lat><stormtype>TS</stormtype><validtime>2026-12-13 00:00:00</validtime></position></obs_track><fcst_track>"
                + "<fcst_hour hour=\"12\"><lon>-179.0</lon><lat>16.0</lat><stormtype>TS</stormtype><validtime>2099-01-01 12:00:00</validtime></fcst_hour>"
                + "<fcst_hour hour=\"24\"><lon>-178.0</lon><lat>17.0</lat><stormtype>TS</stormtype><validtime>2099-01-02 00:00:00</validtime></fcst_hour>"
                + "</fcst_track></stormdata></storms>").storms[0];
        // 179 minus 360 gives -181, which sits next to the forecast's -179; the forecast
        // longitudes keep the values given in the feed.
        assertEquals(-181, storm.obsTrack[0].longitude, 0.001);
        assertEquals(-179, storm.fcstTrack[0].longitude, 0.001);
    }
}
