/*
 * Tile source whose tiles are files named in a dtgs list rather than addressed by coordinates.
 * loadDtgs fills the list from a cached XML file or from a "latest" URL, copying a successful
 * download into the cache. The tile x coordinate then selects a list entry. That entry's filename
 * gives the cache path and, through the placeholder pattern, the tile URL. Tiles are read as raw
 * bytes into a BinaryDrawable, and a cached file older than the source's calendar time is
 * rejected.
 */
package org.osmdroid.c.c;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DtgsTileSource extends org.osmdroid.map.tilesource.ZxyTileSource {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DtgsTileSource.class);

    private org.osmdroid.tileprovider.util.Dtgs dtgs;

    private final String pattern;

    public DtgsTileSource(String name, String pattern, String... firstBaseUrl) {
        // Fixed zoom range 0–5 and 512-pixel tiles; the empty ending is replaced in getExtension
        // once the list has entries.
        super(name, org.osmdroid.ResourceProxy.string.unknown, 0, 5, 512, "", firstBaseUrl);
        this.pattern = pattern;
        dtgs = new org.osmdroid.tileprovider.util.Dtgs();
    }

    private static void replaceAll(StringBuilder sb, String search, String repl) {
        // Each pass searches again from the start until no match is left, so the replacement must
        // not contain the search text or the loop never ends.
        while (sb.indexOf(search) != -1) {
            int index = sb.indexOf(search);
            sb.replace(index, index + search.length(), repl);
        }
    }

    @Override
    public String getExtension() {
        if (dtgs == null)
            return null;
        else if (dtgs.size() > 0)
            return "." + org.osmdroid.tileprovider.util.MapParameterDescriptor.getEnding(dtgs.get(0).getFilename());
        else
            return extension;
    }

    public List<Calendar> getTimestamps() {
        return dtgs != null ? dtgs.getAllDates() : null;
    }

    public List<Calendar> getForecastTimestamps() {
        return dtgs != null ? dtgs.getAllModificationTimes() : null;
    }

    // Loads the dtgs list, from the cached file in base if allowed, otherwise from the server.
    protected void loadDtgs(String layer, int pressurelevel, String base, boolean inSyncCall) {
        try {
            InputStream dtgsInputStream = null;

            File dtgsFile = null;
            if (base != null) {
                // Example: layer "temp", level 850 gives "dtgs_temp_850_temp_850.xml" in the base
                // directory.
                String filename = String.format(Locale.ENGLISH, "dtgs_%s_%d_%s_%d.xml", layer,
                        pressurelevel, layer, pressurelevel);
                dtgsFile = new File(base, filename);

                try {
                    // The cached file is read only for synchronous calls; any parse error is
                    // swallowed and control falls through to the network fetch.
                    if (inSyncCall) {
                        this.dtgs = new org.osmdroid.tileprovider.util.DtgParser(dtgs).parse(
                                new FileInputStream(dtgsFile));
                        if (this.dtgs != null)
                            return;
                    }

                } catch (Exception dtgsError) {
                }
            }

            String dtgsLatestUrl = getLatestUrl(layer, pressurelevel);
            HttpURLConnection conn = (HttpURLConnection) new URL(dtgsLatestUrl).openConnection();
            // Five-second connect and read timeouts bound how long a synchronous caller waits.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            conn.connect();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                dtgsInputStream = new BufferedInputStream(conn.getInputStream());

                if (dtgsFile != null) {
                    // The response is copied byte by byte into the cache file and then reopened,
                    // so on success the parser reads the cached copy.
                    try {
                        FileOutputStream fos = new FileOutputStream(dtgsFile);
                        while (true) {
                            int c = dtgsInputStream.read();
                            if (c < 0)
                                break;
                            fos.write(c);
                        }

                        fos.close();
                        dtgsInputStream = new FileInputStream(dtgsFile);
                    } catch (Exception dtgsFOSerror) {

                    }
                }

                this.dtgs = new org.osmdroid.tileprovider.util.DtgParser(dtgs).parse(dtgsInputStream);
            } else {
                // On a non-200 response the previous list is left as it was.
                Log.v("BitmapTileSourceBase", "missings Dtgs " + dtgsLatestUrl);
            }
        } catch (IOException eio) {
            LOG.error(eio.getClass().getSimpleName(), eio);
        }
    }

    public void load(int layerIndex, String basePath, boolean loadInSynchCall) {
        // The source's own name serves as the layer, and layerIndex is passed as the pressure
        // level.
        loadDtgs(mName, layerIndex, basePath, loadInSynchCall);
    }

    public String buildUrl(int pressurelevel, String filename) {
        StringBuilder sb = new StringBuilder();
        sb.append(getBaseUrl());
        sb.append(this.pattern);

        // Example: base "B/", pattern "$pressurelevel/$filename", level 850, filename "f.png"
        // gives "B/850/f.png".
        replaceAll(sb, "$pressurelevel", String.format(Locale.ENGLISH, "%d", pressurelevel));
        replaceAll(sb, "$filename", filename);
        return sb.toString();
    }

    @Override
    public String getTilePath(org.osmdroid.tileprovider.MapTile pTile) {
        // Only x is used to pick the list entry; y plays no part in the path.
        String filename = this.getFileName(pTile.getX());
        return getBaseName() + "/" + pTile.getZoomLevel() + "/" + filename;
    }

    @Override
    public String getTileUrl(org.osmdroid.tileprovider.MapTile pTile) {
        String filename = this.getFileName(pTile.getX());
        // The zoom level fills the $pressurelevel placeholder.
        return buildUrl(pTile.getZoomLevel(), filename);
    }

    @Override
    public Drawable getDrawableFromFile(String pImgPath) throws BitmapTileSourceBase.TileLoadException {

        byte[] source;
        Calendar calendar = getCalendar();
        try {
            File f = new File(pImgPath);

            // getCalendar must be non-null here, or this throws NullPointerException. A file last
            // modified before the calendar time counts as stale and yields null.
            if (f.exists() && calendar.getTime().after(new Date(f.lastModified()))) {
                LOG.error("Old File " + new Date(f.lastModified()) + " => new mtime "
                        + calendar.getTime());
                return null;
            }

            LOG.info("DATE CHECK " + calendar.getTime() + " < " + new Date(f.lastModified()));

            RandomAccessFile raf = new RandomAccessFile(pImgPath, "r");
            // The buffer is sized from the file length and filled by a single read call.
            source = new byte[(int) f.length()];
            raf.read(source);
            raf.close();

        } catch (IOException eio) {
            LOG.error(eio.getClass().getSimpleName(), eio);
            return null;
        }
        return new org.osmdroid.tileprovider.BinaryDrawable(source);
    }

    protected String getFileName(int x) {
        // A negative x falls back to the first entry.
        return dtgs == null ? null : x < 0 ? dtgs.get(0).getFilename() : dtgs.get(x).getFilename();
    }

    public String getLatestUrl(String layer, int pressurelevel) {
        // Example: base "B/", layer "temp", level 850 gives "B/latest/temp/850/temp_850.xml".
        String dtgsLatestUrl = getBaseUrl()
                + String.format(Locale.ENGLISH, "latest/%s/%d/%s_%d.xml",
                layer, pressurelevel, layer, pressurelevel);
        return dtgsLatestUrl;
    }
}
