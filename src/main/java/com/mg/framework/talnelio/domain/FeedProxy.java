/*
 * Sits between callers and FeedFetcher and caches forecasts, image feeds, alerts, RSS and other
 * files. Most fetch methods first check an in-memory result, then parse a cached file under
 * cacheDir, and start an asynchronous download only when that file is missing, unparseable or
 * older than a per-feed age limit. Such a fetch returns whatever it had at once, often null or
 * stale data. Downloads report back through update(), which stores Forecast, ImageFeed[] and
 * CityAlert results in the memory fields and forwards every result to the registered observers.
 * The location, the URLBuilder, the lazily created fetcher and cacheDir are shared by all
 * requests, so setCacheDir should run before fetches that read or write cache files.
 */
package com.mg.framework.talnelio.domain;

import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.CityAlert;
import com.mg.framework.talnelio.model.Forecast;
import com.mg.framework.talnelio.model.ImageFeed;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.SearchFeed;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.model.WeatherImage;
import com.mg.framework.talnelio.parser.AlertParser;
import com.mg.framework.talnelio.parser.BaseParser;
import com.mg.framework.talnelio.parser.CityFeedParser;
import com.mg.framework.talnelio.parser.CityInfoParser;
import com.mg.framework.talnelio.parser.ForecastJsonParser;
import com.mg.framework.talnelio.parser.ForecastParser;
import com.mg.framework.talnelio.parser.ImageFeedParser;
import com.mg.framework.talnelio.parser.NextLocationParser;
import com.mg.framework.talnelio.parser.RssParser;
import com.mg.framework.talnelio.parser.VersionParser;
import com.mg.framework.talnelio.parser.WarningParser;
import com.mg.framework.talnelio.plattform.Log;
import com.mg.framework.talnelio.plattform.URLBuilder;
import com.mg.framework.talnelio.rss.RssFeed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

/**
 * Implements Observer so it can be handed to FeedFetcher as the completion callback, and
 * LocationChangedListener so a registered AutoLocation can report position changes through
 * onChange.
 */
public class FeedProxy implements Observer, AutoLocation.LocationChangedListener {

    final static boolean debug = false;
    final static String TAG = "FeedProxy";
    final static String JSON_EXTENSION = ".json";
    final static String XML_EXTENSION = ".xml";
    /**
     * Target file for the advice content that VersionObserver downloads when the online version
     * differs from the cached one.
     */
    final static String ADVICE_FILE_NAME = "alertadvice.xml";
    final static String VERSION_FILE_NAME = "version.xml";
    /**
     * Prefix of the alert description cache files; clearCache skips files starting with it, so
     * they are removed only by being overwritten.
     */
    final static String WARNING_NAME = "warnings";
    /**
     * Image feed cache files are named this prefix plus the country number plus ".xml", for
     * example "image" + 3 + ".xml" gives "image3.xml".
     */
    final static String IMAGEFEED_NAME = "image";
    /**
     * Singleton used by both getInstance overloads and cleared by reset; the factory methods build
     * separate instances that are not stored here.
     */
    private static FeedProxy instance;
    private FeedAuth feedAuth;
    /**
     * While true, fetchFeed calls requestVersion before its age check; VersionObserver sets it
     * back to false once an online version string arrives.
     */
    private boolean needVersion = false;
    private Location location;
    private URLBuilder urlbuilder;
    /**
     * Created lazily by the first method that needs it, using cacheDir as it is at that moment;
     * setCacheDir forwards later changes to it.
     */
    private FeedFetcher ff;
    /**
     * In-memory caches for the current location, typed as Object and always tested with instanceof
     * before use; null means nothing cached, and changeLocation clears all three.
     */
    private Object forecastResult;
    private Object imageResult;
    private Object alertResult;
    /**
     * Receives every result passed to update and each location change; setObserver keeps out null
     * and duplicate entries.
     */
    private List<Observer> observerList = new ArrayList<Observer>();
    /**
     * Held without a trailing separator so paths such as cacheDir + File.separator + name get
     * exactly one separator.
     */
    private String cacheDir;

    /**
     * Stores the location as given, without registering an AutoLocation listener or writing to
     * Settings as changeLocation does.
     */
    private FeedProxy(Location l, URLBuilder b) {
        location = l;
        urlbuilder = b;
    }

    /**
     * Starts with the location saved in Settings, falling back to the first favourite, and goes
     * through changeLocation so an AutoLocation is registered and the choice is written back to
     * Settings. A null builder is only logged, and later fetches then return null.
     */
    private FeedProxy(URLBuilder b) {
        urlbuilder = b;

        if (b == null) {
            Log.e(TAG, "No UrlBuilder!");
        }
        Location loc = Settings.getInstance().getLocation();
        changeLocation(loc != null ? loc : Settings.getInstance().getFavorites().get(0));
    }

