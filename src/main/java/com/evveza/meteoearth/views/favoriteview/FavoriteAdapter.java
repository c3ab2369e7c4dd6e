/*
 * Backs a list or spinner of the user's favorite locations, where each row shows the place name,
 * an analog and a text clock in the location's own time zone, and the latest temperature and
 * weather symbol. getDropDownView binds a row, restarts the row's MinuteTimer kept in the view
 * tag, and fills the weather from obsCache or starts loadForecast on a worker thread. Weather
 * results reach rows two ways: loadForecast posts its own result to the main thread, and update()
 * takes WeatherData pushed by the observed FeedProxy and finds the row through a ViewDrawable
 * payload. onPause and onResume toggle allowDataUpdates, which each timer tick checks.
 */
package com.evveza.meteoearth.views.favoriteview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.evveza.meteoearth.utils.talnelio.LocationStore;
import com.evveza.meteoearth.utils.talnelio.TalneLioUtils;
import com.evveza.meteoearth.utils.talnelio.WeatherSettingsStore;
import com.evveza.meteoearth.views.AnalogClock;
import com.mg.framework.talnelio.feed.FeedProxy;
import com.mg.framework.talnelio.model.AltitudeUnits;
import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.FavoriteList;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.model.WeatherData;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.meteoearth.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

public class FavoriteAdapter extends BaseAdapter implements SpinnerAdapter, Observer {
    final static String TAG = "FavoriteAdapter";
    Context context;
    WeatherSettingsStore obsCache;
    WeatherSettingsStore forecastObsCache;
    FeedProxy fp;
    TalneLioUtils urls;
    LocationStore sym;
    /**
     * Snapshot of the favorites taken when the adapter is built; it is replaced only when this
     * class's notifyDataSetChanged override runs.
     */
    FavoriteList favs = Settings.getInstance().getFavorites();

    private Handler mainLoopHandler;
    /**
     * Starts false and is set true as the last step of the constructor; while false, MinuteTimer
     * ticks do no work and do not reschedule.
     */
    private boolean allowDataUpdates = false;

    /**
     * df formats the date and df2 the time using the device's locale settings; both stay null when
     * skipFormatCreation is true, and update() checks for null before using them.
     */
    DateFormat df;
    DateFormat df2;

    Calendar current;
    /**
     * Blank square bitmap handed to every ViewDrawable built in loadForecast; null if allocating
     * it ran out of memory.
     */
    Bitmap empty;

