package org.osmdroid.tileprovider;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.osmdroid.c.c.TileSource;
import org.osmdroid.tileprovider.modules.CachingTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Provider of raw tile data (GRIB files, world-map tiles) from an org.osmdroid.c.c source: tiles are
 * loaded in the background from the cache folder or the network, and the handler set with
 * setTileRequestCompleteHandler gets MapTile.MAPTILE_SUCCESS_ID or MAPTILE_FAIL_ID per tile.
 */
public class TalneLioGribProvider extends MapTileProviderArray {


    public TalneLioGribProvider(final Context pContext, final ITileSource pTileSource) {
        super(pTileSource, null, new MapTileModuleProviderBase[]{new CachingTileDownloader(pTileSource)});
    }

    @Override
    public TileSource getTileSource() {
        return (TileSource) super.getTileSource();
    }

    /**
     * Raw bytes of the tile, or null while it is not loaded yet: a load is then started.
     */
    public byte[] getMapTileData(MapTile pTile) {
        Drawable tile = getMapTile(pTile);
        return tile instanceof BinaryDrawable ? ((BinaryDrawable) tile).getData() : null;
    }

    /**
     * Tile with zoom level pX (the pressure level), x = pY (the time index) and y = 0; returns the raw
     * bytes rather than a drawable.
     */
    public byte[] getMapTileData(int pX, int pY) {
        MapTile tile = new MapTile(pX, pY, 0);
        return getMapTileData(tile);

    }

}