    /**
     * Deletes cache files that match the rules below; expiredDate null means delete every matching
     * file regardless of age. For example, with expiredDate set to now, "forecast.png" modified
     * two days ago is deleted, "forecast.xml" of any age is kept, and "x-prog_1.png" is deleted
     * even if it is new.
     */
    public static void clearCache(String cacheDir, Calendar expiredDate) {

        if (cacheDir == null) {
            return;
        }

        try {
            File folder = new File(cacheDir);
            // The caller's Calendar object is changed in place, so a caller reusing it sees the
            // date one day earlier.
            if (expiredDate != null) {
                // move the expiry back by one day
                expiredDate.add(Calendar.DAY_OF_MONTH, -1);
            }

            // folder.list() returns null when the path cannot be listed, and the loop then throws
            // the NullPointerException that the catch below logs; clearing just stops.
            if (folder != null && folder.isDirectory()) {
                String files[] = folder.list();

                for (String cacheFile : files) {
                    if (cacheFile == null) {
                        continue;
                    }
                    // Files starting with "ani" are never deleted here, whatever their extension
                    // or age.
                    if (!cacheFile.startsWith("ani")) {
                        if (cacheFile.endsWith(".png") ||
                                cacheFile.endsWith(".jpg") ||
                                cacheFile.endsWith(".rss") ||
                                cacheFile.endsWith(".tmp") ||
                                cacheFile.endsWith(".php") ||
                                cacheFile.endsWith(JSON_EXTENSION) ||
                                cacheFile.endsWith(XML_EXTENSION)) {
                            File fileInCache = new File(cacheDir + File.separator + cacheFile);
                            if (fileInCache != null) {
                                // A file qualifies if there is no expiry date, if its name
                                // contains "-prog_", or if it is neither XML nor JSON and was last
                                // modified before the shifted expiry. XML and JSON caches
                                // therefore survive age-based clearing and go only when
                                // expiredDate is null.
                                if (expiredDate == null ||
                                        (cacheFile.contains("-prog_") || // remove old program images always
                                                ((!cacheFile.endsWith(XML_EXTENSION) &&
                                                        new Date(fileInCache
                                                                .lastModified())
                                                                .before(expiredDate.getTime()))
                                                        && !cacheFile
                                                        .endsWith(JSON_EXTENSION) &&
                                                        new Date(fileInCache
                                                                .lastModified())
                                                                .before(expiredDate
                                                                        .getTime())))) {
                                    // skip tb_ files
                                    if (!cacheFile.startsWith("tb_") &&
                                            !cacheFile.startsWith(WARNING_NAME) &&
                                            !(cacheFile.startsWith("ic_") &&
                                                    cacheFile.endsWith(".png"))) {
                                        // The delete result is only logged; a file that cannot be
                                        // deleted stays and is tried again on the next clear.
                                        boolean res = fileInCache.delete();
                                        Log.v(TAG, "file delete " + cacheFile + " " + res);
                                    }

                                }
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            Log.v(TAG, "NullPointerException");
        }
    }

    /**
     * Builds an independent instance that does not replace the singleton; the location is stored
     * directly, so an AutoLocation passed here is not registered for change callbacks.
     */
    public static FeedProxy factory(Location l, URLBuilder b) {
        FeedProxy result = new FeedProxy(l, b);
        result.setNewUrlBuilder(b);
        return result;
    }

    /**
     * Builds an independent instance from the Settings location, as the one-argument constructor
     * does, without touching the singleton.
     */
    public static FeedProxy factory(URLBuilder b) {
        FeedProxy result = new FeedProxy(b);
        result.setNewUrlBuilder(b);
        return result;
    }

    /**
     * The builder is used only when the singleton is first created; later calls return the
     * existing instance and ignore the argument.
     */
    public static FeedProxy getInstance(URLBuilder b) {
        if (instance == null) {
            instance = new FeedProxy(b);
        }
        return instance;
    }

    /**
     * As above, the location and builder are used only on first creation, and the location is
     * stored without AutoLocation registration.
     */
    public static FeedProxy getInstance(URLBuilder b, Location l) {
        if (instance == null) {
            instance = new FeedProxy(l, b);
        }
        return instance;
    }

    /**
     * Clears the memory caches and deletes matching cache files older than one day, since
     * clearCache moves "now" back a day, then detaches from an AutoLocation and drops the
     * singleton so the next getInstance builds a fresh one.
     */
    public static void reset() {
        if (instance != null) {
            // clear cache
            instance.clearCache(Calendar.getInstance());

            if (instance.location instanceof AutoLocation) {
                ((AutoLocation) instance.location).unregister(instance);
            }
        }
        instance = null;
    }

    /**
     * Returns the in-memory image feed without any validity check, file read or download, so it
     * suits quick redraws. The result is null when there is no location, the country is 0, or
     * neither of the first two array slots holds a feed.
     */
    public Object cachedImageFeed(int width, int height) {

        Object result = null;

        if (location == null) {
            return result;
        }

        if (location.getCountry() == 0) {
            return result;
        }

        // in mem result exists?
        if (imageResult instanceof ImageFeed[]) {

            ImageFeed ifeed = null;
            ifeed = ((ImageFeed[]) imageResult)[0];

            // Slot 0 may be empty while slot 1 holds the feed, so slot 1 is checked before giving
            // up.
            if (ifeed == null && ((ImageFeed[]) imageResult).length > 1) {
                ifeed = ((ImageFeed[]) imageResult)[1];
            }

            if (ifeed != null) {
                // deliver mem cache
                Log.v(TAG, "cachedImageFeed - deliver from mem cache " + ifeed.date().getTime());
                result = imageResult;
            }
        }

        return result;
    }

    /**
     * Passes the same observable and data to each registered observer in list order and skips null
     * entries.
     */
    private void notifyAllObserver(Observable observable, Object data) {
        for (int i = 0; i < observerList.size(); i++) {
            Observer obs = observerList.get(i);
            if (obs != null) {
                obs.update(observable, data);
            }
        }
    }

    /**
     * Reads the cached version.xml as the local version, then fires fire-and-forget requests for
     * the online version check and the server config. VersionObserver compares the two versions
     * when the online one arrives.
     */
    private void requestVersion() {

        String localVersion = "";

        if (ff == null) {
            ff = new FeedFetcher(cacheDir);
        }

        File file = new File(cacheDir, VERSION_FILE_NAME);

        try {
            // A null parse result is not an instance of String, so it ends up as null and counts
            // as no local version; a missing file leaves the initial value.
            localVersion = (String) new VersionParser().parse(new FileInputStream(file));
            if (!(localVersion instanceof String)) {
                localVersion = null;
                Log.v(TAG, "Version check: no local version");
            } else {
                Log.v(TAG, "Version check: local " + localVersion);
            }
        } catch (FileNotFoundException e) {
            Log.v(TAG,
                    "missing cache "
                            + (cacheDir != null ? cacheDir + File.separator
                            : "") + VERSION_FILE_NAME);
        }

        if (urlbuilder != null) {

            if (urlbuilder.versionCheck() != null
                    && urlbuilder.versionCheck().length() > 0) {
                ff.feedFetcherAsynchronForget(urlbuilder.versionCheck(),
                        new VersionParser(), new VersionObserver(localVersion),
                        VERSION_FILE_NAME);
            }

            if (urlbuilder.serverConfig() != null
                    && urlbuilder.serverConfig().length() > 0) {
                // Downloaded with no parser and no observer, so the response is only written to
                // serverconfig.plist in the cache.
                ff.feedFetcherAsynchronForget(urlbuilder.serverConfig(), null, null,
                        "serverconfig.plist");
            }
        }
    }

    /**
     * Detaches from an old AutoLocation, switches to the new location, and drops all three memory
     * caches so results for the previous place are not served. A null argument keeps the current
     * location but still clears the caches and is passed on to Settings.
     */
    public void changeLocation(Location location) {
        if (this.location != null && this.location instanceof AutoLocation) {
            AutoLocation old = (AutoLocation) this.location;
            if (old != null) {
                old.unregister(this);
            }
        }

        if (location != null) {
            this.location = location;
        }

        forecastResult = null;
        imageResult = null;
        alertResult = null;

        Settings.getInstance().setLocation(location);

        // A new AutoLocation is registered before the refresh request so its answer reaches
        // onChange.
        if (location instanceof AutoLocation) {
            AutoLocation al = (AutoLocation) location;
            if (al != null) {
                al.register(this);
            }
            al.refreshLocationRequest();
        }
    }

    /**
     * Clears the forecast and image memory caches but keeps alertResult, then deletes files under
     * the static rules with the given expiry.
     */
    public void clearCache(Calendar expiredDate) {
        forecastResult = null;
        imageResult = null;
        clearCache(cacheDir, expiredDate);
    }

    /**
     * Returns the parsed alert descriptions from the locale-specific cache file, for example
     * "warningsde_DE.xml". It downloads again when the file is missing, unparseable or older than
     * 30 days. The possibly stale cached result is returned at once, and fresh data arrives later
     * through update.
     */
    public Object fetchAlertDesciptions() {
        Object result = null;
        String filename = WARNING_NAME + Locale.getDefault().getLanguage() + "_"
                + Locale.getDefault().getCountry() + XML_EXTENSION;

        if (urlbuilder == null) {
            Log.e(TAG, "fetchAlertDesciptions() no urlbuilder available!");
            return null;
        }

        File file = new File(cacheDir, filename);
        try {
            result = new WarningParser().parse(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            Log.v(TAG,
                    "missing cache "
                            + (cacheDir != null ? cacheDir + File.separator
                            : "") + filename);
        }

        // check age of file
        Calendar expired = Calendar.getInstance();
        // 43200 minutes is 30 days.
        expired.add(Calendar.MINUTE, -43200);

        // A missing file reports lastModified 0, which is before any expiry date, so a missing
        // cache always leads to a download.
        if (file == null || result == null
                || new Date(file.lastModified()).before(expired.getTime())) {

            // file to old or forecast invalid
            if (ff == null) {
                ff = new FeedFetcher(cacheDir);
            }
            ff.feedFetcherAsynchron(urlbuilder.alertService(null),
                    new WarningParser(),
                    this, filename);
        } else {
            // cache ok
            Log.v(TAG, "fetchAlertDesciptions - from cache "
                    + new Date(file.lastModified()).toString());
        }
        return result;
    }

    public Object fetchAlertFeed() {
        return fetchAlertFeed(location, null);
    }

    public Object fetchAlertFeed(Location l) {
        return fetchAlertFeed(l, null);
    }

    /**
     * Returns a cached CityAlert for the location and refreshes it in the background when the
     * cache is over an hour old or unreadable. A location without an id first gets its id
     * resolved, and this call returns null.
     */
    public Object fetchAlertFeed(Location l, Object subject) {

        Object result = null;

        if (l != null) {
            if (urlbuilder == null) {
                Log.e(TAG, "fetchAlertFeed() no urlbuilder available!");
            } else {
                // With no id yet, an AutoLocation without a GPS fix, or a location with neither
                // city nor country, returns null. Otherwise the id is requested, and
                // LocationIdObserver sets it and calls this method again.
                if (l.getId() == Location.INVALID_ID) {
                    // cancel request if gps not solved
                    if ((l instanceof AutoLocation)
                            && (!((AutoLocation) l).hasGeoPosition())) {
                        return null;
                    }
                    // trigger find nearest location
                    if (l.getCity() == Location.INVALID_ID && l.getCountry() == Location.INVALID_ID) {
                        return null;
                    }

                    Log.v(TAG, "Solving location id first!");

                    if (ff == null) {
                        ff = new FeedFetcher(cacheDir);
                    }
                    ff.feedFetcherAsynchronForget(urlbuilder.locationId(l), new CityFeedParser(),
                            new LocationIdObserver(l), null);

                    return null;
                }

                // in mem result exists?
                if (alertResult instanceof CityAlert) {

                    CityAlert cityAlert = (CityAlert) alertResult;
                    Location loc = cityAlert.getLocation();

                    // Memory is used only for the same location and while the alert content is
                    // still valid for the current time.
                    if (loc.isSame(l) && cityAlert.validContent(Calendar.getInstance())) {
                        Log.v(TAG, "fetchAlertFeed - deliver from mem cache");
                        return alertResult;
                    }
                }

                // Alert cache files are keyed by location id, for example id 42 gives
                // "alerts42.xml".
                String filename = "alerts" + l.getId() + XML_EXTENSION;
                File file = new File(cacheDir, filename);

                try {
                    result = new AlertParser(l, subject).parse(new FileInputStream(file));

                    // The file's modification time becomes the update time, so callers see when
                    // the data was fetched rather than when it was parsed.
                    if (result instanceof CityAlert && result != null) {
                        ((CityAlert) result).setUpdated(file.lastModified());
                    }
                } catch (FileNotFoundException e) {
                    // file not found, feched by downloader
                }

                // check age of file
                Calendar expired = Calendar.getInstance();
                expired.add(Calendar.MINUTE, -60);

                // A cache file from 30 minutes ago is served and stored in memory; one from 90
                // minutes ago is still returned but a download is started, and its result reaches
                // alertResult through update.
                if (file == null || result == null
                        || new Date(file.lastModified()).before(expired.getTime())) {
                    // file to old or forecast invalid
                    if (ff == null) {
                        ff = new FeedFetcher(cacheDir);
                    }
                    ff.feedFetcherAsynchron(urlbuilder.alertService(l),
                            new AlertParser(l, subject), this, filename);
                } else {
                    // cache ok
                    alertResult = result;
                }
            }
        }
        return result;
    }

    /**
     * Does not parse the extra-content plist; when the locale-specific file is under six hours old
     * it returns a WeatherImage holding the file path. Otherwise it starts a download and returns
     * null, and the file arrives through update.
     */
    public Object fetchExtraFeed() {
        WeatherImage result = null;
        String filename;

        if (Locale.getDefault() != null) {
            filename = "extra" + Locale.getDefault().getLanguage() + "_"
                    + Locale.getDefault().getCountry() + ".plist";
        } else {
            filename = "extra.plist";
        }

        File file = new File(cacheDir, filename);

        if (urlbuilder == null) {
            Log.e(TAG, "fetchExtraFeed() no url buider!!");
            return null;
        }

        // check age of file
        Calendar expired = Calendar.getInstance();
        expired.add(Calendar.MINUTE, -6 * 60);

        if (file == null || new Date(file.lastModified()).before(expired.getTime())) {

            if (ff == null) {
                ff = new FeedFetcher(cacheDir);
            }
            ff.feedFetcherAsynchron(urlbuilder.moreContent(), null, this, filename);
        } else {
            // cache ok
            Log.v(TAG, "fetchExtraFeed from cache "
                    + new Date(file.lastModified()).toString());
            result = new WeatherImage(file.getAbsolutePath(), "", "");
        }
        return result;
    }

    /**
     * Fetches the forecast for the current location with network refresh allowed.
     */
    public Object fetchFeed() {
        return fetchFeed(location, null, false);
    }

    /**
     * Returns the forecast for a location from memory or the cache file and refreshes it in the
     * background when the file is over 15 minutes old or invalid. With memOnly set it reads only
     * memory and file and starts no download.
     */
    public Object fetchFeed(Location l, Object subject, boolean memOnly) {

        Object result = null;
        String prefix = ".xml";

        if (l == null) {
            Log.e(TAG, "fetchFeed() no location!!");
            return null;
        }

        if (urlbuilder == null) {
            Log.e(TAG, "fetchFeed() no urlbuilder available!");
            return null;
        }

        // An AutoLocation is asked to refresh on every call; while it has no id, or neither city
        // nor country, there is nothing to request and null is returned.
        if (l instanceof AutoLocation) {
            AutoLocation al = (AutoLocation) l;
            al.refreshLocationRequest();

            // not solved yet, request current location first
            if (al.getId() == 0 || (al.getCity() == 0 && al.getCountry() == 0)) {
                Log.v(TAG, "CANCEL fetchFeed (no current location)");
                return null;
            }
        }

        // set prefix
        if (urlbuilder.phoneFeed(l).indexOf("json=1") != -1) {
            prefix = JSON_EXTENSION;
        }

        // not solved yet, request location id first
        if (urlbuilder.phoneFeed(l).indexOf("json=1") != -1
                && l.getId() == Location.INVALID_ID
                && !(l instanceof AutoLocation)) {

            // trigger find nearest location
            if (l.getCity() == Location.INVALID_ID && l.getCountry() == Location.INVALID_ID) {
                return null;
            }

            Log.v(TAG, "Solving location id first!");

            if (ff == null) {
                ff = new FeedFetcher(cacheDir);
            }
            ff.feedFetcherAsynchronForget(urlbuilder.locationId(l), new CityFeedParser(),
                    new LocationIdObserver(l), null);
            return null;
        }

        String filename = l.cacheName() + prefix;

        // in mem result exists?
        if (forecastResult instanceof Forecast) {

            Forecast cachedForecast = (Forecast) forecastResult;

            // Memory is served only when it is still valid now, belongs to the same location and
            // contains hourly data; otherwise the file is read again.
            if (cachedForecast.validContent(Calendar.getInstance())
                    && cachedForecast.getLocation().isSame(l) &&
                    ((Forecast) forecastResult).hasHours()) {
                // deliver mem cache
                return forecastResult;
            }
        }

        File file = new File(cacheDir, filename);

        try {
            BaseParser parser = null;
            // The parser must match the format chosen from the URL above, otherwise a JSON cache
            // file would be fed to the XML parser.
            if (prefix.indexOf(JSON_EXTENSION) != -1) {
                parser = new ForecastJsonParser(l, subject);
            } else {
                parser = new ForecastParser(l, subject);
            }
            result = parser.parse(new FileInputStream(file));

            if (!(result instanceof Forecast)) {
                result = null;
                Log.v(TAG, "from file (invalid content) " + file.getAbsolutePath());
            } else {

                // set original file date
                ((Forecast) result).setUpdated(file.lastModified());

                // check that file is valid
                Forecast f = (Forecast) result;

                // A forecast without hours counts as unusable, so it is not served and a download
                // follows below.
                if (f.getHours() == null || f.getHours().isEmpty()) {
                    // mark invalid
                    Log.e(TAG, "error invalid content " + file.getAbsolutePath());
                    result = null;
                }
            }
        } catch (FileNotFoundException e) {
            Log.v(TAG,
                    "missing cache "
                            + (cacheDir != null ? cacheDir + File.separator
                            : "") + filename);
        }

        // memory only, no network update
        if (memOnly) {
            forecastResult = result;
            return result;
        }

        if (needVersion) {
            requestVersion();
        }

        // check age of file
        Calendar expired = Calendar.getInstance();
        expired.add(Calendar.MINUTE, -15);

        // With now at 12:00 the limit is 11:45: a file written at 11:50 with valid content is kept
        // in memory with no download, while one written at 11:40 triggers a download.
        if (result != null && file != null && (result instanceof Forecast)
                && !new Date(file.lastModified())
                .before(expired.getTime())) {

            // cache ok
            if (((Forecast) result).validContent(Calendar.getInstance())) {
                forecastResult = result;
            }
        } else {
            // file to old or forecast invalid
            if (ff == null) {
                ff = new FeedFetcher(cacheDir);
            }

            BaseParser parser = null;
            if (urlbuilder.phoneFeed(l).indexOf("json=1") != -1) {
                parser = new ForecastJsonParser(l, subject);
            } else {
                parser = new ForecastParser(l, subject);
            }

            ff.feedFetcherAsynchron(urlbuilder.phoneFeed(l), parser, this, filename);

            // While the download runs, a stale forecast that still has hours is kept in memory so
            // the next call can serve it.
            if (result != null && ((Forecast) result).getHours() != null
                    && !((Forecast) result).getHours().isEmpty()) {
                // still cachedResult
                forecastResult = result;
            } else if (result != null) {
                Log.e(TAG, "Error wrong memory cache!");
            }
            Log.v(TAG, "set result " + toString());
        }
        return result;
    }

    /**
     * Downloads and parses the forecast for the current location on the calling thread, always
     * with the XML ForecastParser, and neither reads nor updates any cache.
     */
    public Object fetchFeedSynchronized() {

        if (ff == null) {
            ff = new FeedFetcher(cacheDir);
        }
        return ff.feedFetcherSynron(urlbuilder.phoneFeed(location), new ForecastParser(location));
    }

    /**
     * Downloads a URL unparsed into a cache file; completion arrives through update, and the
     * return value is always null.
     */
    public Object fetchFile(String url, String filename) {
        if (ff == null) {
            ff = new FeedFetcher(cacheDir);
        }
        ff.feedFetcherAsynchron(url, null, this, filename);
        return null;
    }

    public Object fetchImageFeed(int width, int height) {
        return fetchImageFeedPremium(width, height, 0);
    }

    /**
     * Returns the image feed for the current location's country from memory or the cache file and
     * refreshes it when stale. Width, height and variant go only into the request URL, so all
     * sizes share one cache file per country.
     */
    public Object fetchImageFeedPremium(int width, int height, int variant) {

        Object result = null;

        if (location == null) {
            return result;
        }

        if (location.getCountry() == 0) {
            return result;
        }

        if (urlbuilder == null) {
            Log.e(TAG, "fetchImageFeedPremium() no urlbuilder available!");
            return null;
        }

        String filename = IMAGEFEED_NAME + location.getCountry() + XML_EXTENSION;

        // in mem result exists?
        if (imageResult instanceof ImageFeed[]) {

            // Only slot 0 is checked here, so a feed held only in slot 1 falls through to the file
            // read.
            ImageFeed ifeed = ((ImageFeed[]) imageResult)[0];

            if (ifeed != null && ifeed.validContent(Calendar.getInstance())) {
                // deliver mem cache
                return imageResult;
            }
        }

        File file = new File(cacheDir, filename);
        try {
            result = new ImageFeedParser().parse(new FileInputStream(file));
            if (!(result instanceof ImageFeed[])) {
                result = null;
                Log.v(TAG, "from file (invalid content) " + file.getAbsolutePath());
                // When logging is on, the raw file text is logged to show why parsing failed; read
                // errors are ignored.
                try {
                    if (Log.isLogging()) {
                        Log.v(TAG, readFileAsString(cacheDir + "/" + filename));
                    }
                } catch (IOException ee) {
                    // ignore
                }
            } else {
                // As in cachedImageFeed, the update time goes to slot 0 or, if that is empty, slot
                // 1.
                ImageFeed tmp = ((ImageFeed[]) result)[0];

                if (tmp == null) {
                    tmp = ((ImageFeed[]) result)[1];
                }

                if (tmp != null) {
                    tmp.setUpdated(file.lastModified());
                }
            }

            // check that file is valid
            if (result instanceof ImageFeed[]) {

                ImageFeed tmp = ((ImageFeed[]) result)[0];

                if (tmp == null) {
                    tmp = ((ImageFeed[]) result)[1];
                }

                if (tmp == null || !tmp.validContent(Calendar.getInstance())) {
                    // mark invalid
                    Log.v(TAG, "Invalid file cache content (imageFeed)");
                    result = null;
                }
            }

        } catch (FileNotFoundException e) {
            // from file not found
            // start downloader
        }

        // update!
        Calendar expired = Calendar.getInstance();
        expired.add(Calendar.MINUTE, -15);

        if (ff == null) {
            ff = new FeedFetcher(cacheDir);
        }
        // Downloads only while the fetcher reports feeds available; otherwise the file result,
        // possibly null, replaces the memory cache. A file from 20 minutes ago, with feeds
        // available, is downloaded again; premium users get the premium image URL.
        if (ff.feedAvailable && (result == null || file == null
                || !(result instanceof ImageFeed[])
                || new Date(file.lastModified()).before(expired.getTime()))) {

            if (Settings.getInstance().isPremium()) {
                // file to old or forecast invalid
                ff.feedFetcherAsynchron(urlbuilder.imageFeedPremium(location, width, height, variant),
                        new ImageFeedParser(), this, filename);
            } else {
                // file to old or forecast invalid
                ff.feedFetcherAsynchron(urlbuilder.imageFeed(location, width, height),
                        new ImageFeedParser(), this, filename);
            }
        } else {
            // set result for local in-mem cache
            imageResult = result;
        }
        return result;
    }

    /**
     * Makes sure every frame image of the feed is in the cache. Frames already present go to
     * observers right away as WeatherImage paths, and missing ones are queued for one background
     * download whose results arrive through update. For a feed of 3 frames the order is frame 2,
     * then 0, then 1, so the last frame is reported or queued first.
     */
    public Object fetchImages(ImageFeed feed) {

        if (feed == null || feed.size() == 0) {
            return null;
        }

        if (ff == null) {
            ff = new FeedFetcher(cacheDir);
        }

        // With no cacheDir, existence checks use the bare file name.
        String fileCheck = cacheDir != null ? cacheDir + File.separator : "";

        ArrayList<String> queue = new ArrayList<String>();

        // last frame check
        if (FeedFetcher.fileExists(fileCheck + feed.get(feed.size() - 1)
                .getFilename()) == false) {
            // add not existing
            queue.add(feed.BaseUrl()
                    + FeedFetcher.filenameFrom(feed.get(feed.size() - 1)
                    .getFilename()));
        } else {
            WeatherImage wi = new WeatherImage(fileCheck
                    + feed.get(feed.size() - 1).getFilename(),
                    "", "");
            notifyAllObserver(null, wi);
        }

        int i = 0;
        while (i + 1 < feed.size()) {
            if (FeedFetcher.fileExists(fileCheck + feed.get(i).getFilename()) == false) {
                // add not existing
                queue.add(feed.BaseUrl()
                        + FeedFetcher.filenameFrom(feed.get(i).getFilename()));
            } else {
                WeatherImage wi = new WeatherImage(fileCheck + feed.get(i)
                        .getFilename(), "", "");
                notifyAllObserver(null, wi);
            }
            i++;
        }

        // start download process in background
        if (!queue.isEmpty()) {
            ff.startDownloadProcessingBackground(queue,
                    null, this, null);
        }
        return null;
    }

    /**
     * Starts an asynchronous nearest-location lookup; the parsed result is delivered through
     * update, and the return value is always null.
     */
    public Object fetchLocation(float lat, float lon) {

        if (urlbuilder == null) {
            Log.e(TAG, "fetchLocation() no urlbuilder available!");
            return null;
        }

        if (ff == null) {
            ff = new FeedFetcher(cacheDir);
        }
        ff.feedFetcherAsynchron(urlbuilder.nearestLocation(lat, lon), new CityFeedParser(), this);

        return null;
    }

    /**
     * Asynchronous location detail request parsed with CityInfoParser; the result arrives through
     * update.
     */
    public Object fetchLocationInfo(Location l) {

        if (urlbuilder == null) {
            Log.e(TAG, "fetchLocationInfo() no urlbuilder available!");
            return null;
        }


        if (ff == null) {
            ff = new FeedFetcher(cacheDir);
        }
        ff.feedFetcherAsynchron(urlbuilder.locationInfo(l), new CityInfoParser(), this);

        return null;
    }

    /**
     * Blocks until the location-id request for the given location returns and gives back the
     * CityFeedParser result directly.
     */
    public Object fetchLocationInfoSynchronized(Location location) {

        if (urlbuilder == null) {
            Log.e(TAG, "fetchLocationInfo() no urlbuilder available!");
            return null;
        }

        if (ff == null) {
            ff = new FeedFetcher(cacheDir);
        }
        return ff.feedFetcherSynron(urlbuilder.locationId(location), new CityFeedParser());
    }

    public Object fetchLocationSynchronized(float lat, float lon, String extension) {

        if (ff == null) {
            ff = new FeedFetcher(cacheDir);
        }
        // The extension is appended to the URL exactly as given.
        final String url = urlbuilder.nearestLocation(lat, lon) + extension;
        return ff.feedFetcherSynron(url, new CityFeedParser());
    }

    /**
     * Blocking nearest-location lookup against a fixed feed address, independent of the
     * URLBuilder, parsed with NextLocationParser.
     */
    public Object fetchLocationSynchronizedV2(float lat, float lon) {
        if (ff == null) {
            ff = new FeedFetcher(cacheDir);
        }
        // A US-locale format keeps a dot as the decimal separator, so 48.5 is sent as "48.5" and
        // not "48,5" under a German default locale. The default format keeps at most three
        // fraction digits, so 11.57549 becomes "11.575".
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

        final String latNumber = numberFormat.format(lat);
        final String lonNumber = numberFormat.format(lon);
        final String url = String.format("http://api.example/feeds/NextLocationFeed.php?lat=%s&lon=%s&json=false", latNumber, lonNumber);

        return ff.feedFetcherSynron(url, new NextLocationParser());
    }

    /**
     * Returns the RSS feed parsed from the cache file named after the URL and starts a refresh
     * when that file is over an hour old or missing. The cache file name comes from the URL before
     * the random parameter is added, so refreshes overwrite the same file.
     */
    public Object fetchRssFeed(String url) {

        Object result = null;
        if (url == null) {
            return null;
        }

        String filename = FeedFetcher.filenameFrom(url);
        File file = new File(cacheDir, filename);

        try {
            result = new RssParser().parse(new FileInputStream(file));
            if (result != null && result instanceof RssFeed) {

            }
        } catch (FileNotFoundException e) {
        }

        // check age of file
        Calendar expired = Calendar.getInstance();
        expired.add(Calendar.MINUTE, -60);

        if (file == null || new Date(file.lastModified()).before(expired.getTime())) {

            // The random value comes from the current time with minutes, seconds and milliseconds
            // cleared, so it does not change on every call.
            Calendar nowGmt = Calendar.getInstance();
            nowGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            nowGmt.clear(Calendar.MILLISECOND);
            nowGmt.clear(Calendar.SECOND);
            nowGmt.clear(Calendar.MINUTE);

            // Adds "&" when the URL already has a query, else "?", unless the URL already ends
            // with "?" or "&"; an empty URL becomes "?random=…".
            if (url.length() > 0 && url.endsWith("?")) {
                // query already started
            } else if (url.contains("?") && !url.endsWith("&")) {
                url += "&";
            } else if (url.length() <= 0 || !url.endsWith("&")) {
                url += "?";
            }
            url += String.format(Locale.US, "random=%d", nowGmt.getTime().getTime());

            if (ff == null) {
                ff = new FeedFetcher(cacheDir);
            }
            ff.feedFetcherAsynchron(url, new RssParser(), this, filename);

        } else {
            // cache ok
            Log.v(TAG, "fetchRssFeed -from cache "
                    + new Date(file.lastModified()).toString());
        }

        return result;
    }

    /**
     * Searches the first page, page 0.
     */
    public Object fetchSearch(String query) {
        return fetchSearch(query, 0);
    }

    /**
     * Starts an asynchronous city search; the SearchFeed arrives through update, and the return
     * value is always null.
     */
    public Object fetchSearch(String query, int page) {

        if (urlbuilder == null) {
            Log.e(TAG, "fetchSearch() no urlbuilder available!");
            return null;
        }

        if (ff == null) {
            ff = new FeedFetcher(cacheDir);
        }
        ff.feedFetcherAsynchron(urlbuilder.searchFeed(query, page), new CityFeedParser(), this);

        return null;
    }

    /**
     * Blocking search that returns the CityFeedParser result directly, using the three-argument
     * searchFeed form with 0 as its middle argument.
     */
    public Object fetchSearchSynchronized(String query, int page) {

        if (urlbuilder == null) {
            Log.e(TAG, "fetfetchSearchSynchronizedchFeed() no urlbuilder available!");
            return null;
        }

        if (ff == null) {
            ff = new FeedFetcher(cacheDir);
        }
        return ff.feedFetcherSynron(urlbuilder.searchFeed(query, 0, page), new CityFeedParser());
    }

    /**
     * Works like fetchFeed but with its own "widget"-prefixed cache file and the widget feed URL,
     * and without the memory cache or memOnly mode. A downloaded Forecast still reaches
     * forecastResult through update.
     */
    public Object fetchWidgetFeed(Location l, Object subject) {

        Object result = null;
        String prefix = ".xml";

        if (l == null) {
            Log.e(TAG, "fetchWidgetFeed() no location!!");
            return null;
        }

        if ((l instanceof AutoLocation)) {
            AutoLocation al = (AutoLocation) l;

            // not solved yet, request current location first
            if (!al.hasGeoPosition()) {
                Log.e(TAG, "fetchWidgetFeed() no auto location!!");
                al.refreshLocationRequest();
                if (l.getId() == Location.INVALID_ID) {
                    return null;
                }
            }
        }

        if (urlbuilder == null) {
            Log.e(TAG, "fetchWidgetFeed() no url buider!!");
            return null;
        }

        // set prefix
        if (urlbuilder.widgetFeed(l).indexOf("json=1") != -1) {
            prefix = JSON_EXTENSION;
        }

        String filename = "widget" + l.cacheName() + prefix;

        // trigger refresh of current location
        if (l instanceof AutoLocation) {
            AutoLocation al = (AutoLocation) l;
            al.refreshLocationRequest();
        }

        // not solved yet, request location id first
        if (urlbuilder.phoneFeed(l).indexOf("json=1") != -1
                && l.getId() == Location.INVALID_ID
                && !(l instanceof AutoLocation)) {
            // trigger find nearest location
            if (l.getCity() == Location.INVALID_ID && l.getCountry() == Location.INVALID_ID) {
                return null;
            }

            Log.v(TAG, "Solving location id first!");

            if (ff == null) {
                ff = new FeedFetcher(cacheDir);
            }
            ff.feedFetcherAsynchronForget(urlbuilder.locationId(l), new CityFeedParser(),
                    new LocationIdObserver(l), null);

            return null;
        }

        File file = new File(cacheDir, filename);

        try {
            BaseParser parser = null;
            if (prefix.indexOf(JSON_EXTENSION) != -1) {
                parser = new ForecastJsonParser(l, subject);
            } else {
                parser = new ForecastParser(l, subject);
            }
            result = parser.parse(new FileInputStream(file));

            if (!(result instanceof Forecast)) {
                Log.e(TAG, "from file (invalid content) " + file.getAbsolutePath());

                result = null;
                try {
                    if (Log.isLogging()) {
                        Log.v(TAG, readFileAsString(cacheDir + "/" + filename));
                    }
                } catch (IOException ee) {
                    // ignore
                }
            }

            // set the file date on valid content
            if (result != null && result instanceof Forecast) {
                Forecast f = (Forecast) result;

                // The file time is recorded only for content that is still valid; expired content
                // is still returned but keeps its own update time.
                if (f.validContent(Calendar.getInstance())) {
                    // set original file date
                    f.setUpdated(file.lastModified());
                }
            }
        } catch (FileNotFoundException e) {
        }

        Calendar expired = Calendar.getInstance();
        expired.add(Calendar.MINUTE, -15);

        // Any unusable or over-15-minute-old file starts a download, and the possibly stale file
        // result is still returned.
        if (result == null || file == null || !(result instanceof Forecast)
                || new Date(
                file.lastModified())
                .before(expired
                        .getTime())) {

            // file to old or forecast invalid
            if (urlbuilder == null) {
                Log.e(TAG, "fetchWidgetFeed() no urlbuilder available!");
                return null;
            }

            if (ff == null) {
                ff = new FeedFetcher(cacheDir);
            }

            BaseParser parser = null;
            if (prefix.indexOf(JSON_EXTENSION) != -1) {
                parser = new ForecastJsonParser(l, subject);
            } else {
                parser = new ForecastParser(l, subject);
            }

            ff.feedFetcherAsynchron(urlbuilder.widgetFeed(l),
                    parser,
                    this, filename);
        }
        return result;
    }

    /**
     * Reads a whole file into a string with the platform default charset, for the debug logging
     * above. The first read uses a 512-char buffer and later reads use 2048.
     */
    private static String readFileAsString(String filePath) throws java.io.IOException {
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[512];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
            buf = new char[2 * 1024];
        }
        reader.close();
        return fileData.toString();
    }

    /**
     * Update time of the in-memory forecast, or null when no forecast is held.
     */
    public Calendar forecastDate() {
        return forecastResult != null && (forecastResult instanceof Forecast) ?
                ((Forecast) forecastResult).updateDate() : null;
    }

    /**
     * Built once from the URL builder's config; a builder set later does not rebuild it.
     */
    public FeedAuth getAuthority() {
        if (feedAuth == null) {
            feedAuth = new FeedAuth(urlbuilder.getConfig());
        }

        return feedAuth;
    }

    public Location getLocation() {
        return location;
    }

    public URLBuilder getUrlBuilder() {
        return urlbuilder;
    }

    /**
     * True for any forecast in memory, whatever its location or age.
     */
    public boolean hasData() {
        return (forecastResult instanceof Forecast);
    }

    /**
     * Same as hasData but also requires the held forecast to be for the given location.
     */
    public boolean hasData(Location l) {
        return (forecastResult instanceof Forecast && ((Forecast) forecastResult)
                .getLocation().isSame(l));
    }

    public boolean inOperation() {
        return ff == null ? false : ff.inOperation();
    }

    /**
     * Returns -1 before any fetcher exists, which sets that case apart from a fetcher with 0
     * running requests.
     */
    public int inOperationCount() {
        return ff == null ? -1 : ff.inOperationCount();
    }

    /**
     * Deletes the current country's image cache file and drops the in-memory feed, so the next
     * fetchImageFeedPremium has to download.
     */
    public void invalidateImageFeed() {

        if (location == null) {
            return;
        }

        String filename = IMAGEFEED_NAME + location.getCountry() + XML_EXTENSION;
        File file = new File(cacheDir, filename);
        if (file.exists()) {
            file.delete();
        }

        // in mem result exists?
        if (imageResult instanceof ImageFeed[]) {
            imageResult = null;
        }
    }

    /**
     * Passes the new position to observers with a null Observable; it does not store the location
     * or start any fetch itself.
     */
    @Override
    public void onChange(Location loc) {
        notifyAllObserver(null, loc);
    }

    public void removeObserver(Observer observer) {
        if (observerList.remove(observer)) {
            Log.v(TAG, "Removed Observer " + observer.toString() + " - count: " + observerList.size());
        }
    }

    /**
     * Strips one trailing separator, for example "/data/cache/" becomes "/data/cache", and passes
     * the path to an existing fetcher; a fetcher created later picks it up when constructed.
     */
    public void setCacheDir(String localCache) {
        if (localCache.lastIndexOf(File.separatorChar) == localCache.length() - 1) {
            localCache = localCache.substring(0, localCache.length() - 1);
        }
        this.cacheDir = localCache;

        if (ff != null && localCache != null) {
            ff.setCache(localCache);
        }
    }

    public void setNewUrlBuilder(URLBuilder b) {
        urlbuilder = b;
    }

    /**
     * Duplicates are detected with equals through indexOf, so the same observer is registered at
     * most once.
     */
    public void setObserver(Observer observer) {
        if (observer != null && observerList.indexOf(observer) == -1) {
            Log.v(TAG, "Add Observer " + observer.toString() + " - count: " + observerList.size());
            observerList.add(observer);
        }
    }

    /**
     * Has no effect before the fetcher exists, which happens on the first fetch.
     */
    public void setUserAgent(String uAgent) {
        if (ff != null) {
            ff.setUserAgent(uAgent);
        }
    }

    /**
     * Completion callback for downloads started with this as observer. Forecast, ImageFeed[] and
     * CityAlert results replace the matching memory cache, and every result, including other
     * types, goes on to the observers.
     */
    @Override
    public void update(Observable observable, Object data) {

        if (data instanceof Forecast) {
            forecastResult = data;
        }

        if (data instanceof ImageFeed[]) {
            imageResult = data;
        }

        if (data instanceof CityAlert) {
            alertResult = data;
        }

        notifyAllObserver(observable, data);
    }

    /**
     * Finishes id resolution for a location that had none. When the first search hit has the same
     * city number, its id is written into the caller's Location object and the alert fetch is run
     * again; a different city or an empty result is ignored.
     */
    private class LocationIdObserver implements Observer {

        private Location location;

        public LocationIdObserver(Location l) {
            location = l;
            if (location == null) {
                Log.e(TAG, "missing argument Location!");
            }
        }

        @Override
        public void update(Observable o, Object arg) {

            if (arg instanceof SearchFeed && location != null) {
                SearchFeed sf = (SearchFeed) arg;
                if (!sf.isEmpty()) {
                    // find first location entry
                    if (sf.getAt(0, 0).getCity() == location.getCity()) {
                        Log.v(TAG, "Location updated to id " + sf.getAt(0, 0).getId());
                        location.setId(sf.getAt(0, 0).getId());
                        fetchAlertFeed(location, null);
                    }
                }
            }
        }
    }

    /**
     * Compares the online version with the local one captured when the request started. On any
     * difference, including no local version, it fetches the advice file into the cache without an
     * observer, and it clears needVersion for any String result.
     */
    private class VersionObserver implements Observer {
        private final String local;

        public VersionObserver(String locVersion) {
            local = locVersion;
        }

        @Override
        public void update(Observable o, Object arg) {
            if (arg != null && arg instanceof String) {
                String online = (String) arg;
                Log.v(TAG, "Version check: online " + online);

                if (!online.equals(local)) {
                    Log.v(TAG, "Version check: NEW VERSION");
                    // fetch the new advice content
                    ff.feedFetcherAsynchronForget(urlbuilder.versionContent(),
                            null, null, ADVICE_FILE_NAME);
                }
                needVersion = false;
            }
        }
    }
}
