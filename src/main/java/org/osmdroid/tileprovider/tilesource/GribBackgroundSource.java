/*
 * Reads GRIB background tiles whole from local files and wraps their bytes as BinaryDrawable
 * objects. Remote tiles are addressed as base URL, "/levelZ", four-digit X folder, then "tile_"
 * plus four-digit Y and the filename ending. The zoom range, ending and base URL come from the
 * base configuration in MapEngineConfig, and the tile size is fixed at 512.
 */
package org.osmdroid.tileprovider.tilesource;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.BinaryDrawable;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.util.MapEngineConfig;

public class GribBackgroundSource extends TalneLioTileSource {

	private GribBackgroundSource(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
			final String aImageFilenameEnding, final String[] aBaseUrl) {
		super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
		
	}
	
	public static final GribBackgroundSource factory(final MapEngineConfig config) {
		return new GribBackgroundSource("GRIB", null, config.getBaseConfiguration().minLevel, config.getBaseConfiguration().maxLevel, 
		    512, config.getBaseConfiguration().extension, new String[] { config.getBaseConfiguration().backgroundBaseURL });
	}

	@Override
	public Drawable getDrawable2(String path) throws LowMemoryException {
		try {
			// The whole file goes into one array sized from its length, so the drawable holds the
			// raw file bytes, not a decoded bitmap.
			RandomAccessFile f = new RandomAccessFile(path, "r");
			byte[] b = new byte[(int)f.length()];
			f.read(b);
			f.close();
			
			return new BinaryDrawable(b);
		} catch(IOException error) {
			error.printStackTrace();
		}
		
		// Reached when the file cannot be opened or read; the error is printed and no drawable is
		// returned.
		return null;
	}

	@Override
	public String getTileURLString(MapTile pTile) {
		// Example: zoom 3, x 7, y 12 gives base + "/level3/0007/tile_0012" + ending. Unlike the
		// other sources here, a "/" is added after the base URL.
		return getBaseUrl()+"/level"+pTile.getZoomLevel()+"/"+ 
			String.format(Locale.ENGLISH, "%04d",pTile.getX())+"/tile_"+
			String.format(Locale.ENGLISH, "%04d",pTile.getY()) + mImageFilenameEnding;
	}
}
