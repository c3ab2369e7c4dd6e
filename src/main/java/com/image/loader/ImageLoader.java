/*
 * Loads an image from a URL into an ImageView, trying a copy in the app cache directory before
 * downloading on a new thread. load first reuses or cancels the loader already attached to the
 * view through its AsyncDrawable placeholder. It then decodes the cached file if one exists, and
 * otherwise starts a worker that downloads the bitmap, reports it to the observer, shows it and
 * caches it. Results reach the view through setDrawable, which posts to the UI thread and drops
 * them once the view or activity is gone or the loader is cancelled.
 */
package com.image.loader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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

public class ImageLoader extends Observable {

  private static final String TAG = ImageLoader.class.getName();
  private String fileName;
  private String mUrl;

  private ImageLoader() {
  }

  public static ImageLoader load(final Activity activity, final String url, final Observer observer,
                                 final ImageView view) {
    final ImageLoader loader = new ImageLoader();
    loader.fileName = toFileName(url);
    loader.viewRef = new WeakReference<>(view);
    loader.mUrl = url;
    loader.activityRef = new WeakReference<>(activity);

    // check if view is already expecting a drawable from this url, otherwise cancel current thread
    if (view.getDrawable() instanceof AsyncDrawable) {
      final AsyncDrawable oldDrawable = (AsyncDrawable) view.getDrawable();
      if (oldDrawable.getLoader() != null) {
        // A second request for the same URL on the same view returns the running loader instead of
        // starting another download.
        if (oldDrawable.getLoader().mUrl.equals(url)) {
          return oldDrawable.getLoader();
        } else {
          oldDrawable.getLoader().cancel();
        }
      }
    }


    // check if image has been cached, if so render it and return
    final String fileName = toFileName(url);
    final File cachedImage = new File(activity.getApplicationContext().getCacheDir()
        .getAbsolutePath(), fileName);
    try {
      final InputStream inputStream = new FileInputStream(cachedImage);
      final Bitmap bitmapFromCache;
      try {
        bitmapFromCache = BitmapFactory.decodeStream(inputStream);
      } finally {
        try {
          inputStream.close();
        } catch (final IOException ignored) {
        }
      }
      if (bitmapFromCache != null) {
        if (observer != null) {
          observer.update(loader, bitmapFromCache);
        }
        loader.setDrawable(new BitmapDrawable(activity.getResources(), bitmapFromCache));
        // A cache hit returns null instead of a loader, and so does an out-of-memory error while
        // decoding.
        return null;
      }
    } catch (final FileNotFoundException e) {
    } catch (final OutOfMemoryError e) {
      return null;
    }
    final Runnable runnable = new Runnable() {
      public void run
          () {
        try {

          // we were unable to retrieve from cache, so download the
          // image
          final Bitmap downloadedBitmap = download(url);

          if (observer != null) {
            // The observer is called even when the download failed, with a null bitmap.
            observer.update(loader, downloadedBitmap);
          }

          // set the given drawable
          if (downloadedBitmap != null) {
            loader.setDrawable(new BitmapDrawable(activity.getResources(),
                downloadedBitmap));
            // cache the newly downloaded image
            save(activity.getApplicationContext(), url, downloadedBitmap);
          }
        } catch (final OutOfMemoryError e) {
        }
      }
    };
    try {
      loader.thread = new Thread(runnable);
      // The placeholder goes on the view before the thread starts, so a later load on the same
      // view finds this loader; it is a transparent ColorDrawable that holds the loader weakly.
      view.setImageDrawable(new AsyncDrawable(loader, null));
      loader.thread.start();
    } catch (final Exception r) {
    }
    return loader;
  }

  // cache the specified image to a file in the application cache
  public static boolean save(final Context c, final String url, final Bitmap bitmap) {
    boolean saved = false;
    try {
      if (bitmap != null) {
        final File cacheDirectory = c.getApplicationContext().getCacheDir();
        final String fileName = cacheDirectory.getAbsolutePath() + File.separatorChar
            + toFileName(url);
        final FileOutputStream out = new FileOutputStream(fileName);
        // Any ".jpg" in the name gives JPEG at quality 90; anything else is written as lossless
        // PNG.
        if (fileName.contains(".jpg")) {
          saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } else {
          saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        out.close();
      }
    } catch (final FileNotFoundException e) {
    } catch (final OutOfMemoryError e) {
    } catch (final IOException e) {
    }
    return saved;
  }

  public static String toFileName(String url) {
    if (url != null) {
      // replace the path by its hash, which keeps equal file names from different paths apart,
      // and remove any query params
      int index = url.lastIndexOf('/');
      if (index != -1) {
        url = Integer.toHexString(url.substring(0, index).hashCode()) + "_" + url.substring(index + 1);
      }
      index = url.lastIndexOf('?');
      if (index >= 1) {
        url = url.substring(0, index);
      }
    } else {
      url = "";
    }

    return url;
  }

  public static class AsyncDrawable extends ColorDrawable {

    /**
     * Weak, so getLoader can return null, and load checks for that before comparing URLs.
     */
    private final WeakReference<ImageLoader> loaderRef;

    public AsyncDrawable(final ImageLoader loader, final ColorDrawable colorDrawable) {
      super(0);
      loaderRef = new WeakReference<>(loader);
    }

    public ImageLoader getLoader() {
      return loaderRef.get();
    }

  }

  private WeakReference<ImageView> viewRef;
  private Thread thread;
  /**
   * Volatile because cancel sets it on the caller's thread while setDrawable's posted task reads
   * it on the UI thread.
   */
  private volatile boolean cancelled;
  private WeakReference<Activity> activityRef;

  /**
   * Connect and read each time out after 4 seconds. A bad URL, an I/O error, an out-of-memory
   * error or undecodable data all give null.
   */
  public static Bitmap download(final String src) throws OutOfMemoryError {
    Bitmap bitmap = null;
    InputStream in = null;
    try {
      final URLConnection connection = new URL(src).openConnection();
      connection.setConnectTimeout(4000);
      connection.setReadTimeout(4000);
      in = connection.getInputStream();

      if (in != null) {
        bitmap = BitmapFactory.decodeStream(in);
      }
    } catch (final MalformedURLException e) {
    } catch (final IOException e) {
    } catch (final OutOfMemoryError e) {
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (final IOException ignored) {
        }
      }
    }
    return bitmap;
  }

  private void setDrawable(final Drawable d) {
    // The view is checked here and again on the UI thread, because it may be collected, or the
    // loader cancelled, before the posted task runs.
    if (getImageView() != null) {
      final Activity activity = activityRef.get();
      if (activity != null) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            final ImageView view = getImageView();
            if (view != null && !cancelled) {
              view.setImageDrawable(d);
            }
          }
        });
      }
    }
  }

  public ImageView getImageView() {
    ImageView view = null;
    if (viewRef == null) {
      view = null;
    } else {
      view = viewRef.get();
    }
    return view;
  }

  public void cancel() {
    // The flag is what keeps a late result off the view; the interrupt is sent only if a worker
    // thread was created.
    cancelled = true;
    if (thread != null) {
      thread.interrupt();
    }
  }
}
