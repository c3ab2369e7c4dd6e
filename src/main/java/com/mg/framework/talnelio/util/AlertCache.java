package com.mg.framework.talnelio.util;

import com.mg.framework.talnelio.model.CityAlert;
import com.mg.framework.talnelio.model.ImageFeed;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.model.WeatherData;

import java.util.Calendar;
import java.util.Date;

/**
 * Cache for alert related data that is relevant for current location only.
 */
public class AlertCache {
	
    /**
     * Cached data of the most recent forecast. Used to ignore updates of slightly changed data.
     */
    private ForecastEntry forecastEntry;
    
    /**
     * Cached image loader feed data for fast reuse.
     */
    private FeedEntry feedEntry;
    
    /**
     * Cached data of the most recent watch/warning (city alerts).
     */
    private AlertEntry alertEntry;

    public void cacheData(Object data, Location location) {
        if (location != null) {
            if (data instanceof WeatherData) {
                // Data corresponds to current location
                if (location.isSameKind(Settings.getInstance().getLocation())) {
                    WeatherData forecast = (WeatherData) data;
                    // Cache new forecast data only if substantial update
                    if (forecast.hasData() && forecast.getDays() != null) {
                        // A null previous forecast (none cached, other location or expired) counts
                        // as differing, so the new forecast is stored.
                        if (forecast.isNewerThan(forecastEntry != null ? forecastEntry.getForecast(location) : null)) {
                            forecastEntry = new ForecastEntry(forecast);
                        }
                    }
                }
            // Cache new city alert
            } else if (data instanceof CityAlert) {
                // Data corresponds to current location
                if (location.isSameKind(Settings.getInstance().getLocation()))
                    alertEntry = new AlertEntry((CityAlert) data);
            // Cache new image loader feed data
            } else if (data instanceof ImageFeed[]) {
                // Data corresponds to current country of location
                if (location.getCountry() == Settings.getInstance().getLocation().getCountry())
                    feedEntry = new FeedEntry((ImageFeed[]) data, location);
            }
        }
    }
    
    public void reset() {
        forecastEntry = null;
        feedEntry = null;
        alertEntry = null;
    }

    /**
     * Retrieves the cached city alert if valid.
     * @param location
     * @return active alert or null
     */
    public Object getActiveAlert(Location location) {
        CityAlert alert = alertEntry != null ? alertEntry.getAlert(location) : null;
        // Even within the cache window the alert itself must still be current at the present time.
        return alert != null && alert.isUpToDate(Calendar.getInstance()) ? alert : null;
    }
    
    private static abstract class TimedEntry {
        protected Location location;
        private Date createdAt;
        
        /**
         * Initializes a new TimedEntry having the specified location associated.
         * @param location
         */
        public TimedEntry(Location location) {
            this.location = location;
            this.createdAt = Calendar.getInstance().getTime();
        }
        
        protected boolean isSameLocation(Location other) {
            // Null on either side means no match, so an entry built from a null alert or forecast
            // never matches.
            return other != null && location != null ? location.isSameKind(other) : false;
        }
        
        protected boolean isWithinMinutes(int minutes) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, -minutes);
            // True when the entry was created no earlier than the given number of minutes ago; the
            // boundary instant still counts as fresh.
            return !createdAt.before(calendar.getTime());
        }
    }
    
    /**
     * Wrapper for image loader feed data to provide client side timed caching.
     */
    private static class FeedEntry extends TimedEntry {
        private ImageFeed[] feeds;
        // Country-wide validity requires a custom location comparison
        @Override
        protected boolean isSameLocation(Location other) {
            return other != null && location != null && location.getCountry() == other.getCountry();
        }

        public FeedEntry(ImageFeed[] feeds, Location location) {
            super(location);
            this.feeds = feeds;
        }
    }
    
    private static class AlertEntry extends TimedEntry {
        private CityAlert alert;

        /**
         * Initializes a new AlertEntry for the specified alert.
         * @param alert
         */
        public AlertEntry(CityAlert alert) {
            super(alert != null ? alert.getLocation() : null);
            this.alert = alert;
        }

        /**
         * Retrieves the cached alert if cache is valid.
         * @param location
         * @return alert or null
         */
        public CityAlert getAlert(Location location) {
            return isSameLocation(location) && isWithinMinutes(60) ? alert : null;
        }
    }
    
    private static class ForecastEntry extends TimedEntry {
        private WeatherData forecast;

        /**
         * Initializes a new ForecastEntry object using the specified forecast.
         * @param forecast
         */
        public ForecastEntry(WeatherData forecast) {
            super(forecast != null ? forecast.getLocation() : null);
            this.forecast = forecast;
        }

        /**
         * Retrieves the cached forecast if cache is valid.
         * @param location
         * @return forecast or null
         */
        public WeatherData getForecast(Location location) {
            // Forecasts expire after 15 minutes, so cacheData then treats any new forecast as
            // different and replaces the entry.
            return isSameLocation(location) && isWithinMinutes(15) ? forecast : null;
        }
    }
}
