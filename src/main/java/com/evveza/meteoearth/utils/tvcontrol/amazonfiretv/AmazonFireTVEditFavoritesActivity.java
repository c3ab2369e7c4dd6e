/*
 * Shows the saved favorite locations and location search results together in one expandable list
 * on a TV screen, and lets the user add or remove favorites with a yes/no dialog. The search
 * button sends the typed text to the shared FeedProxy. Results come back through the Observer
 * callback update, which feeds the SearchFeed to the adapter and rebuilds the list on the UI
 * thread. onResume and location changes each build a new SearchAdapter over the current favorites.
 * Every time an adapter is set, all groups are expanded again.
 */
package com.evveza.meteoearth.utils.tvcontrol.amazonfiretv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evveza.meteoearth.utils.talnelio.TalneLioUrlBuilder;
import com.evveza.meteoearth.views.favoriteview.SearchAdapter;
import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.SearchFeed;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.plattform.Log;
import com.mg.meteoearth.R;

import java.util.Observable;
import java.util.Observer;

public class AmazonFireTVEditFavoritesActivity extends Activity implements SearchAdapter.OnSearchItemClickListener,
        AutoLocation.LocationChangedListener, Observer {
    private static final String TAG = "AmazonFireTVEditFavoritesActivity";

    private SearchAdapter searchAdapter;
    private FeedProxy feedProxy;
    /**
     * Zero in either value means there is no reference point. update uses them once, to select the
     * nearest result, and then resets both to 0.
     */
    private float latitude = 0, longitude = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amazon_firetv_edit_favorites_activity);

        // The FeedProxy only reports results to this activity after onResume registers it as
        // observer.
        feedProxy = FeedProxy.getInstance(new TalneLioUrlBuilder(this));
        Button search = (Button) findViewById(R.id.search_button);
        if (search != null) {
            search.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    search();
                }
            });
        }
        // searchAdapter is assigned only in onResume, onChange or update, so this listener needs
        // one of them to have run first.
        getExpandableListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Object group = AmazonFireTVEditFavoritesActivity.this.searchAdapter.getGroup(groupPosition);
                // A child is handled only when its group object is a String. If the group equals
                // SearchAdapter.favsStr, the click deletes that favorite; a child of any other
                // String group is added.
                if (group instanceof String) {
                    String groupStr = (String) group;
                    Object child = AmazonFireTVEditFavoritesActivity.this.searchAdapter.getChild(groupPosition, childPosition);
                    if (child instanceof Location) {
                        Location loc = (Location) child;
                        if (groupStr.equals(SearchAdapter.favsStr))
                            deleteFavorite(loc);
                        else
                            addFavorite(loc);
                    }
                }
                // Returns true in every case, so the click counts as handled even when nothing was
                // done.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();

        feedProxy.setObserver(this);
        Favorites favorites = Settings.getInstance().getFavorites();
        // A new adapter is built on each resume, so favorites changed elsewhere show up here.
        searchAdapter = new SearchAdapter(this,favorites,this);
        // When auto location exists, registering first and then refreshing means the refreshed fix
        // reaches onChange.
        if (Settings.getInstance().getAutoLocation() != null) {
            Settings.getInstance().getAutoLocation().register(this);
            Settings.getInstance().getAutoLocation().refreshLocationRequest();
        }
        setListAdapter(searchAdapter);
        // The adapter starts with a null search context, so it holds no search results.
        searchAdapter.updateContext(null);
        // Expanding has to follow setListAdapter, because groups start collapsed after a new
        // adapter is set.
        expandAllGroups();
        LinearLayout layout = (LinearLayout) findViewById(R.id.locationlayout);
        if (layout != null)
            layout.startLayoutAnimation();
    }

    @Override
    public void onChange(Location location) {
        Log.v(TAG, "class " + location.getClass().getName());
        // The listener may call in from any thread, so the adapter rebuild is posted to the UI
        // thread. It drops any search results, as onResume does.
        runOnUiThread(new Runnable() {
            public void run() {
                AmazonFireTVEditFavoritesActivity.this.searchAdapter = new SearchAdapter(AmazonFireTVEditFavoritesActivity.this,
                        Settings.getInstance().getFavorites(), AmazonFireTVEditFavoritesActivity.this);
                AmazonFireTVEditFavoritesActivity.this.searchAdapter.updateContext(null);
                setListAdapter(AmazonFireTVEditFavoritesActivity.this.searchAdapter);
                expandAllGroups();
            }
        });
    }

    @Override
    public void OnFavoriteClick(View v, int groupPos, int childPos) {

    }

    @Override
    public void OnLocateClick(View v, int groupPos, int childPos) {

    }

    @Override
    public void OnDeleteClick(View v, int groupPos, int childPos) {

    }

    /**
     * Nothing happens unless the user picks "yes". The location is then added to the adapter's
     * Favorites, and the same adapter is set again so the list redraws.
     */
    private void addFavorite(final Location l) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(String.format(getString(R.string.add_to_favorits), l.getName()));
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchAdapter.getFavorites().add(l);
                setListAdapter(searchAdapter);
                expandAllGroups();
                Toast.makeText(getApplicationContext(), getString(R.string.search_favorite_added), Toast.LENGTH_LONG).show();
            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.create().show();
    }

    /**
     * Same flow as addFavorite, but it deletes from Favorites and shows no toast.
     */
    private void deleteFavorite(final Location l){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(String.format(getString(R.string.delete_out_of_favorits),l.getName()));
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchAdapter.getFavorites().delete(l);
                AmazonFireTVEditFavoritesActivity.this.setListAdapter(searchAdapter);
                AmazonFireTVEditFavoritesActivity.this.expandAllGroups();
            }
        });
        dialog.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create().show();
    }

    /**
     * Only starts the request and shows the progress bar. The results and the hiding of the
     * progress bar are handled in update. The text is sent as typed, empty or not.
     */
    private void search() {
        final TextView location = (TextView) AmazonFireTVEditFavoritesActivity.this.findViewById(R.id.searchtext);

        if (location != null) {
            String s = location.getText().toString();
            feedProxy.fetchSearch(s);
            findViewById(R.id.search_progress).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        Log.v(TAG, "update! " + (data != null ? data.toString() : "null"));
        if (data instanceof SearchFeed) {
            Log.v(TAG, data.toString());
            final SearchFeed aSf = (SearchFeed) data;
            // The feed reaches the adapter on the calling thread. Only the view work below is
            // posted to the UI thread.
            ensureList(aSf);
            int fitch = -1;
            // Example: with latitude 47.3 and longitude 8.5, findNearestLocation gives an index,
            // say 2. Child 2 of group 0 is then selected, and both values are reset so later
            // results select nothing. -1 means no selection.
            if (this.latitude != 0 && this.longitude != 0) {
                fitch = ((SearchFeed) data).findNearestLocation(this.latitude, this.longitude);
                this.latitude = 0;
                this.longitude = 0;
            }
            final int selEntry = fitch;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.search_progress).setVisibility(View.GONE);
                    if (aSf.isEmpty()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.search_empty), Toast.LENGTH_LONG).show();
                    }
                    setListAdapter(searchAdapter);
                    expandAllGroups();
                    if (selEntry != -1)
                        getExpandableListView().setSelectedChild(0, selEntry, true);
                }
            });
        } else if (data instanceof Location) {
            Log.v(TAG, "class " + data.getClass().getName());
            runOnUiThread(new Runnable() {
                public void run() {
                    AmazonFireTVEditFavoritesActivity.this.searchAdapter = new SearchAdapter(AmazonFireTVEditFavoritesActivity.this,
                            Settings.getInstance().getFavorites(), AmazonFireTVEditFavoritesActivity.this);
                    AmazonFireTVEditFavoritesActivity.this.searchAdapter.updateContext(null);
                    setListAdapter(AmazonFireTVEditFavoritesActivity.this.searchAdapter);
                    expandAllGroups();
                }
            });
        }else if (feedProxy != null && !feedProxy.inOperation()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    findViewById(R.id.search_progress).setVisibility(View.GONE);
                }
            });
        }
    }

    void ensureList(SearchFeed aSf) {
        searchAdapter.updateContext(aSf);
    }

    void expandAllGroups() {
        // Does nothing until an adapter exists. Groups are counted from the adapter, not from the
        // list.
        if(searchAdapter != null) {
            ExpandableListView list = getExpandableListView();
            for (int i = 0; i < searchAdapter.getGroupCount(); i++)
                list.expandGroup(i);
        }
    }

    void setListAdapter(SearchAdapter adapter) {
        // The list may be missing from the layout; in that case the adapter is not set.
        ExpandableListView list = getExpandableListView();
        if (list != null)
            list.setAdapter(adapter);
    }

    public ExpandableListView getExpandableListView() {
        // Looked up again on every call from the current content view; it is not cached.
        return (ExpandableListView) findViewById(android.R.id.list);
    }
}
