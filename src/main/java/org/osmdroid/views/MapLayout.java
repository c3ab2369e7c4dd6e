/*
 * Loads a map configuration off the UI thread and then builds the map screen inside this
 * RelativeLayout. The constructors (outside edit mode) and setActivity call start, which runs a
 * LoadMapTask. The task reads the activity's cache directory in the background. On the UI thread
 * it passes the result to showMap, then notifies the ReadyListener. showMap chooses a 256 or 512
 * pixel tile provider, creates the MapView and its optional city overlay, adds the legend, and
 * adds the play control and menu after layoutDelay. The activity and tileSource fields are shared
 * between the task and showMap.
 */
package org.osmdroid.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import com.evveza.maps.R;

import org.osmdroid.c.c.k;
import org.osmdroid.c.c.l;
import org.osmdroid.mapconfig.j;

public class MapLayout extends RelativeLayout {

    /**
     * Static, so it applies to every instance; when true, showMap builds a 512-pixel tile provider
     * instead of the 256-pixel one.
     */
    private static boolean highResolution = false;
    /**
     * Static flag read by the delayed runnable in showMap; while false, the menu is added and the
     * play control is padded to clear it.
     */
    private static boolean menuAttached = false;
    private static final org.b.a_2 logger = org.b.b_2.aP(MapLayout.class);

    private MapLegend legend;
    protected MapView mapView;
    private MapMenu menu;
    private MapPlayControl playControl;
    private org.osmdroid.views.overlay.a_2 cityOverlay;
    protected ReadyListener readyListener;
    protected org.osmdroid.a_2 tileSource;
    private TextView label;

    /**
     * Zero still defers the play control and menu until after showMap returns, because they are
     * posted to the message queue.
     */
    private int layoutDelay = 0;
    private boolean showCities = true;

    /**
     * Context for every view built in showMap and the source of the cache directory used for
     * loading.
     */
    protected Activity activity;

