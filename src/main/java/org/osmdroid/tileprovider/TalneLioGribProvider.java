package org.osmdroid.tileprovider;

import android.content.Context;

import org.osmdroid.tileprovider.tilesource.ITileSource;

public class TalneLioGribProvider extends MapTileProviderBasic {


    public TalneLioGribProvider(final Context pContext, final ITileSource pTileSource) {
        super(pContext, pTileSource);
    }

    /**
     * Tile at zoom 0 with the given x and y; returns the raw bytes rather than a drawable.
     */
    public byte[] getMapTileData(int pX, int pY) {
        MapTile tile = new MapTile(pX, pY, 0);
        return getMapTileData(tile);

    }

}
