/*
 * Abstract base for tile sources. It holds the name, zoom range, tile size and file ending, and
 * maps a tile to a relative path. It decodes tile images from a file, a byte array or a stream
 * into ExpirableBitmapDrawables. When a BitmapPool has been set and the API level is 11 or higher,
 * a pooled bitmap is reused through fresh decode options; otherwise the shared decodeOptions field
 * is used. The byte and stream paths also borrow the pool's scratch buffer and release it in a
 * finally block. Each instance takes its ordinal from a static counter as it is built.
 */
package org.osmdroid.c.c;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

@SuppressLint("NewApi")
public abstract class BitmapTileSourceBase implements org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants, TileSource {
    private final org.osmdroid.ResourceProxy.string sourceType;

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(BitmapTileSourceBase.class);
    /**
     * Read and incremented in the constructor, so the first instance built gets ordinal 0, the
     * next 1, and so on.
     */
    private static int instanceCount = 0;

    private final int index;
    protected final String mName;
    private final int aMinZoomLevel;
    private final int aMaxZoomLevel;
    private final int mTileSizePixels;
    protected final String extension;
    private Calendar calendar;
    private String cachePath;
    private long dataSize;
    /**
     * Shared by every decode on the fallback path of this instance; inMutable is set so the
     * results qualify for BitmapPool.addBitmap.
     */
    protected final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    protected Random random;
    /**
     * Stays null until setBitmapPool is called; while null, every decode allocates a new bitmap
     * and passes no scratch buffer.
     */
    private BitmapPool bitmapPool;
    public String tag;

    @SuppressLint("NewApi")
    public BitmapTileSourceBase(final String aName, final org.osmdroid.ResourceProxy.string srcType, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding) {
        this.sourceType = srcType;
        index = instanceCount++;
        this.mName = aName;
        this.aMinZoomLevel = aZoomMinLevel;
        this.aMaxZoomLevel = aZoomMaxLevel;
        this.mTileSizePixels = aTileSizePixels;
        this.extension = aImageFilenameEnding;
        if (Build.VERSION.SDK_INT >= 11)
            decodeOptions.inMutable = true;
        if (Build.VERSION.SDK_INT >= 10)
            decodeOptions.inPreferQualityOverSpeed = false;
        // A sample size of 1 decodes tiles at full resolution.
        decodeOptions.inSampleSize = 1;

        bitmapPool = null;
    }

    // Suffix encoding the parity of the tile's x and y coordinates.
    public static String getParitySuffix(int x, int y) {
        // x=5, y=2 gives "_1"; x=4, y=7 gives "_2"; x=3, y=9 gives "_3". Because & 1 reads the low
        // bit in two's complement, negative odd values also count as odd.
        return (x & 1) == 1 ? ((y & 1) == 1 ? "_3" : "_1") : ((y & 1) == 1 ? "_2" : "_0");
    }

    public String getBaseName() {
        return this.mName;
    }

    @Override
    public String getCachePath() {
        // Without an explicit cache path, falls back to the directory given by TILE_PATH_BASE.
        return this.cachePath != null ? this.cachePath : TILE_PATH_BASE.getAbsolutePath();
    }

    public String getExtension() {
        return this.extension;
    }

    @Override
    public int getTileSizePixels() {
        return this.mTileSizePixels;
    }

    @Override
    public Calendar getCalendar() {
        return this.calendar;
    }

    Random getRandom() {
        if (random == null) {
            random = new Random();
        }
        return random;
    }

    @Override
    public long getDataSize() {
        return this.dataSize;
    }

    @Override
    public int getMinimumZoomLevel() {
        return this.aMinZoomLevel;
    }

    @Override
    public int getMaximumZoomLevel() {
        return this.aMaxZoomLevel;
    }