    public MapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layout editor previews skip starting the background load.
        if (!isInEditMode()) {
            attachActivity(null);
        }
    }

    public MapLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            attachActivity(null);
        }
    }

    /**
     * With a null activity the task logs an error and yields null, so showMap builds nothing.
     */
    private void attachActivity(Activity a) {
        activity = a;
        start();
    }

    /**
     * Starts at 1 so the fallback generator never hands out 0.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Below API 17 it returns the counter's current value and stores the next one. Past 0x00FFFFFF
     * it wraps to 1, so at 0x00FFFFFF it returns 0x00FFFFFF and stores 1. API 17 and later use the
     * platform method.
     */
    @TargetApi(17)
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT < 17) {
            for (; ; ) {
                final int result = sNextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                // Fails and retries if another thread changed the counter between the get and the
                // set.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else if (Build.VERSION.SDK_INT >= 17) {
            return View.generateViewId();
        } else {
            return 0;
        }
    }

    /**
     * Draws IDs until findViewById, which searches this layout's subtree, finds no view already
     * using one.
     */
    private int getGeneratedViewId() {
        int id;
        do {
            id = generateViewId();
        } while (findViewById(id) != null);
        return id;
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread, so showMap and
     * the listener always run on the UI thread.
     */
    private class LoadMapTask extends AsyncTask {

        // Captured on the UI thread when the task is created, so a later setActivity does not
        // change what this task loads with.
        private final Activity taskActivity = activity;

        /**
         * The listener is called even when the result is null and showMap built nothing.
         */
        protected void deliverMap(j result) {
            showMap(result, tileSource);
            if (readyListener != null) {
                readyListener.onMapReady();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadMapInBackground((Void[]) params);
        }

        /**
         * Returns null when the task was created without an activity.
         */
        protected j loadMapInBackground(Void... arg0) {
            j config = null;
            if (taskActivity != null) {
                config = j
                        .a(j.Kq(), taskActivity.getCacheDir()
                                .getAbsolutePath(), null);
            } else {
                MapLayout.logger.error("Missing activity!");
            }
            return config;
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverMap((j) result);
        }

    }

    /**
     * Does nothing for a null result; otherwise it adds children to this layout in a fixed order.
     */
    protected void showMap(j result, org.osmdroid.a_2 newTileSource) {
        if (result != null) {
            if (activity != null) {
                DisplayMetrics d = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(d);
            }
            tileSource = newTileSource;

            final k provider;
            final int tileSize;
            // Both providers take their minimum level, maximum level and base URL from
            // result.Ko(); only the tile size and the other constructor arguments differ.
            if (highResolution) {
                tileSize = 512;
                String url = result.Ko().getBaseUrl();
                int max = result.Ko().maxLevel;
                provider = new l("WeatherPro512",
                        org.osmdroid.b_2.b_3.base, result.Ko().minLevel, max,
                        512, ".jpg", url);
            } else {
                tileSize = 256;
                provider = new k("TalneLio", org.osmdroid.b_2.b_3.talnelio, result
                        .Ko().minLevel, result.Ko().maxLevel,
                    256, ".jpg", result.Ko().getBaseUrl());
            }
            org.osmdroid.c.k t = new org.osmdroid.c.k(activity, provider);

            // Gets the same tileSize as the provider chosen above, so the view and the provider
            // agree on tile dimensions.
            mapView = new MapView(activity, tileSize, tileSource, t);
            if (showCities) {
                cityOverlay = new org.osmdroid.views.overlay.a_2(activity, mapView, tileSource, R.raw.cities);
            }
            // Gives the map an ID no other view in this subtree uses before it is added.
            mapView.setId(getGeneratedViewId());

            mapView.setMultiTouchControls(true);

            if (cityOverlay != null) {
                mapView.getOverlays().add(cityOverlay);
            }

            legend = new MapLegend(activity, mapView, R.layout.menu_legend);
            // Pins the legend to the top-right corner.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_RIGHT);
            lp.addRule(ALIGN_PARENT_TOP);

            // Registers the legend so its update method receives what the map view publishes.
            mapView.addObserver(legend);

            playControl = new MapPlayControl(activity, mapView);
            playControl.setId(27);
            final RelativeLayout.LayoutParams playControlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            playControlParams.addRule(ALIGN_PARENT_BOTTOM);
            // Hidden at first; it still takes part in the delayed add below.
            playControl.setVisibility(GONE);

            final RelativeLayout.LayoutParams mapLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            // Children added later draw above earlier ones, so the map goes in first and the
            // legend covers it.
            addView(mapView, mapLayoutParams);
            if (label != null) {
                addView(label, null);
            }
            addView(legend, lp);
            menu = new MapMenu(activity, mapView);
            // Runs on the UI thread after layoutDelay milliseconds. An IllegalStateException, such
            // as adding a child that already has a parent, is caught and only its class name is
            // logged.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        addView(playControl, playControlParams);
                        if (!menuAttached) {
                            // The menu is as wide as the mapmenu_minwidth dimension and as tall as
                            // this layout.
                            addView(menu, new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.mapmenu_minwidth), ViewGroup.LayoutParams.MATCH_PARENT));
                            menu.setText(false);
                            bringChildToFront(menu);

                            // Left padding equal to the menu width keeps the play control's
                            // content beside the menu rather than under it.
                            int playcontrolPadding = getResources().getDimensionPixelOffset(R.dimen.mapmenu_minwidth);
                            playControl.setPadding(playcontrolPadding, 0, 0, 0);
                        }
                    } catch (IllegalStateException e) {
                        logger.error(e.getClass().getSimpleName());
                    }
                }
            }, layoutDelay);
            bringChildToFront(playControl);

            // Runs only after the legend has been registered as an observer and the children have
            // been added.
            mapView.c(result);

            mapView.update(null, result);
        }
    }

    public org.osmdroid.views.overlay.a_2 getCityOverlay() {
        return cityOverlay;
    }

    public MapLegend getLegend() {
        return legend;
    }

    public MapView getMapView() {
        return mapView;
    }

    public MapMenu getMenu() {
        return menu;
    }

    public MapPlayControl getPlayControl() {
        return playControl;
    }

    /**
     * Each call starts a new load task, which captures this activity when it is created.
     */
    public void setActivity(Activity a) {
        activity = a;
        start();
    }

    /**
     * Delay in milliseconds before the play control and the menu are added.
     */
    public void setLayoutDelay(int millis) {
        // Read when showMap runs, so it only applies if it is set before the load finishes.
        layoutDelay = millis;
    }

    @TargetApi(value = 11)
    public void start() {
        if (Build.VERSION.SDK_INT >= 11) {
            new LoadMapTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            new LoadMapTask().execute(new Void[0]);
        }
    }

    /**
     * Called on the UI thread after each load, whether or not a map was built.
     */
    public static interface ReadyListener {

        public void onMapReady();

    }
}
