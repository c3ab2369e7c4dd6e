/*
 * Overlay source for one weather layer at one time. The create factories name the source from the
 * layer id and the calendar time, and take the zoom range and base URL from the layer's first map
 * and its URL parameter. getDrawable gives no drawable for tiles the layer covers. Elsewhere it
 * returns a shared translucent black square when black mode is on. ordinal reports the layer
 * index, not the construction count.
 */
package org.osmdroid.c.c;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import java.util.Calendar;

/**
 * Allows displaying a single layer of weather pro tiles as an overlay.
 *
 */
public class TalneLioOverlaySource extends org.osmdroid.map.tilesource.FilteredTileSource {

    protected org.osmdroid.tileprovider.util.MapParameterDescriptor layer;
    private ShapeDrawable overlayDrawable;
    /**
     * True by default, so uncovered tiles are shaded unless setBlackMode(false) is called.
     */
    private boolean blackMode = true;
    protected int layerIndex;

    protected TalneLioOverlaySource(String name, org.osmdroid.ResourceProxy.string sourcetype, int zoomMinLevel, int zoomMaxLevel, int tileSizePixels, String imageFilenameEnding,
                                      String[] firstBaseUrl) {
        super(name, sourcetype, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding, firstBaseUrl);
        this.tag = "TalneLioOverlaySource";
    }

    // Semi-transparent black tile shown where the layer has no coverage.
    private ShapeDrawable getOverlayDrawable() {
        // Built once on first use and then shared across all uncovered tiles.
        if (overlayDrawable == null) {
            final ShapeDrawable drawable = new ShapeDrawable(new RectShape());
            drawable.setBounds(0, 0, getTileSizePixels(), getTileSizePixels());
            // In ARGB this is black with alpha 0x50, which is 80 of 255, about 31% opacity.
            drawable.getPaint().setColor(0x50000000);
            overlayDrawable = drawable;
        }
        return overlayDrawable;
    }

    public static TalneLioOverlaySource create(final org.osmdroid.tileprovider.util.MapGroup dataSet,
                                                 final org.osmdroid.tileprovider.util.MapParameterDescriptor layer, final Calendar calendar, final int layerIndex) {
        // A layer without an id is rejected before anything else; the layer also needs at least
        // one entry in maps.
        if (layer.id() == null)
            throw new IllegalArgumentException();
        final TalneLioOverlaySource result = new TalneLioOverlaySource(
                layer.id() + "/" + calendar.getTimeInMillis(),
                org.osmdroid.ResourceProxy.string.unknown,
                layer.maps.get(0).minZoom(),
                layer.maps.get(0).maxZoom(), 256, layer.getExtension(),
                new String[]{layer.getUrlParameter(calendar)});

        result.layer = layer;
        result.layerIndex = layerIndex;

        result.tag = "TalneLioOverlaySource " + layerIndex;
        return result;
    }

    public static TalneLioOverlaySource create(final org.osmdroid.tileprovider.util.MapGroup dataSet,
                                                 final org.osmdroid.tileprovider.util.MapParameterDescriptor layer, final Calendar calendar, final int layerIndex,
                                                 final boolean blackMode) {
        final TalneLioOverlaySource result = create(dataSet, layer, calendar, layerIndex);
        result.setBlackMode(blackMode);
        return result;
    }

    @Override
    public int getMinimumZoomLevel() {
        // Reads the layer each time, so layer must be set first; both factory methods set it right
        // after construction.
        return layer.maps.get(0).minZoom();
    }

    @Override
    public int getMaximumZoomLevel() {
        return layer.maps.get(0).maxZoom();
    }

    public org.osmdroid.tileprovider.util.MapParameterDescriptor getLayer() {
        return layer;
    }

    @Override
    public Drawable getDrawable(final org.osmdroid.tileprovider.MapTile pTile) {
        // When layer.contains(...) is true for the tile, null is returned and no overlay is drawn.
        if (layer.contains(pTile.getX(), pTile.getY(), pTile.getZoomLevel()))
            return null;

        if (!blackMode)
            return null;

        return getOverlayDrawable();
    }

    @Override
    public int ordinal() {
        // Overrides the construction-order ordinal with the index passed to create.
        return this.layerIndex;
    }

    public void setBlackMode(boolean blackMode) {
        this.blackMode = blackMode;
    }
}
