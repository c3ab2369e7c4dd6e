/*
 * Loads packaged assets, mostly from the "mes/" folder, either as raw bytes or as pixel textures
 * whose red and blue channels are swapped from Android ARGB order into ABGR. LoadTextureFromFile
 * decodes the asset into a bitmap, LoadTextureFromBitmap copies and reorders its pixels into a
 * Texture, and the bitmap is recycled afterwards. Failures are logged or swallowed and reach
 * callers as null.
 */
package com.evveza.meteoearthbase.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TextureUtils {

    public static final String TAG = "TextureUtils";

    private static byte[] LoadRawFileFromAsset(Context context, String filename) {
        byte[] ret = null;
        try {
            InputStream assets = context.getAssets().open(filename);
            ByteArrayOutputStream bs = new ByteArrayOutputStream();

            // The file descriptor is opened only to size the read buffer to the asset length;
            // openFd throws for assets stored compressed, and the method then returns null, while
            // an unknown length (-1) falls back to 16384 bytes.
            AssetFileDescriptor afd = context.getAssets().openFd(filename);
            int length = (int) afd.getLength();
            if (length ==-1) length = 16384;
            byte[] buffer = new byte[length];
            afd.close();

            int size;
            do {
                size = assets.read(buffer);
                if (size > 0)
                    bs.write(buffer, 0, size);
            } while (size == buffer.length);
            assets.close();
            ret = bs.toByteArray();
        }
        catch ( IOException e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
        return ret;


    }

    public static byte[] LoadRawFileFromAssetBase(Context context, String baseFilename) {
        return LoadRawFileFromAsset (context, "mes/"+baseFilename);
    }

    public static Texture LoadTextureFromBitmap(Bitmap bitmapTex) {
        int width = bitmapTex.getWidth();
        int height = bitmapTex.getHeight();
        Texture ret = null;
        // The int array needs 4 bytes per pixel; running out of memory returns null instead of
        // throwing.
        try {
            int pixels[] = new int[width * height];
            bitmapTex.getPixels(pixels, 0, width, 0,0, width, height);

            // Swaps bits 0-7 with bits 16-23 and keeps alpha and green: 0xFF112233 becomes
            // 0x00330000 | 0x00000011 | 0xFF002200 = 0xFF332211.
            for (int i = 0; i<pixels.length; i++) {
            	int color = pixels[i];
            	// convert Android ARGB to ABGR for texture 

            	pixels[i] = (color & 0x000000FF) << 16 |
            			    (color & 0x00FF0000) >>> 16 |
            			    (color & 0xFF00FF00);

            }
            ret = new Texture (width, height, pixels);
        }
        catch (OutOfMemoryError e) {
            // fall through
        }
        return ret;
    }

    public static Texture LoadTextureFromFile(Context context, String filename) {
        InputStream is = null;
        try {
            is = context.getAssets().open("mes/" + filename);
        }
        catch (IOException e){
            Log.e(TAG, e.getClass().getSimpleName(), e);
            return null;
        }
        BitmapFactory.Options  opts = new BitmapFactory.Options ();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmapTex = BitmapFactory.decodeStream(is, null, opts);

        Texture ret = LoadTextureFromBitmap(bitmapTex);
        // The Texture is built from the separate pixel array, so the bitmap can be recycled right
        // after conversion.
        bitmapTex.recycle();

        return ret;
    }

}
