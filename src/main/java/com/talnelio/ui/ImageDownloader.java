/*
 * Loads an image from a URL into an ImageView. It reads first from a flat-file cache in the app's
 * cache directory; otherwise a new background thread downloads the image, notifies an optional
 * Observer, posts the drawable to the UI thread and saves the bitmap to the cache.
 * downloadImageAndSet creates one instance per request and holds the view weakly, and while the
 * download runs the view shows a transparent DownloadedDrawable that points back at that instance.
 * updateView replaces the view's drawable only if that placeholder still belongs to the same
 * instance, so a view reused for another URL keeps its newer image. filenameFromUrl gives the
 * cache name used for both reading and saving.
 */
package com.talnelio.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;
import java.util.Observer;

public class ImageDownloader extends Observable {
    static final String TAG = ImageDownloader.class.getName();
    // Maximum time to wait for a server's response
    private static final int TIMEOUT = 4000;
    /**
     * Gates extra logging; some error paths log only when this is set.
     */
    private static boolean DEBUG = false;

    // UI thread
    private Activity activity;
    /**
     * Set only on the download path; null marks a cache hit, which lets updateView apply the
     * drawable without checking for the placeholder.
     */
    private Thread mThread;
    // UI resource to update
    private WeakReference<ImageView> mViewReference;
    private String mFilename;
    private String mUrl;

    //use static methods
    private ImageDownloader() {
    }

