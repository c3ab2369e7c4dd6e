/*
 * Serves GRIB data in which tile X picks an entry in a list of date-time groups (Dtgs), not a map
 * column. setupDtgs should run first: it loads that list from a cached XML file or downloads it,
 * gunzips it if needed, writes it to the cache, and parses it with DtgParser. filenameIndex then
 * turns tile X into that entry's filename, which feeds both the relative cache path and the URL.
 * In the URL the zoom level fills $pressurelevel. getDrawable2 rejects a local file last modified
 * before timestamp().
 */
package org.osmdroid.tileprovider.tilesource;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.BinaryDrawable;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.util.DtgParser;
import org.osmdroid.tileprovider.util.Dtgs;
import org.osmdroid.tileprovider.util.MapEngineConfig;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("DefaultLocale")
public class TalneLioGribSource extends XYTileSource {
    private static final Logger logger = LoggerFactory.getLogger(TalneLioGribSource.class);
    private String pattern;
    private Dtgs dtgs;

    /**
     * Instantiates a new TalneLioGribSource.
     *
     * @param aName             the a name
     * @param pattern           the url pattern appended to the base url
     * @param aBaseUrl             the a base url
     */
    public TalneLioGribSource(final String aName, final String pattern, final String... aBaseUrl) {
        // Fixed zoom range 0 to 5, 512-pixel tiles and an empty filename ending;
        // imageFilenameEnding falls back to that ending only while the list is empty.
        super(aName, ResourceProxy.string.talnelio, 0, 5, 512, "", aBaseUrl);
        this.pattern = pattern;

        // Starts with an empty Dtgs, so the getters and filenameIndex work before setupDtgs has
        // run.
        dtgs = new Dtgs();
    }

    /**
     * Replaces every occurrence, searching again from the start after each replacement.
     */
    private static void replacePattern(StringBuilder string, String pattern, String value) {
        while (string.indexOf(pattern) != -1) {
            int index1 = string.indexOf(pattern);
            string.replace(index1, index1 + pattern.length(), value);
        }
    }

    /**
     * A negative column maps to entry 0; any other column is used directly as the index. Example:
     * col -1 gives entry 0, col 2 gives entry 2.
     */
    protected String filenameIndex(int col) {
        return dtgs == null ? null : (col < 0 ? dtgs.get(0).getFilename() : dtgs.get(col).getFilename());
    }

    @Override
    public Drawable getDrawable2(String path) throws LowMemoryException {
        Calendar date = timestamp();
        try {
            File file = new File(path);
            if (file != null && file.exists()) {
                // A file that exists but was last modified before the timestamp counts as stale,
                // so null is returned instead of its bytes.
                if (date.getTime().after(new Date(file.lastModified()))) {
                    logger.error("Old File " + new Date(file.lastModified()) + " => new mtime " + date.getTime());
                    return null;
                }
            }
            logger.info("DATE CHECK " + date.getTime() + " < " + new Date(file.lastModified()));
            // A missing file makes this throw FileNotFoundException, an IOException, so the method
            // returns null.
            RandomAccessFile f = new RandomAccessFile(path, "r");
            byte[] b = new byte[(int) file.length()];
            f.read(b);
            f.close();

            return new BinaryDrawable(b);
        } catch (IOException error) {
            error.printStackTrace();
        }

        return null;
    }

    public Vector<Calendar> getDtgs() {
        return dtgs != null ? dtgs.getAllDates() : null;
    }

