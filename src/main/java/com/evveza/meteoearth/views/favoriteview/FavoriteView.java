/*
 * A spinner that shows favorite locations and, when clicked, opens a popup for searching places
 * and managing favorites. On attach, a background task builds the feed proxy. Once it returns and
 * an activity is known, onModelLoaded creates the adapters, the popup and its views, and restores
 * the saved selection. Typing three or more characters swaps the favorites list for the search
 * results and schedules a search one second later. The feed returns results through update.
 * Picking a favorite or a result centers the earth view on it, while adding or deleting a favorite
 * edits the shared favorites and resets the popup.
 */
package com.evveza.meteoearth.views.favoriteview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.evveza.meteoearth.utils.AnalyticsTracker;
import com.evveza.meteoearth.utils.MenuPopup;
import com.evveza.meteoearth.utils.talnelio.LocationStore;
import com.evveza.meteoearth.utils.talnelio.TalneLioUtils;
import com.evveza.meteoearth.utils.talnelio.WeatherSettingsStore;
import com.evveza.meteoearth.views.EarthView;
import com.mg.framework.talnelio.feed.FeedProxy;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.LocationList;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;

import java.util.Observable;
import java.util.Observer;

public class FavoriteView extends Spinner implements TextWatcher, MenuItem.OnMenuItemClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SearchResultsAdapter.SearchResultsListener, Observer {
    /**
     * Assigned by the owner; used for centering, overlay refreshes and building the popup.
     */
    public EarthView earthView;

    /**
     * This field and the adapter, list and search widget fields below stay null until
     * onModelLoaded runs with a current activity.
     */
    private MenuPopup searchPopup = null;

    private FavoriteAdapter favoriteAdapter = null;
    private ListView favoriteList = null;

    private SearchResultsAdapter searchResultsAdapter = null;
    private ExpandableListView searchResultsList = null;

    private ProgressBar searchProgress = null;
    private ImageView searchIcon = null;
    private EditText searchText = null;

    private FeedProxy weatherProvider;
    /**
     * Created with the constructing thread's looper; used only to delay and debounce searches.
     */
    private Handler searchHandler = new Handler();

    /**
     * Loaded by restoreRuntimeData and applied at the end of onModelLoaded.
     */
    int savedPosition = 0;
    /**
     * Set by a long press and read by onMenuItemClick; -1 until the first long press.
     */
    int contextMenuPosition = -1;

    public FavoriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initSearch() {
        class ModelLoadTask extends AsyncTask<Void, Void, FeedProxy> {
            @Override
            protected FeedProxy doInBackground(Void... params) {
                TalneLioUtils feedConfig = new TalneLioUtils(getContext());
                FeedProxy model = FeedProxy.createInstance(feedConfig);
                // The feed stores its data under the app's cache directory.
                model.setStorageDirectory(getContext().getCacheDir().getAbsolutePath());
                return model;
            }

            @Override
            protected void onPostExecute(FeedProxy model) {
                onModelLoaded(model);
            }
        }

        new ModelLoadTask().execute();
    }

    private void resetSearch() {
        refreshAdapter();
        favoriteList.invalidateViews();

        // The overlay is redrawn so that favorite changes show on the earth view.
        earthView.refreshOverlay();

        // Clearing the text fires afterTextChanged with length 0, which shows the favorites list
        // again.
        searchText.getText().clear();
        setSelection(0);
    }