    /**
     * @return The bitmap resulting from http request or null
     */
    protected static Bitmap downloadImage(final String urlString) {
        // Connect and read each time out after TIMEOUT ms. A malformed URL, an I/O failure or
        // running out of memory while decoding is logged and gives null, as does a stream that
        // BitmapFactory can't decode.
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            is = connection.getInputStream();
            if (null != is) {
                bitmap = BitmapFactory.decodeStream(is);
            }

        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError " + e.getMessage());
        } finally {
            // Once opened, the stream is closed on every path; a failure to close is only logged
            // and does not change the returned bitmap.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    if (DEBUG)
                        e.printStackTrace();
                    Log.e(TAG, "FAILURE IOException " + e.getMessage());
                }
            }
        }
        return bitmap;
    }


    /**
     * So far only a very basic cache as flat file
     *
     * @param observer Listen to download finished to do something with the loaded bitmap
     * @param view     The view to update once image is fully loaded (if the same view is reused, then the
     *                 drawable is updated immediately)
     */
    static public ImageDownloader downloadImageAndSet(final Activity activity,
                                                      final String downloadUrl, final Observer observer,
                                                      final ImageView view) {

        // A fresh instance is made on every call, even when an existing task is returned below.
        final ImageDownloader instance = new ImageDownloader();
        instance.mFilename = filenameFromUrl(downloadUrl);
        instance.mViewReference = new WeakReference<ImageView>(view);
        instance.mUrl = downloadUrl;
        instance.activity = activity;


        // If the view already shows a placeholder, its task is returned for the same URL, so a
        // repeated request starts no second thread; for a different URL that task is interrupted.
        // The weak reference may already be cleared, and then nothing is reused.
        if (view.getDrawable() instanceof ImageDownloader.DownloadedDrawable) {
            ImageDownloader.DownloadedDrawable downloadedDrawable = (ImageDownloader.DownloadedDrawable) view.getDrawable();

            if (downloadedDrawable.getBitmapDownloaderTask() != null) {
                if (downloadedDrawable.getBitmapDownloaderTask().mUrl.equals(downloadUrl))
                    return downloadedDrawable.getBitmapDownloaderTask();
                else {
                    (downloadedDrawable.getBitmapDownloaderTask()).cancelDownload();
                }
            }
        }
        //first check in cache
        String filename = filenameFromUrl(downloadUrl);
        // The name comes from filenameFromUrl, which is the same name saveBitmap writes under.
        final File sdCard = activity.getApplicationContext().getCacheDir();
        File file = new File(sdCard.getAbsolutePath(), filename);
        try {
            FileInputStream fis = new FileInputStream(file);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(fis);
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            // On a cache hit the observer and view are updated at once and null is returned, since
            // no task runs. A file that exists but doesn't decode falls through to a download.
            if (bitmap != null) {
                if (observer != null) {
                    observer.update(instance, bitmap);
                }

                instance.updateView(new BitmapDrawable(activity.getResources(), bitmap));
                return null;
            }
        } catch (FileNotFoundException e) {
            if (DEBUG)
                Log.i(TAG, "Missing cache " + file.getAbsolutePath());
        } catch (OutOfMemoryError e) {
            // Running out of memory on the cached file ends the call without starting a download.
            if (DEBUG)
                Log.e(TAG, "OutOfMemoryError" + downloadUrl);
            return null;
        }

        //download the resource
        Runnable runnable = new Runnable() {

            public void run() {
                // Runs on the worker thread, so the observer is called from that thread rather
                // than the UI thread, and it gets null when the download failed. The bitmap is
                // saved only after the view update has been posted.
                Bitmap bitmap = downloadImage(downloadUrl);
                if (observer != null)
                    observer.update(instance, bitmap);
                instance.updateView(new BitmapDrawable(activity.getResources(), bitmap));
                saveBitmap(activity, downloadUrl, bitmap);
            }
        };

        try {
            instance.mThread = new Thread(runnable);
            // The placeholder must be set before the thread starts, so that updateView finds this
            // instance on the view when the download ends.
            view.setImageDrawable(new DownloadedDrawable(instance, null));
            instance.mThread.start();
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }
        return instance;
    }

    /**
     * @return The filename part from an url string, after the hash of its path
     */
    public static String filenameFromUrl(final String url) {
        String filename = url;
        int index = url.lastIndexOf('/');
        if (index != -1)
            filename = Integer.toHexString(url.substring(0, index).hashCode()) + "_" + url.substring(index + 1);
        index = filename.lastIndexOf('?');
        // Remove "?version=xxx" if any
        if (index >= 1)
            filename = filename.substring(0, index);

        return filename;
    }

    /**
     * Stores the bitmap in the cache directory under the filename taken from the url.
     */
    protected static void saveBitmap(final Context context, final String url, final Bitmap bitmap) {
        if (bitmap != null) {
            try {
                // This is the same path downloadImageAndSet reads from, so a later call for this
                // URL finds the file there.
                String path = context.getApplicationContext().getCacheDir().getAbsolutePath() + File.separatorChar + filenameFromUrl(url);
                FileOutputStream out = new FileOutputStream(path);

                // Any path containing .jpg is written as JPEG at quality 90, and every other name
                // as lossless PNG. A null bitmap writes nothing.
                if (path.contains(".jpg"))
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                else
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                if (DEBUG)
                    Log.v(TAG, "save() OK " + path);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "save() FAILURE " + e.getMessage());
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "save() FAILURE " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "save() IOException " + e.getMessage());
            }
        }
    }

    // Avoid updating the wrong view
    public static class DownloadedDrawable extends ColorDrawable {
        /**
         * Held weakly so the placeholder doesn't keep a task alive; getBitmapDownloaderTask can
         * then return null.
         */
        private final WeakReference<ImageDownloader> mBitmapDownloaderTaskReference;

        public DownloadedDrawable(ImageDownloader bitmapDownloaderTask, ColorDrawable empty) {
            super(Color.TRANSPARENT);
            mBitmapDownloaderTaskReference = new WeakReference<ImageDownloader>(bitmapDownloaderTask);
        }

        public ImageDownloader getBitmapDownloaderTask() {
            return mBitmapDownloaderTaskReference.get();
        }
    }

    /**
     * Posts to the UI thread through the stored activity and checks the view again there, since it
     * may be collected or reassigned between posting and running. The drawable is set when no
     * thread was used (cache hit) or when the view still holds this instance's placeholder.
     */
    private void updateView(final Drawable drawable) {
        if (getView() != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ImageView view = getView();
                    if (DEBUG)
                        Log.v(TAG, "updateView " + view + " drawable " + drawable);
                    if (view != null && (mThread == null
                            || (view.getDrawable() instanceof DownloadedDrawable
                            && ((DownloadedDrawable) view.getDrawable()).getBitmapDownloaderTask() == ImageDownloader.this)))
                        view.setImageDrawable(drawable);
                }
            });
        } else {
            if (DEBUG)
                Log.e(TAG, "NO VIEW TO UPDATE !");
        }
    }

    /**
     * Only interrupts the worker thread; an instance that came from a cache hit has none, so
     * nothing happens.
     */
    public void cancelDownload() {
        if (mThread != null) {
            if (DEBUG)
                Log.v(TAG, "cancel() download - " + mFilename);
            mThread.interrupt();
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public ImageView getView() {
        // Null once the view has been garbage collected.
        return mViewReference == null ? null : mViewReference.get();
    }
}
