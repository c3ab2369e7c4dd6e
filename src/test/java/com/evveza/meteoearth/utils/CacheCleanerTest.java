/*
 * Creates empty files with backdated modification times under the tile cache base, calls the
 * application's onCreate, and polls for up to 10 s until the expired files are gone. A map tile 8
 * days old and a GRIB tile 91 days old must be deleted. A 6-day tile, a tile dated one day ahead,
 * a 30-day GRIB tile and a file placed directly in the cache root must stay.
 */
package com.evveza.meteoearth.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheCleanerTest {
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms in one day.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private static File file(String path, long ageDays) throws Exception {
        File f = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE, path);
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
        // A negative age moves the time forward, so ageDays -1 gives a file dated one day in the
        // future.
        f.setLastModified(System.currentTimeMillis() - ageDays * DAY);
        return f;
    }

    /** The application start empties the tile cache of map tiles older than a week and GRIB world-map tiles older than 90 days. */
    @Test
    public void applicationStartRemovesExpiredTiles() throws Exception {
        File oldTile = file("TalneLio/3/1/2_0.jpg", 8);
        File weekTile = file("TalneLio/3/1/2_1.jpg", 6);
        File futureTile = file("TalneLio/3/1/2_2.jpg", -1);
        File oldGrib = file("GRIBv2/2/1/0_0.mgg", 91);
        File monthGrib = file("GRIBv2/2/1/0_1.mgg", 30);
        File looseFile = file("loose.tmp", 100);

        // onCreate is called directly on the Robolectric application to start the cleaning.
        RuntimeEnvironment.getApplication().onCreate();

        long end = System.currentTimeMillis() + 10000;
        // Only the deletions are waited for; the files that must stay are checked once, after the
        // loop ends.
        while ((oldTile.exists() || oldGrib.exists()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(oldTile.exists());
        assertFalse(oldGrib.exists());
        assertTrue(weekTile.exists());
        assertTrue(futureTile.exists());
        assertTrue(monthGrib.exists());
        assertTrue("files directly in the cache root stay", looseFile.exists());
    }
}
