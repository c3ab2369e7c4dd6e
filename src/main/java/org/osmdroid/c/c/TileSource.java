package org.osmdroid.c.c;

import android.graphics.drawable.Drawable;

import java.util.Calendar;

/**
 * An {@link TileSource} is a interface to load rendered tiles from arbitrary sources. It extends
 * osmdroid's ITileSource, so the osmdroid tile providers accept it.
 */
public interface TileSource extends org.osmdroid.tileprovider.tilesource.ITileSource {

    /**
     * Directory under which tiles of this source are cached.
     */
    public String getCachePath();

    public int getTileSizePixels();

    public Calendar getCalendar();

    long getDataSize();

    public int getMinimumZoomLevel();

    public int getMaximumZoomLevel();

    /**
     * Relative path of a tile inside the cache.
     */
    public String getTilePath(final org.osmdroid.tileprovider.MapTile pTile);

    /**
     * May return null when the source has nothing to draw for the tile.
     */
    public Drawable getDrawable(final org.osmdroid.tileprovider.MapTile pTile);

    public Drawable getDrawableFromFile(final String pImgPath) throws BitmapTileSourceBase.TileLoadException;

    public String name();

    public Drawable getDrawableFromBytes(byte[] source) throws BitmapTileSourceBase.TileLoadException;

    /**
     * Gets the global ordinal of this {@link TileSource} as provided by the implementing class.
     */
    public int ordinal();
}
