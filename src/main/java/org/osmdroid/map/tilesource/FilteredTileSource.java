package org.osmdroid.map.tilesource;

import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.Locale;

import org.osmdroid.c.c.BitmapTileSourceBase;

/**
 * Custom TileSource class that allows filters to be applied to images When
 * loaded.
 *
 */
public class FilteredTileSource extends ZxyTileSource {
    /**
     * Replaces every occurrence of token, rescanning from the start after each replacement. The
     * replacement must not contain token and token must not be empty, or the loop never ends.
     */
    protected static void replaceAll(StringBuilder output, String token,
            String replacement) {
        while (output.indexOf(token) != -1) {
            int position = output.indexOf(token);
            output.replace(position, position + token.length(), replacement);
        }
    }

    private ColorFilter colorFilter = null;

    /**
     * Constructor
     *
     * @param name                 Name of TileSource
     * @param aTileSourcePolicy    Policy of this TileSource
     * @param zoomMinLevel         Minimum zoom level this source supports
     * @param zoomMaxLevel         Maximum zoom level this source supports
     * @param tileSizePixels       Tile size in pixels this source supports
     * @param aImageFilenameEnding Filename suffix to append
     * @param baseUrl              Base URLS to download tiles from
     */
    public FilteredTileSource(final String name,
            final org.osmdroid.ResourceProxy.string aTileSourcePolicy, final int zoomMinLevel,
            final int zoomMaxLevel, final int tileSizePixels,
            final String aImageFilenameEnding, final String... baseUrl) {
        super(name, aTileSourcePolicy, zoomMinLevel, zoomMaxLevel,
                tileSizePixels, aImageFilenameEnding, baseUrl);
    }

    @Override
    public String getTileUrl(final org.osmdroid.tileprovider.MapTile aTile) {
        String url;

        // Column and row are halved, because the cast binds before the shift, and zero-padded to
        // four digits. For example x=13, y=7 give 0006 and 0003. The level is plain decimal, and
        // Locale.ENGLISH keeps the digits ASCII.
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
            // The suffix goes before the last dot, so "tile.png" becomes "tile" + suffix + ".png".
            // A pattern with no dot gets no suffix.
            if (ch != -1)
                out.insert(ch, BitmapTileSourceBase.getParitySuffix(aTile.getX(), aTile.getY()));

            url = out.toString();
        } else {
            // Static URL pattern
            url = getBaseUrl() + "level" + aTile.getZoomLevel() + "/"
                    + String.format(Locale.ENGLISH, "%04d", (int) aTile.getX() >> 1)
                    + "/tile_"
                    + String.format(Locale.ENGLISH, "%04d", (int) aTile.getY() >> 1)
                    + BitmapTileSourceBase.getParitySuffix(aTile.getX(), aTile.getY())
                    + extension;
        }

        return url;
    }

    @Override
    public Drawable getDrawableFromFile(String url) throws BitmapTileSourceBase.TileLoadException {
        Drawable d = super.getDrawableFromFile(url);
        // A null filter leaves the drawable as the superclass decoded it. The same rule holds for
        // all three decode paths.
        if (colorFilter != null)
            d.setColorFilter(colorFilter);
        return d;
    }

    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    @Override
    public Drawable getDrawableFromBytes(final byte[] jpeg)
            throws BitmapTileSourceBase.TileLoadException {
        Drawable d = super.getDrawableFromBytes(jpeg);
        if (colorFilter != null)
            d.setColorFilter(colorFilter);
        return d;
    }

    @Override
    public int ordinal() {
        return 4095;
    }

    @Override
    public Drawable getDrawableFromStream(final InputStream aImageInputStream)
            throws BitmapTileSourceBase.TileLoadException {
        Drawable d = super.getDrawableFromStream(aImageInputStream);
        if (colorFilter != null)
            d.setColorFilter(colorFilter);
        return d;
    }
}
