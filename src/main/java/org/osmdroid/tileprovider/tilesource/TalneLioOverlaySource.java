/*
 * Provides overlay tiles for one parameter descriptor at one valid time. factory names the source
 * "id/millis" and takes the zoom range and extension from the descriptor's first map. It takes the
 * URL from getUrlParameter(valid) and stores the descriptor and frame id. Tiles the descriptor
 * does not cover get a shared semi-transparent black rectangle instead of a download. ordinal
 * returns frameId to order loading.
 */
package org.osmdroid.tileprovider.tilesource;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import java.util.Calendar;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;

/**
 *  graphics
 *  content in
 * 256x256
 */
public class TalneLioOverlaySource extends TalneLioTileSource {
    private static final String TAG = "TalneLioOverlaySource";

    /** map group details */
    protected MapParameterDescriptor fromMap;

    protected int frameId;

    private ShapeDrawable blackRect;

    protected TalneLioOverlaySource(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
        // semi-transparent black rectangle the size of a tile
        ShapeDrawable later = new ShapeDrawable(new RectShape());
        later.setBounds(0, 0, aTileSizePixels, aTileSizePixels);
        // Color.BLACK (0xFF000000) masked with 0x80000000 keeps alpha 0x80 and zero RGB, giving
        // half-transparent black.
        later.getPaint().setColor(Color.BLACK & 0x80000000);
        blackRect = later;
        mDebug = TAG;
    }

    public static TalneLioOverlaySource factory(final MapGroup base, final MapParameterDescriptor des, final Calendar valid, int frameId) {
        // confirm we have a valid mapping to a server

        String serverName = des.id();
        // A descriptor without an id cannot be mapped to a server and is rejected.
        if (serverName == null)
            throw new IllegalArgumentException();

        String url = des.getUrlParameter(valid);
        // Example: id "radar" and valid time 1000 ms give the name "radar/1000", so each valid
        // time gets its own source name.
        TalneLioOverlaySource later = new TalneLioOverlaySource(des.id() + "/" + valid.getTimeInMillis(), ResourceProxy.string.talnelio_sat,
                des.maps.get(0).minZoom(), des.maps.get(0).maxZoom(), 256, des.getExtension(),
                new String[]{url});

        // fromMap must be set before the zoom getters or hasPreAssemled are called, because each
        // of them dereferences it.
        later.fromMap = des;
        later.frameId = frameId;
        later.mDebug = TAG + " " + frameId;
        return later;
    }

    /**
     * @return descriptor that is the basis of this overlay
     */
    public MapParameterDescriptor getDescriptor() {
        return fromMap;
    }

    @Override
    public int getMaximumZoomLevel() {
        // The zoom limits are read again from the descriptor's first map on every call, not from
        // the values held by the superclass.
        return fromMap.maps.get(0).maxZoom();
    }

    @Override
    public int getMinimumZoomLevel() {
        return fromMap.maps.get(0).minZoom();
    }

    /** checks if tile is present; returns the black rectangle for tiles outside the map */
    @Override
    public Drawable hasPreAssemled(final MapTile key) {
        // null means the tile is inside the descriptor's coverage and loads normally.
        return fromMap.contains(key.getX(), key.getY(), key.getZoomLevel()) ? null : blackRect;
    }

    /**
     * gets load sequence ordinal
     */
    @Override
    public int ordinal() { return frameId; }
}
