/*
 * Loads tiles from the indexed files for the map's tile loader threads, without network access.
 * Each request becomes a read through the IndexedTileWriter's per-level stream, so tiles still
 * queued for writing are found as well. The tile source then decodes the bytes into a drawable.
 * setWriter must be called before any tile is loaded.
 */
package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.AllocatedBitmapProvider;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.TalneLioOverlaySource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexedTileProvider extends MapTileFileStorageProviderBase {

    private static final Logger logger = LoggerFactory
            .getLogger(IndexedTileProvider.class);

    protected ITileSource mTileSource;
    private TileLoader mTileLoader;
    private IndexedTileWriter writer;

    public IndexedTileProvider(IRegisterReceiver aRegisterReceiver,
                               final AllocatedBitmapProvider pBitmapProvider) {
        this(aRegisterReceiver, TileSourceFactory.DEFAULT_TILE_SOURCE, pBitmapProvider);
    }

    public IndexedTileProvider(IRegisterReceiver aRegisterReceiver,
                               ITileSource aTileSource,
                               final AllocatedBitmapProvider pBitmapProvider) {
        this(aRegisterReceiver, aTileSource, 1000L * 60L * 60L * 24L * 30L, pBitmapProvider);
    }

    public IndexedTileProvider(IRegisterReceiver aRegisterReceiver,
                               ITileSource aTileSource,
                               long aExpirationPeriod,
                               final AllocatedBitmapProvider pBitmapProvider) {
        // The worker thread count is the processor count minus one, clamped to 1 to 3: 8 cores
        // give 3, 2 cores give 1, and 1 core gives 0, which is raised to 1.
        super(aTileSource instanceof TalneLioOverlaySource, aRegisterReceiver,
                Math.max(1, Math.min(3, Runtime.getRuntime().availableProcessors() - 1)),
                40);
        mTileSource = aTileSource;
        // Only bitmap-based sources take the bitmap provider.
        if (mTileSource instanceof BitmapTileSourceBase) {
            ((BitmapTileSourceBase)mTileSource).setBitmapProvider(pBitmapProvider);
        }
    }

    @Override
    public int getMaximumZoomLevel() {
        // Without a source the zoom range falls back to 0 to 22.
        return (mTileSource != null ? mTileSource.getMaximumZoomLevel() : 22);
    }

    @Override
    public int getMinimumZoomLevel() {
        return (mTileSource != null ? mTileSource.getMinimumZoomLevel() : 0);
    }

    @Override
    public String getName() {
        return IndexedTileProvider.class.getName();
    }

    @Override
    protected String getThreadGroupName() {
        return IndexedTileProvider.class.getName();
    }

    @Override
    protected Runnable getTileLoader() {
        // One loader is created lazily and shared by all worker threads.
        if (mTileLoader == null) {
            mTileLoader = new TileLoader();
        }
        return mTileLoader;
    }

    @Override
    public boolean getUsesDataConnection() {
        // False because tiles only come from local storage.
        return false;
    }

    @Override
    public void setTileSource(ITileSource tileSource) {
        mTileSource = tileSource;
    }

    public void setWriter(IndexedTileWriter writer) {
        this.writer = writer;
    }

    private class TileLoader extends MapTileModuleProviderBase.TileLoader {

        @Override
        public Drawable loadTile(MapTileRequestState aState)
                throws CantContinueException {

            if (mTileSource == null) {
                logger.error("no tile source!!!");
                return null;
            }
            final MapTile tile = aState.getMapTile();

            if (getSdCardAvailable() == false)
                return null;

            Drawable result = null;
            try {
                // Opening the stream can first delete outdated files for this level; a null stream
                // means the files could not be opened.
                IndexedTileOutputStream ios = writer.getStream(mTileSource, tile.getZoomLevel());
                if (ios == null) return null;
                byte[] data = ios.getTile(tile.getX(), tile.getY());
                // null data means the row or tile was never stored, so the request ends with no
                // drawable.
                if (data == null) return null;
                result = mTileSource.getDrawable2(data);
                if (result == null) {
                    logger.error("decoding error! " + tile);
                }
            } catch (BitmapTileSourceBase.LowMemoryException e) {
                // Marks the request as a memory failure so it can be told apart from a missing
                // tile, then rethrows as CantContinueException.
                aState.error_code = MapTileRequestState.STATE_MEMORY_FAILURE;
                throw new CantContinueException(e);
            }
            return result;
        }
    }
}
