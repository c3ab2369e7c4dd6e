/*
 * Tile overlay that, while a tile is loading, shows the matching cut-out of one background image
 * spread over the whole map, or else a grid tile. Both constructors call prepareBackground, which
 * computes shiftValue and decodes the image. getLoadingTile then maps the tile's x, y and zoom to
 * a source rectangle in that image; if the image is missing, it builds a grid tile once and caches
 * it in mLoadingTile.
 */
package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.evveza.mapengine.R;

import microsoft.mappoint.TileSystem;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.util.ReferenceDrawable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Variation of the default tiles overlay that shows a cut-out of a background image while a tile is loading.
 */
public class TalneLioTilesOverlay extends TilesOverlay {

    private static final Logger logger = LoggerFactory
            .getLogger(TalneLioTilesOverlay.class);

    private Bitmap background;
    private Rect src;
    private Rect dest;
    /**
     * Base-2 log of the tile size, used to turn tile indices into pixel offsets; 256-pixel tiles
     * give 8.
     */
    private int shiftValue=0;

    /**
     * Constructs an Overlay that handles the drawing of map tiles.
     *
     * @param context
     * @param aTileProvider
     * @param pResourceProxy
     */
    public TalneLioTilesOverlay(final Context context,
                                  final MapTileProviderBase aTileProvider,
                                  final ResourceProxy pResourceProxy) {
        super(aTileProvider, pResourceProxy);
        prepareBackground(context);
    }

    /**
     * Constructs an Overlay that handles the drawing of map tiles.
     *
     * @param aTileProvider
     * @param context
     */
    public TalneLioTilesOverlay(final MapTileProviderBase aTileProvider,
                                  final Context context) {
        super(aTileProvider, context);
        prepareBackground(context);
    }

    /**
     * Decoding with inScaled off keeps the image at its pixel size, so the cut-outs match its real
     * width and height. Any exception or OutOfMemoryError is logged and leaves background null,
     * which sends getLoadingTile to the grid fallback.
     */
    private void prepareBackground(Context context) {
        // shiftValue becomes log2 of the tile size
        int tileSize = TileSystem.getTileSize();
        while (tileSize > 1) {
            tileSize >>= 1;
            shiftValue++;
        }
        try {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.mapengine_background, options);

            src = new Rect();
            dest = new Rect();

            int tileSizeToUse = TileSystem.getTileSize();
            if (mTileProvider.getTileSource() != null) {
                tileSizeToUse = mTileProvider.getTileSource().getTileSizePixels();
            }
            dest.right = tileSizeToUse - 1;
            dest.bottom = tileSizeToUse - 1;
        } catch (Exception ex) {
            logger.error("Exception " + ex.getMessage());
        } catch (OutOfMemoryError e) {
            logger.error("Can't load background ");
        }
    }

    @Override
    Drawable getLoadingTile(int pX, int pY, int pZoomLevel) {

        if (background != null) {
            try {

                // Tile x shifted left gives its pixel position on the map; multiplying by the
                // image width before dividing by the map size keeps integer precision. Example:
                // image width 1024, tile size 256, map size 1024 and pX 1 give left 256 and width
                // (1024<<8)/1024 = 256.
                src.left = (background.getWidth()*(pX<<shiftValue))/TileSystem.MapSizeX(pZoomLevel);
                src.top = (background.getHeight()*(pY<<shiftValue) )/ TileSystem.MapSizeY(pZoomLevel);
                src.right = src.left;
                src.bottom = src.top;
                src.right += (background.getWidth()<<shiftValue)/TileSystem.MapSizeX(pZoomLevel);
                src.bottom += (background.getHeight()<<shiftValue)/TileSystem.MapSizeY(pZoomLevel);

                return new ReferenceDrawable(background, src);
            } catch (OutOfMemoryError ex) {
                logger.error("OutOfMemoryError " + ex.getMessage());
            }
        }

        // The grid tile is built only once and only when a background color is set.
        if (mLoadingTile == null && mLoadingBackgroundColor != 0) {
            try {

                int tileSizeToUse = 256;
                if (mTileProvider.getTileSource() != null) {
                    tileSizeToUse = mTileProvider.getTileSource().getTileSizePixels();
                }

                final Bitmap bitmap = Bitmap.createBitmap(tileSizeToUse, tileSizeToUse,
                        Bitmap.Config.RGB_565);
                final Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(mLoadingBackgroundColor);
                if (loadingPaint == null)
                    loadingPaint = new Paint();
                loadingPaint.setColor(mLoadingLineColor);
                loadingPaint.setStrokeWidth(0);
                // Grid spacing is an eighth of the tile, so a 256-pixel tile gets lines every 32
                // pixels in each direction.
                int step = tileSizeToUse >> 3;
                for (int ii = 0; ii < tileSizeToUse; ii += step) {
                    canvas.drawLine(0, ii, tileSizeToUse, ii, loadingPaint);
                    canvas.drawLine(ii, 0, ii, tileSizeToUse, loadingPaint);
                }
                mLoadingTile = new BitmapDrawable(bitmap);
            } catch (OutOfMemoryError e) {
                logger.error("OutOfMemoryError getting loading tile");
                // After an OutOfMemoryError it logs, requests garbage collection and returns
                // mLoadingTile, which may still be null.
                System.gc();
            }
        }

        return mLoadingTile;
    }

}
