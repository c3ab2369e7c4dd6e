/*
 * Removes old files from the osmdroid tile cache on a background thread. cleanCache walks each
 * subdirectory of TILE_PATH_BASE and hands it to the recursive deleteOldFiles with a retention
 * chosen by directory name, and deleteIfOlder removes each file whose age exceeds it. A failed
 * run, meaning the base directory is missing or empty, is reported as an analytics event.
 */
package com.evveza.meteoearth.utils;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class CacheCleaner implements org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants {
    /**
     * 7 days in milliseconds (7 × 24 × 3600 × 1000); MAX_GRIB_RETENTION below is 90 days.
     */
    static final long MAX_IMAGE_RETENTION = 604800000L;
    static final long MAX_GRIB_RETENTION = 7776000000L;

    /**
     * Recurses into subdirectories; an exception from one file stops the rest of that directory's
     * loop, but a parent level carries on with its siblings.
     */
    static void deleteOldFiles(final Date now, final File root, final long maxRetention) {

        try {
            final File[] done = root.listFiles();
            if (done != null) {
                for (final File f : done) {
                    if (f.isDirectory()) {
                        deleteOldFiles(now, f,maxRetention);
                    } else {
                        deleteIfOlder(now, f, maxRetention);
                    }
                }
            }
        } catch (IOException|IllegalArgumentException e) {
            // Ignore this error. Files will be cleaned on next run.
        }
    }

    public static void deleteIfOlder(final Date now, File tile, final long maxRetention)
            throws IOException, IllegalArgumentException {
        // Age is now minus lastModified; for example a file 8 days old gives 691200000 ms, above
        // the 7-day limit, so it is deleted. A failed delete throws FileNotFoundException if the
        // file was already gone, otherwise IOException.
        long timediff = now.getTime() - tile.lastModified();
        if (timediff > 0 && timediff > maxRetention) {
            // try to delete the file
            boolean existed = tile.exists();
            if (!tile.delete()) {
                if (!existed) {
                    throw new FileNotFoundException("File does not exist: " + tile);
                } else {
                    throw new IOException("Unable to delete file: " + tile);
                }
            }
        }
    }

    public static void start(final Context context) {
        try {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // cleanCache reports false only when the base directory has no entries or
                    // cannot be listed.
                    if(!cleanCache()) {
                        AnalyticsTracker.sendEvent(context, "main view", "cleanup failed");
                    }
                }
            });
            t.start();
        } catch (Exception|OutOfMemoryError e) {

        }
    }

    private static boolean cleanCache() {
        File cache = TILE_PATH_BASE;
        final File[] files = cache.listFiles();
        final Date now = new Date();

        // Only subdirectories are processed, so files lying directly in the base directory are
        // never removed; directories whose names start with "GRIB" get the 90-day limit.
        if(files != null && files.length > 0) {
            for(File fName:files) {
                if(fName.isDirectory()) {
                    if(!fName.getName().startsWith("GRIB")) {
                        deleteOldFiles(now, fName, MAX_IMAGE_RETENTION);
                    }
                    else {
                        deleteOldFiles(now, fName, MAX_GRIB_RETENTION);
                    }
                }
            }
            return true;
        }
        return false;
    }


}