    public void refreshAdapter() {
        // setAdapter resets the spinner's selection, so the position is saved first; -1 means
        // nothing was selected.
        int position = getSelectedItemPosition();
        setAdapter(favoriteAdapter);
        if (position != -1) {
            setSelection(position);
        }

        favoriteAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The threshold is three characters: "Ber" starts a search, while "Be" shows the favorites
        // again.
        if (searchText.getText().length() >= 3) {
            favoriteList.setVisibility(View.GONE);
            searchResultsList.setVisibility(View.VISIBLE);
            searchProgress.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.INVISIBLE);

            // Removing and re-posting restarts the 1000 ms delay on each keystroke, so fast typing
            // sends one search after the pause. The analytics event is still sent on every
            // qualifying keystroke.
            searchHandler.removeCallbacks(searchRunnable);
            searchHandler.postDelayed(searchRunnable, 1000);
            AnalyticsTracker.sendEvent(MeteoEarthApplication.getAppContext(), "search", "start search");
        } else {
            favoriteList.setVisibility(View.VISIBLE);
            searchResultsList.setVisibility(View.GONE);
            searchProgress.setVisibility(View.INVISIBLE);
            searchIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onRowClick(View view, int groupPosition, int childPosition) {
        Object location = searchResultsAdapter.getChild(groupPosition, childPosition);
        // Rows that are not Location objects are ignored.
        if (location instanceof Location) {
            Location loc = (Location) location;
            earthView.settings.centerOnLocation(loc);
            AnalyticsTracker.sendEvent(MeteoEarthApplication.getAppContext(), "search", "select location");
        }
    }

    @Override
    public void onDeleteFavorite(View view, int groupPosition, int childPosition) {
        Object location = searchResultsAdapter.getChild(groupPosition, childPosition);
        if (location instanceof Location) {
            Location loc = (Location) location;
            Settings.getInstance().getFavorites().removeLocation(loc);

            favoriteList.setVisibility(View.VISIBLE);
            searchResultsList.setVisibility(View.GONE);
            resetSearch();
            AnalyticsTracker.sendEvent(MeteoEarthApplication.getAppContext(), "search", "delete favorite");
        }
    }

    @Override
    public void onAddFavorite(View view, int groupPosition, int childPosition) {
        Object location = searchResultsAdapter.getChild(groupPosition, childPosition);
        if (location instanceof Location) {
            Location loc = (Location) location;
            Settings.getInstance().getFavorites().addLocation(loc);

            favoriteList.setVisibility(View.VISIBLE);
            searchResultsList.setVisibility(View.GONE);
            resetSearch();
            AnalyticsTracker.sendEvent(MeteoEarthApplication.getAppContext(), "search", "add favorite");
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        initSearch();
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);

        // Offers a single delete item, handled by onMenuItemClick using contextMenuPosition.
        menu.add(R.string.search_favorite_delete).setOnMenuItemClickListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (weatherProvider != null) {
            // Detaching clears the feed's current location and closes any open popup.
            weatherProvider.setCurrentLocation(null);
        }

        if (searchPopup != null) {
            searchPopup.close();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The spinner and the popup list share favoriteAdapter, so the position is valid in both.
        setSelection(position);
        searchPopup.close();
        Location location = (Location) favoriteAdapter.getItem(position);
        earthView.settings.centerOnLocation(location);
        AnalyticsTracker.sendEvent(MeteoEarthApplication.getAppContext(), "search", "select favorite");
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is saved for onMenuItemClick before showContextMenu builds the menu via
        // onCreateContextMenu.
        contextMenuPosition = position;
        return showContextMenu();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Deletes the favorite at the position saved by the last long press.
        Settings.getInstance().getFavorites().removeLocation((Location) favoriteAdapter.getItem(contextMenuPosition));
        resetSearch();
        AnalyticsTracker.sendEvent(MeteoEarthApplication.getAppContext(), "search", "delete favorite");
        return true;
    }

    public void onPause() {
        // The adapter exists only after the model has loaded, hence the null check.
        if (favoriteAdapter != null) {
            favoriteAdapter.onPause();
        }
    }

    public void onResume() {
        if (favoriteAdapter != null) {
            favoriteAdapter.onResume();
        }
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        // Shows grey while a pointer is down and goes back to transparent when it is lifted.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            setBackgroundColor(0xff808080);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            setBackgroundColor(Color.TRANSPARENT);
        }

        return super.onTouchEvent(event);
    }

    private Runnable searchRunnable = new Runnable() {

        @Override
        public void run() {
            String searchPhrase = searchText.getText().toString();
            // The text may have dropped below three characters during the delay, because
            // shortening it does not cancel the pending post.
            if (searchPhrase.length() > 2) {
                weatherProvider.search(searchPhrase);
            }
        }
    };

    @Override
    public boolean performClick() {
        // The popup and its views exist only once onModelLoaded has run with an activity set.
        if (searchPopup == null) {
            return false;
        }
        // The popup always opens with an empty query and the favorites list showing.
        searchText.getText().clear();
        favoriteList.setVisibility(View.VISIBLE);
        searchResultsList.setVisibility(View.GONE);

        searchPopup.setAnimationStyle(R.style.AnimationInOutTop);
        searchPopup.showAtAnchor(this, 0);
        AnalyticsTracker.sendEvent(MeteoEarthApplication.getAppContext(), "main view", "open search");
        return true;
    }

    public void restoreRuntimeData(SharedPreferences settings) {
        // Defaults to 0, the first item, when nothing has been saved yet.
        savedPosition = settings.getInt("favoriteViewSelectedPosition", 0);
    }

    public void saveRuntimeData(SharedPreferences.Editor editor) {
        // Stores the current selection, which the next restore hands to onModelLoaded.
        editor.putInt("favoriteViewSelectedPosition", getSelectedItemPosition());
    }

    /**
     * Called when the feed delivers search results.
     *
     * @param locations a list of locations that match the search criteria
     */
    @Override
    public void update(Observable observable, Object object) {
        // Called by the feed, possibly off the UI thread. The adapter data, list expansion and the
        // progress indicator are all updated on the activity's UI thread.
        if (object != null && object instanceof LocationList) {
            final LocationList locations = (LocationList) object;
            // Results are dropped if the popup has not been built yet or no activity is current.
            if (searchResultsAdapter != null && MenuPopup.currentActivity != null) {
                MenuPopup.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchResultsAdapter.setSearchResults(locations);
                        // Each group is expanded so the results show without an extra tap.
                        for (int i = 0; i < searchResultsAdapter.getGroupCount(); i++) {
                            searchResultsList.expandGroup(i);
                            searchProgress.setVisibility(View.INVISIBLE);
                            searchIcon.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    private void onModelLoaded(FeedProxy weatherProvider) {
        if (MenuPopup.currentActivity != null) {
            this.weatherProvider = weatherProvider;
            // Registering as an observer is what routes search results into update.
            this.weatherProvider.addObserver(this);
            // One adapter serves both the spinner and the popup's favorites list, so their
            // positions line up.
            favoriteAdapter = new FavoriteAdapter(isInEditMode(), getContext(), weatherProvider, new LocationStore(getContext()), new WeatherSettingsStore());
            setAdapter(favoriteAdapter);

            // Uses earthView.settings, so earthView must be assigned before the model finishes
            // loading.
            searchPopup = new MenuPopup(getContext(), R.layout.favoriteview_dropdown, earthView.settings, this);
            LinearLayout linearLayout = (LinearLayout) searchPopup.getContentView();
            searchText = (EditText) linearLayout.findViewById(R.id.searchEditText);
            searchText.addTextChangedListener(this);

            favoriteList = (ListView) linearLayout.findViewById(R.id.favouriteListView);
            favoriteList.setAdapter(favoriteAdapter);
            favoriteList.setOnItemClickListener(this);
            favoriteList.setOnItemLongClickListener(this);

            // The results adapter gets the shared favorites and this view as the listener for row
            // clicks, adds and deletes.
            searchResultsAdapter = new SearchResultsAdapter(MenuPopup.currentActivity, Settings.getInstance().getFavorites(), this);
            searchResultsList = (ExpandableListView) linearLayout.findViewById(R.id.searchListView);
            searchResultsList.setVisibility(View.GONE);
            searchResultsList.setAdapter(searchResultsAdapter);

            searchIcon = (ImageView) linearLayout.findViewById(R.id.searchImageView);
            searchProgress = (ProgressBar) linearLayout.findViewById(R.id.searchProgressBar);

            // Applies the position loaded by restoreRuntimeData now that the adapter holds the
            // favorites.
            setSelection(savedPosition);
        }
    }
}
