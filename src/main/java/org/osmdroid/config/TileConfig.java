/*
 * Holds loader pool sizes, chosen by SDK level, and one CacheSettings instance. Interface fields
 * are implicitly static and final, so every implementer shares them.
 */
package org.osmdroid.config;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * config
 */
public interface TileConfig {

    /** thread pool size */
    int primaryPoolSize = Build.VERSION.SDK_INT > 21 ? 9 : 2;                // network loaders
    int secondaryPoolSize = Build.VERSION.SDK_INT > 21 ? 3 : 2;              // cache loaders

    /**
     * cache settings
     */

    final static class CacheSettings {

        private static int maxTiles = 9;
        private String storageName = "mapengine";

        /**
         * maxTiles is static, so calling init on any instance changes it for all.
         */
        public static int getMaxTiles() {
            return maxTiles;
        }

        public File getStorageDir() {
            return new File(Environment.getExternalStorageDirectory(), storageName);
        }

        public void init(Context context) {
            storageName = context != null ? context.getPackageName() : "";
            if (context != null) {
                computeMaxTiles(context);
            }
        }

        /**
         * Counts 256-pixel tiles across and down the screen plus two each way; a 1080 x 1920
         * screen gives (4 + 2) * (7 + 2) = 54.
         */
        void computeMaxTiles(Context context) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = (metrics.widthPixels / 256) + 2;
            int height = (metrics.heightPixels / 256) + 2;
            maxTiles = width * height;
        }
    }

    CacheSettings settings = new CacheSettings();
}
