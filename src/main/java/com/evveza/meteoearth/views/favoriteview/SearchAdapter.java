/*
 * Feeds an expandable list of search results with up to three groups, in order cities, points of
 * interest and favorites; the first two come from the LocationList at index 0 and 1, the last from
 * the Favorites list. applyContext, reached from updateContext on the UI thread, stores the result
 * list, gives each non-empty group the next free position, leaves absent groups at -1 and then
 * notifies registered observers on the UI thread. Every lookup compares a position against these
 * three fields, so positions shift when a group is empty. Row and button clicks go to handler
 * objects built with the OnSearchItemClickListener and the row's group and child positions.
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
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.LocationList;
import com.mg.meteoearth.R;

import java.util.Vector;

public class SearchAdapter implements ExpandableListAdapter {
	final static String TAG = "SearchAdapter";

	Context context;
	Activity activity;

	OnSearchItemClickListener observer;

	public interface OnSearchItemClickListener {
		public void OnLocateClick(View view, int group, int item);

		public void OnFavoriteClick(View view, int group, int item);

		public void OnDeleteClick(View view, int group, int item);
	}

	/**
	 * -1 means the group is absent; otherwise it holds the position applyContext gave it.
	 */
	int citiesGroup = -1;
	int poiGroup = -1;
	int favGroup = -1;

	/**
	 * Static and set by every constructor, so all instances share the strings of the most recently
	 * built adapter.
	 */
	public static String cityStr;

	public static String poiStr;

	public static String favsStr;

	Favorites favs;
	/**
	 * Null until applyContext runs; cities and POI lookups rely on their group fields being -1
	 * until then.
	 */
	LocationList sf = null;

	/**
	 * The adapter keeps its own observer list since it has no base class to do so; applyContext
	 * notifies it.
	 */
	private Vector<DataSetObserver> observerList = new Vector<DataSetObserver>();
	String prevStr;
	String nextStr;
	Bitmap delete_button;
	Bitmap addfav_button;

	public SearchAdapter(Activity act, Favorites favs, OnSearchItemClickListener observer) {
		super();
		this.activity = act;
		this.context = act.getApplicationContext();
		this.favs = favs;

		cityStr = context.getResources().getString(R.string.search_cites);

		poiStr = context.getResources().getString(R.string.search_points_of_Interest);

		favsStr = context.getResources().getString(R.string.search_favorites);
		prevStr = context.getResources().getString(R.string.search_previousresults);
		nextStr = context.getResources().getString(R.string.search_moreresults);

		delete_button = BitmapFactory.decodeResource(context.getResources(), R.drawable.delete_fav);
		addfav_button = BitmapFactory.decodeResource(context.getResources(), R.drawable.add_fav);

		this.observer = observer;
	}

	/**
	 * Looks up a location among the favorites.
	 * 
	 * @param loc the location to look for
	 * @return group and child position of the matching favorite, or null if none matches
	 */
	public int[] findLocation(Location loc) {
		// gc[0] is favGroup, which is -1 while applyContext has not placed a favorites group.
		int[] gc = new int[2];

		for (int i = 0; i < favs.size(); i++) {
			// TODO:: stepp through all groups
			if (SearchAdapter.this.favs.get(i).isSameKind(loc)) {
				gc[0] = favGroup;
				gc[1] = i;
				return gc;
			}

		}
		return null;
	}

	public Location getLocation(int group, int item) {

		// Cities read list index 0, POIs index 1, favorites the Favorites list; an unknown group
		// returns null.
		if (citiesGroup == group) {
			return sf.getLocationAt(0, item);// CITIES
		} else if (poiGroup == group) {
			return sf.getLocationAt(1, item);// POI
		} else if (favGroup == group) {
			return favs.get(item);// FAVS
		}

		return null;
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		if (citiesGroup == groupPosition) {
			// Adds one paging row for each index that is set. Example: 20 cities with both indices
			// set gives 22 rows.
			int retCount = sf.getLocationCount(0);
			if (sf.getSecondaryIndex() != -1) {
				retCount += 1;
			}
			if (sf.getPrimaryIndex() != -1) {
				retCount += 1;
			}

			return retCount;// CITIES
		} else if (poiGroup == groupPosition) {
			return sf.getLocationCount(1);// POI
		} else if (favGroup == groupPosition) {
			return favs.size();// FAVS
		}

		return 0;

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if (citiesGroup == groupPosition) {
			// Positions past the cities are paging rows. Example: 20 cities with both indices set,
			// position 20 is the "more" row and 21 the "previous" row; with only the primary index
			// set, position 20 is "previous".
			if (childPosition >= sf.getLocationCount(0)) {
				if (childPosition == sf.getLocationCount(0) && sf.getSecondaryIndex() != -1) {
					return nextStr;
				}
				return prevStr;
			} else {
				return sf.getLocationAt(0, childPosition);// CITIES
			}

		} else if (poiGroup == groupPosition) {
			return sf.getLocationAt(1, childPosition);// POI
		} else if (favGroup == groupPosition) {
			return favs.get(childPosition);// FAVS
		}

		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {

		// Every child of a group gets the group position as its id.
		return (long) groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
		if (view == null)
			view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.favoriteview_searchrow,
					null);

		if (view != null) {
			// A new listener on each bind, because a reused row may now stand for another group
			// and child.
			view.setOnClickListener(new SearchItemLocateClickHandler(observer, groupPosition, childPosition));

			TextView mainTextView = (TextView) view.findViewById(android.R.id.text1);
			TextView infoTextView = (TextView) view.findViewById(android.R.id.text2);

			Object t = getChild(groupPosition, childPosition);
			if (t instanceof Location) {

				Location loc = (Location) t;

				if (loc instanceof AutoLocation) {

					if (mainTextView != null)
						mainTextView.setText(R.string.myLocation);

					if (mainTextView != null)
						mainTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_mylocation, 0, 0, 0);

					String mupStr = loc.getName();
					if (loc.getCountryName() != null && loc.getCountryName().equals("") == false) {
						mupStr += ", " + loc.getCountryName();
					}
					if (loc.getProvinceName() != null && loc.getProvinceName().length() != 0) {
						mupStr += ", " + loc.getProvinceName();
					}

					if (infoTextView != null)
						infoTextView.setText(mupStr);

				} else {
					if (mainTextView != null)
						mainTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

					if (mainTextView != null)
						mainTextView.setText(loc.getName());

					String mupStr = loc.getCountryName();
					if (loc.getProvinceName() != null && loc.getProvinceName().length() != 0) {
						mupStr += ", " + loc.getProvinceName();
					}

					if (infoTextView != null)
						infoTextView.setText(mupStr);
				}

				ImageView addDeleteButton = (ImageView) view.findViewById(R.id.addDeleteImageView);
				// Favorites rows show the delete icon only when the entry is deletable, otherwise
				// no icon, and pass true to the handler; rows of other groups show the add icon
				// and pass false.
				if (addDeleteButton != null && groupPosition == favGroup) {
					if (favs.isdeleteable(childPosition)) {
						addDeleteButton.setImageBitmap(delete_button);
					} else {
						addDeleteButton.setImageBitmap(null);
					}
					addDeleteButton
							.setOnClickListener(new SearchItemFavClickHandler(observer, groupPosition, childPosition, true));
				} else {
					addDeleteButton.setImageBitmap(addfav_button);
					addDeleteButton.setOnClickListener(new SearchItemFavClickHandler(observer, groupPosition, childPosition, false));
				}
			} else if (t instanceof String) {
				// Paging rows show only their label; the button is cleared and made unclickable.
				if (mainTextView != null)
					mainTextView.setText((String) t);
				if (infoTextView != null)
					infoTextView.setText("");

				ImageView addDeleteButton = (ImageView) view.findViewById(R.id.addDeleteImageView);
				addDeleteButton.setImageBitmap(null);
				addDeleteButton.setOnClickListener(null);
				addDeleteButton.setClickable(false);
			}

		}

		return view;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {

		// Group id in the bits above 24, child id below. Example: group 2, child 5 gives (2 << 24)
		// | 5 = 33554437.
		return (groupId << 24 | childId);
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return groupId;
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (citiesGroup == groupPosition) {
			return SearchAdapter.cityStr;// CITIES
		} else if (poiGroup == groupPosition) {
			return SearchAdapter.poiStr;// POI
		} else if (favGroup == groupPosition) {
			return SearchAdapter.favsStr; // FAVS
		}
		return null;
	}

	@Override
	public int getGroupCount() {
		int retInt = 0;
		if (citiesGroup != -1) {
			retInt += 1;
		}
		if (poiGroup != -1) {
			retInt += 1;
		}
		if (favGroup != -1) {
			retInt += 1;
		}
		return retInt;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return (long) groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		if (view == null) {
			view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					android.R.layout.simple_expandable_list_item_2, null);
		}

		if (view != null) {
			String mupStr = (String) getGroup(groupPosition);

			TextView tmpTV = (TextView) view.findViewById(android.R.id.text1);
			tmpTV.setText(mupStr);
			tmpTV = (TextView) view.findViewById(android.R.id.text2);
			if (tmpTV != null) {
				// A blank second line keeps the two-line header layout.
				tmpTV.setText(" ");
			}
		}

		return view;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		// Empty when no group was placed, which includes the time before the first applyContext.
		if (citiesGroup == -1 && poiGroup == -1 && favGroup == -1)
			return true;
		return false;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {

	}

	@Override
	public void onGroupExpanded(int groupPosition) {

	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Null and already registered observers are ignored.
		if (observer != null) {
			synchronized (observerList) {
				if (observerList.indexOf(observer) == -1) {
					observerList.addElement(observer);
				}
			}
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (observerList) {
			observerList.remove(observer);
		}
	}

	public Favorites getFavorites() {
		return favs;
	}

	public LocationList getFeed() {
		return sf;
	}

	/**
	 * Posted to the UI thread so the group fields and list change on the thread that reads them
	 * while drawing.
	 */
	public void updateContext(final LocationList sf) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				applyContext(sf);
			}
		});
	}

	private void applyContext(LocationList sf) {
		int ctr = 0;
		this.sf = sf;
		// The order of these checks sets the positions. Example: no cities, some POIs and some
		// favorites gives poiGroup 0, favGroup 1 and citiesGroup -1.
		if (this.sf != null && this.sf.getLocationCount(0) != 0) {
			this.citiesGroup = ctr;// CITIES
			ctr++;
		} else {
			citiesGroup = -1;
		}

		if (this.sf != null && sf.getLocationCount(1) != 0) {
			this.poiGroup = ctr;// Places/POI
			ctr++;
		} else {
			poiGroup = -1;
		}

		// The favorites group follows favs as it is now; later changes show only after the next
		// applyContext.
		if (favs != null && favs.size() != 0) {
			this.favGroup = ctr;// FAVORITES
			ctr++;
		} else {
			favGroup = -1;
		}

		synchronized (observerList) {
			if (observerList != null && observerList.size() > 0) {
				// Notification is posted once more, so observers run on a later loop pass, after
				// all three group fields are set.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						for (int i = 0; i < observerList.size(); i++) {
							DataSetObserver tmp_ds = observerList.elementAt(i);
							if (tmp_ds != null) {
								tmp_ds.onChanged();
							}
						}

					}
				});

			}
		}
	}

}
