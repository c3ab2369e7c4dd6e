/*
 * Starts a StreamingService while MapServerStub serves stubs/mapserver, polls until the service
 * has fetched the tropical cyclone XML, and parses that text with TropicalStormData. The server is
 * stopped in finally, so a failed assertion does not leave it running for later tests.
 */
package com.evveza.meteoearthbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evveza.meteoearthbase.streaming.StreamingService;
import com.mg.meteoearth.stub.MapServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TropicalStormFeedTest {

    /** The cyclone feed named by the GRIB configuration reaches TropicalStormData. */
    @Test
    public void cycloneFeedReachesStormData() throws Exception {
        MapServerStub server = MapServerStub.start(new File("stubs/mapserver"));
        try {
            StreamingService streaming = new StreamingService(RuntimeEnvironment.getApplication(), null);
            long end = System.currentTimeMillis() + 20000;
            // The XML stays null until a background load finishes; polling every 20 ms against a
            // 20 s deadline turns a hang into a failure.
            while (streaming.getTropicalCycloneXML() == null) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            TropicalStormData data = new TropicalStormData(streaming.getTropicalCycloneXML());
            assertEquals(2, data.storms.length);
            assertEquals("ALPHA", data.storms[0].name);
            assertEquals(70, data.storms[0].fcstTrack[0].wind, 0.001);
            // The service is shut down only when every assertion passes; the server is stopped in
            // every case.
            streaming.shutdown();
        } finally {
            server.stop();
        }
    }
}
