/*
 * Tests MapService against MapServerStub: it loads the map and GRIB configuration documents and
 * each level's time list, downloads GRIB files and world-map tiles, counts traffic, serves data
 * from the on-disk tile cache, and counts a missing tile as a failed connection. Each test starts
 * from an emptied tile cache folder and a new server. The await helper polls a condition while
 * idling the Robolectric main looper, so messages that the loader threads post to the main thread
 * get delivered.
 */
package com.evveza.meteoearthbase.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mg.meteoearth.stub.MapServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

@RunWith(RobolectricTestRunner.class)
public class MapServiceTest {
    private static final String DATA = "stubs/mapserver/";
    private MapServerStub server;

    @Before
    public void startServer() throws Exception {
        // the tile cache is one folder for the whole run: start from an empty one
        deleteTree(OpenStreetMapTileProviderConstants.TILE_PATH_BASE);
        server = MapServerStub.start(new File(DATA));
    }

    /**
     * Works depth first: children go before their folder, because File.delete does not remove a
     * directory that still has entries. listFiles returns null for a plain file or a missing path,
     * which ends the recursion. Failed deletes are ignored.
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @After
    public void stopServer() {
        // The field is null when the cache test has already stopped the server itself.
        if (server != null)
            server.stop();
    }

    /** Waits for a loader thread, letting the main looper deliver the providers' messages. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass sleeps 20 ms and then runs every pending main-looper message; after 20 s
        // without success the assertion fails.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Parsing in GMT makes the expected instants independent of the machine's zone; "2020-02-29
     * 18:00" is the leap-day evening in UTC.
     */
    static long gmt(String date) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.parse(date).getTime();
    }

    /**
     * Paths are resolved against the working directory, under the folder the server serves.
     */
    static byte[] data(String path) throws Exception {
        return Files.readAllBytes(Paths.get(DATA + path));
    }

    /** Both service documents and each level's DTG list: time range, step and level counts. */
    @Test
    public void loadsConfigurationsAndDtgLists() throws Exception {
        MapService service = new MapService(RuntimeEnvironment.getApplication());
        await(() -> service.mapConfig.isBackgroundServiceConnected && service.gribConfig.isGRIBServiceConnected);

        MapService.GRIBConfig grib = service.gribConfig;
        assertEquals(gmt("2020-02-29 18:00"), grib.startDate.getTime());
        assertEquals(gmt("2020-03-01 18:00"), grib.endDate.getTime());
        assertEquals(3, grib.maxNumTimeIndices);
        assertEquals(2, grib.maxNumHeightLevels);
        assertEquals(2, grib.maxNumTimeIndicesWaveHeight);
        assertEquals(3, grib.maxNumTimeIndicesCurrent);
        // With maxNumHeightLevels at 2, index 2 lies past the last level and yields -1, while
        // index 1 of 4 maps to 500 and index 0 of 1 maps to 0.
        assertEquals(500, service.getPressureLevel(4, 1));
        assertEquals(0, service.getPressureLevel(1, 0));
        assertEquals(-1, service.getPressureLevel(4, 2));
        // The cyclone XML arrives during GRIB configuration loading and must equal the served file
        // decoded as UTF-8.
        assertEquals(new String(data("cyclones.example/tc/latest.xml"), "UTF-8"), grib.tropicalCycloneXML);
        service.shutdown();
    }

    /**
     * A GRIB file and a world-map tile are downloaded once and counted as traffic; a second start,
     * with the server stopped, serves both from the cache.
     */
    @Test
    public void tilesServedFromCacheOnSecondStartWithoutServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The arguments (4, 1, 1) passed to getDataTexture below must return exactly this file's
        // bytes.
        byte[] grib = data("tiles.example/grib/t/500/t_500_06.grb");
        byte[] tile = data("cdn.weather-tiles.example/background/level1/0001/tile_0000.mgg");
        byte[][] got = new byte[2][];

        MapService first = new MapService(context);
        await(() -> first.mapConfig.isBackgroundServiceConnected && first.gribConfig.isGRIBServiceConnected);
        // The assignments inside the condition keep the last results in got; null means the data
        // is not there yet, so polling goes on until both calls return bytes.
        await(() -> (got[0] = first.getDataTexture(4, 1, 1)) != null && (got[1] = first.getMapTileData(1, 1, 0)) != null);
        assertArrayEquals(grib, got[0]);
        assertArrayEquals(tile, got[1]);
        // Traffic equals the bytes of the two downloads plus the cyclone XML.
        assertEquals(grib.length + tile.length + data("cyclones.example/tc/latest.xml").length, first.getTraffic());
        first.shutdown();
        server.stop();
        // Clearing the field keeps stopServer from stopping the server a second time.
        server = null;

        MapService second = new MapService(context);
        // Both connection flags must still turn true with the server down, so the configurations
        // come from the cache as well.
        await(() -> second.mapConfig.isBackgroundServiceConnected && second.gribConfig.isGRIBServiceConnected);
        await(() -> (got[0] = second.getDataTexture(4, 1, 1)) != null && (got[1] = second.getMapTileData(1, 1, 0)) != null);
        assertArrayEquals(grib, got[0]);
        assertArrayEquals(tile, got[1]);
        // Zero traffic shows that neither the GRIB file nor the tile was downloaded again.
        assertEquals(0, second.getTraffic());
        // Time index 2 was never downloaded, so with no server a single call returns null.
        assertEquals(null, second.getDataTexture(4, 1, 2));
        second.shutdown();
    }

    /** A tile the server does not have is reported to the config's handler as a connection failure. */
    @Test
    public void missingTileCountsAsConnectionFailure() throws Exception {
        MapService service = new MapService(RuntimeEnvironment.getApplication());
        await(() -> service.mapConfig.isBackgroundServiceConnected);
        // The first call returns null at once; the failure count only reaches 1 later, so it is
        // awaited.
        assertEquals(null, service.getMapTileData(1, 7, 7));
        await(() -> service.mapConfig.backgroundServiceConnectionFailedCount == 1);
        service.shutdown();
    }
}
