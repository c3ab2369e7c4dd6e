/*
 * Loads a remote image for an Observer, first trying a copy in the app cache directory and
 * otherwise downloading it on a new thread, then writing the result back to that cache.
 * downloadImageAndSet builds an instance holding the cache file name, the URL and a weak reference
 * to the view, and passes that instance with the bitmap to observer.update so the observer can
 * tell which request a result belongs to. The read and save paths both derive the cache name
 * through filenameFromUrl, so they meet on the same file only while that mapping stays unchanged.
 * cancel interrupts the worker thread that the download path starts.
 */
package com.evveza.meteoearth.preferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.mg.framework.talnelio.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

/**
 * This class downloads a image from a url, and then calls
 * the update method of an Observer.
 *
 */
public class ImageDownloader extends Observable {
    final static String TAG = "ImageDownloader";

    /**
     * Opens the URL stream and decodes it. A malformed URL, an I/O failure or running out of
     * memory while decoding is logged and yields null, and the stream is closed whenever it was
     * opened.
     */
    public static Bitmap downloadImage(String url) {

        Bitmap bitmap = null;
        InputStream input = null;
        try {
            input = new URL(url).openStream();
            // Decode Bitmap
            if (input != null) {
                bitmap = BitmapFactory.decodeStream(input);
            }
        } catch (MalformedURLException e) {
            LogUtil.logError(TAG, "FAILURE downloadImage " + e.getMessage());
        } catch (IOException e) {
            LogUtil.logError(TAG, "FAILURE downloadImage " + e.getMessage());
        } catch (OutOfMemoryError e) {
            LogUtil.logError(TAG, "FAILURE OutOfMemoryError " + e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public static String filenameFromUrl(String url) {

        String filename = url;
        // get the part after the last slash, after the hash of the path before it
        int lastSlashIndex = filename.lastIndexOf('/');

        if (lastSlashIndex != -1) {
            filename = Integer.toHexString(filename.substring(0, lastSlashIndex).hashCode()) + "_" + filename.substring(lastSlashIndex + 1);
        }

        // just a fail safe, lets get rid of the ? and stuff after the last "?"
        // also raise assumption that url will have more then
        // 1 chr before the ?
        int questionIndex = filename.lastIndexOf('?');
        // Requiring an index of at least 1 leaves a name that starts with '?' untouched rather
        // than reducing it to an empty string.
        if (questionIndex >= 1) {
            filename = filename.substring(0, questionIndex);
        }

        return filename;
    }

    /**
     * Returns null if observer is null, if a cached copy was delivered at once, or if reading the
     * cache ran out of memory; otherwise returns the instance whose thread is downloading. A cache
     * hit calls update on the caller's thread, a download calls it on the worker thread.
     */
    public static ImageDownloader downloadImageAndSet(Context context, String url, final Observer observer, View view) {
        ImageDownloader imageDownloader = null;
        if (observer != null) {
            imageDownloader = new ImageDownloader();
            imageDownloader.filename = filenameFromUrl(url);
            imageDownloader.viewReference = new WeakReference<>(view);
            imageDownloader.url = url;


            String filename = ImageDownloader.filenameFromUrl(url);
            final String downloadUrl = url;
            final Context finalContext = context;

            File f = new File(context.getApplicationContext().getCacheDir().getAbsolutePath(), filename);
            // A missing cache file throws FileNotFoundException, which is swallowed so control
            // falls through to the download.
            try {
                FileInputStream fis = new FileInputStream(f);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(fis);
                    // The cached copy is used only for an ImageView; for any other view the file
                    // is ignored and fetched again.
                    if(bitmap != null && view instanceof ImageView){
                        observer.update(imageDownloader, bitmap);
                        return null;
                    }
                } catch(OutOfMemoryError e) {
                    LogUtil.logError(TAG, "OutOfMemoryError" + url);
                    return null;
                } finally {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
            }

            LogUtil.logVerbose(TAG, "url " + url);

            final ImageDownloader finalDownloader = imageDownloader;
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    Bitmap downloadedBitmap = ImageDownloader.downloadImage(downloadUrl);
                    // update runs even when the download returned null; save then does nothing for
                    // that null bitmap.
                    observer.update(finalDownloader, downloadedBitmap);
                    finalDownloader.save(finalContext, downloadUrl, downloadedBitmap);
                }

            };

            imageDownloader.t1 = new Thread(r);
            imageDownloader.t1.start();
        }

        return imageDownloader;
    }

    /**
     * Holds its downloader only weakly, so a drawable kept by a view does not keep the downloader
     * alive; the getter returns null once it is collected.
     */
    public static class DownloadedDrawable extends BitmapDrawable {
        private final WeakReference<ImageDownloader> bitmapDownloaderTaskReference;

        public DownloadedDrawable(ImageDownloader bitmapDownloader, Bitmap bitmap) {
            super(bitmap);
            bitmapDownloaderTaskReference = new WeakReference<ImageDownloader>(bitmapDownloader);
        }

        public ImageDownloader getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    Thread t1;
    String filename;
    String url;
    private WeakReference<View> viewReference;

    public void cancel() {
        if (t1 != null) {
            LogUtil.logVerbose(TAG, "cancel() download - " + filename);
            t1.interrupt();
        }
    }

    public String getFilename() {
        // Gives an empty string instead of null when no file name was set.
        return filename == null ? "" : filename;
    }

    public String getUrl() {
        return url;
    }

    public View getView() {
        return viewReference == null ? null : viewReference.get();
    }

    /**
     * Chooses JPEG at quality 90 when the path contains ".jpg" anywhere, otherwise PNG; PNG is
     * lossless, so its quality value of 100 has no effect. Any exception is logged and the stream
     * is still closed. Synchronization is per instance, and each request has its own.
     */
    public synchronized void save(final Context context, String url, Bitmap bitmap) {

        if (bitmap != null) {
            FileOutputStream fos = null;
            try {
                String filepath = context.getApplicationContext().getCacheDir().getAbsolutePath() + File.separatorChar + filenameFromUrl(url);
                fos = new FileOutputStream(filepath);
                if (filepath.contains(".jpg")) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }

                LogUtil.logVerbose(TAG, "ImageDownloader.save() OK " + (filenameFromUrl(url)));

            } catch (Exception e) {
                LogUtil.logError(TAG, "ImageDownloader.save() FAILURE " + (filenameFromUrl(url)));
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
