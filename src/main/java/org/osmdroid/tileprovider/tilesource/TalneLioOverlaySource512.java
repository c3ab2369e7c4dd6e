/*
 * Makes 512-pixel overlay tiles from a descriptor, using the same factory steps as the 256-pixel
 * parent. The tile URL can take one of three forms. A base URL with "$lvl" gets the level and full
 * four-digit column and row. Otherwise a base URL with "$minLon" gets a longitude/latitude box
 * computed from the tile indices. Otherwise a fixed "levelZ/XXXX/tile_YYYY" path is appended.
 */
package org.osmdroid.tileprovider.tilesource;

import java.util.Calendar;
import java.util.Locale;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;

/**
 *  graphics
 *  content in
 * 512x512
 */
public class TalneLioOverlaySource512 extends TalneLioOverlaySource
{
    static final String TAG = "WeatherProOverlaySource512";
    private TalneLioOverlaySource512(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
        mDebug = TAG;
    }

    /**
     * create from different sources
     */
    public static TalneLioOverlaySource512 factory(final MapGroup base, final MapParameterDescriptor des, final Calendar valid, int frameId) {
        // confirm we have a valid mapping to a server

        String serverName = des.id();
        if (serverName == null)
            throw new IllegalArgumentException();

        String url = des.getUrlParameter(valid);
        TalneLioOverlaySource512 later = new TalneLioOverlaySource512(des.id() + "/" + valid.getTimeInMillis(), ResourceProxy.string.talnelio_sat,
                des.maps.get(0).minZoom(), des.maps.get(0).maxZoom(), 512, des.getExtension(),
                new String[]{url});

        later.fromMap = des;
        later.frameId = frameId;
        later.mDebug = TAG + " " + frameId;
        return later;
    }

    /**
     * Splits 180 degrees of latitude into 2^lvl rows, with row 0 starting at +90. Example: lvl 1
     * gives row 0 at 90 and row 1 at 0.
     */
    private static double latitudeForY(int col, int lvl) {
        return ((col * 180.0 / Math.pow(2, lvl)) - 90.0) * -1.0;
    }

    /**
     * Splits 360 degrees of longitude into 2^(lvl+1) columns from -180, so a level has twice as
     * many columns as rows. Example: lvl 1 and x 1 give -90.
     */
    private static double longitudeForX(int row, int lvl) {
        return ((row * 360.0) / Math.pow(2, (lvl + 1))) - 180.0;
    }

    @Override
    public String debug() {
        return TAG;
    }

    @Override
    public String getTileURLString(final MapTile pTile) {
        String ans;

        // When both template styles appear, the "$lvl" template wins.
        if (getBaseUrl().indexOf("$lvl") != -1) {
            StringBuilder builder = new StringBuilder();

            builder.append(getBaseUrl());
            replacePattern(builder,
                    "$lvl", String.format(Locale.ENGLISH, "%d", pTile.getZoomLevel()));
            replacePattern(builder,
                    "$col", String.format(Locale.ENGLISH, "%04d", pTile.getX()));
            replacePattern(builder,
                    "$row", String.format(Locale.ENGLISH, "%04d", pTile.getY()));
            ans = builder.toString();
        } else if (getBaseUrl().indexOf("$minLon") != -1) {
            StringBuilder builder = new StringBuilder();

            builder.append(getBaseUrl());
            replacePattern(builder, "$minLon", String.format(Locale.ENGLISH, "%.5f", longitudeForX(pTile.getX(), pTile.getZoomLevel())));
            replacePattern(builder, "$maxLon", String.format(Locale.ENGLISH, "%.5f", longitudeForX(pTile.getX() +1, pTile.getZoomLevel())));
            // The tile's south edge is the top of row y+1, because latitude falls as y grows.
            // Example: lvl 1, x 1, y 0 gives lon -90.00000 to 0.00000 and lat 0.00000 to 90.00000.
            replacePattern(builder, "$minLat", String.format(Locale.ENGLISH, "%.5f", latitudeForY(pTile.getY()+1, pTile.getZoomLevel())));
            replacePattern(builder, "$maxLat", String.format(Locale.ENGLISH, "%.5f", latitudeForY(pTile.getY(), pTile.getZoomLevel())));
            ans = builder.toString();
        }

        else {
            // "level" is appended directly, so this form needs a base URL that ends with a
            // separator.
            ans=getBaseUrl() + "level"+pTile.getZoomLevel()+"/"+
                    String.format(Locale.ENGLISH, "%04d",pTile.getX())+"/tile_"+
                    String.format(Locale.ENGLISH, "%04d",pTile.getY()) + mImageFilenameEnding;
        }

        return ans;
    }
}
