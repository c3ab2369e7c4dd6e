/*
 * Receives raw downloaded tile bytes to store; returns whether they were accepted.
 */
package org.osmdroid.cache;

import org.osmdroid.tiles.Tile;
import org.osmdroid.tiles.source.TileSource;

/**
 * Download data saver
 */
public interface TileSaver {

    boolean save2(TileSource jpgMapSource, Tile jpgMapTile, byte[] data);
}
