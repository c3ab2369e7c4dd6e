/*
 * Owns one IndexedTileOutputStream per zoom level and routes tile saves and reads to them.
 * getStream opens a level's stream on first use and keeps it in a 22-slot array indexed by zoom.
 * If the tile source's timestamp is newer than that level's tile index file, it deletes the
 * level's files first. The saveFile variants read the bytes and queue them on the stream, so
 * success means queued, not yet on disk. stop closes every open stream.
 */
package org.osmdroid.tileprovider.modules;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.AllocatedBitmapProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexedTileWriter implements
        OpenStreetMapTileProviderConstants, IFilesystemCache {

    private final static Logger logger = LoggerFactory.getLogger(IndexedTileWriter.class);

    /**
     * Slot n holds the stream for zoom n, whatever tile source opened it.
     */
    private IndexedTileOutputStream[] indicies = new IndexedTileOutputStream[22];

    public static byte[] getBytes(InputStream is) throws IOException {
        int len;
        int size = 1024;
        byte[] buf;

        // On a byte array stream, available() is the remaining count, so one read takes
        // everything. Other streams are copied in 1024-byte chunks, e.g. 2500 bytes arrive as
        // 1024, 1024 and 452.
        if (is instanceof ByteArrayInputStream) {
            size = is.available();
            buf = new byte[size];
            len = is.read(buf, 0, size);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[size];
            while ((len = is.read(buf, 0, size)) != -1)
                bos.write(buf, 0, len);
            buf = bos.toByteArray();
        }
        return buf;
    }

    /**
     * synchronized so two threads can't open two streams for the same level.
     */
    synchronized IndexedTileOutputStream getStream(ITileSource tileSource, int zoomLevel) {
        if (indicies[zoomLevel] == null) {
            Calendar cal = tileSource.timestamp();
            if (cal != null) {
                String fileName = IndexedTileOutputStream.imageFile(tileSource.getBaseDirectory(), tileSource.name(), zoomLevel);
                File file = new File(fileName);
                if (file != null && file.exists()) {
                    // Drop cached files that are older than the tile source
                    if (cal.getTime().after(new Date(file.lastModified()))) {
                        IndexedTileOutputStream.deleteFile(tileSource.getBaseDirectory(), tileSource.name(), zoomLevel);
                    }
                }
            }
            indicies[zoomLevel] = new IndexedTileOutputStream(tileSource.getBaseDirectory(), tileSource.name(), zoomLevel);
            // A stream that failed to open is not kept, so the next call tries again.
            if (!indicies[zoomLevel].isOpen()) {
                indicies[zoomLevel] = null;
            }
        }
        return indicies[zoomLevel];
    }

    @Override
    public Bitmap saveFile(final ITileSource tileSource, final MapTile tile,
                           InputStream stream, AllocatedBitmapProvider pBitmapProvider) {
        Bitmap bitmap = null;
        IndexedTileOutputStream ios = getStream(tileSource, tile.getZoomLevel());
        if (ios == null) {
            logger.error("No stream!");
            return null;
        }

        try {
            byte[] bytes = getBytes(stream);
            ios.writeTile(tile.getX(), tile.getY(), tile.getZoomLevel(), bytes);
            // Decodes the same bytes that were queued; the result is null if they are not an
            // image.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            logger.error("saveBitmap ",
                    "save() FAILURE " + tile.getX() + "/" + tile.getY());
        }

        return bitmap;
    }

    @Override
    public boolean saveFile(final ITileSource tileSource, final MapTile tile, InputStream stream) {
        final IndexedTileOutputStream ios = getStream(tileSource, tile.getZoomLevel());
        if (ios == null) {
            logger.error("No stream!");
            return false;
        }
        boolean success = false;
        try {
            byte[] bytes = getBytes(stream);
            ios.writeTile(tile.getX(), tile.getY(), tile.getZoomLevel(), bytes);
            success = true;
        } catch (IOException e) {
            logger.error("saveBitmap ",
                    "save() FAILURE " + tile.getX() + "/" + tile.getY());
        }
        return success;
    }

    @Override
    public boolean saveFile(final ITileSource tileSource, final MapTile tile, byte[] bytes) {
        final IndexedTileOutputStream ios = getStream(tileSource, tile.getZoomLevel());
        if (ios == null) {
            logger.error("No stream!");
            return false;
        }
        boolean success = false;
        try {
            ios.writeTile(tile.getX(), tile.getY(), tile.getZoomLevel(), bytes);
            success = true;
        } catch (IOException e) {
            logger.error("saveBitmap ",
                    "save() FAILURE " + tile.getX() + "/" + tile.getY());
        }
        return success;
    }

    /**
     * Each close can wait up to 2 s for its queue to drain.
     */
    public void stop() {
        for (IndexedTileOutputStream indicy : indicies) {
            if (indicy != null) {
                indicy.close();
            }
        }
    }
}