    public void setBitmapPool(BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    @Override
    public String getTilePath(final org.osmdroid.tileprovider.MapTile tile) {
        int x, y;
        // The arithmetic shift halves each coordinate, so a 2×2 block of tiles shares one
        // directory and file stem and is told apart only by the parity suffix.
        x = tile.getX() >> 1;
        y = tile.getY() >> 1;
        // Example: name "Foo", zoom 3, x=5, y=2, ending ".png" gives x=2, y=1 and the path
        // "Foo/3/2/1_1.png".
        return this.getBaseName() + "/" + tile.getZoomLevel() + "/" + x + "/" + y + BitmapTileSourceBase.getParitySuffix(tile.getX(), tile.getY()) + this.getExtension();
    }

    @Override
    public Drawable getDrawableFromFile(final String pImgPath) throws TileLoadException {
        try {
            Bitmap recycle = bitmapPool != null ? bitmapPool.getBitmap() : null;
            if (recycle != null && Build.VERSION.SDK_INT >= 11) {
                // New options are built on each call, so the shared decodeOptions never refers to
                // a pooled bitmap.
                BitmapFactory.Options optsg = new BitmapFactory.Options();
                optsg.inBitmap = recycle;
                optsg.inMutable = true;
                optsg.inSampleSize = 1;
                optsg.inPreferQualityOverSpeed = false;

                // Unlike the other branch, the file is not deleted when decoding fails.
                Bitmap bitmap = BitmapFactory.decodeFile(pImgPath, optsg);
                if (bitmap != null)
                    return new org.osmdroid.tileprovider.ExpirableBitmapDrawable(bitmap);
            } else {
                if (Build.VERSION.SDK_INT >= 11)
                    this.decodeOptions.inMutable = true;
                Bitmap bitmap = BitmapFactory.decodeFile(pImgPath, decodeOptions);
                if (bitmap != null) {
                    return new org.osmdroid.tileprovider.ExpirableBitmapDrawable(bitmap);
                } else {
                    // if we couldn't load it, it's corrupt and should be removed
                    final File f = new File(pImgPath);
                    if (!f.delete())
                        LOG.error("Error deleting invalid file: " + pImgPath);
                }
            }
            // Reached when decoding gives null on either path.
            return null;
        } catch (final OutOfMemoryError e) {
            LOG.error("OutOfMemoryError loading bitmap: " + pImgPath);
            // OutOfMemoryError becomes a checked TileLoadException; getDrawable(String) turns that
            // into null.
            throw new TileLoadException(e);
        }
    }

    public void addDataSize(final int n) {
        // Adds the int to a long running total.
        this.dataSize += n;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    @Override
    public String name() {
        return this.mName;
    }

    @Override
    public Drawable getDrawableFromBytes(final byte[] pBytes) throws TileLoadException {
        // Null or empty input returns before the pool is touched, so no scratch buffer is locked.
        if (pBytes == null || pBytes.length == 0) {
            Log.e("BitmapTileSourceBase", "BitmapTileSource.getDrawable2() no DATA!!");
            return null;
        }
        try {
            Bitmap recycle;
            if (bitmapPool != null) {
                recycle = bitmapPool.getBitmap();
            } else {
                Log.e("THIS ", "NO BITMAP PROVIDER !");
                recycle = null;
            }
            if (recycle != null && Build.VERSION.SDK_INT >= 11) {
                BitmapFactory.Options optsg = new BitmapFactory.Options();
                optsg.inBitmap = recycle;
                optsg.inMutable = true;
                optsg.inSampleSize = 1;
                if (bitmapPool != null)
                    optsg.inTempStorage = bitmapPool.acquireTempStorage();
                optsg.inPreferQualityOverSpeed = false;
                Bitmap bm = BitmapFactory.decodeByteArray(pBytes, 0, pBytes.length, optsg);
                return bm != null ? new org.osmdroid.tileprovider.ExpirableBitmapDrawable(bm) : null;
            }

            if (Build.VERSION.SDK_INT >= 11)
                decodeOptions.inBitmap = null;

            if (Build.VERSION.SDK_INT >= 11)
                this.decodeOptions.inMutable = true;

            // When a pool exists, this locks the scratch buffer; the unlock in finally runs under
            // the same condition, on returns and on errors alike.
            this.decodeOptions.inTempStorage = (bitmapPool != null ? bitmapPool.acquireTempStorage() : null);

            final Bitmap bitmap = BitmapFactory.decodeByteArray(pBytes, 0, pBytes.length, decodeOptions);
            if (bitmap != null) {
                return new org.osmdroid.tileprovider.ExpirableBitmapDrawable(bitmap);
            }
        } catch (final OutOfMemoryError e) {
            throw new TileLoadException(e);
        } finally {
            if (bitmapPool != null)
                this.bitmapPool.releaseTempStorage();
        }
        return null;
    }

    @Override
    public int ordinal() {
        // Gives the construction index assigned from instanceCount.
        return this.index;
    }

    // ITileSource members, answered through this class's own API.
    @Override
    public String localizedName(org.osmdroid.ResourceProxy proxy) {
        return this.mName;
    }

    @Override
    public String getTileRelativeFilenameString(final org.osmdroid.tileprovider.MapTile tile) {
        return getTilePath(tile);
    }

    // A tile that cannot be decoded for lack of memory gives null.
    @Override
    public Drawable getDrawable(final String aFilePath) {
        try {
            return getDrawableFromFile(aFilePath);
        } catch (TileLoadException e) {
            return null;
        }
    }

    @Override
    public Drawable getDrawable(final InputStream aTileInputStream) {
        try {
            return getDrawableFromStream(aTileInputStream);
        } catch (TileLoadException e) {
            return null;
        }
    }

    /**
     * Same two paths as getDrawableFromBytes, including the paired buffer lock. The stream is read
     * here but never closed, so the caller keeps ownership of it.
     */
    public Drawable getDrawableFromStream(InputStream fileInputStream) throws TileLoadException {
        try {
            Bitmap recycle = bitmapPool != null ? bitmapPool.getBitmap() : null;

            if (recycle != null && Build.VERSION.SDK_INT >= 11) {
                BitmapFactory.Options optsg = new BitmapFactory.Options();
                optsg.inBitmap = bitmapPool != null ? bitmapPool.getBitmap() : null;
                optsg.inMutable = true;
                optsg.inSampleSize = 1;
                optsg.inPreferQualityOverSpeed = false;
                optsg.inTempStorage = (bitmapPool != null ? bitmapPool.acquireTempStorage() : null);
                Bitmap btmp = BitmapFactory.decodeStream(fileInputStream, null, optsg);
                return btmp != null ? new org.osmdroid.tileprovider.ExpirableBitmapDrawable(btmp) : null;
            } else {
                if (Build.VERSION.SDK_INT >= 11)
                    this.decodeOptions.inBitmap = null;
                if (Build.VERSION.SDK_INT >= 11)
                    this.decodeOptions.inMutable = true;
                this.decodeOptions.inTempStorage = (bitmapPool != null ? bitmapPool.acquireTempStorage() : null);
                Bitmap btmp = BitmapFactory.decodeStream(fileInputStream, null, this.decodeOptions);
                if (btmp != null)
                    return new org.osmdroid.tileprovider.ExpirableBitmapDrawable(btmp);
                else
                    Log.e("BitmapTileSourceBase", "ERROR! BitmapFactory.decodeStream");
            }
        } catch (OutOfMemoryError eoo) {
            throw new TileLoadException(eoo);
        } finally {
            if (bitmapPool != null)
                this.bitmapPool.releaseTempStorage();
        }
        return null;
    }

    /**
     * Checked wrapper for an OutOfMemoryError thrown during decoding.
     */
    public static final class TileLoadException extends Exception {

        private static final long serialVersionUID = 6589651776558157022L;

        public TileLoadException(Throwable pEx) {
            super(pEx);
        }
    }
}
