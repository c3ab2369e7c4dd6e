package org.osmdroid.map.tilesource;

import android.graphics.drawable.Drawable;

import org.osmdroid.c.c.UrlTileSource;

/**
 * Tile source whose tile URLs are the base URL followed by zoom/x/y and the
 * image filename ending.
 *
 */
public class ZxyTileSource extends UrlTileSource {

    public ZxyTileSource(final String name,
            final org.osmdroid.ResourceProxy.string aTileSourcePolicy,
            final int aZoomMinLevel, final int aZoomMaxLevel,
            final int aTileSizePixels, final String aImageFilenameEnding,
            final String... aBaseUrl) {
        super(name, aTileSourcePolicy, aZoomMinLevel,
                aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String getTileUrl(final org.osmdroid.tileprovider.MapTile aTile) {
        // The URL is the base URL, then z/x/y, then extension. For example z=5, x=10, y=12 give base +
        // "5/10/12" + extension.
        return getBaseUrl() + aTile.getZoomLevel() + "/" + aTile.getX() + "/"
                + aTile.getY() + extension;
    }

    @Override
    public Drawable getDrawable(final org.osmdroid.tileprovider.MapTile aTile) {
        return null;
    }

}
