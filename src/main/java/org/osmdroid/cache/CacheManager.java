/*
 * Keeps one FileTileCache per zoom level for a tile source and opens each one on first use. Before
 * opening a level, it deletes that level's files when the source's expiry time is later than the
 * last change to the level's tile index file. save2 sends downloaded tile bytes to the cache for
 * their zoom, whose writer thread stores them later, and stop closes every cache opened so far.
 */
package org.osmdroid.cache;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.logging.Logger;
import org.logging.LoggerFactory;
import org.osmdroid.tiles.Tile;
import org.osmdroid.config.TileConfig;
import org.osmdroid.tiles.source.TileSource;

/**
 * map tile cache file writer
 */
public class CacheManager implements TileConfig, TileSaver {
    /** logging */
    private static final Logger log = LoggerFactory.getLogger(CacheManager.class);
    /** cache file */
    private final FileTileCache[] caches = new FileTileCache[22];
    /** context */
    private Context mContext;

    private CacheManager() {
    }

    public CacheManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the stored instance when there is one. Otherwise it may delete an expired level,
     * opens a new cache and keeps it only if all three of its files opened. A failed open returns
     * null now and is tried again on the next call.
     */
    synchronized FileTileCache getCache(final TileSource jpgMapSource, final int zoom) {
        if (caches[zoom] == null) {
            Calendar cal = jpgMapSource.getCacheExpiry();
            if (cal != null) {
                String path = FileTileCache.tileIndexPath(jpgMapSource.getCachePath(),
                        jpgMapSource.name(), zoom);
                File f = new File(path);
                if (f != null && f.exists()) {
                    // A cache whose index file was last written before the source's expiry time is
                    // deleted, so the constructor below recreates it empty.
                    if (cal.getTime().after(new Date(f.lastModified()))) {
                        FileTileCache.deleteCache(jpgMapSource.getCachePath(), jpgMapSource.name(), zoom);
                    }
                }
            }
            caches[zoom] = new FileTileCache(mContext, jpgMapSource.getCachePath(), jpgMapSource.name(), zoom);

            if (!caches[zoom].isOpen()) {
                caches[zoom] = null;
            }
        }
        return caches[zoom];
    }

    /**
     * Returns true once the tile is queued for writing, not once it is on disk. Returns false when
     * no cache could be opened for its zoom or putTile refused it.
     */
    @Override
    public boolean save2(final TileSource jpgMapSource, final Tile jpgMapTile, byte[] data) {
        boolean result = false;
        final FileTileCache cache = getCache(jpgMapSource, jpgMapTile.getZoomLevel());
        if (cache != null) {
            try {
                result = cache.putTile(jpgMapTile.getX(), jpgMapTile.getY(), jpgMapTile.getZoomLevel(), data);
            } catch (final IOException e) {
                CacheManager.log.log("saveBitmap ", "save() FAILURE " + jpgMapTile.getX() + "/"
                                + jpgMapTile.getY());
            }
        }
        return result;
    }

    public void stop() {
        for (FileTileCache cache : caches) {
            if (cache != null) {
                cache.close();
            }
        }
    }
}
