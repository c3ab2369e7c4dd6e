/*
 * Gives 512-pixel background tiles a different URL scheme. With a "$lvl" template, X and Y are
 * halved and BitmapTileSourceBase.tileNumberToPart(x, y) is inserted before the last '.'.
 * Otherwise the full indices go into a "levelZ/XXXX/tile_YYYY" path with no part marker.
 */
package org.osmdroid.tileprovider.tilesource;

import java.util.Locale;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class TalneLioTileSource512 extends TalneLioTileSource
{
    /**
     * Set to "background512", but debug() below returns a fixed string and does not read it.
     */
    String  mDebug = "background512";
    public TalneLioTileSource512(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String debug() { return "WeatherProTileSource512"; }

    @Override
    public String getTileURLString(MapTile pTile) {
        String ans;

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
            if (pos != -1) {
                // Inserted only when the URL contains a '.', ahead of the last one, which is
                // normally the extension.
                builder.insert(pos, BitmapTileSourceBase.tileNumberToPart(pTile.getX(), pTile.getY()));
            }

            ans = builder.toString();
        } else {
            // In this path the indices are not halved and no part is added, so each map tile names
            // its own server file.
            ans = getBaseUrl() + "level" + pTile.getZoomLevel() + "/" +
                    String.format(Locale.ENGLISH, "%04d", pTile.getX()) + "/tile_" +
                    String.format(Locale.ENGLISH, "%04d", pTile.getY()) + mImageFilenameEnding;
        }
        return ans;
    }
}
