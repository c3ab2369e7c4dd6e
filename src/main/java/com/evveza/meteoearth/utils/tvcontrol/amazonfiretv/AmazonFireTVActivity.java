/*
 * Lets the user edit a list of favorite locations on a TV screen. Typed text goes to the shared
 * FeedProxy search, and the results and the current favorites appear together in one expandable
 * list. Clicking a child under the favorites group offers to remove it, and clicking a child under
 * any other group offers to add it. onResume registers the activity as observer of the search
 * service and as listener of the auto location, and onPause removes both, so callbacks only arrive
 * while the activity is in front. update and onLocationChanged make every view change through
 * runOnUiThread and refresh or rebuild the adapter kept in favoritesAdapter.
 */
package com.evveza.meteoearth.utils.tvcontrol.amazonfiretv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evveza.meteoearth.utils.talnelio.TalneLioUtils;
import com.evveza.meteoearth.views.favoriteview.SearchResultsAdapter;
import com.mg.framework.talnelio.feed.FeedProxy;
import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.FavoriteList;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.LocationList;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.meteoearth.BaseActivity;
import com.mg.meteoearth.R;

import java.util.Observable;
import java.util.Observer;

public class AmazonFireTVActivity extends BaseActivity implements SearchResultsAdapter.SearchResultsListener, AutoLocation.LocationListener2, Observer {

    /**
     * Shared search feed obtained in onCreate; its notifications reach update() only while this
     * activity is registered as its observer.
     */
    private FeedProxy searchService;

    /**
     * Coordinates used to preselect the nearest search result; zero in either one counts as unset,
     * and update() puts both back to zero after one use.
     */
    private float latitude = 0;
    private float longitude = 0;

    /**
     * Adapter currently shown by the list, holding the favorites and the latest search results;
     * onResume and the location callbacks replace it with a new one.
     */
    private SearchResultsAdapter favoritesAdapter;

