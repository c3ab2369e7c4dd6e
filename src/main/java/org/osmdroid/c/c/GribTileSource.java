/*
 * Tile source for GRIB tiles, built from a MapEngineConfig by create. It addresses tiles on the
 * server by zoom level and four-digit column and row. It returns each cached tile file as raw
 * bytes in a BinaryDrawable instead of decoding it.
 */
package org.osmdroid.c.c;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

public class GribTileSource extends org.osmdroid.map.tilesource.FilteredTileSource {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(GribTileSource.class);

    private GribTileSource(String name, org.osmdroid.ResourceProxy.string sourcetype, int zoomMinLevel, int zoomMaxLevel, int tileSizePixels, String imageFilenameEnding,
                           String[] firstBaseUrl) {
        // A null ending falls back to ".jpg".
        super(name, sourcetype, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding == null ? ".jpg" : imageFilenameEnding, firstBaseUrl);
    }

    public static GribTileSource create(org.osmdroid.tileprovider.util.MapEngineConfig grib) {
        // The version suffix appears only above 1: version 3 gives "GRIBv3", version 1 gives
        // "GRIB". Tiles are fixed at 512 pixels.
        return new GribTileSource("GRIB"
                + (grib.getBaseConfiguration().version > 1 ? String.format(Locale.ENGLISH, "v%d", grib.getBaseConfiguration().version) : ""), null, grib.getBaseConfiguration().minLevel, grib.getBaseConfiguration().maxLevel, 512,
                grib.getBaseConfiguration().extension, new String[]{grib.getBaseConfiguration().backgroundBaseURL});
    }

    @Override
    public String getTileUrl(org.osmdroid.tileprovider.MapTile pTile) {
        // Example: base "B", zoom 2, x=7, y=12, ending ".jpg" gives "B/level2/0007/tile_0012.jpg".
        return getBaseUrl() + "/level" + pTile.getZoomLevel() + "/"
                + String.format(Locale.ENGLISH, "%04d", pTile.getX()) + "/tile_"
                + String.format(Locale.ENGLISH, "%04d", pTile.getY()) + extension;
    }

    @Override
    public Drawable getDrawableFromFile(String pImgPath) throws BitmapTileSourceBase.TileLoadException {
        try {
            RandomAccessFile raf = new RandomAccessFile(pImgPath, "r");
            // The whole file is read into memory and not decoded into a bitmap.
            byte[] source = new byte[(int) raf.length()];
            raf.read(source);
            raf.close();
            return new org.osmdroid.tileprovider.BinaryDrawable(source);
        } catch (IOException eio) {
            LOG.error(eio.getClass().getSimpleName(), eio);
            return null;
        }
    }
}
