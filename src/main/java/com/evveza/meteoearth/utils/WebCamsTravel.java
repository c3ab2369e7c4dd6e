/*
 * Keeps the set of web cams inside the visible map region in sync with a remote map service and
 * loads their images on demand. connect() sends a first region request, and it must precede
 * updateWebCams, which reads jsonTask. updateWebCams, called repeatedly with the map view
 * properties, starts queued image downloads; when no region request is running, the view is at
 * rest and it has moved enough, it requests cams for the new region and zoom level. Replies are
 * merged into the id-keyed map on the UI thread, keeping existing WebCam objects and their images.
 * Image types are queued by getPOIImage and getPreviewImage and served by at most five parallel
 * tasks, and every change rebuilds the getWebCams array and notifies the observer.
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
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebCamsTravel {
    /**
     * Connecting is set only by connect; each region reply then sets Connected or Failed.
     */
    public enum ConnectionStatus {Uninitialized, Connecting, Connected, Failed};
    /**
     * Ordinals index WebCam.image; the first four also index imagePaths for download, POI is drawn
     * locally, and NumWebCamImages only gives the array size of 5.
     */
    public enum WebCamImageType { Icon, Thumbnail, Toenail, Preview, POI, NumWebCamImages };

    private static final String DevId = "YOUR_DEV_ID";

    private ConnectionStatus connectionStatus = ConnectionStatus.Uninitialized;
    private HashMap<Long, WebCam> webCams = new HashMap<Long, WebCam>();
    /**
     * Snapshot of the map's values, rebuilt on each change and null until the first one.
     */
    private Object [] webCamArray;
    private RequestWebCamJSONTask jsonTask;
    private final WebCamsTravelObserver observer;

    // Remembering the last view rect for which a web cam update was triggered and that must be
    // significantly different to warrant another update:
    private RectF currentViewRect = new RectF(), lastViewRect = new RectF(), viewRectIntersection = new RectF();
    // Delaying updates by some time (update delay of 0.5s):
    private static final float UpdateDelay = 0.5f;
    private float updateDelay = 0.0f; // if updateDelay > 0 we are in a delayed update cool-off regime:
    /**
     * Turns a natural log into a base-2 log for the zoom level.
     */
    private final double invLog2 = 1.0 / Math.log(2.0);
    private final int ZoomLevelOffset = 1;
    /**
     * Caps the icon tasks in flight; each task's onPostExecute gives its slot back.
     */
    private final int maxNumSimultaneousIconUpdates = 5;
    private int numSimultaneousIconUpdates = 0;

    public class WebCam {
        public final long id;
        public final String title;
        public final double longitude, latitude;
        public Bitmap [] image;
        /**
         * Image types waiting for download, appended by the getters below and removed by the icon
         * task; every access locks the list itself.
         */
        private ArrayList<WebCamImageType> loadingRequests;
        /**
         * Set while a task serves this cam so that downloadWebCamImages does not start a second
         * one.
         */
        private boolean isImageLoading;

        public WebCam(long _id, String _title, double _longitude, double _latitude) {
            id = _id;
            title = _title;
            longitude = _longitude;
            latitude = _latitude;

            // One slot per image type, 5 in all, each null until loaded.
            image = new Bitmap [WebCamImageType.NumWebCamImages.ordinal()];
            loadingRequests = new ArrayList<WebCamImageType>();
        }

        private boolean hasLoadingRequest() { synchronized (loadingRequests) { return loadingRequests.size() > 0; } }

        /**
         * Returns null until the pin exists; the POI slot is never downloaded, so the type queued
         * is the pin's source image (Thumbnail), from which the icon task draws the pin.
         */
        public Bitmap getPOIImage() {
            Bitmap bitmap = null;
            if (image[WebCamImageType.POI.ordinal()] != null)
                bitmap = image[WebCamImageType.POI.ordinal()];
            else {
                synchronized (loadingRequests) {
                    // The contains check keeps repeated calls from queueing the same type twice.
                    if (!loadingRequests.contains(defaultPOIImageType))
                        loadingRequests.add(defaultPOIImageType);
                }
            }
            return bitmap;
        }

        public Bitmap getPreviewImage() {
            Bitmap bitmap = null;
            // With the reduced layout both defaults are Thumbnail, so the preview and the pin
            // source share one slot.
            if (image[defaultPreviewImageType.ordinal()] != null)
                bitmap = image[defaultPreviewImageType.ordinal()];
            else {
                synchronized (loadingRequests) {
                    if (!loadingRequests.contains(defaultPreviewImageType))
                        loadingRequests.add(defaultPreviewImageType);
                }

                // Return thumbnail for preview while original one is loaded
                bitmap = image[defaultPOIImageType.ordinal()];
            }
            // This may be null when neither the preview nor the pin source has loaded yet; the
            // fallback is the raw source image, not the pin.
            return bitmap;
        }
    }

    private class RequestWebCamJSONTask extends AsyncTask<RequestWebCamJSONTask.WebCamRequest, Void, RequestWebCamJSONTask.WebCamResult> {

        public class WebCamResult {
            final WebCam[] webCams;

            public WebCamResult(WebCam[] _webCams) {
                webCams = _webCams;
            }
        }

        public class WebCamRequest {
            public final RectF region;
            public final int zoomLevel;

            public WebCamRequest(RectF _region, int _zoomLevel) {
                region = _region;
                zoomLevel = _zoomLevel;
            }
        }

        /**
         * Returns the body text only for HTTP 200, and null for any other status or any exception.
         * Bottom is sent as the south-west latitude and top as the north-east one, which is why
         * updateWebCams swaps them first.
         */
        private  String getWebCamsJSON(RectF _region, int _zoomLevel){
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet get = new HttpGet("http://api.webcams.travel/rest?hl=en&method=wct.map.get_webcams" +
                    "&sw_lat=" + _region.bottom +
                    "&sw_lng=" + _region.left +
                    "&ne_lat=" + _region.top +
                    "&ne_lng=" + _region.right +
                    "&z=" + _zoomLevel +
                    "&format=json" +
                    "&devid=" + DevId );
            try {
                HttpResponse response = httpClient.execute(get);
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    return EntityUtils.toString(response.getEntity());
                }
            } catch(Exception e){ }
            return null;
        }

        @Override
        protected WebCamResult doInBackground(WebCamRequest... _params) {
            // Only the first request passed to execute is served.
            String jsonString = getWebCamsJSON(_params[0].region, _params[0].zoomLevel);
            if (jsonString != null) {
                // Adds the reply's character count to the traffic total.
                trafficBytes += jsonString.length();

                try {
                    JSONObject replyObject = new JSONObject(jsonString);
                    String status = replyObject.getString("status");
                    // A status other than ok, or a missing field, yields null, so onPostExecute
                    // sets Failed and leaves the map untouched.
                    if ( status.equals("ok") ) {
                        JSONArray webCamsArray = replyObject.getJSONObject("webcams").getJSONArray("webcam");
                        WebCam[] webCams = new WebCam[webCamsArray.length()];
                        for (int i = 0; i < webCams.length; ++i) {
                            JSONObject webCamObject = webCamsArray.getJSONObject(i);
                            long id = webCamObject.getLong("webcamid");
                            String title = webCamObject.getString("title");
                            double lat = webCamObject.getDouble("lat");
                            double lng = webCamObject.getDouble("lng");
                            // The constructor takes longitude before latitude, the reverse of the
                            // order read above.
                            webCams[i] = new WebCam(id, title, lng, lat);
                        }
                        return new WebCamResult(webCams);
                    }
                } catch(Exception e){ }
            }
            return null;
        }

        protected void onPostExecute(WebCamResult result) {
            if (result == null) {
                connectionStatus = ConnectionStatus.Failed;

            } else {
                connectionStatus = ConnectionStatus.Connected;
                // Example: map {1,2,3} and reply {2,3,4} remove 1 and add 4, two updates; cams 2
                // and 3 keep their existing objects with their images and queued types, and the
                // reply's copies are dropped.
                int numUpdates = 0;

                int numResults = result.webCams.length;

                // check for old webCams (points not in the result anymore):
                for(Iterator<Map.Entry<Long, WebCam>> iter = webCams.entrySet().iterator();
                    iter.hasNext();) {
                    Map.Entry<Long, WebCam> pair = iter.next();
                    long key = pair.getKey();
                    boolean keyNotInResult = true;
                    // A linear scan per map entry, so the cost grows with map size times reply
                    // size.
                    for (int i = 0; i < numResults; ++i) {
                        if (result.webCams[i].id == key) {
                            keyNotInResult = false;
                            break;
                        }
                    }
                    // Delete entry:
                    if (keyNotInResult) {
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // during the walk.
                        iter.remove();
                        numUpdates++;
                    }
                }

                // now new webCams (new points in the result):
                for (int i = 0; i < result.webCams.length; ++i) {
                    WebCam wc = result.webCams[i];
                    // For duplicate ids in one reply, the first is stored and the later ones are
                    // skipped.
                    if (!webCams.containsKey(wc.id)) {
                        webCams.put(wc.id, wc);
                        numUpdates++;
                    }
                }

                // Update, only if updates to the cams were made:
                if (numUpdates > 0) {
                    // A reply with the same set of ids leaves the array and the observer
                    // untouched.
                    onWebCamsChanged();
                }
            }
        }
    }

    private class RequestWebCamIconTask extends AsyncTask<WebCam, Void, Boolean> {

        /**
         * The matrix and paint belong to each task; the shared needle path is locked instead,
         * because several tasks run in parallel.
         */
        Matrix m = new Matrix();
        Paint imagePaint = new Paint();

        private Bitmap createPOIImage(Bitmap _srcBmp) {
            // Take source bitmap and render into circular shader that uses that bitmap:
            float iw = Math.min(_srcBmp.getWidth(), _srcBmp.getHeight());
            float radius = 0.5f * iw + circleThickness;
            Bitmap bmp = Bitmap.createBitmap((int) (radius * 2), (int) (radius * 2 + pinNeedleHeight), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);

            BitmapShader shader = new BitmapShader(_srcBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // shader uses a scale matrix to get rid of minor distortions at boundary:
            float scaleToUse = 0.5f * ((float) _srcBmp.getWidth()) / ((float) (_srcBmp.getHeight())) + 0.5f;
            m.setScale(1.0f, scaleToUse, 0.5f * _srcBmp.getWidth(), 0.0f);
            shader.setLocalMatrix(m);
            // Set up for filled circle:
            imagePaint.setShader(shader);
            c.drawCircle(radius, radius, radius - circleThickness, imagePaint);
            // Draw circle frame:
            c.drawCircle(radius, radius, radius - 0.5f * circleThickness, circlePaint);
            // Draw needle
            synchronized (pinNeedlePath) {
                pinNeedlePath.rewind();
                // A triangle with its tip on the bitmap's bottom edge and a base 1.5 needle
                // heights wide, starting one ring thickness above the circle's lowest point.
                pinNeedlePath.moveTo(radius, radius * 2 + pinNeedleHeight);
                pinNeedlePath.lineTo(radius - 0.75f * pinNeedleHeight, radius * 2 - circleThickness);
                pinNeedlePath.lineTo(radius + 0.75f * pinNeedleHeight, radius * 2 - circleThickness);
                c.drawPath(pinNeedlePath, pinNeedlePaint);
            }
            return bmp;
        }

        private byte[] getWebCamImageData(long _wcid, WebCamImageType _imageType) {
            // The Icon type is fetched as PNG and every other type as JPEG, under the path segment
            // for its ordinal.
            String postfix = (_imageType == WebCamImageType.Icon) ? ".png" : ".jpg"; // icons are png files
            String basePath = imagePaths[_imageType.ordinal()];

            byte[] data = null;
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet get = new HttpGet("http://images.webcams.travel/" + basePath + "/" + _wcid + postfix);
            try {
                HttpResponse response = httpClient.execute(get);
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    data = EntityUtils.toByteArray(response.getEntity());
                }
            } catch(Exception e){ }
            // Null on a non-200 status or any exception, in which case the caller keeps the type
            // queued.
            return data;
        }

        @Override
        protected Boolean doInBackground(WebCam... _params) {
            WebCam wc = _params[0];
            boolean result = false;

            // Types appended while this walk runs sit above the starting index and wait for a
            // later task.
            for (int i = wc.loadingRequests.size() - 1; i >= 0; --i) {
                WebCamImageType imageType;
                synchronized (wc.loadingRequests) { imageType = wc.loadingRequests.get(i); }

                // Download data
                byte[] imgData = getWebCamImageData(wc.id, imageType);
                if (imgData != null) {
                    // Adds the downloaded image bytes to the traffic total.
                    trafficBytes += imgData.length;

                    // Create bitmap from received data
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);
                        wc.image[imageType.ordinal()] = bitmap;
                        // Only the pin source type also yields the POI pin, drawn right after
                        // decoding.
                        if (imageType == defaultPOIImageType) {
                            wc.image[WebCamImageType.POI.ordinal()] = createPOIImage(bitmap);
                        }

                        // Removing items in reverse order keeps the remaining indices valid
                        synchronized (wc.loadingRequests) { wc.loadingRequests.remove(i); }
                        // A failed download, or an exception while decoding or drawing, leaves the
                        // type in the list, so a later downloadWebCamImages call tries it again.
                        result = true;
                    } catch(Exception e) {}
                }
            }
            // Once this flag is cleared, downloadWebCamImages may schedule the cam again if types
            // are still queued.
            wc.isImageLoading = false;

            return result;
        }

        protected void onPostExecute(Boolean _result) {
            // Runs on the UI thread and frees one of the five task slots.
            numSimultaneousIconUpdates--;

            // Notifies only when at least one image was stored.
            if (_result)
                onWebCamsChanged();
        }
    }

    public WebCamsTravel(Context _context, WebCamsTravelObserver _observer) {
        observer = _observer;
        // Fuller layouts fetch the larger Preview image; field initialisers run before this
        // constructor body, so the Thumbnail default declared below does not override it.
        if ( !Layout.useReducedLayout(_context) )
            defaultPreviewImageType = WebCamImageType.Preview;

        // Initialize stuff for POI display:
        circleThickness = Display.getPixels(_context, 4.0f);
        pinNeedleHeight = Display.getPixels(_context, 10.0f);
        circlePaint = new Paint();
        circlePaint.setStrokeWidth(circleThickness);
        circlePaint.setColor(0xff202020);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
        pinNeedlePaint = new Paint();
        pinNeedlePaint.setStyle(Paint.Style.FILL);
        pinNeedlePaint.setColor(0xff202020);
        pinNeedlePaint.setAntiAlias(true);
        pinNeedlePath = new Path();
    }

    private long trafficBytes = 0;
    /**
     * Path segments for Icon, Thumbnail, Toenail and Preview by ordinal; POI has none because it
     * is drawn locally.
     */
    private String [] imagePaths = {"icon", "thumbnail", "toenail", "preview"};
    /**
     * The downloaded type each pin is drawn from.
     */
    private WebCamImageType defaultPOIImageType = WebCamImageType.Thumbnail;
    private WebCamImageType defaultPreviewImageType = WebCamImageType.Thumbnail;
    // Stuff for POI image creation:
    private float circleThickness;
    private float pinNeedleHeight;
    private Paint circlePaint;
    private Paint pinNeedlePaint;
    private Path pinNeedlePath;

    public interface WebCamsTravelObserver {
        void onWebCamChange(WebCamsTravel _wct);
    }

    public void connect() {
        connectionStatus = ConnectionStatus.Connecting;
        jsonTask = new RequestWebCamJSONTask();
        // The first request covers an empty rectangle at zoom 0; it also makes jsonTask non-null,
        // which the status check in updateWebCams needs.
        jsonTask.execute( jsonTask.new WebCamRequest(new RectF(0, 0, 0, 0), 0) );
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * The sum of reply characters and image bytes received so far.
     */
    public long getTrafficBytes() { return trafficBytes; }

    /**
     * Looks up a cam by id; returns null when the id is not in the current set.
     */
    public WebCam getWebCam(long _hashValue) {
        return webCams.get(_hashValue);
    }

    public Object [] getWebCams() {
        return webCamArray;
    }

    private void onWebCamsChanged() {
        // Rebuilt on each change, so an array already handed out by getWebCams is not altered by
        // later map edits.
        webCamArray = webCams.values().toArray();
        observer.onWebCamChange(this);
    }

    private void downloadWebCamImages() {

        for(Iterator<Map.Entry<Long, WebCam>> iter = webCams.entrySet().iterator();
            iter.hasNext() && (numSimultaneousIconUpdates < maxNumSimultaneousIconUpdates);) {
            Map.Entry<Long, WebCam> pair = iter.next();
            WebCam wc = pair.getValue();
            // Cams with no queued types, or with a task already running, are skipped.
            if (!wc.hasLoadingRequest() || wc.isImageLoading) {
                continue;
            }

            // Start loading by executing the async task
            wc.isImageLoading = true;
            numSimultaneousIconUpdates++;
            // The thread-pool executor lets image tasks run in parallel, while the plain execute
            // used for region tasks runs them one after another.
            new RequestWebCamIconTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, wc);
        }
    }

    public void updateWebCams(MapViewProperties _mvp) {
        // Download web cam images
        downloadWebCamImages();

        // Only one region request runs at a time; view changes during it are picked up by a later
        // call.
        if (jsonTask.getStatus() != AsyncTask.Status.RUNNING) {
            // No requests are made while the view is animated; the settled view is handled
            // afterwards.
            if (!_mvp.isViewRectAnimated()) {
                // Captured before the countdown, so the call on which updateDelay reaches zero
                // still skips the overlap test and requests the latest view.
                boolean delayedUpdate = (updateDelay > 0.0f);
                updateDelay -= _mvp.deltaTime;
                _mvp.getCurrentViewRectGeoCoords(currentViewRect);
                // Views that don't overlap skip this test and request at once when no cool-off is
                // running; overlapping views that moved enough first wait out the cool-off.
                if (viewRectIntersection.setIntersect(currentViewRect, lastViewRect) && !delayedUpdate) {
                    // We should avoid update of available web cams, if currentViewRect is not too different
                    // from lastViewRect ... try 20%:
                    float zoomClampFactor = 1.25f; // In zoom range from 0.8...1.25
                    // Both ratios compare the intersection area with each view's area; an
                    // intersection can't exceed either area, so they stay at or below 1 and only
                    // the 0.8 bound decides. A 10 x 10 view shifted by 1 gives 0.9 and requests
                    // nothing, while a shift of 3 gives 0.7 and starts the cool-off.
                    float zoomFactor = (viewRectIntersection.width() * viewRectIntersection.height()) / (currentViewRect.width() * currentViewRect.height());
                    float zoomFactorRev = (viewRectIntersection.width() * viewRectIntersection.height()) / (lastViewRect.width() * lastViewRect.height());
                    if (zoomFactor > 0.8 && zoomFactor < zoomClampFactor &&
                            zoomFactorRev > 0.8 && zoomFactorRev < zoomClampFactor)
                        return;

                    // Delay the next update to cool off panning ...
                    updateDelay = UpdateDelay;
                }

                // The copy is taken before the swap so that the next comparison sees the same
                // orientation that getCurrentViewRectGeoCoords delivers.
                lastViewRect.top = currentViewRect.top;
                lastViewRect.bottom = currentViewRect.bottom;
                lastViewRect.left = currentViewRect.left;
                lastViewRect.right = currentViewRect.right;
                // Skip servicing the current region, if an update is still delayed:
                if (updateDelay > 0.0f)
                    return;

                // Swap top and bottom, since top and bottom are inverted (bottom is always >= top)
                float swap = currentViewRect.top;
                // After the swap, bottom holds the smaller latitude, which is sent as the
                // south-west corner.
                currentViewRect.top = currentViewRect.bottom;
                currentViewRect.bottom = swap;

                // Take the cos factor for the length of the walking axis of a quad in support/mercator space into account
                if (_mvp.is3DEnabled()) {
                    // Panning in zooming view is independent of angular distance (but depends on latitude, of course).
                    // Therefore: Zoom axis stays fixed (left-right), panning is done up-down
                    float z = 0.5f * currentViewRect.width();
                    float zm = currentViewRect.left + z;
                    // Example: a view from latitude 40 to 60 has its centre at 50 and cos ≈ 0.643,
                    // so a 20-unit span grows to about 31 around the same centre; flooring cos at
                    // 0.1 caps the widening at ten times.
                    z *= 1.0f / Math.max(0.1f, (float)Math.cos(Math.PI * (currentViewRect.bottom + 0.5f * (currentViewRect.top - currentViewRect.bottom)) / 180.0));
                    currentViewRect.left = zm - z;
                    currentViewRect.right = zm + z;
                }

                // The rounded base-2 log of viewScale plus one, e.g. viewScale 8 gives 3 + 1 = 4.
                final int zoomLevel = (int) Math.round(Math.log(_mvp.viewScale) * invLog2) + ZoomLevelOffset;

                // A new task is created each time because an AsyncTask instance can execute only
                // once.
                jsonTask = new RequestWebCamJSONTask();
                jsonTask.execute( jsonTask.new WebCamRequest(currentViewRect, zoomLevel) );
            }
        }
    }
}