    public FavoriteAdapter(boolean skipFormatCreation, Context context, FeedProxy fp, LocationStore sym,
                           WeatherSettingsStore forecastObsCache) {
        super();

        this.sym = sym;
        this.context = context;
        this.forecastObsCache = forecastObsCache;
        // Both cache fields point at the same store, so adds routed to either one by
        // hasHours() land in the same cache.
        this.obsCache = this.forecastObsCache;

        // Bound to the main looper so results from worker threads and feed callbacks touch views
        // only on the UI thread.
        mainLoopHandler = new Handler(this.context.getMainLooper());

        if (skipFormatCreation == false) {
            df = android.text.format.DateFormat.getDateFormat(this.context);
            df2 = android.text.format.DateFormat.getTimeFormat(this.context);
        }
        this.fp = fp;
        this.fp.addObserver(this);
        urls = new TalneLioUtils(context);

        LogUtil.logVerbose("FavoriteAdapter", "FavoriteAdapter()");
        current = Calendar.getInstance();

        float density = context.getResources().getDisplayMetrics().density;
        // Converts 64 dp to pixels; for example, a density of 1.5 gives 96 px.
        int px = (int)(64 * density);
        try {
            empty = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {

            empty = null;
        }

        allowDataUpdates = true;

    }

    private void runOnUIThread(Runnable action) {
        // Posts even when already on the main thread, so the action runs on a later loop pass,
        // never inline.
        mainLoopHandler.post(action);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // -1 equals Adapter.IGNORE_ITEM_VIEW_TYPE, which tells list widgets not to recycle these
        // rows.
        return -1;
    }

    @Override
    public boolean isEmpty() {
        // Reads the favs snapshot, so it reflects the favorites as of the last refresh.
        return favs.size() == 0;
    }

    /**
     * Passes list observers on to BaseAdapter, so they are reached through the notify path.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    private void updateFavoriteTime(View V, Location loc) {
        // localTime is in the location's zone; UTC is in fact in the device's default zone, and
        // the next steps remove its offsets.
        Calendar localTime = Calendar.getInstance(TimeZone.getTimeZone(loc.getTimezone()));
        Calendar UTC = Calendar.getInstance();

        long timeGMT = UTC.getTimeInMillis();
        // Moves the instant from the device's offset to the location's, summer time included.
        // Example: device UTC+1, location UTC-5 gives now - 3600000 + (-18000000).
        timeGMT = timeGMT - UTC.get(Calendar.ZONE_OFFSET) - UTC.get(Calendar.DST_OFFSET)
                + localTime.get(Calendar.ZONE_OFFSET) + localTime.get(Calendar.DST_OFFSET);



        ((AnalogClock)V.findViewById(R.id.analogClock)).setTime(timeGMT);

        // depends on Local Systemsettings (e.g. 0:20 AM or 10:20)
        DateFormat tf2 = android.text.format.DateFormat.getTimeFormat(context);


        // Binding the formatter to localTime makes it print the location's wall time; without it
        // the text would show device time. Example: device 14:00 UTC+1, location UTC-5, text shows
        // 08:00.
        tf2.setCalendar(localTime);

        ((TextView)V.findViewById(R.id.timeTextView)).setText(tf2.format(localTime.getTime()));

    }



    /**
     * Re-fetches weather only for rows that have a temperature view.
     */
    private void updateOps(View V, final Location location) {
        TextView tv = (TextView)V.findViewById(R.id.favorite_temperature);
        if (tv != null) {
            loadForecast(location, tv, V);
        }

    }

    /**
     * One timer per row view, kept in the view's tag; it holds row and location weakly so it does
     * not keep them alive, and its chain ends once either is collected or updates are disallowed.
     */
    private class MinuteTimer implements Runnable {
        private WeakReference<Location> favoriteLocation;
        private WeakReference<View> favoriteView;
        /**
         * The no-argument Handler binds to the looper of the thread that creates the timer, which
         * is the thread binding the row.
         */
        private Handler handler = new Handler();
        private int numIntervalsSinceLastOpsUpdate = 0;
        public void SetViewAndLocation(View view, Location loc) {
            favoriteView = new WeakReference<View>(view);
            favoriteLocation = new WeakReference<Location>(loc);
        }
        public boolean postAtTime(long uptimeMillis) {
            // Removing pending runs first keeps a single chain per timer when a row is rebound,
            // instead of adding one more chain each bind.
            handler.removeCallbacks(this);
            return handler.postAtTime(this, uptimeMillis);
        }
        @Override
        public void run() {
            View view = favoriteView.get();
            if(view != null) {
                Location loc = favoriteLocation.get();
                if(loc != null) {
                    // Counted per tick; while paused the chain stops and is restarted by the
                    // rebind on resume.
                    numIntervalsSinceLastOpsUpdate++;
                    if(FavoriteAdapter.this.allowDataUpdates) {
                        updateFavoriteTime(view, loc);
                        // The weather refresh fires on the 16th tick after a reset, so roughly
                        // every 16 minutes, while the clock updates each minute.
                        if(numIntervalsSinceLastOpsUpdate > 15) {
                            updateOps(view, loc);
                            numIntervalsSinceLastOpsUpdate = 0;
                        }
                        // reschedule for another minute
                        handler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
                    }
                }
            }
        }
    }

    /**Called when hidden in the background*/
    public void onPause() {

        // Stops timers from touching views; each timer ends its chain at its next tick.
        allowDataUpdates = false;


    }
    /**Called when Displayed*/
    public void onResume() {


        allowDataUpdates = true;
        // Rebinds visible rows, which restarts their timers.
        notifyDataSetChanged();
    }

    /**
     * Der View holder
     * auf der eine Action (z.B. asynchron nachlade) ausgefuhrt werden kann.
     *
     */
    public static class ViewDrawable extends BitmapDrawable {

        /**
         * Held weakly so the drawable passed through the feed does not keep a discarded row alive;
         * getView then returns null, which update() checks.
         */
        private final WeakReference<View> viewTaskReference;


        public ViewDrawable(View view, Bitmap b) {
            // The drawable serves as a token carrying the row view, so update() can find the row
            // when a feed payload holds it.
            super(view.getContext().getResources());
            viewTaskReference = new WeakReference<View>(view);

        }

        public View getView() {
            return (viewTaskReference.get());

        }
    }




    /**
     * Each call starts a new thread so the blocking fetch stays off the UI thread. Only a result
     * with a last observation is cached and drawn via the main handler; a null result or one
     * without an observation is just logged and the row keeps what it showed.
     */
    void loadForecast(final Location loc, final TextView tv, final View view) {
        Runnable r = new Runnable() {

            @Override
            public void run() {

                // The ViewDrawable travels with the fetch so a later feed notification can point
                // back at this row.
                final WeatherData f = (WeatherData) fp.fetchObsFeed(urls.getObservationUrl(loc), loc, new ViewDrawable(view, empty));
                if (f != null) {

                    if (f.getLastObservation() != null) {
                        // Cached before drawing so the next bind of this location reads it without
                        // another fetch.
                        obsCache.put(loc, f);
                        LogUtil.logVerbose(TAG, "data loaded " + loc.getName());

                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {

                                if (tv != null) {
                                    tv.setText(f.getLastObservation().formatTemperature(Settings.getInstance()) + AltitudeUnits.temperatureUnit(Settings.getInstance().getTemperatureUnit()));
                                }
                                ImageView iv = (ImageView) view.findViewById(R.id.favorite_symbol);
                                if (iv != null) {

                                    iv.setImageBitmap(sym.getIcon(Settings.getInteger(f.getLastObservation().getSymbol().toString()),
                                            f.getLastObservation().getDatetime(), iv.getWidth(), iv.getHeight()));

                                }
                            }
                        });

                    } else {
                        LogUtil.logVerbose(TAG, "Start request " + loc.getName());
                    }
                } else {
                    LogUtil.logVerbose(TAG, "Wating for load..." + loc.getName());
                }
            }
        };
        Thread t = new Thread(r);
        t.start();

    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.favoriteview_favoriterow, null);
        if (view == null) {
            return view;
        }

        TextView mainTextView = (TextView) view.findViewById(android.R.id.text1);

        Object obj = getItem(position);
        // A non-Location item yields a null row.
        if (obj instanceof Location == false)
            return null;

        Location loc = (Location) obj;

        // The automatic location is labelled "my location" with an icon, and its real name moves
        // to the second line. Example: name Bergen, country Norway, empty province gives "Bergen,
        // Norway".
        if (loc instanceof AutoLocation) {
            mainTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_mylocation, 0, 0, 0);
            mainTextView.setText(context.getString(R.string.myLocation));

            TextView infoTextView = (TextView) view.findViewById(android.R.id.text2);

            String mupStr = loc.getName();
            if (loc.getCountryName() != null && loc.getCountryName().equals("") == false) {
                mupStr += ", " + loc.getCountryName();
            }
            if (loc.getProvinceName() != null && loc.getProvinceName().equals("") == false) {
                mupStr += ", " + loc.getProvinceName();
            }

            if (infoTextView != null) {
                infoTextView.setText(mupStr);
            }

        } else {
            // Clears the icon because a reused row may have shown the automatic location before.
            mainTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            mainTextView.setText(loc.getName());

            TextView infoTextView = (TextView) view.findViewById(android.R.id.text2);
            // Country, then province if any; for example "Norway, Vestland", or just "Norway" when
            // the province is empty.
            String mupStr = loc.getCountryName();
            if (loc.getProvinceName() != null && loc.getProvinceName().length() != 0) {
                mupStr += ", " + loc.getProvinceName();
            }

            if (infoTextView != null) {
                infoTextView.setText(mupStr);
            }
        }

        // update time now. scheduled updates are handled by a handler (see below)
        updateFavoriteTime(view, loc);

        final MinuteTimer minuteTimer;
        // Reuses the row's timer so rebinding moves the existing chain instead of starting a
        // second one.
        if(view.getTag() instanceof MinuteTimer) {
            minuteTimer = (MinuteTimer)view.getTag();
        } else {
            minuteTimer = new MinuteTimer();
            view.setTag(minuteTimer);
        }
        // Uptime of the next whole wall-clock minute. Example: currentTimeMillis % 60000 = 45000
        // gives a first tick 15000 ms from now, at second zero.
        long x = SystemClock.uptimeMillis() + DateUtils.MINUTE_IN_MILLIS - (System.currentTimeMillis() % DateUtils.MINUTE_IN_MILLIS);
        minuteTimer.SetViewAndLocation(view, loc);
        minuteTimer.postAtTime(x);

        TextView tv = (TextView) view.findViewById(R.id.favorite_temperature);

        if (tv != null) {
            // Uncached location shows "-" and sym0 as placeholders and starts a fetch whose result
            // replaces them.
            if (obsCache.contains(loc) == false) {
                if (tv != null) {
                    tv.setText("-");
                }
                ImageView iv = (ImageView) view.findViewById(R.id.favorite_symbol);
                if (iv != null) {
                    iv.setImageResource(R.drawable.sym0);
                }

                loadForecast(loc, tv, view);
            } else {
                // Cached weather is drawn at once, with no fetch.
                WeatherData fobs = obsCache.get(loc);
                if (fobs.getLastObservation() != null) {
                    if (tv != null) {

                        tv.setText(fobs.getLastObservation().formatTemperature(Settings.getInstance()) + AltitudeUnits.temperatureUnit(Settings.getInstance().getTemperatureUnit()));
                    }

                    ImageView iv = (ImageView) view.findViewById(R.id.favorite_symbol);
                    if (iv != null) {
                        iv.setImageBitmap(sym.getIcon(Settings.getInteger(fobs.getLastObservation().getSymbol().toString()), fobs
                                .getLastObservation().getDatetime(), iv.getWidth(), iv.getHeight()));
                    }
                } else {
                    LogUtil.logVerbose(TAG, "SHOULD BE A LASTOBS!");
                }
            }
        }

        return view;
    }

    @Override
    public int getCount() {

        return favs.size();

    }

    @Override
    public Object getItem(int position) {
        return favs.getLocationAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not tied to the location.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The closed spinner and the dropdown use the same row layout and binding.
        return getDropDownView(position, view, parent);
    }

    @Override
    public void update(Observable observable, Object data) {
        // The body runs through the main handler so views and caches are changed on the UI thread
        // whatever thread the feed notifies from.
        if (data != null && data instanceof WeatherData) {
            final WeatherData f = (WeatherData) data;
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    //
                    // update ops data if it is contained in payload
                    //
                    if (f.getData() != null) {
                        LogUtil.logVerbose(TAG, "update()! " + f.getLocation().getName() + " - " + f.getData().toString());

                        // Payload from loadForecast: updates only that row, and only while its
                        // view still exists and an observation is present.
                        if (f.getData() instanceof ViewDrawable) {
                            LogUtil.logVerbose(TAG, "recieve ViewDrawable update!");
                            ViewDrawable drawable = (ViewDrawable) f.getData();

                            if (drawable.getView() != null && f.getLastObservation() != null) {

                                TextView tv = (TextView) drawable.getView().findViewById(R.id.favorite_temperature);
                                if (tv != null) {
                                    tv.setText(f.getLastObservation().formatTemperature(Settings.getInstance()) + AltitudeUnits.temperatureUnit(Settings.getInstance().getTemperatureUnit()));
                                }

                                ImageView iv = (ImageView) drawable.getView().findViewById(R.id.favorite_symbol);
                                if (iv != null) {
                                    iv.setImageBitmap(sym.getIcon(
                                            Settings.getInteger(f.getLastObservation().getSymbol().toString()), f.getLastObservation().getDatetime(),
                                            iv.getWidth(), iv.getHeight()));
                                }
                            }
                            // Cached so later binds of this location show it without fetching.
                            if (f.hasHours()) {
                                forecastObsCache.put(f.getLocation(), f);
                            } else {
                                obsCache.put(f.getLocation(), f);
                            }
                        } else if (f.getData() instanceof TextView) {
                            LogUtil.logVerbose(TAG, "recieve TextView update!");
                            ViewDrawable drawable = (ViewDrawable) f.getData();
                            Date date = f.getLastObservation().getDatetime().getTime();

                            TextView tv2 = (TextView) drawable.getView().findViewById(android.R.id.text2);

                            // Date and time text is set only when both formats were created.
                            if (df != null && df2 != null && tv2 != null && date != null) {
                                tv2.setText(df.format(date) + " " + df2.format(date));
                            }
                            if (f.hasHours()) {
                                forecastObsCache.put(f.getLocation(), f);
                            } else {
                                obsCache.put(f.getLocation(), f);
                            }
                        }
                    } else {

                        // No payload: caches the data and rebinds the whole list, which then reads
                        // it from the cache.
                        Date date = f.getLastObservation().getDatetime().getTime();
                        LogUtil.logVerbose(TAG, "notify!!! " + f.getLocation().getName() + " - "
                                + (df != null && df2 != null ? df.format(date) + " " + df2.format(date) : date));

                        if (f.hasHours()) {
                            forecastObsCache.put(f.getLocation(), f);
                        } else {
                            obsCache.put(f.getLocation(), f);
                        }
                        // Calls BaseAdapter directly, skipping this class's override, so the favs
                        // snapshot is not reloaded here.
                        FavoriteAdapter.super.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloads the favorites first so added or removed locations appear; onResume refreshes
        // through here.
        favs = Settings.getInstance().getFavorites();
        super.notifyDataSetChanged();
    }
}
