/*
 * Downloads tiles over HTTP for an online tile source with one shared loader. The loader builds
 * the tile URL, fetches the bytes, hands them to the tile saver and turns them into a drawable. A
 * gate that reports no connection, an empty URL or a source that is not an OnlineTileSource makes
 * a load return null without any request. HTTP 404 gives a blank bitmap, other non-200 responses
 * give null, and source or host failures are thrown as TileLoadException.
 */
package org.osmdroid.cache;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.logging.Logger;
import org.logging.LoggerFactory;
import org.osmdroid.tiles.ByteArrayDrawable;
import org.osmdroid.tiles.Tile;
import org.osmdroid.tiles.TileRequest;
import org.osmdroid.mapconfig.StreamUtils;
import org.osmdroid.tiles.source.CallbackTileSource;
import org.osmdroid.tiles.source.OnlineTileSource;
import org.osmdroid.tiles.source.TileSource;

/**
 * loader for network tiles
 */
public class NetworkTileProvider extends AsyncTileProvider {
    /** logging */
    private static final Logger log = LoggerFactory.getLogger(NetworkTileProvider.class);

    private final TileSaver tileSaver;
    private NetworkTileLoader loader;

    private OnlineTileSource tileSource;
    private final NetworkGate gate;

    public NetworkTileProvider(TileSource tileSource, TileSaver tileSaver, final NetworkGate gate) {
        super(false, primaryPoolSize, 40);
        this.tileSaver = tileSaver;
        this.gate = gate;
        setTileSource(tileSource);
    }

    @Override
    protected synchronized Runnable createLoader() {
        if (loader == null) {
            loader = new NetworkTileLoader();
        }
        return loader;
    }

    @Override
    public boolean isNetworked() {
        return true;
    }

    @Override
    public int getMinZoom() {
        return tileSource != null ? tileSource.getMinimumZoom() : 0;
    }

    @Override
    public int getMaxZoom() {
        return tileSource != null ? tileSource.getMaximumZoom() : 22;
    }

    /**
     * detach provider and loader
     */
    @Override
    public void detach() {
        super.detach();
        if (loader != null) {
            loader.detach();
        }
    }

    @Override
    public void setTileSource(final TileSource tileSource) {
        // Any other source type leaves this provider without a source, so every load returns null.
        if (tileSource instanceof OnlineTileSource) {
            this.tileSource = (OnlineTileSource) tileSource;
        } else {
            this.tileSource = null;
        }
    }

    private class NetworkTileLoader extends TileLoader {

        /** network tile loader **/
        public NetworkTileLoader() {
        }

        private boolean isImageFormat(final String imageExt) {
            // For these two extensions the downloaded bytes are kept undecoded in a
            // ByteArrayDrawable.
            return imageExt.equals(".mgg") || imageExt.equals(".jp2");
        }

        @Override
        protected void applyTile(final TileRequest mapTile, final Drawable result) {
            // completeTile runs for the tile before the callback receives the drawable.
            completeTile(mapTile.getTile());
            mapTile.getCallback().onTileLoaded(mapTile, result);
        }

        /**
         * load drawable from network
         */
        @Override
        public Drawable loadDrawable(final TileRequest mapTile) throws TileLoadException,
                FileNotFoundException {
            Drawable result = null;
            BufferedInputStream in = null;
            BufferedOutputStream out = null;

            if (tileSource == null) {
                return null;
            }

            Tile tile = mapTile.getTile();
            String host = tileSource.getTileUrl(tile);
            try {
                // An unconnected gate skips the request and the method returns null; a null gate
                // allows downloads.
                if ((gate != null) && !gate.isConnected()) {
                }
                // load from network
                else if (!TextUtils.isEmpty(host)) {
                    HttpURLConnection c = (HttpURLConnection) new URL(host).openConnection();
                    // A connect or read timeout raises an IOException, which the catch clauses
                    // below swallow, so the load returns null.
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(3000);
                    c.setRequestMethod("GET");
                    c.setRequestProperty("User-Agent", "MAPENGINE_ANDROID");
                    c.connect();

                    // If the response indicates success, read down the data
                    // and decode it into a Bitmap.
                    int status = c.getResponseCode();
                    switch (status) {
                        case HttpURLConnection.HTTP_OK: {
                            break;
                        }
                        // A missing tile gets a blank square bitmap of the source's tile size, so
                        // the request completes with an empty image instead of failing.
                        case HttpURLConnection.HTTP_NOT_FOUND: {
                            mapTile.errorCode = 3;    // network
                            c.disconnect();
                            result = new BitmapDrawable(Bitmap.createBitmap(tileSource.getTileSizePixels(),
                                    tileSource.getTileSizePixels(), Bitmap.Config.ARGB_8888));
                            return result;
                        }
                        // Any other status also sets the error code but returns null.
                        default:
                            mapTile.errorCode = 3;    // network
                            log.error("Problem downloading MapTile: " + tile + " HTTP response: "
                                    + status);
                            c.disconnect();
                            return null;
                    }
                    // retrieve result
                    in = new BufferedInputStream(c.getInputStream());
                    // The whole body is buffered in memory so the same bytes can be counted as
                    // traffic, saved and decoded.
                    final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                    out = new BufferedOutputStream(dataStream, 8192);
                    StreamUtils.copy(in, out);
                    out.flush();
                    final byte[] data = dataStream.toByteArray();
                    final ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                    tileSource.addTraffic(data.length);

                    // Only non-empty bodies are saved, and the saver receives the raw array rather
                    // than the stream.
                    if (tileSaver != null && data.length > 0) {
                        tileSaver.save2(tileSource, tile, data);
                        byteStream.reset();
                    }

                    if (isImageFormat(tileSource.getImageExtension())) {
                        // keep the raw image data
                        result = new ByteArrayDrawable(data);
                    } else {
                        // decoded by the tile source
                        result = tileSource.decodeStream(byteStream);
                    }
                }

            }
            catch (CallbackTileSource.SourceException e) {
                mapTile.errorCode = 2;
                throw new TileLoadException(e);
            }

            catch (final UnknownHostException e) {
                throw new TileLoadException(e);
            }

            catch (final FileNotFoundException e) {
                // FileNotFoundException and UnknownHostException are IOException subtypes, so they
                // must be caught before it. Other IOExceptions, including timeouts, are swallowed
                // and the method returns null.
                throw e;
            } catch (final IOException e) {
            } catch (final Throwable e) {
                throw new TileLoadException(e);
            } finally {
                // Both streams are closed on every path; they are still null when no body was
                // read.
                StreamUtils.closeStream(in);
                StreamUtils.closeStream(out);
            }
            return result;
        }

        @TargetApi(8)
        public void detach() {
        }
    }

}
