/*
 * Keeps a map of webcams inside the visible map area and loads their images in the background.
 * updateView is fed with each view update and consumes the view's delta time. It starts up to five
 * image tasks for webcams whose images were requested, and it starts a list request for the
 * current bounds once the view has settled and moved enough. The list result is merged into the
 * shared id-to-webcam map on the UI thread. After a merge that changed something, or after an
 * image task that decoded at least one image, the cached array is rebuilt and the listener is
 * told. Images are requested by getPoiImage and getPreviewImage, which add sizes to each webcam's
 * pending list. connect must run before updateView, because updateView reads the list loader's
 * status.
 */
package com.evveza.meteoearth.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;

import com.evveza.meteoearthbase.utils.Display;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebcamManager
{
    public enum LoadState
    {
        Uninitialized, Connecting, Connected, Failed
    }
    public interface WebcamListener
    {
        void onWebcamsChanged(WebcamManager manager);
    }
    /**
     * Ordinals index both Webcam.images and imageFolders, and NumWebCamImages gives the array
     * length, so reordering entries changes which folder and slot each size uses; POI has no
     * folder and is only built locally.
     */
    public enum ImageSize
    {
        Icon,
        Thumbnail,
        Toenail,
        Preview,
        POI,
        NumWebCamImages
    }
    /**
     * Downloads and decodes every pending size of one webcam on a pool thread; the matrix and
     * paint are reused by each POI bitmap this task builds.
     */
    private class ImageLoadTask extends AsyncTask<Webcam, Integer, Boolean>
    {
        Matrix matrix = new Matrix();
        Paint paint = new Paint();
        private byte[] downloadImageBytes(long webcamId, ImageSize size)
        {
            // Only sizes with an imageFolders entry (Icon through Preview) can be fetched; icons
            // are PNG, the rest JPEG.
            String extension = size == ImageSize.Icon ? ".png" : ".jpg";
            String imgFolder = imageFolders[size.ordinal()];
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet("http://images.webcams.travel/" + imgFolder + "/" + webcamId + extension);

            try {
                HttpResponse response = httpclient.execute(httpget);
                if(response.getStatusLine().getStatusCode() == 200)
                {
                    return EntityUtils.toByteArray(response.getEntity());
                }
            }
            catch (Exception e)
            {
            }
            // Null means a non-200 status or any exception, and the caller then leaves that size
            // pending.
            return null;
        }
        private Bitmap makePoiBitmap(Bitmap source)
        {
            // The radius includes the stroke so the border fits inside the bitmap; for a 120x90
            // source with a 4 px stroke and 10 px tail, radius is 49 and the bitmap is 98x108.
            float radius = strokeWidth + Math.min(source.getWidth(), source.getHeight()) * 0.5f;
            Bitmap bitmap = Bitmap.createBitmap((int) (radius * 2), (int)(radius * 2 + tailHeight), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            float r1 = radius - strokeWidth;

            // Stretches the image vertically halfway toward its width/height ratio, pivoting at
            // the top centre: 120x90 gives 0.5 + 0.5 * 1.333 = 1.17, while a square source gives
            // 1.
            float scaleY = 0.5f + 0.5f * (source.getWidth() / (float)source.getHeight());
            matrix.setScale(1.f, scaleY, source.getWidth() * 0.5f, 0);
            shader.setLocalMatrix(matrix);

            paint.setShader(shader);
            canvas.drawCircle(radius, radius, r1, paint);
            // Centring the stroke at radius minus half its width puts its outer edge on the bitmap
            // edge and its inner edge on the image circle.
            canvas.drawCircle(radius, radius, radius - strokeWidth * 0.5f, borderPaint);

            Path tailPath = new Path();
            tailPath.rewind();
            // The triangle's tip sits at the bottom centre of the bitmap; its base is 1.5 tail
            // heights wide and starts just inside the circle's bottom edge.
            tailPath.moveTo(radius, radius * 2 + tailHeight);
            tailPath.lineTo(radius - tailHeight * 0.75f, radius * 2 - strokeWidth);
            tailPath.lineTo(radius + tailHeight * 0.75f, radius * 2 - strokeWidth);
            canvas.drawPath(tailPath, tailPaint);

            return bitmap;
        }

        protected Boolean loadImages(Webcam... params)
        {
            Webcam webcam = params[0];

            boolean result = false;
            // Walking backwards keeps lower indices valid after remove(index), and sizes appended
            // by the UI thread meanwhile land above the current index and are left for a later
            // task.
            for(int index  = webcam.pendingSizes.size() - 1; index >= 0; --index)
            {
                ImageSize size;
                synchronized (webcam.pendingSizes) {
                    size = webcam.pendingSizes.get(index);
                }

                // A failed download leaves the size pending, so startImageLoads retries it with a
                // later task.
                byte[] bytes = downloadImageBytes(webcam.id, size);
                if(bytes != null)
                {
                    bytesDownloaded += bytes.length;
                    try
                    {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        webcam.images[size.ordinal()] = bmp;
                        // Only the preferred size gets a POI marker built from it, stored in the
                        // POI slot that getPoiImage reads.
                        if(size == preferredSize)
                        {
                            webcam.images[ImageSize.POI.ordinal()] = makePoiBitmap(bmp);
                        }
                        synchronized (webcam.pendingSizes) {
                            webcam.pendingSizes.remove(index);
                        }
                        result = true;
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
            // Clearing the flag lets startImageLoads pick this webcam again if sizes are still
            // pending.
            webcam.loading = false;
            return result;
        }
        @Override
        protected Boolean doInBackground(Webcam... params)
        {
            return loadImages(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread and frees a slot for startImageLoads; listeners are told only
            // when at least one image was stored.
            activeImageLoads--;
            if(result)
                notifyWebcamsChanged();
        }
    }
    /**
     * Inner rather than static so its getters read the manager's preferred and fallback sizes.
     */
    public class Webcam
    {
        public final long id;
        public final String title;
        public final double longitude;
        public final double latitude;
        public Bitmap[] images;
        private boolean loading;
        private ArrayList<ImageSize> pendingSizes;
        public Webcam(long i, String t, double lo, double la)
        {
            id = i;
            title = t;
            longitude = lo;
            latitude = la;
            images = new Bitmap[ImageSize.NumWebCamImages.ordinal()];
            pendingSizes = new ArrayList<ImageSize>();
        }

        private boolean hasPendingSizes()
        {
            return pendingSizes.size() > 0;
        }
        /**
         * Returns the finished marker, or null after queuing the preferred size; the download
         * starts on a later updateView.
         */
        public Bitmap getPoiImage()
        {
            Bitmap bitmap;
            if(images[ImageSize.POI.ordinal()] != null) {
                bitmap = images[ImageSize.POI.ordinal()];
            }
            else {
                bitmap = null;
                synchronized (pendingSizes) {
                    if(!pendingSizes.contains(preferredSize))
                        pendingSizes.add(preferredSize);
                }
            }
            return bitmap;
        }

        /**
         * Prefers the fallback size (Preview unless the screen is small); while it is missing,
         * queues it and returns the preferred image, which may still be null.
         */
        public Bitmap getPreviewImage()
        {
            Bitmap bitmap;
            if(images[fallbackSize.ordinal()] != null)
                bitmap = images[fallbackSize.ordinal()];
            else {
                synchronized (pendingSizes) {
                    if(!pendingSizes.contains(fallbackSize))
                        pendingSizes.add(fallbackSize);
                }
                bitmap = images[preferredSize.ordinal()];
            }
            return bitmap;
        }
    }

    /**
     * Fetches the webcam list for one bounding box on a background thread and merges it into the
     * shared map in onPostExecute.
     */
    private class WebcamListLoader extends AsyncTask<WebcamListLoader.BoundsRequest, Integer, WebcamListLoader.WebcamListResult>
    {
        public class BoundsRequest
        {
            public final RectF bounds;
            public final int zoom;

            public BoundsRequest(RectF b, int z)
            {
                bounds = b;
                zoom = z;
            }
        }
        public class WebcamListResult
        {
            final Webcam[] webcams;
            public WebcamListResult(Webcam[] w)
            {
                webcams = w;
            }
        }
        private String downloadWebcamList(RectF bounds, int zoom)
        {
            HttpClient httpclient = new DefaultHttpClient();

            // Reads bottom as the south latitude and top as the north latitude, which updateView's
            // flip of top and bottom provides.
            String sw_lat = Float.toString(bounds.bottom);
            String sw_lng = Float.toString(bounds.left);
            String ne_lat = Float.toString(bounds.top);
            String ne_lng = Float.toString(bounds.right);
            HttpGet httpget = new HttpGet("http://api.webcams.travel/rest?hl=en&method=wct.map.bbox&sw_lat=" + sw_lat
                    + "&sw_lng=" + sw_lng + "&ne_lat=" + ne_lat + "&ne_lng=" + ne_lng + "&zoom=" + zoom + "&format=json&devid=YOUR_WEBCAMS_TRAVEL_DEVID");

            try {
                HttpResponse response = httpclient.execute(httpget);
                if(response.getStatusLine().getStatusCode() == 200)
                {
                    return EntityUtils.toString(response.getEntity());
                }
            }
            catch (Exception e)
            {
            }
            return null;
        }

        /**
         * Any non-ok status, missing field or parse error yields null, so the whole list is
         * dropped rather than partly applied.
         */
        protected WebcamListResult parseWebcams(BoundsRequest... params)
        {
            WebcamListResult result = null;
            String content = downloadWebcamList(params[0].bounds, params[0].zoom);
            if(content != null)
            {
                // Counts characters of the response text, not bytes on the wire.
                bytesDownloaded += content.length();
                try
                {
                    JSONObject jsonObject = new JSONObject(content);
                    String status = jsonObject.getString("status");
                    if(status.equals("ok"))
                    {
                        JSONObject resultObject = jsonObject.getJSONObject("webcams");
                        JSONArray resultArray = resultObject.getJSONArray("webcam");

                        int numEntries = resultArray.length();

                        Webcam[] webcams = new Webcam[numEntries];
                        for (int i = 0; i < numEntries; ++i) {
                            JSONObject entryObject = resultArray.getJSONObject(i);
                            long id = entryObject.getLong("webcamid");
                            String title = entryObject.getString("title");
                            double latitude = entryObject.getDouble("latitude");
                            double longitude = entryObject.getDouble("longitude");
                            webcams[i] = new Webcam(id, title, longitude, latitude);
                        }
                        result = new WebcamListResult(webcams);
                    }
                }
                catch(Exception e)
                {

                }
            }
            return result;
        }
        /**
         * Runs on the UI thread. A null result marks the state Failed and leaves the map as it
         * was. Otherwise it merges in two passes: map {1,2} and result {2,3} remove 1, add 3, keep
         * 2 with its loaded images, and count 2 changes.
         */
        protected void applyResult(WebcamListResult result)
        {
            if(result == null) {
                loadState = LoadState.Failed;
            }
            else
            {
                loadState = LoadState.Connected;
                int numWebcams = result.webcams.length;
                int numChanged = 0;

                // Remove webcams that are not in the new list from the hash
                {
                    // Removing through the iterator is what allows deletion during the walk
                    // without a ConcurrentModificationException.
                    Iterator<Map.Entry<Long, Webcam>> iterator = webcams.entrySet().iterator();
                    while(iterator.hasNext())
                    {
                        long id = iterator.next().getKey();
                        boolean found = false;
                        for(int k = 0; k < numWebcams; ++k) {
                            if(result.webcams[k].id == id) {
                                found = true;
                                break;
                            }
                        }
                        if(!found)
                        {
                            iterator.remove();
                            numChanged++;
                        }
                    }
                }
                // Add new webcams to the hash
                for (int k = 0; k < numWebcams; ++k) {
                    Webcam w = result.webcams[k];
                    // Existing instances are kept so their images and pending sizes survive; if an
                    // id repeats in the result, the first entry wins.
                    if (!webcams.containsKey(w.id)) {
                        webcams.put(w.id, w);
                        numChanged++;
                    }
                }
                // Only notify about changed webcams if there are any.
                if(numChanged > 0)
                {
                    notifyWebcamsChanged();
                }
            }
        }

        @Override
        protected WebcamListResult doInBackground(BoundsRequest... params)
        {
            return parseWebcams(params);
        }

        @Override
        protected void onPostExecute(WebcamListResult result)
        {
            applyResult(result);
        }
    }

    /**
     * Offset added to the log2 of the view scale to get a server zoom level.
     */
    private final int minZoomLevel = 2;
    private final int maxConcurrentImageLoads = 5;
    private WebcamListLoader listLoader;
    private LoadState loadState = LoadState.Uninitialized;
    private HashMap<Long, Webcam> webcams = new HashMap<Long, Webcam>();
    /**
     * Reused rectangles avoid allocations on each update; lastBounds holds the bounds from the
     * previous comparison.
     */
    private RectF viewBounds = new RectF();
    private RectF lastBounds = new RectF();
    private RectF boundsIntersection = new RectF();
    /**
     * Countdown in seconds; while positive, list requests are held back.
     */
    private float transitionTime = 0.0f;
    /**
     * Multiplying a natural log by this gives the base-2 log.
     */
    private final double invLog2 = 1.0 / Math.log(2.0);

    private int activeImageLoads = 0;
    private long bytesDownloaded = 0;
    private String[] imageFolders = new String[] { "icon", "thumbnail", "toenail", "preview" };

    /**
     * Snapshot of the map values rebuilt on each notify; null until the first change.
     */
    private Object[] cachedWebcams;

    private ImageSize preferredSize = ImageSize.Thumbnail;
    private ImageSize fallbackSize = ImageSize.Thumbnail;

    private final WebcamListener listener;

    private float strokeWidth;
    private float tailHeight;
    private Paint borderPaint;
    private Paint tailPaint;
    private Path tailPath;

    public WebcamManager(Context context, WebcamListener l) {
        this.listener = l;

        // Use preview images unless the screen is small,
        // still provide a fallback to the thumbnails.
        if(!DeviceUtils.isSmallScreen(context)) {
            fallbackSize = ImageSize.Preview;
        }
        // Stroke and tail sizes here set the dimensions of every POI bitmap built by
        // makePoiBitmap.
        strokeWidth = Display.getPixels(context, 4.0f);
        tailHeight = Display.getPixels(context, 10.0f);
        borderPaint = new Paint();
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setColor(0xff202020);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);

        tailPaint = new Paint();
        tailPaint.setStyle(Paint.Style.FILL);
        tailPaint.setColor(0xff202020);
        tailPaint.setAntiAlias(true);

        tailPath = new Path();
    }

    /**
     * Starts at most as many tasks as free slots allow; the loading flag keeps a webcam from
     * having two tasks at once, and the thread-pool executor lets image loads run in parallel.
     */
    private void startImageLoads()
    {
        Iterator<Map.Entry<Long,Webcam>> entries = webcams.entrySet().iterator();
        // Search for pending webcam image downloads
        while(activeImageLoads < maxConcurrentImageLoads && entries.hasNext()) {
            Webcam w = entries.next().getValue();
            if(w.hasPendingSizes() && !w.loading)
            {
                w.loading = true;
                ++activeImageLoads;
                new ImageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, w);
            }
        }
    }
    private void notifyWebcamsChanged()
    {
        // The snapshot is taken before the callback so a listener calling getCachedWebcams sees
        // the new set.
        cachedWebcams = webcams.values().toArray();
        listener.onWebcamsChanged(this);
    }

    public Webcam getWebcam(long id)
    {
        return webcams.get(id);
    }
    public void updateView(EarthViewState viewState)
    {
        startImageLoads();
        // Image loads are started even while paused; returning while a list request runs keeps at
        // most one list request in flight.
        if(listLoader.getStatus() == AsyncTask.Status.RUNNING || viewState.isViewAnimating())
            return;

        // Captured before the decrement so the call on which the countdown expires skips the ratio
        // test and falls through to a request.
        boolean transition = transitionTime > 0.0f;
        transitionTime -= viewState.deltaTime;

        viewState.getViewBounds(viewBounds);

        // With a 100x100 view panned 10 units, both ratios are 0.9 and nothing happens. Panned 30
        // units, they are 0.7, so the countdown starts, and the request fires once it runs out,
        // using the bounds current at that time. Bounds that do not overlap skip the test
        // entirely.
        if(boundsIntersection.setIntersect(viewBounds, lastBounds) && !transition)
        {
            float currentArea = boundsIntersection.width() * boundsIntersection.height();
            float viewArea = viewBounds.width() * viewBounds.height();
            float lastArea = lastBounds.width() * lastBounds.height();

            float viewCurrentRatio = currentArea / viewArea;
            float lastCurrentRatio = currentArea / lastArea;

            if(viewCurrentRatio > 0.8 && viewCurrentRatio < 1.25f &&
               lastCurrentRatio > 0.8 && lastCurrentRatio < 1.25f)
            {
                // Little change, don't bother searching for new POIs
                return;
            }
            // Too much of a change.
            // Set the current transition time to 0.5s to throttle the requests for webcam POIs
            transitionTime = 0.5f;
        }
        // Copied field by field because viewBounds is flipped and widened below, and lastBounds
        // must keep the view's own orientation.
        lastBounds.top = viewBounds.top;
        lastBounds.bottom = viewBounds.bottom;
        lastBounds.left = viewBounds.left;
        lastBounds.right = viewBounds.right;

        if(transitionTime > 0.0f)
            return;

        // Flip top and bottom for the webcam server.
        float tmp = viewBounds.top;
        viewBounds.top = viewBounds.bottom;
        viewBounds.bottom = tmp;
        // Correct the webcam bounds for 3D mode.
        if(viewState.is3DEnabled()) {
            float halfWidth = 0.5f * viewBounds.width();
            float halfHeight = (viewBounds.top - viewBounds.bottom) * 0.5f;
            float centerLon = viewBounds.left + halfWidth;
            float centerLat = viewBounds.bottom + halfHeight;

            // Widen the bounds by 1 / cos(latitude), at most by a factor of 10
            float cosCorrection = 1.0f / Math.max(0.1f, (float) Math.cos(centerLat * Math.PI / 180.0));

            viewBounds.left = centerLon - halfWidth * cosCorrection;
            viewBounds.right = centerLon + halfWidth * cosCorrection;
        }

        // A view scale of 8 gives log2 = 3 and zoom 5 in 3D, or 6 in 2D.
        int earthViewZoomLevel = (int) Math.round(Math.log(viewState.viewScale) * invLog2) + minZoomLevel;

        // Show 2D POIs one zoom level sooner.
        int webcamZoomLevel = earthViewZoomLevel + (viewState.is3DEnabled() ? 0 : 1);

        listLoader = new WebcamListLoader();
        listLoader.execute(listLoader.new BoundsRequest(viewBounds, webcamZoomLevel));
    }
    /**
     * Requests the list for an empty box at zoom 0 and creates the loader that updateView checks;
     * the result moves the state to Connected or Failed.
     */
    public void connect()
    {
        loadState = LoadState.Connecting;
        listLoader = new WebcamListLoader();
        listLoader.execute(listLoader.new BoundsRequest(new RectF(0, 0, 0, 0), 0));
    }
    public long getBytesDownloaded()
    {
        return bytesDownloaded;
    }
    public LoadState getLoadState()
    {
        return this.loadState;
    }
    /**
     * May be null until the first change notification.
     */
    public Object[] getCachedWebcams()
    {
        return this.cachedWebcams;
    }
}
