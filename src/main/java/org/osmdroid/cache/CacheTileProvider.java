/*
 * Serves tiles from the on-disk caches with one shared loader. The loader asks the CacheManager
 * for the cache of the tile's zoom, reads the stored bytes and has the tile source decode them. It
 * never uses the network. A missing cache, a missing tile or a failed decode each give a null
 * drawable rather than an error, and only a source failure is thrown.
 */
package org.osmdroid.cache;

import android.graphics.drawable.Drawable;

import org.logging.Logger;
import org.logging.LoggerFactory;
import org.osmdroid.tiles.Tile;
import org.osmdroid.tiles.TilePool;
import org.osmdroid.tiles.TileRequest;
import org.osmdroid.tiles.source.CallbackTileSource;
import org.osmdroid.tiles.source.OfflineTileSource;
import org.osmdroid.tiles.source.TileSource;
import org.osmdroid.tiles.source.TileSourceCallback;

/**
 * loader for tiles from the file cache
 */
public class CacheTileProvider extends BaseTileProvider {
    /** logging */
    private static final Logger log = LoggerFactory.getLogger(CacheTileProvider.class);

    private CacheTileLoader loader;
    private CacheManager cacheManager;

    protected TileSource tileSource;

    public CacheTileProvider(TilePool pool, TileSource tileSource,
            long lastResultNetworkError, TileSourceCallback callback) {
        // Loader threads are secondaryPoolSize, capped at one fewer than the processor count and
        // never below one. With 8 processors and a pool size of 3 this gives min(3, 7) = 3; with 1
        // processor it gives min(3, 0) = 0, raised to 1.
        super(tileSource instanceof OfflineTileSource, pool, Math.max(1,
                Math.min(secondaryPoolSize, Runtime.getRuntime().availableProcessors() - 1)), 40);
        this.tileSource = tileSource;
        // A callback source gets the caller's callback only here; a source set later through
        // setTileSource does not get it.
        if (this.tileSource instanceof CallbackTileSource) {
            ((CallbackTileSource) this.tileSource).setCallback(callback);
        }
    }

    @Override
    protected Runnable createLoader() {
        if (loader == null) {
            loader = new CacheTileLoader();
        }
        return loader;
    }

    @Override
    public boolean isNetworked() {
        return false;
    }

    @Override
    public int getMinZoom() {
        return tileSource != null ? tileSource.getMinimumZoom() : 0;
    }

    @Override
    public int getMaxZoom() {
        return tileSource != null ? tileSource.getMaximumZoom() : 22;
    }

    /**
     * Must be called before any load reaches the cache lookup, because loadDrawable uses this
     * manager without a null check.
     */
    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public void setTileSource(TileSource tileSource) {
        this.tileSource = tileSource;
    }

    private class CacheTileLoader extends TileLoader {

        @Override
        public Drawable loadDrawable(final TileRequest pMapTileRequestState)
                throws TileLoadException {
            Drawable result = null;

            if (tileSource == null) {
                log.error("no tile source!!!");
            } else {
                final Tile tile = pMapTileRequestState.getTile();
                try {
                    if (hasFileTiles()) {

                        final FileTileCache cache = cacheManager.getCache(tileSource,
                                tile.getZoomLevel());

                        if (cache != null) {
                            final byte[] bitmapData = cache.getTile(tile.getX(),
                                    tile.getY());
                            if (bitmapData != null) {
                                result = tileSource.decode(bitmapData);
                                if (result == null) {
                                    log.error("decoding error! " + tile);
                                }
                            }
                        }
                    }
                } catch (CallbackTileSource.SourceException e) {
                    // A source failure marks the request with error code 2 and is rethrown
                    // wrapped, unlike the other failure cases, which return null.
                    pMapTileRequestState.errorCode = 2;
                    throw new TileLoadException(e);
                }
            }
            return result;
        }
    }

}
