package org.osmdroid.map.tilesource;

import android.graphics.drawable.Drawable;

import org.osmdroid.c.c.f;

/**
 * Tile source whose tile URLs are the base URL followed by zoom/x/y and the
 * image filename ending.
 *
 */
public class ZxyTileSource extends f {

    public ZxyTileSource(final String name,
            final org.osmdroid.b_2.b_3 aTileSourcePolicy,
            final int aZoomMinLevel, final int aZoomMaxLevel,
            final int aTileSizePixels, final String aImageFilenameEnding,
            final String... aBaseUrl) {
        super(name, aTileSourcePolicy, aZoomMinLevel,
                aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String e(final org.osmdroid.c.f aTile) {
        // The URL is the base URL, then z/x/y, then bEY. For example z=5, x=10, y=12 give base +
        // "5/10/12" + bEY.
        return getBaseUrl() + aTile.getZoomLevel() + "/" + aTile.getX() + "/"
                + aTile.getY() + bEY;
    }

    @Override
    public Drawable f(final org.osmdroid.c.f aTile) {
        return null;
    }

}
