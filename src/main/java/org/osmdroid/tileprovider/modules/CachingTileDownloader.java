/*
 * Serves tiles on the base class's download threads, where the TileLoader from getTileLoader
 * passes each requested tile to load. load reads the source once into a local, so a setTileSource
 * call during a load does not change the source that tile uses. Downloads use 5-second connect and
 * read timeouts, and any non-200 answer, I/O error or decode error gives a null drawable, with a
 * warning logged for the last two. A source that is not a TileSource leaves tileSource null, and
 * every tile then loads as null.
 */
package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.osmdroid.c.c.BitmapTileSourceBase;
import org.osmdroid.c.c.TileSource;
import org.osmdroid.c.c.UrlTileSource;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tile loader for the org.osmdroid.c.c sources: a tile is read from the source's cache file
 * (getCachePath()/getTilePath(tile)); when that file is missing or the source rejects it, the tile
 * is downloaded from getTileUrl(tile) into that file first, and its size is added to the source's
 * data-size counter.
 */
public class CachingTileDownloader extends MapTileModuleProviderBase {
    private static final Logger LOG = LoggerFactory.getLogger(CachingTileDownloader.class);

    private TileSource tileSource;

    public CachingTileDownloader(ITileSource pTileSource) {
        // The thread count and queue size are the base class's download constants.
        super(NUMBER_OF_TILE_DOWNLOAD_THREADS, TILE_DOWNLOAD_MAXIMUM_QUEUE_SIZE);
        setTileSource(pTileSource);
    }

    @Override
    protected String getName() {
        return "Caching tile downloader";
    }

    @Override
    protected String getThreadGroupName() {
        return "cachingdownloader";
    }

    @Override
    protected Runnable getTileLoader() {
        return new TileLoader() {
            @Override
            protected Drawable loadTile(MapTileRequestState pState) {
                return load(pState.getMapTile());
            }
        };
    }

    @Override
    public boolean getUsesDataConnection() {
        return true;
    }

    // GRIB sources use the pressure level (e.g. 850) as the zoom level, so no zoom is ruled out.
    @Override
    public int getMinimumZoomLevel() {
        return 0;
    }

    @Override
    public int getMaximumZoomLevel() {
        return Integer.MAX_VALUE;
    }

    @Override
    public void setTileSource(ITileSource pTileSource) {
        // A source that is not a TileSource is stored as null rather than rejected.
        tileSource = pTileSource instanceof TileSource ? (TileSource) pTileSource : null;
    }

    private Drawable load(MapTile tile) {
        TileSource source = tileSource;
        if (source == null)
            return null;
        File file = new File(source.getCachePath(), source.getTilePath(tile));
        try {
            if (file.exists()) {
                // A cached file that decodes to null falls through to a new download, which
                // overwrites that file.
                Drawable cached = source.getDrawableFromFile(file.getPath());
                if (cached != null)
                    return cached;
            }
            // A source without a URL can only serve tiles that are already cached.
            if (!(source instanceof UrlTileSource))
                return null;
            HttpURLConnection conn = (HttpURLConnection) new URL(((UrlTileSource) source).getTileUrl(tile)).openConnection();
            // Each limit is 5000 ms, so a tile fails with an IOException after 5 s without a
            // connection, or after 5 s on a read that gets no data.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // For example, a 404 returns null without creating or changing the cache file; a
            // failed connection throws from getResponseCode into the IOException catch.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            // If the directories cannot be created, the FileOutputStream below throws and the
            // IOException catch returns null.
            file.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // The number of copied bytes is added to the source's data size; both streams are
            // closed in the finally block even when the copy throws, and that exception then
            // reaches the catch below.
            try {
                ((BitmapTileSourceBase) source).addDataSize((int) StreamUtils.copy(in, out));
            } finally {
                StreamUtils.closeStream(in);
                StreamUtils.closeStream(out);
            }
            // The tile is decoded from the file just written, not from the network stream.
            return source.getDrawableFromFile(file.getPath());
        } catch (IOException e) {
            LOG.warn("Tile " + tile + " not loaded: " + e);
            return null;
        } catch (BitmapTileSourceBase.TileLoadException e) {
            // Decode failures are logged with their stack trace, while I/O failures above log only
            // the exception text.
            LOG.warn("Tile " + tile + " not decoded", e);
            return null;
        }
    }
}
