/*
 * A 512-pixel version of the overlay source that builds tile URLs from three kinds of base URL. A
 * "$lvl" template is filled with the zoom level and four-digit column and row. A "$minLon"
 * template is filled with the tile's bounding box in degrees. Any other base URL is treated as a
 * plain prefix.
 */
package org.osmdroid.c.c;

import java.util.Calendar;
import java.util.Locale;

/**
 * Allows displaying a single layer of weather pro tiles as an overlay.
 *
 */
public class TalneLioOverlaySource512 extends TalneLioOverlaySource {

    private TalneLioOverlaySource512(String name, org.osmdroid.ResourceProxy.string sourcetype, int zoomMinLevel, int zoomMaxLevel, int tileSizePixels, String imageFilenameEnding,
                                       String[] firstBaseUrl) {
        super(name, sourcetype, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding, firstBaseUrl);
        this.tag = "WeatherProOverlaySource512";
    }

    private static double tileToLongitude(int x, int aZoom) {

        // The grid has 2^(zoom+1) columns across 360°: at zoom 0, x=0 gives -180, x=1 gives 0 and
        // x=2 gives 180.
        return ((x * (360.) / Math.pow(2., (aZoom + 1)))) - 180.;
    }

    private static double tileToLatitude(int y, int aZoom) {

        // The grid has 2^zoom rows across 180°, counting from the north: at zoom 0, y=0 gives 90
        // and y=1 gives -90.
        return ((y * (180.) / Math.pow(2., (aZoom))) - 90.0) * -1;
    }

    public static TalneLioOverlaySource512 create512(final org.osmdroid.tileprovider.util.MapGroup dataSet,
                                                       final org.osmdroid.tileprovider.util.MapParameterDescriptor layer, final Calendar calendar, final int layerIndex) {
        if (layer.id() == null)
            throw new IllegalArgumentException();
        // Same naming and layer setup as the parent factory, but with 512-pixel tiles.
        final TalneLioOverlaySource512 result = new TalneLioOverlaySource512(layer.id()
                + "/" + calendar.getTimeInMillis(), org.osmdroid.ResourceProxy.string.unknown,
                layer.maps.get(0).minZoom(), layer.maps.get(0).maxZoom(),
                512, layer.getExtension(), new String[]{layer.getUrlParameter(calendar)});

        result.layer = layer;
        result.layerIndex = layerIndex;
        result.tag = "TalneLioOverlaySource512 " + layerIndex;
        return result;
    }

    // The base URL is either a tile template ($lvl/$col/$row), a bounding box template, or a plain prefix.
    @Override
    public String getTileUrl(org.osmdroid.tileprovider.MapTile pTile) {
        // "$lvl" is checked first, so a template holding both kinds of placeholder is treated as a
        // tile template.
        if (this.getBaseUrl().indexOf("$lvl") != -1) {
            StringBuilder nUrl = new StringBuilder();

            nUrl.append(this.getBaseUrl());

            replaceAll(nUrl, "$lvl", String.format(Locale.ENGLISH, "%d", pTile.getZoomLevel()));
            // Column and row are zero-padded to four digits: x=7 becomes "0007".
            replaceAll(nUrl, "$col", String.format(Locale.ENGLISH, "%04d", pTile.getX()));
            replaceAll(nUrl, "$row", String.format(Locale.ENGLISH, "%04d", pTile.getY()));


            return nUrl.toString();
        } else if (this.getBaseUrl().indexOf("$minLon") != -1) {
            StringBuilder nUrl = new StringBuilder();

            nUrl.append(this.getBaseUrl());

            replaceAll(nUrl, "$minLon", String.format(Locale.ENGLISH, "%.5f", tileToLongitude(pTile.getX(), pTile.getZoomLevel())));
            replaceAll(nUrl, "$maxLon", String.format(Locale.ENGLISH, "%.5f", tileToLongitude(pTile.getX() + 1, pTile.getZoomLevel())));
            // Latitude falls as the row grows, so the southern edge comes from row y+1. Example at
            // zoom 1, x=1, y=0: lon -90.00000 to 0.00000, lat 0.00000 to 90.00000.
            replaceAll(nUrl, "$minLat", String.format(Locale.ENGLISH, "%.5f", tileToLatitude(pTile.getY() + 1, pTile.getZoomLevel())));
            replaceAll(nUrl, "$maxLat", String.format(Locale.ENGLISH, "%.5f", tileToLatitude(pTile.getY(), pTile.getZoomLevel())));

            return nUrl.toString();
        } else {
            // No slash is added before "level", so a plain prefix must end with one.
            return  getBaseUrl() + "level" + pTile.getZoomLevel() + "/"
                    + String.format(Locale.ENGLISH, "%04d", pTile.getX()) + "/tile_"
                    + String.format(Locale.ENGLISH, "%04d", pTile.getY()) + extension;

        }
    }
}
