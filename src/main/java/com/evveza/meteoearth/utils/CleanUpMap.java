/*
 * Runs an age-based cleanup of the osmdroid tile cache on a separate thread. run lists the
 * top-level folders of TILE_PATH_BASE, checkDirectory walks each chosen folder depth-first, and
 * forceDelete removes files that are too old. All files are measured against a single "now" taken
 * once at the start.
 */
package com.evveza.meteoearth.utils;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

/**
 * Deletes cached map files older than seven days below the map engine directory, skipping
 * top-level folders whose name contains "TalneLio".
 */
public class CleanUpMap implements OpenStreetMapTileProviderConstants {
    private static final boolean DEBUG = false;
    private static final long MINUTE = 60000;
    private static final long HOURS = 60 * MINUTE;
    /**
     * 7 × 24 × 60 × 60000 = 604,800,000 ms.
     */
    private static final long MAX_DIFFERENCE = 7 * 24 * HOURS;

    static final String TAG = "CleanUpMap";

    private CleanUpMap() {

    }

    public static void start() {

        try {
            // start returns at once without joining the thread. The catches below only cover
            // failing to create or start the thread, not errors raised inside it.
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    CleanUpMap.run();
                    Log.v(TAG, "CleanUpMap.start() - FINISH");
                }
            });
            t.start();
        } catch (Exception ex) {
            Log.e(TAG, "CleanUpMap exception " + ex.getMessage());
        } catch (OutOfMemoryError err) {
            Log.e(TAG, "CleanUpMap error " + err.getMessage());
        }
    }

    /**
     * An exception from one file leaves the loop, so the rest of that directory is skipped. A
     * subdirectory's failure is caught by its own recursive call, so the parent carries on.
     */
    static void checkDirectory(final Date now, final File dir) {
        try {
            File files[] = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory())
                        checkDirectory(now, file);
                    else
                        forceDelete(now, file);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error clean-up: " + dir.getName() + " : ", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error clean-up: " + dir.getName() + " : ", e);
        }
    }

    public static void forceDelete(final Date now, final File file) throws IOException, IllegalArgumentException {
        // diff > 0 skips files stamped after "now". Example: a file modified 8 days ago gives
        // 691,200,000 ms, which is over the limit, so it is deleted; one modified 6 days ago is
        // kept.
        long diff = now.getTime() - file.lastModified();
        if (diff > 0 && diff > MAX_DIFFERENCE) {
            // Checked before deleting so the right exception can be thrown
            boolean fileExists = file.exists();
            Log.e(TAG, "Remove " + file.getName());
            if (!file.delete()) {
                if (!fileExists) {
                    throw new FileNotFoundException("File does not exist: "
                            + file);
                }
                String message = "Unable to delete file: " + file;
                throw new IOException(message);
            }
        }
    }

    private static void run() {
        // listFiles returns null when the base path is missing or is not a directory, which leads
        // to the log message in the else branch.
        File[] files = TILE_PATH_BASE.listFiles();
        Date now = new Date();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory() && !file.getName().contains("TalneLio"))
                    checkDirectory(now, file);
            }
        } else {
            Log.i(TAG, "No directory... " + TILE_PATH_BASE);
        }
    }
}