    /**
     * Sends the typed text, even when empty, to the search service and shows the progress
     * indicator; results arrive later through update(), which hides it again.
     */
    private void startSearch() {
        TextView textViewSearchtext = (TextView)findViewById(R.id.searchtext);
        if(textViewSearchtext!=null){
            String filter = textViewSearchtext.getText().toString();
            searchService.search(filter);
            findViewById(R.id.search_progress).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRowClick(android.view.View view, int groupPosition, int childPosition) {
        //not used
    }

    /**
     * Asks before removing. On yes, the location is removed from the favorites list the adapter
     * holds, the same adapter is set on the list again to redraw it, and all groups are opened
     * again. No only closes the dialog.
     */
    private void confirmRemoveFavorite(final Location location){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getString(R.string.delete_out_of_favorits), location.getName()));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AmazonFireTVActivity.this.favoritesAdapter.getFavorites().removeLocation(location);
                AmazonFireTVActivity.this.updateAdapter(favoritesAdapter);
                expandAllGroups();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog2, int id) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same flow as removal, but the location is added to the favorites and a toast confirms it.
     */
    private void confirmAddFavorite(final Location location) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getString(R.string.add_to_favorits), location.getName()));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AmazonFireTVActivity.this.favoritesAdapter.getFavorites().addLocation(location);
                AmazonFireTVActivity.this.updateAdapter(favoritesAdapter);
                expandAllGroups();
                Toast.makeText(getApplicationContext(), getString(R.string.search_favorite_added), Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog2, int id2) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onDeleteFavorite(android.view.View caller, int groupPosition, int childPosition) {
        //not used
    }

    @Override
    public void onAddFavorite(android.view.View caller, int groupPosition, int childPosition) {
        //not used
    }
    /**
     * Looks the list up by the platform list id on every call rather than keeping a reference.
     */
    public ExpandableListView getExpandableListView() {
        return (ExpandableListView)findViewById(android.R.id.list);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_edit_favorites_activity);

        // Must be set here before onResume, which registers this activity on the service.
        searchService = FeedProxy.getInstance(new TalneLioUtils(this));

        final android.widget.Button searchButton = (android.widget.Button)findViewById(R.id.search_button);
        if(searchButton!=null){
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSearch();
                }
            });
        }

        // Routes child clicks by group label: the favorites group means remove, and any other
        // group means add. A group without a String label or a child that is not a Location is
        // ignored, but the click is still reported as handled.
        getExpandableListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, android.view.View v, int groupPosition, int childPosition, long id) {
                final Object groupValue = AmazonFireTVActivity.this.favoritesAdapter.getGroup(groupPosition);
                if(groupValue instanceof String){
                    String groupLabel=(String) groupValue;
                    final Object childValue =  AmazonFireTVActivity.this.favoritesAdapter.getChild(groupPosition, childPosition);
                    if(childValue instanceof Location){
                        Location location = (Location) childValue;
                        if(groupLabel.equals(AmazonFireTVActivity.this.favoritesAdapter.favoritesLabel)){
                            confirmRemoveFavorite(location);
                        } else {
                            confirmAddFavorite(location);
                        }
                    }
                }
                return true;
            }});
    }

    @Override
    protected void onResume() {
        LogUtil.logVerbose("AmazonFireTVEditFavoritesActivity", "onResume");
        super.onResume();

        // Paired with removeObserver in onPause.
        searchService.addObserver(this);

        FavoriteList favorites = Settings.getInstance().getFavorites();

        // Built fresh from the current Settings favorites on each resume.
        favoritesAdapter = new SearchResultsAdapter(this, favorites, this);
        AutoLocation autoLocation = Settings.getInstance().getAutoLocation();
        if(autoLocation!=null){
            autoLocation.addListener(this);
            // The listener is added before refresh, so a change reported during refresh can reach
            // onLocationChanged.
            autoLocation.refresh();
        }

        this.updateAdapter(favoritesAdapter);
        // Clears any earlier search results, so only favorites show after returning.
        favoritesAdapter.setSearchResults(null);

        // Opens every group of the adapter that was just set.
        expandAllGroups();

        final android.widget.LinearLayout linearLayout = (LinearLayout) findViewById(R.id.locationlayout);
        if(linearLayout!=null) linearLayout.startLayoutAnimation();
    }

    @Override
    protected void onPause() {
        // Removes both registrations made in onResume, so no callback reaches this activity while
        // it is paused.
        searchService.removeObserver(this);
        AutoLocation autoLocation = Settings.getInstance().getAutoLocation();
        if(autoLocation!=null) autoLocation.removeListener(this);
        super.onPause();
    }

    @Override
    public void update(Observable observable, Object data) {
        LogUtil.logVerbose("AmazonFireTVEditFavoritesActivity", "update! " + ((data!=null)?data.toString():"null"));

        if(data instanceof LocationList){
            LogUtil.logVerbose("AmazonFireTVEditFavoritesActivity", data.toString());
            final LocationList results = (LocationList)data;

            int i = -1;
            // Both coordinates must be nonzero. For example, latitude 47.5 with longitude 0 skips
            // the lookup and leaves selectedIndex at -1. The reset makes the preselection apply to
            // a single result list.
            if(this.latitude != 0 && longitude != 0){
                i = results.findNearestIndex(latitude, longitude);
                this.latitude=0;
                this.longitude =0;
            }
            final int selectedIndex = i;

            // View changes run on the UI thread, whichever thread sent the notification.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.search_progress).setVisibility(View.GONE);
                    // Results are stored before updateAdapter, so the adapter set on the list
                    // already holds them.
                    setSearchResults(results);

                    if(results.isEmpty()){
                        Toast.makeText(getApplicationContext(), getString(R.string.search_empty), Toast.LENGTH_LONG).show();
                    }

                    updateAdapter(favoritesAdapter);
                    expandAllGroups();
                    // Selects the nearest result as a child of the first group; -1 means nothing
                    // is selected.
                    if(selectedIndex !=-1) getExpandableListView().setSelectedChild(0, selectedIndex, true);
                }
            });
        } else if(data instanceof Location) {
            LogUtil.logVerbose("AmazonFireTVEditFavoritesActivity", "class "+data.getClass().getName());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Discards the search results and shows only the current favorites.
                    favoritesAdapter = new SearchResultsAdapter(AmazonFireTVActivity.this, Settings.getInstance().getFavorites(), AmazonFireTVActivity.this);
                    favoritesAdapter.setSearchResults(null);

                    updateAdapter(favoritesAdapter);
                    expandAllGroups();
                }
            });
        } else {
            // While the service still reports loading, the indicator stays visible.
            if(searchService!=null && !searchService.isLoading()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.search_progress).setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Expands groups 0 through getGroupCount()-1, and does nothing before an adapter exists.
     */
    void expandAllGroups() {
        if(favoritesAdapter!=null) {
            ExpandableListView expandableListView = getExpandableListView();
            for(int a=0; a<favoritesAdapter.getGroupCount(); a++) {
                expandableListView.expandGroup(a);
            }
        }
    }

    /**
     * Callers redraw after changing favorites by setting the adapter again; nothing happens if the
     * layout has no list.
     */
    void updateAdapter(SearchResultsAdapter searchResultsAdapter) {
        ExpandableListView expandableListView = this.getExpandableListView();
        if(expandableListView!=null){
            expandableListView.setAdapter(searchResultsAdapter);
        }
    }

    void setSearchResults(LocationList searchResults) {
        favoritesAdapter.setSearchResults(searchResults);
    }

    @Override
    public void onLocationChanged(Location result) {
        LogUtil.logVerbose("AmazonFireTVEditFavoritesActivity", "class "+result.getClass().getName());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                favoritesAdapter = new SearchResultsAdapter(AmazonFireTVActivity.this, Settings.getInstance().getFavorites(), AmazonFireTVActivity.this);
                favoritesAdapter.setSearchResults(null);

                updateAdapter(favoritesAdapter);
                expandAllGroups();
            }
        });
    }
}
