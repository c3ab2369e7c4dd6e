/*
 * Presents search results and a favorites list as up to three groups in an expandable list: search
 * list 0, search list 1, then favorites. setSearchResults gives each non-empty section the next
 * group position from 0 and marks empty sections -1. Every lookup method matches the requested
 * groupPosition against those indices, so the adapter shows nothing until setSearchResults has
 * run, even if there are favorites. Child rows use a cached view holder, and each bind attaches
 * click listeners that pass the group and child positions back to a SearchResultsListener. After
 * each update, registered observers are told on the UI thread.
 */
package com.evveza.meteoearth.views.favoriteview;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.FavoriteList;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.LocationList;
import com.mg.meteoearth.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This adapter encapsulates access to favorite and search result data.
 */
public class SearchResultsAdapter implements ExpandableListAdapter {

    /**
     * Access is guarded by locking on the list itself. Registration rejects null and duplicate
     * observers.
     */
    private final List<DataSetObserver> observers;
    private final Activity activity;
    private final FavoriteList favorites;
    /**
     * Each of these three fields is either -1, meaning the section is hidden, or a group position.
     * The non-negative ones are always consecutive from 0 in the fixed order cities, points of
     * interest, favorites.
     */
    private int citiesGroupIndex = -1;
    private int poiGroupIndex = -1;
    private int favoritesGroupIndex = -1;
    private LocationList searchResults = null;
    private String poiLabel;
    private String citiesLabel;
    public String favoritesLabel;
    private String moreLabel;
    private String previousLabel;
    private Bitmap deleteIcon;
    private Bitmap addIcon;
    /**
     * Passed to every row and action-icon listener created in getChildView.
     */
    private SearchResultsListener rowListener;

