package com.evveza.meteoearthbase;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class TropicalStormDataTest {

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
        assertEquals(3, storm.cone10.length);
        assertEquals(-61, storm.cone10[1].lon, 0.001);
        assertEquals("HU", storm.stormSampleForDateTime(storm.fcstTrack[0].date).stormtype);
    }

    @Test
    public void unreadableFeedGivesNoStorms() {
        assertEquals(0, new TropicalStormData("<storms><stormdata name=").storms.length);
    }
}
