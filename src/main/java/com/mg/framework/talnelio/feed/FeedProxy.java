/*
 * Fronts a FeedFetcher for location searches, alert feeds and weather observation feeds, reading a
 * previously saved file from the storage directory first and queueing an asynchronous download
 * only when that copy is missing or stale. Asynchronous results come back through update(), which
 * puts weather data, image feeds and alerts into the in-memory AlertCache and then forwards every
 * result to the registered observers. The current location lives in one field, and when it is an
 * AutoLocation the proxy listens to it and relays its changes to observers. If a location's
 * numeric id is still 0, the alert path first resolves it with a search request, and
 * LocationIdResolver then repeats the alert fetch with the new id.
 */
package com.mg.framework.talnelio.feed;

import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.CityAlert;
import com.mg.framework.talnelio.model.ImageFeed;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.LocationList;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.model.WeatherData;
import com.mg.framework.talnelio.util.FileCleaner;
import com.mg.framework.talnelio.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FeedProxy implements AutoLocation.LocationListener2, Observer {

    /**
     * In-memory results keyed by location; emptied whenever the location is replaced or clearCache
     * runs.
     */
    private com.mg.framework.talnelio.util.AlertCache cache = new com.mg.framework.talnelio.util.AlertCache();

    /**
     * Guarded by synchronizing on the list itself, both when adding and when notifying.
     */
    private final List<Observer> observers = new ArrayList<Observer>();

    /**
     * Holds the base directory for saved feed files and is handed to the fetcher when ensureLoader
     * creates it.
     */
    private com.mg.framework.talnelio.util.FileCleaner storage = new com.mg.framework.talnelio.util.FileCleaner();

    /**
     * Stays null until the first fetch calls ensureLoader.
     */
    private FeedFetcher loader;

    @SuppressWarnings("unused")
    private boolean ready = false;

    /**
     * Supplies request URLs and descriptions; when null, the search, alert and observation fetches
     * log an error and return null.
     */
    private com.mg.framework.talnelio.util.WeatherTextProvider urlBuilder;

    /**
     * Only ever replaced by a non-null value.
     */
    private Location location;

    /**
     * Uses the location stored in Settings, falling back to the first favorite; going through
     * setLocation also registers this proxy as listener when that location is an AutoLocation.
     */
    private FeedProxy(com.mg.framework.talnelio.util.WeatherTextProvider builder) {
        this.urlBuilder = builder;
        if (urlBuilder == null) {
            com.mg.framework.talnelio.util.LogUtil.logError("FeedProxy", "No UrlBuilder!");
        }
        Location location = Settings.getInstance().getLocation();
        if (location == null) {
            location = Settings.getInstance().getFavorites().getLocationAt(0);
        }
        setLocation(location);
        storage = new com.mg.framework.talnelio.util.FileCleaner();
    }

    /**
     * Assigns the location directly instead of through setLocation, so no listener is attached and
     * the cache is not reset.
     */
    private FeedProxy(Location location, com.mg.framework.talnelio.util.WeatherTextProvider builder) {
        this.location = location;
        this.urlBuilder = builder;
        storage = new com.mg.framework.talnelio.util.FileCleaner();
    }

    private void attachLocationListener() {
        if (location instanceof AutoLocation) {
            AutoLocation loc = (AutoLocation) location;
            if (loc != null) {
                loc.addListener(this);
                // The listener is added before refresh so that a change reported by refresh
                // reaches onLocationChanged.
                loc.refresh();
            }
        }
    }

    private void detachLocationListener() {
        if (location instanceof AutoLocation) {
            ((AutoLocation) location).removeListener(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Sent with a null Observable, so observers receive the new Location as the data argument.
        notifyObservers(null, location);
    }

    public static FeedProxy createInstance(com.mg.framework.talnelio.util.WeatherTextProvider builder) {
        // Each call builds a new proxy, unlike getInstance, which reuses one.
        return new FeedProxy(builder).withUrlBuilder(builder);
    }

    private static volatile FeedProxy instance;

    public static FeedProxy getInstance(com.mg.framework.talnelio.util.WeatherTextProvider builder) {
        // Created on the first call only; later calls ignore the builder argument and return the
        // existing proxy.
        if (instance == null) {
            instance = new FeedProxy(builder);
        }
        return instance;
    }

    /**
     * Skips the Settings lookup and the listener registration done by the other constructor.
     */
    public static FeedProxy forLocation(Location location, com.mg.framework.talnelio.util.WeatherTextProvider builder) {
        return new FeedProxy(location, builder).withUrlBuilder(builder);
    }

    private void notifyObservers(Observable observable, Object data) {
        List<Observer> observers = this.observers;
        synchronized (observers) {
            if (!observers.isEmpty()) {
                // Iterating over an array copy lets an observer add or remove observers from
                // inside update without a ConcurrentModificationException; the lock is still held
                // while callbacks run.
                for (Observer observer : observers.toArray(new Observer[observers.size()])) {
                    if (observer != null) {
                        observer.update(observable, data);
                    }
                }
            }
        }
    }

    private boolean usesJsonFormat(Location location) {
        // The builder's description for the location decides the format: JSON when it contains
        // either marker, otherwise XML; fetchObsFeed uses this to pick the file extension and the
        // parser.
        return urlBuilder.getDescription(location).contains("format=json") || urlBuilder.getDescription(location).contains("json=1");
    }

    public void setStorageDirectory(String directory) {
        String tmpStorage = directory;
        // Strips one trailing separator, so "/data/feeds/" becomes "/data/feeds"; file names are
        // later joined to this path with File or "/".
        if (tmpStorage.lastIndexOf(File.separatorChar) == tmpStorage.length() - 1) {
            tmpStorage = tmpStorage.substring(0, tmpStorage.length() - 1);
        }
        storage.setBasePath(tmpStorage);
    }

    public boolean isLoading() {
        // False until a fetcher exists, then true while it reports pending requests.
        return (loader != null && loader.hasPendingRequests());
    }

    private void ensureLoader() {
        if (loader == null) {
            loader = new FeedFetcher(storage);
        }
    }

    /**
     * Fetch location search results
     *
     * @param query Search criteria
     */
    public Object search(String query) {
        // Asynchronous, page 0; the return value is always null and results arrive through
        // update().
        return fetchSearch(query, 0);
    }

    /**
     * Fetch search results, synchronized! Avoid usage for UI thread
     *
     * @param query The criteria to search for
     * @return the parsed search result, null if no url builder is available
     */
    public Object fetchSearchSynchronized(String query, int page) {
        Object res = null;
        if (urlBuilder != null) {
            ensureLoader();
            // Blocks the calling thread until the parsed result is returned.
            res = loader.fetch(urlBuilder.formatString(query, 0, page), new com.mg.framework.talnelio.parser.LocationSaxParser());
        } else {
            LogUtil.logError("FeedProxy", "fetfetchSearchSynchronizedchFeed() no urlbuilder available!");
        }
        return res;
    }

    public Object fetchSearch(String query, int page) {
        if (urlBuilder != null) {
            ensureLoader();
            // The parsed result is delivered to this proxy's update(), which forwards it to the
            // observers; nothing is returned here.
            loader.fetchAsync(urlBuilder.formatUnit(query, page), new com.mg.framework.talnelio.parser.LocationSaxParser(), this);
        } else {
            LogUtil.logError("FeedProxy", "fetchSearch() no urlbuilder available!");
        }
        return null;
    }

    public Object fetchFeed(float newLat, float newLon, String query) {
        ensureLoader();
        // Blocking; the query is appended raw to the range URL, and a null query appends nothing.
        return loader.fetch(urlBuilder.formatRange(newLat, newLon) + (query == null ? "" : query), new com.mg.framework.talnelio.parser.LocationSaxParser());
    }

    /**
     * Fetch the result of an alert feed
     *
     * @param location the location for which the alert is fetched
     * @param context  passed on to the alert parser
     * @return A CityAlert if an alert for that particular location is available from cache or file, null otherwise
     */
    public Object fetchAlertFeed(Location location, Object context) {
        Object result = null;
        if (location != null) {
            if (urlBuilder == null) {
                LogUtil.logError("FeedProxy", "fetchAlertFeed() no urlbuilder available!");
            } else if (location.getId() == 0) {
                // attempt to get the location id first!
                if (!(location instanceof AutoLocation) || ((AutoLocation) location).isEnabled()) {
                    // A lookup needs at least a city id or a country.
                    if (location.getCityId() != 0 || location.getCountry() != 0) {
                        LogUtil.logVerbose("FeedProxy", "Solving location id first!");
                        ensureLoader();
                        // Fetched without cache and with the resolver as callback, so the search
                        // result reaches LocationIdResolver instead of the proxy's observers.
                        loader.fetchAsyncNoCache(urlBuilder.getLabel(location), new com.mg.framework.talnelio.parser.LocationSaxParser(), new LocationIdResolver(location), null);
                    }
                }
            } else {
                // Lookup order is memory cache, then saved file, then network.
                Object cached = cache.getActiveAlert(location);
                if (cached instanceof CityAlert) {
                    result = cached;
                } else {
                    // For id 42 this reads "alerts42.xml" from the storage base path.
                    String fileName = "alerts" + location.getId() + ".xml";
                    File binFile = new File(storage.getBasePath(), fileName);
                    try {
                        result = new com.mg.framework.talnelio.parser.AlertXmlParser(location, context).parse2(new BufferedInputStream(new FileInputStream(binFile)));
                        // The file's modification time becomes the alert's update time.
                        if (result != null && result instanceof CityAlert) {
                            ((CityAlert) result).setUpdatedMillis(binFile.lastModified());
                        }
                    } catch (FileNotFoundException e) {
                    }
                    // A missing file leaves result null, which forces the download below.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.MINUTE, -60);

                    // Downloads when nothing was parsed or the file is older than 60 minutes; for
                    // a file written at 10:00, a call at 11:01 has cutoff 10:01, so a download is
                    // queued while the stale alert is still returned. A missing file reports
                    // lastModified 0, which is always before the cutoff.
                    if (result == null || new Date(binFile.lastModified()).before(cal.getTime())) {
                        ensureLoader();
                        // The download is saved under the same file name so the next call finds it
                        // on disk; its parsed alert arrives through update().
                        loader.fetchAsyncNamed(urlBuilder.getName(location), new com.mg.framework.talnelio.parser.AlertXmlParser(location, context), this, fileName);
                    } else {
                        cache.cacheData(result, location);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns whatever the saved file yields, possibly stale, and queues a download of the
     * caller's url when the data is old enough.
     */
    public Object fetchObsFeed(String url, Location location, Object context) {
        Object result = null;
        if (location != null) {
            if (location instanceof AutoLocation) {
                // A disabled AutoLocation is refreshed before its id is checked.
                if (!((AutoLocation) location).isEnabled()) {
                    ((AutoLocation) location).refresh();
                }
            }

            if (location.getId() == 0) {
                com.mg.framework.talnelio.util.LogUtil.logError("FeedProxy", "fetchObsFeed() no auto location with id!!");
                return null;
            }

            if (urlBuilder == null) {
                LogUtil.logError("FeedProxy", "fetchObsFeed() no url buider!!");
                return null;
            } else {
                String typeEnding = usesJsonFormat(location) ? ".json" : ".xml";
                // For example "obs" + location.toKey() + ".json" when the builder reports JSON.
                String fileName = "obs" + location.toKey() + typeEnding;
                if (location instanceof AutoLocation) {
                    ((AutoLocation) location).refresh();
                }
                if (usesJsonFormat(location) && location.getId() == 0 && !(location instanceof AutoLocation)) {
                    // attempt to get the location id first!
                    if (location.getCityId() != 0 || location.getCountry() != 0) {
                        LogUtil.logVerbose("FeedProxy", "Solving location id first!");
                        ensureLoader();
                        loader.fetchAsyncNoCache(urlBuilder.getLabel(location), new com.mg.framework.talnelio.parser.LocationSaxParser(), new LocationIdResolver(location), null);
                    }
                } else {
                    File binFile = new File(storage.getBasePath(), fileName);
                    try {
                        // JSON files go to WeatherParser and XML files to ForecastXmlParser; the
                        // download below makes the same choice.
                        com.mg.framework.talnelio.parser.StreamParser parser = typeEnding.contains(".json") ? new com.mg.framework.talnelio.parser.WeatherParser(location, context, urlBuilder.isAvailable()) : new com.mg.framework.talnelio.parser.ForecastXmlParser(location, context);
                        FileInputStream stream = new FileInputStream(binFile);
                        BufferedInputStream buf = new BufferedInputStream(stream, 4096);
                        result = (WeatherData) parser.parse2(buf);
                        // An unusable parse result is logged with the file path, and with logging
                        // enabled the raw file content is dumped as well.
                        if (!(result instanceof WeatherData)) {
                            LogUtil.logError("FeedProxy", "from file (invalid content) " + binFile.getAbsolutePath());
                            if (LogUtil.isLoggingEnabled()) {
                                LogUtil.logVerbose("FeedProxy", FileCleaner.readFile(storage.getBasePath() + "/" + fileName));
                            }
                            result = null;
                        } else {
                            // The file's modification time is used as the update time only when
                            // the data is valid for the current time.
                            if (result != null && ((WeatherData) result).isValid(Calendar.getInstance())) {
                                ((WeatherData) result).setUpdatedTime(binFile.lastModified());
                            }
                        }
                        // Close failures are ignored because parsing has already finished.
                        try {
                            buf.close();
                        } catch (IOException e) {
                        }
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }
                    } catch (FileNotFoundException e) {
                        // With no file, result is null and lastModified is 0, so the staleness
                        // checks below queue a download.
                        result = null;
                    }
                    Calendar cal = Calendar.getInstance();
                    Calendar validUntil = null;
                    if (result != null) {
                        if (((WeatherData) result).getLastObservation() != null && ((WeatherData) result).getLastObservation().getDatetime() != null) {
                            // Freshness window is the last observation time plus 15 minutes.
                            validUntil = ((WeatherData) result).getLastObservation().getDatetime();
                            validUntil.add(Calendar.MINUTE, 15);
                        }
                    }
                    // Downloads only when no observation time is known or its window has passed,
                    // and also the file is older than 14 minutes; for an observation at 09:00
                    // (valid until 09:15) and a file written at 09:10, a call at 09:20 finds 09:24
                    // not before 09:20 and does nothing until after 09:24.
                    if (validUntil == null || cal.after(validUntil)) {
                        Calendar fileCal = Calendar.getInstance();
                        fileCal.setTime(new Date(binFile.lastModified()));
                        fileCal.add(Calendar.MINUTE, 14);
                        if (fileCal.before(cal)) { // limit updates to one every 14 minutes
                            if (url == null) {
                                LogUtil.logError("FeedProxy", "fetchObsFeed() no url available!");
                                // Without a url even the file result is discarded.
                                result = null;
                            }
                            else {
                                ensureLoader();
                                com.mg.framework.talnelio.parser.StreamParser parser = (typeEnding.contains(".json")) ? new com.mg.framework.talnelio.parser.WeatherParser(location, context, urlBuilder.isAvailable()) : new com.mg.framework.talnelio.parser.ForecastXmlParser(location, context);
                                // Saved under fileName so later calls can read it; the parsed data
                                // arrives through update().
                                loader.fetchAsyncNamed(url, parser, this, fileName);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public void clearCache(Calendar dueDate) {
        cache.reset();
        // Which files are removed relative to dueDate is decided by FileCleaner.cleanOldFiles.
        FileCleaner.cleanOldFiles(storage.getBasePath(), dueDate);
    }

    public void addObserver(Observer observer) {
        if (observer != null) {
            List<Observer> observers = this.observers;
            synchronized (observers) {
                // Null and duplicate observers are ignored, so each is notified at most once per
                // event.
                if (!observers.contains(observer)) {
                    observers.add(observer);
                }
            }
        }
    }

    /**
     * Replaces the builder, null included, and returns this for chaining.
     */
    public FeedProxy withUrlBuilder(com.mg.framework.talnelio.util.WeatherTextProvider urlBuilder) {
        this.urlBuilder = urlBuilder;
        return this;
    }

    public void removeObserver(Observer observer) {
        List<Observer> observers = this.observers;
        synchronized (observers) {
            if (observers.remove(observer)) {
            } else {
            }
        }
    }

    /**
     * Sets the location for fetching weather, alert,...
     * and stores it in the settings
     *
     * @param location the location to use
     */
    @Deprecated
    public void setCurrentLocation(Location location) {
        // Unlike setLocation, a null argument keeps the current location but still resets the
        // cache and is passed to Settings.
        detachLocationListener();
        if (location != null) {
            this.location = location;
        }
        cache.reset();
        Settings.getInstance().setLocation(location);
        // Re-attaches to whichever location is current after the change.
        attachLocationListener();
    }

    public FeedProxy setLocation(Location location) {
        // The listener is detached from the old location before it is replaced; a null argument
        // leaves location and cache unchanged.
        detachLocationListener();
        if (location != null) {
            this.location = location;
            cache.reset();
            attachLocationListener();
        }
        return this;
    }

    @Override
    public void update(Observable observable, Object object) {
        // Weather data and alerts are cached under their own location, image feeds under the
        // current one; every object, including search LocationLists, is then forwarded to the
        // observers.
        if (object instanceof WeatherData) {
            cache.cacheData(object, ((WeatherData) object).getLocation());
        }
        if (object instanceof ImageFeed[]) {
            cache.cacheData(object, location);
        }
        if (object instanceof CityAlert) {
            cache.cacheData(object, ((CityAlert) object).getLocation());
        }
        notifyObservers(observable, object);
    }

    /**
     * One-shot callback for the id lookup started in fetchAlertFeed; it holds the location whose
     * id is missing.
     */
    private class LocationIdResolver implements Observer {

        private final Location location;

        public LocationIdResolver(Location loc) {
            this.location = loc;
        }

        @Override
        public void update(Observable observable, Object object) {
            if (object instanceof LocationList && location != null) {
                LocationList list = (LocationList) object;
                // Accepts the first hit only when its city id matches; e.g. city 7 against city 7
                // copies the id and retries the alert fetch, which then takes the id branch. An
                // empty or mismatched list does nothing.
                if (!list.isEmpty() && list.getLocationAt(0, 0).getCityId() == location.getCityId()) {
                    location.setUniqueId(list.getLocationAt(0, 0).getId());
                    fetchAlertFeed(location, null);
                }
            }
        }
    }
}