    public SearchResultsAdapter(Activity parent, FavoriteList favorites, SearchResultsListener listener) {
        this.observers = new ArrayList<DataSetObserver>();
        this.activity = parent;
        this.favorites = favorites;
        this.citiesLabel = this.activity.getResources().getString(R.string.search_cites);
        this.poiLabel = this.activity.getResources().getString(R.string.search_points_of_Interest);
        this.favoritesLabel = this.activity.getResources().getString(R.string.search_favorites);
        this.previousLabel = this.activity.getResources().getString(R.string.search_previousresults);
        this.moreLabel = this.activity.getResources().getString(R.string.search_moreresults);

        // Decoded once and shared by all rows, so binding a row never decodes a bitmap.
        this.deleteIcon = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.delete_fav);
        this.addIcon = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.add_fav);

        this.rowListener = listener;
    }

    /**
     * Posts one Runnable to the UI thread that calls onChanged on each non-null observer. If no
     * observer is registered, nothing is posted.
     */
    private void notifyObservers() {
        synchronized (this) {
            if (this.observers != null) {
                synchronized (this.observers) {
                    if (this.observers.isEmpty() == false) {
                        this.activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                for (DataSetObserver observer : SearchResultsAdapter.this.observers) {
                                    if (observer != null) {
                                        observer.onChanged();
                                    }
                                }

                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false; // Groups are generally not clickable. Items are.
    }

    /**
     * Always recomputes the favorites group as well, so a change to the favorites list only shows
     * after this is called again. A null argument hides both search groups.
     */
    public void setSearchResults(LocationList newSearchResults) {
        this.searchResults = newSearchResults;

        // Example: list 0 is empty, list 1 has 3 entries and favorites has 2. Then cities gets -1,
        // points of interest gets 0, favorites gets 1, and getGroupCount returns 2.
        int currentGroupIdx = 0;

        if (this.searchResults != null && this.searchResults.getLocationCount(0) != 0) {
            this.citiesGroupIndex = currentGroupIdx++;
        } else {
            this.citiesGroupIndex = -1;
        }

        if (this.searchResults != null && this.searchResults.getLocationCount(1) != 0) {
            this.poiGroupIndex = currentGroupIdx++;
        } else {
            this.poiGroupIndex = -1;
        }

        if (this.favorites != null && this.favorites.size() != 0) {
            this.favoritesGroupIndex = currentGroupIdx++;
        } else {
            this.favoritesGroupIndex = -1;
        }

        this.notifyObservers();

    }

    /**
     * Returns a Location for ordinary rows, a label String for the extra navigation rows in the
     * cities group, or null for an unknown group.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (this.citiesGroupIndex == groupPosition) {
            if (childPosition < searchResults.getLocationCount(0)) {
                return this.searchResults.getLocationAt(0, childPosition);
            } else {
                // Example: list 0 holds 5 locations and both extra indices are set. Children 0 to
                // 4 are locations, child 5 gets moreLabel and child 6 gets previousLabel. If the
                // secondary index is -1, child 5 gets previousLabel instead.
                String label;
                if (this.searchResults.getSecondaryIndex() != -1
                        && childPosition == this.searchResults.getLocationCount(0)) {
                    label = this.moreLabel;
                } else {
                    label = this.previousLabel;
                }
                return label;
            }
        } else if (this.poiGroupIndex == groupPosition) {
            return this.searchResults.getLocationAt(1, childPosition);
        } else if (this.favoritesGroupIndex == groupPosition) {
            return this.favorites.getLocationAt(childPosition);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    /**
     * Reuses convertView when given; only a newly inflated row gets a new RowViewHolder in its
     * tag. Since a recycled row may have shown another position, every listener, text and icon is
     * reset on each bind.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.favoriteview_searchrow, parent, false);
            rowView.setTag(new RowViewHolder(rowView));
        }

        if (rowView != null) {
            RowViewHolder rvh = (RowViewHolder) rowView.getTag();

            rowView.setOnClickListener(new RowClickListener(this.rowListener, groupPosition, childPosition));

            Object childObject = this.getChild(groupPosition, childPosition);

            if (childObject instanceof Location) {
                Location loc = (Location) childObject;
                // An automatic location shows a fixed title and location icon. Its subtitle is the
                // name followed by the country and province, each added after ", " only when
                // non-empty. For example, name "A", country "B" and an empty province give "A, B".
                if (loc instanceof AutoLocation) {
                    if (rvh.titleView != null) {
                        rvh.titleView.setText(R.string.myLocation);
                    }
                    if (rvh.titleView != null) {
                        rvh.titleView.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_menu_mylocation, 0, 0, 0);
                    }
                    String countryName = loc.getName();
                    if (loc.getCountryName() != null && !loc.getCountryName().equals("")) {
                        countryName = countryName + ", " + loc.getCountryName();
                    }
                    if (loc.getProvinceName() != null && loc.getProvinceName().length() != 0) {
                        countryName = countryName + ", " + loc.getProvinceName();
                    }
                    if (rvh.subtitleView != null) {
                        rvh.subtitleView.setText(countryName);
                    }
                } else {
                    // Clears the icon that a recycled row may still carry from an automatic
                    // location.
                    if (rvh.titleView != null) {
                        rvh.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    if (rvh.titleView != null) {
                        rvh.titleView.setText(loc.getName());
                    }
                    // The subtitle is the country, with the province appended after ", " when it
                    // is non-empty.
                    String regionName = loc.getCountryName();
                    if (loc.getProvinceName() != null && loc.getProvinceName().length() != 0) {
                        regionName = regionName + ", " + loc.getProvinceName();
                    }
                    if (rvh.subtitleView != null) {
                        rvh.subtitleView.setText(regionName);
                    }
                }
                // In the favorites group, the delete icon appears only for removable entries, but
                // the delete listener is attached either way. Rows in every other group get the
                // add icon and the add listener.
                if (rvh.actionImageView != null && groupPosition == this.favoritesGroupIndex) {
                    if (this.favorites.isRemovable(childPosition)) {
                        rvh.actionImageView.setImageBitmap(this.deleteIcon);
                    } else {
                        rvh.actionImageView.setImageBitmap(null);
                    }
                    rvh.actionImageView.setOnClickListener(new AddDeleteClickListener(rowListener, groupPosition, childPosition, true));
                } else {
                    rvh.actionImageView.setImageBitmap(this.addIcon);
                    rvh.actionImageView.setOnClickListener(new AddDeleteClickListener(rowListener, groupPosition, childPosition, false));
                }
            } else if (childObject instanceof String) {
                if (rvh.titleView != null) {
                    rvh.titleView.setText((String) childObject);
                }
                if (rvh.subtitleView != null) {
                    rvh.subtitleView.setText("");
                }
                rvh.actionImageView.setImageBitmap(null);
                rvh.actionImageView.setOnClickListener(null);
                rvh.actionImageView.setClickable(false);
            }
        }

        return rowView;
    }

    /**
     * In the cities group, the count is the number of list 0 locations plus one row for each extra
     * index that is not -1. This matches the label rows that getChild returns past the last
     * location.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int childCount = 0;
        if (this.citiesGroupIndex == groupPosition) {
            childCount = this.searchResults.getLocationCount(0);
            if (this.searchResults.getSecondaryIndex() != -1) {
                childCount++;
            }
            if (this.searchResults.getPrimaryIndex() != -1) {
                childCount++;
            }

        } else if (this.poiGroupIndex == groupPosition) {
            childCount = this.searchResults.getLocationCount(1);
        } else if (this.favoritesGroupIndex == groupPosition) {
            childCount = this.favorites.size();
        }
        return childCount;
    }

    /**
     * Puts the group id above the low 24 bits that hold the child id. For example, group 2 and
     * child 5 give (2 << 24) | 5 = 33554437.
     */
    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return (groupId << 24) | childId;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return groupId;
    }

    public FavoriteList getFavorites() {
        return this.favorites;
    }

    /**
     * Returns the label String for a group, which getGroupView casts to String. Returns null for a
     * position no group uses.
     */
    @Override
    public Object getGroup(int groupPosition) {
        if (this.citiesGroupIndex == groupPosition) {
            return this.citiesLabel;
        } else if (this.poiGroupIndex == groupPosition) {
            return this.poiLabel;
        } else if (this.favoritesGroupIndex == groupPosition) {
            return this.favoritesLabel;
        }
        return null;
    }

    /**
     * Because assigned indices are consecutive from 0, this count is also one past the highest
     * group position in use.
     */
    @Override
    public int getGroupCount() {
        int groupCount = 0;
        if (this.citiesGroupIndex != -1) {
            groupCount++;
        }
        if (this.poiGroupIndex != -1) {
            groupCount++;
        }
        if (this.favoritesGroupIndex != -1) {
            groupCount++;
        }
        return groupCount;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Uses the platform two-line item layout. The group label goes in the first line and a single
     * space goes in the second, overwriting whatever a recycled view held.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
        }

        if (rowView != null) {
            TextView titleView = (TextView) rowView.findViewById(android.R.id.text1);
            titleView.setText((String) this.getGroup(groupPosition));

            TextView subtitleView = (TextView) rowView.findViewById(android.R.id.text2);
            if (subtitleView != null) {
                subtitleView.setText(" ");
            }
        }

        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Label rows in the cities group are selectable as well as location rows.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * True exactly when getGroupCount would return 0.
     */
    @Override
    public boolean isEmpty() {
        return this.citiesGroupIndex == -1 && this.poiGroupIndex == -1 && this.favoritesGroupIndex == -1;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Nothing special to do.
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Nothing special to do.
    }

    /**
     * Duplicates are detected with indexOf, which compares by equals, so an observer equal to one
     * already registered is ignored.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            synchronized (this.observers) {
                if (this.observers.indexOf(observer) == -1) {
                    this.observers.add(observer);
                }
            }
        }
    }

    /**
     * Removes the first equal observer. If the observer is null or not registered, the list is
     * left unchanged.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        synchronized (this.observers) {
            this.observers.remove(observer);
        }
    }

    /**
     * Every callback gets the tapped view plus the group and child positions the adapter used when
     * binding, which can be resolved with getChild.
     */
    public static interface SearchResultsListener {
        public void onRowClick(View rowView, int groupPosition, int childPosition);

        public void onDeleteFavorite(View rowView, int groupPosition, int childPosition);

        public void onAddFavorite(View rowView, int groupPosition, int childPosition);
    }

    /**
     * Holds the row's two text views and its action image, looked up once at inflation.
     * findViewById returns null for a missing view, which is why getChildView checks the text
     * views before using them.
     */
    private class RowViewHolder {
        public final TextView titleView;
        public final TextView subtitleView;
        public final ImageView actionImageView;

        public RowViewHolder(View rowView) {
            this.titleView = (TextView) rowView.findViewById(android.R.id.text1);
            this.subtitleView = (TextView) rowView.findViewById(android.R.id.text2);
            this.actionImageView = (ImageView) rowView.findViewById(R.id.addDeleteImageView);
        }
    }
}