    /**
     * Example: prefix "temp" and dtgFetch 4 give the cache file "dtgs_temp_4_temp_4.xml" and the
     * URL base + "latest/temp/4/temp_4.xml".
     */
    protected void getDtgsForPrefix(final String prefix, int dtgFetch, String cacheDir, boolean dtgCacheEnabled) {
        try {
            File cache = null;
            if (cacheDir != null) {
                String cacheFilename = String.format(Locale.ENGLISH, "dtgs_%s_%d_%s_%d.xml",
                        prefix, dtgFetch, prefix, dtgFetch);
                cache = new File(cacheDir, cacheFilename);

                // With caching on, a readable cache file that parses to a non-null result ends the
                // method before any network call. Any exception, such as a missing file, is
                // swallowed and the download is tried.
                if (dtgCacheEnabled) {
                    try {
                        dtgs = new DtgParser(dtgs).parse(new FileInputStream(cache));
                        if (dtgs != null)
                            return;
                    } catch (Exception error) {
                    }
                }
            }

            String urlString = getBaseUrl() + String.format(Locale.ENGLISH, "latest/%s/%d/%s_%d.xml", prefix, dtgFetch, prefix, dtgFetch);
            Log.v("BitmapTileSourceBase", "getDtgsForPrefix " + urlString);

            HttpGet httpGet = new HttpGet(urlString);
            HttpResponse response = MapEngineConfig.getHttpClient().execute(httpGet);

            // A non-200 status or an empty body leaves the current dtgs unchanged.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Log.v("BitmapTileSourceBase", "missings Dtgs " + urlString);
                return;
            }

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                Log.v("BitmapTileSourceBase", "missings Dtgs2 " + urlString);
                return;
            }

            String encoding = null;
            // Only a Content-Encoding of "gzip", in any letter case, wraps the body in
            // GZIPInputStream.
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
                encoding = contentEncoding.getValue();

            InputStream instream = encoding != null && (encoding.equalsIgnoreCase("gzip") || encoding.indexOf("gzip") >= 0)
                    ? new GZIPInputStream(entity.getContent())
                    : entity.getContent();

            // store the response in the cache file, then parse from there
            if (cache != null) {
                // The body is copied one byte at a time into the cache file, and parsing then
                // reads the cache file instead of the network stream.
                FileOutputStream outputStream;
                try {
                    outputStream = new FileOutputStream(cache);
                    int chr;
                    while ((chr = instream.read()) >= 0) {
                        outputStream.write(chr);
                    }
                    outputStream.close();
                    instream = new FileInputStream(cache);
                } catch (Exception error) {
                }
            }

            // The parser gets the current list, and its result replaces dtgs.
            dtgs = new DtgParser(dtgs).parse(instream);

        } catch (ClientProtocolException error) {
            error.printStackTrace();
        } catch (IOException error) {
            error.printStackTrace();
        }
    }

    public Vector<Calendar> getModificationTime() {
        return dtgs != null ? dtgs.getAllModificationTimes() : null;
    }

    @Override
    public String getTileRelativeFilenameString(final MapTile tile) {
        // Example: zoom 2, x 1 gives pathBase() + "/2/" + the filename of entry 1.
        return pathBase() + "/" + tile.getZoomLevel() + "/" + filenameIndex(tile.getX());
    }

    /**
     * Example: pattern "$pressurelevel/$filename", level 3 and filename "a.grb" give base +
     * "3/a.grb".
     */
    public String getTileURLString(int level, String filename) {
        StringBuilder ans = new StringBuilder();
        ans.append(getBaseUrl());
        ans.append(pattern);
        replacePattern(ans, "$pressurelevel", String.format(Locale.ENGLISH, "%d", level));
        replacePattern(ans, "$filename", filename);
        return ans.toString();
    }

    @Override
    public String getTileURLString(final MapTile pTile) {
        // The zoom level is used as the pressure level, and X as the index into the date-time
        // list.
        return getTileURLString(pTile.getZoomLevel(), filenameIndex(pTile.getX()));
    }

    @Override
    public String imageFilenameEnding() {
        // The ending is taken from the first entry's filename, with a dot added. It is null when
        // dtgs is null and falls back to mImageFilenameEnding when the list is empty.
        return dtgs == null ? null : dtgs.size() > 0 ? "." + MapParameterDescriptor.getEnding(dtgs.get(0).getFilename()) : mImageFilenameEnding;
    }

    /**
     * The source name serves as the prefix for both the cache file and the download URL.
     */
    public void setupDtgs(int dtgFetchCount, String cacheDir, boolean dtgCacheEnabled) {
        getDtgsForPrefix(mName, dtgFetchCount, cacheDir, dtgCacheEnabled);
    }
}
