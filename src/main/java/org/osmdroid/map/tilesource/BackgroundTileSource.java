package org.osmdroid.map.tilesource;

import java.util.Locale;

import org.osmdroid.c.c.BitmapTileSourceBase;

/**
 * Extension of FilteredTileSource whose static URL pattern uses the tile's
 * column and row as they are, without a tile suffix.
 *
 */
public class BackgroundTileSource extends FilteredTileSource {
    private String tileFolder = "background512";

    public BackgroundTileSource(final String name,
            final org.osmdroid.ResourceProxy.string aTileSourcePolicy, final int zoomMinLevel,
            final int zoomMaxLevel, final int tileSizePixels,
            final String aImageFilenameEnding, final String... baseUrl) {
        super(name, aTileSourcePolicy, zoomMinLevel, zoomMaxLevel,
                tileSizePixels, aImageFilenameEnding, baseUrl);
    }

    /**
     * Calculate the URL for a particular z/x/y tile.
     *
     */
    @Override
    public String getTileUrl(final org.osmdroid.tileprovider.MapTile aTile) {
        // Unlike the parent, the static pattern uses column and row unhalved and adds no suffix.
        // For example z=3, x=13, y=7 give "level3/0013/tile_0007" followed by extension.
        String url;

        // The dynamic pattern is built exactly as in FilteredTileSource, with halved coordinates
        // and the suffix before the last dot.
        if (getBaseUrl().indexOf("$lvl") != -1) {
            // Dynamic URL pattern
            StringBuilder out = new StringBuilder();
            out.append(getBaseUrl());

            // Level number
            replaceAll(out, "$lvl",
                    String.format(Locale.ENGLISH, "%d", (int) aTile.getZoomLevel()));

            // Tile column
            replaceAll(out, "$col",
                    String.format(Locale.ENGLISH, "%04d", (int) aTile.getX() >> 1));

            // Tile row
            replaceAll(out, "$row",
                    String.format(Locale.ENGLISH, "%04d", (int) aTile.getY() >> 1));

            // Tile suffix, inserted before the file extension
            int ch = out.lastIndexOf(".");
            if (ch != -1)
                out.insert(ch, BitmapTileSourceBase.getParitySuffix(aTile.getX(), aTile.getY()));

            url = out.toString();
        } else {
            // Static URL pattern
            url = getBaseUrl() + "level" + aTile.getZoomLevel() + "/"
                    + String.format(Locale.ENGLISH, "%04d", (int) aTile.getX())
                    + "/tile_"
                    + String.format(Locale.ENGLISH, "%04d", (int) aTile.getY())
                    + extension;
        }
        return url;
    }
}
