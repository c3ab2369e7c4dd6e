/*
 * Serves weather tiles in which four neighbouring map tiles share one server tile. X and Y are
 * halved with >>1 to pick the server tile. A suffix from getParitySuffix on the full indices picks
 * the part. Base URLs with "$lvl", "$col" and "$row" are filled as a template; other base URLs get
 * a "levelZ/XXXX/tile_YYYY" path. ordinal returns 0xfff unless a subclass overrides it.
 */
package org.osmdroid.tileprovider.tilesource;

import java.util.Locale;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

/**
 * Weather tile source; each tile is one part of a larger tile on the server.
 */
public class TalneLioTileSource extends XYTileSource {

    /**
     * Instantiates a new TalneLioSource.
     *
     * @param aName             the a name
     * @param aImageFilenameEnding the image filename ending
     * @param aBaseUrl             the a base url
     */
    public TalneLioTileSource(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding,
                                final String... aBaseUrl) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    /**
     * Protected and static so subclasses share it. It replaces every occurrence, searching again
     * from the start after each one.
     */
    protected static void replacePattern(StringBuilder string, String pattern, String value) {
        while (string.indexOf(pattern) != -1) {
            int index1 = string.indexOf(pattern);
            string.replace(index1, index1 + pattern.length(), value);
        }
    }

    /**
     * format can be overriden
     * @param pTile
     */
    @Override
    public String getTileURLString(final MapTile pTile) {
        String ans;

        // Example: zoom 3, x 5, y 9 gives $col "0002" and $row "0004", with the suffix for (5,9)
        // inserted before the last '.'.
        if (getBaseUrl().indexOf("$lvl") != -1) {
            StringBuilder builder = new StringBuilder();

            builder.append(getBaseUrl());
            replacePattern(builder,
                    "$lvl", String.format(Locale.ENGLISH, "%d", pTile.getZoomLevel()));
            replacePattern(builder,
                    "$col", String.format(Locale.ENGLISH, "%04d", pTile.getX() >> 1));
            replacePattern(builder,
                    "$row", String.format(Locale.ENGLISH, "%04d", pTile.getY() >> 1));
            int pos = builder.lastIndexOf(".");
            // If the URL has no '.', the parity suffix is left out.
            if (pos != -1) {
                builder.insert(pos, org.osmdroid.c.c.BitmapTileSourceBase.getParitySuffix(pTile.getX(), pTile.getY()));
            }

            ans = builder.toString();
        } else {
            // The suffix sits between the halved tile number and the filename ending.
            ans=getBaseUrl()+"level"+pTile.getZoomLevel()+"/"+
                    String.format(Locale.ENGLISH, "%04d",pTile.getX() >> 1)+"/tile_"+
                    String.format(Locale.ENGLISH, "%04d",pTile.getY() >> 1) + org.osmdroid.c.c.BitmapTileSourceBase.getParitySuffix(pTile.getX(), pTile.getY()) + mImageFilenameEnding;
        }

        return ans;
    }

    @Override
    public int ordinal() { return 0xfff; }
}
