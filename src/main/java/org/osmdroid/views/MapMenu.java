/*
 * A collapsible side menu for a MapView, shown as a two-level expandable list built from the map's
 * menu configuration. The map view pushes new configuration objects through Observer.update, and
 * each one rebuilds the inner adapter. The adapter adds a general weather group and a link entry
 * to that data, then renders entries whose icons come from a shared drawable cache, a file cache
 * or a background download. A horizontal fling widens the menu to show labels or narrows it to
 * icons only, using a width animation, and tapping an entry forwards the choice to the map view.
 */
package org.osmdroid.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.osmdroid.mapconfig.j;
import org.osmdroid.mapconfig.k;
import org.osmdroid.mapconfig.l;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.iconstore.cache.BitmapCache;
import com.iconstore.cache.DrawableCache;
import com.evveza.mapengine.R;

/**
 * Registered as an observer of the MapView, so it holds that view and its activity for its whole
 * life; only the Activity/MapView constructor wires any of this up.
 */
public class MapMenu extends ExpandableListView implements Observer {

    private static final Logger LOG = LoggerFactory.getLogger(MapMenu.class);

    /**
     * Collapsed, icon-only width in pixels, read from a dimension resource; setText(false)
     * animates back to it.
     */
    private int minWidth;

    /**
     * Read by the adapter whenever it builds a row: when false, every label is set to an empty
     * string, so only icons show.
     */
    private boolean labelsVisible = false;

    /**
     * Chooses in rebuildAdapter between the full menu data and a one-group sub-tree.
     */
    private boolean showAllGroups = true;

    private String selectedId;

    /**
     * Icons keyed by string: the two built-in file names, plus entry labels that AsyncIconLoader
     * adds after it loads an icon.
     */
    private DrawableCache iconCache;

    private MapView mapView;

    private Activity activity;

    private MenuAdapter adapter;

    /**
     * Fling limits in pixels, converted from density-independent values in the constructor and
     * checked by MapGestureListener.
     */
    private int swipeMinDistance;

    private int swipeMaxOffset;

    private int swipeMinVelocity;

    public MapMenu(Context context) {
        super(context);
    }

    public MapMenu(Context context, AttributeSet atts) {
        super(context, atts);
    }

    /**
     * Only this constructor sets the activity, map view, adapter, listeners and swipe limits; the
     * other two leave them null, and later calls such as showLabels would then fail on the map
     * view.
     */
    public MapMenu(Activity context, MapView mapView) {
        super(context.getBaseContext());

        // In a layout editor preview only the background and minimum width are set, so no map data
        // or resources beyond those are touched.
        if (!isInEditMode()) {
            activity = context;

            this.mapView = mapView;

            // swipe detection thresholds
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            // Each limit is dp scaled by densityDpi/160 and rounded by adding 0.5 before
            // truncation; at 320 dpi this gives 60 px distance, 500 px offset and 400 px/s
            // velocity.
            swipeMinDistance = (int) ((30 * metrics.densityDpi) / 160.0f + 0.5);
            swipeMaxOffset = (int) ((250 * metrics.densityDpi) / 160.0f + 0.5);
            swipeMinVelocity = (int) ((200 * metrics.densityDpi) / 160.0f + 0.5);

            // load default icons used in the menu
            iconCache = new DrawableCache();
            // The adapter and onChildClick look icons up by these exact keys, so the strings must
            // match those used by buildRootGroup and buildLinkEntry.
            iconCache.put(context.getResources().getDrawable(R.drawable.tb_weather),
                "tb_weather.png");
            iconCache.put(context.getResources().getDrawable(R.drawable.mapengine_tb_link),
                "tb_link.png");

            // Registered before the first build so that later configuration changes reach update
            // and rebuild the list.
            this.mapView.addObserver(this);

            // The first adapter is built from the map's current configuration; if that is null,
            // MenuAdapter falls back to the single built-in root group.
            rebuildAdapter(context.getBaseContext(), this.mapView.getConfiguration());

            setGroupIndicator(null);
            setCacheColorHint(0);
            setDivider(null);

            setBackgroundColor(getResources().getColor(R.color.MapEngine_MenuBackground));
            minWidth = getResources().getDimensionPixelSize(R.dimen.mapmenu_minwidth);

            selectedId = "";

            setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

            // Group 0 is the general group: child 0 calls fU(null) and child 1 calls KZ(). In
            // other groups, an entry whose Ky() is the link icon name also calls KZ(), and any
            // other entry goes to onEntrySelected.
            setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                        int childPosition, long id) {
                    if (groupPosition == 0) {
                        if (childPosition == 0) {
                            MapMenu.this.mapView.fU(null);
                        } else if (childPosition == 1) { // link button
                            mapView.KZ();
                        }

                    } else {
                        Object child = adapter.getChild(groupPosition, childPosition);
                        if (child instanceof k
                                && ((k) child).Ky().equals("tb_link.png")) {
                            mapView.KZ();
                        } else {
                            onEntrySelected(child);
                        }
                    }

                    v.setSelected(true);
                    // With CHOICE_MODE_SINGLE the checked state needs a flat list position, so the
                    // packed group/child position is converted first; this leaves the tapped row
                    // as the only checked one.
                    parent.setItemChecked(
                        getFlatListPosition(ExpandableListView.getPackedPositionForChild(
                            groupPosition, childPosition)), true);
                    return true;
                }
            });

            setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                        long id) {
                    // Returning true consumes the click, so an expanded group can't be collapsed
                    // by tapping its header, while a collapsed group still expands through the
                    // default handling.
                    return parent.isGroupExpanded(groupPosition);
                }
            });

            final GestureDetector gestureScanner = new GestureDetector(activity,
                new MapGestureListener());

            // Every touch goes to the gesture detector first; its listener returns false from
            // onFling and onSingleTapUp, so those events still reach the list's own scrolling and
            // click handling.
            setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    return gestureScanner.onTouchEvent(event);
                }
            });

        } else {
            setBackgroundColor(getResources().getColor(R.color.MapEngine_MenuBackground));
            minWidth = getResources().getDimensionPixelSize(R.dimen.mapmenu_minwidth);
            setMinimumWidth(minWidth);
        }

    }

    /**
     * Callers must call this after setAdapter, because expandGroup works on the adapter the list
     * currently holds.
     */
    private void expandAllGroups() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                expandGroup(i);
            }
        }
    }

    /**
     * labelsVisible is set before the rebuild so the new adapter's rows come out with text, then
     * setText animates the width to fit that text.
     */
    private void showLabels() {
        labelsVisible = true;
        rebuildAdapter(activity, mapView.getConfiguration());
        expandAllGroups();
        setText(true);
        invalidate();
    }

    /**
     * Mirrors showLabels: rows are rebuilt with empty labels, then the width animates back to
     * minWidth.
     */
    private void hideLabels() {
        labelsVisible = false;
        rebuildAdapter(activity, mapView.getConfiguration());
        expandAllGroups();
        setText(false);
        invalidate();
    }

    /**
     * Finds the width needed to show every group and child label in full. When the display is 800
     * px wide or less, the full screen width is returned. Otherwise the result is the widest of a
     * base width, each group's text plus paddings and icon width, and each child's text plus the
     * same amounts plus an inner indent.
     */
    public static float measureWidth(Activity context, j menuData) {
        float result = 0;

        Paint textPaint = new Paint();

        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The full-width branch is chosen only by the pixel width, compared to 800; a 720 px wide
        // display gets its full 720 px.
        boolean portrait = metrics.widthPixels > 800;
        boolean smallDisplay = !portrait;

        if (smallDisplay) {
            result = metrics.widthPixels; // use the full screen width
        } else {

            // need to use actual menu layout, inflated to match the view for a proper conversion
            // from dip to px with the current screen dpi
            View aView = View.inflate(context, R.layout.menu_entry, null);
            TextView menuText = (TextView) aView.findViewById(R.id.menu_text);

            int fontSize = (int) menuText.getTextSize();
            // With density 2.0: paddings = (int)(10*2.0) << 1 = 40, viewWidth = (int)(34*2.0) << 1
            // = 136, innerIndent = 60; a 100 px group label needs 276 px and a 100 px child label
            // 336 px.
            int paddings = (int) ((5 * 2) * metrics.density) << 1;
            int viewWidth = (int) (34 * metrics.density) << 1;
            int innerIndent = (int) (30 * metrics.density);

            result = viewWidth;

            textPaint.setTextSize(fontSize);
            // Fake bold matches the paint used for measuring to bold label text, so the result is
            // not too narrow.
            textPaint.setFakeBoldText(true);

            if (menuData != null) {
                for (int i = 0; i < menuData.groupCount(); i++) {
                    k group = menuData.gl(i);
                    // check the group width
                    float w = textPaint.measureText(group.name) + paddings + viewWidth;
                    if (w > result) {
                        result = w;
                    }

                    // check the children widths
                    for (int j = 0; j < group.groupCount(); j++) {
                        k child = group.gl(j);
                        float l = textPaint.measureText(child.name) + paddings + viewWidth
                                + innerIndent;
                        if (l > result) {
                            result = l;
                        }
                    }
                }
            } else {
                // With no configuration, the width is measured against the same built-in root
                // group that MenuAdapter shows in that case.
                k rootGroup = buildRootGroup(context);
                for (int i = 0; i < rootGroup.groupCount(); i++) {
                    k group = rootGroup.gl(i);
                    // check the group width
                    float w = textPaint.measureText(group.name) + paddings + viewWidth;
                    if (w > result) {
                        result = w;
                    }

                    // check the children widths
                    for (int j = 0; j < group.groupCount(); j++) {
                        k child = group.gl(j);
                        float l = textPaint.measureText(child.name) + paddings + viewWidth
                                + innerIndent;
                        if (l > result) {
                            result = l;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Replaces the adapter on every call; the new MenuAdapter may insert the general group and
     * link entry into menuData itself.
     */
    private void rebuildAdapter(Context context, j menuData) {
        if (showAllGroups) {
            adapter = new MenuAdapter(context, menuData);
            // the order of the next two lines is important!
            setAdapter(adapter); // needs to be set before calling expandAll
            expandAllGroups();
        } else {

            // building a sub tree
            j subTree = new j(menuData.Ko());
            k subGroup = new k(null);
            subTree.a(subGroup);
            for (k choice : menuData.Kp()) {
                for (k g : choice.Kw()) {
                    if (g.getId() != null
                            && (g.getId().compareToIgnoreCase("rad") == 0 || g.getId()
                                    .compareToIgnoreCase("sat-infrared") == 0)) {
                        subGroup.a(g);
                    }
                }
            }

            adapter = new MenuAdapter(context, subTree);
            setAdapter(adapter); // needs to be set before calling expandAll
            expandAllGroups();
        }
    }

    /**
     * Builds the general group holding one current-weather entry, tagged with the same weather
     * icon key that the constructor caches. A new instance is made per call, so each adapter gets
     * its own root group.
     */
    public static k buildRootGroup(Context context) {

        k root = new k(null, context.getString(R.string.weather_general), 3);
        k current = new k(null, context.getString(R.string.weather_current), 1);
        current.fN("tb_weather.png");
        root.a(current);

        return root;
    }

    /**
     * Is called when the menu has been tapped; collapses the labels.
     * 
     * @param position
     */
    private void onMenuTapped(int position) {
        // The tapped position is not used: any single tap collapses the labels.
        setText(false);
        invalidate();
    }

    /**
     * Returns null when SDK_INT is 14 or lower; otherwise it returns an entry tagged with the link
     * icon key that onChildClick and getChildView check for.
     */
    static k buildLinkEntry(Context context, boolean showAllGroups) {
        k link = null;

        if (Build.VERSION.SDK_INT > 14) {
            link = new k(null, context.getString(R.string.weather_link), 1);
            link.fN("tb_link.png");
        }
        return link;
    }

    /**
     * Non-k children, such as l entries, are ignored here; a k entry passes its name to fU.
     */
    void onEntrySelected(Object aChild) {

        if (aChild instanceof k) {
            k layer = (k) aChild;
            mapView.fU(layer.name);
        }
    }

    /**
     * Animates the layout width over 500 ms: to the measured label width when visible, and to
     * minWidth when not; nothing runs if the width already matches.
     */
    public void setText(boolean visible) {
        labelsVisible = visible;
        if (labelsVisible) {
            // only increase width if text will really be set

            final ViewGroup.LayoutParams lp = getLayoutParams();
            // Measured from the map's current configuration, so the target follows what the
            // adapter was last built from.
            int targetWidth = (int) measureWidth(activity, mapView.getConfiguration());

            if (lp.width != targetWidth) {

                // Normal slide movement
                Animation a = new WidthAnimation(MapMenu.this, lp.width, targetWidth);

                a.setDuration(500);

                a.setAnimationListener(new Animation.AnimationListener() {

                    // selectedId is copied from the map view at the start and end of the widening,
                    // and the list is redrawn at the end so rows reflect the final width.
                    @Override
                    public void onAnimationStart(Animation animation) {
                        selectedId = mapView.getSelectedId();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        selectedId = mapView.getSelectedId();
                        invalidate();
                    }
                });

                startAnimation(a);
            }

        } else {

            final ViewGroup.LayoutParams lp = getLayoutParams();

            // getLayoutParams is null before the view is attached, so collapsing is skipped then
            // instead of failing.
            if (lp != null && lp.width != minWidth) {
                // can occur in cases in which method is called before right size is set
                // -> only change width animated when view has already been laid out

                // Normal slide movement
                Animation a = new WidthAnimation(MapMenu.this, lp.width, minWidth);
                a.setDuration(500);
                startAnimation(a);
            }
        }

    }

    /**
     * Changes the view's layout width each frame instead of scaling its drawing, so the list truly
     * lays out at each step.
     */
    private static class WidthAnimation extends Animation {
        private final int startWidth;

        private final int endWidth;

        private final View view;

        public WidthAnimation(View v, int startW, int endW) {
            this.view = v;
            this.endWidth = endW;
            this.startWidth = startW;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear blend by the interpolated time: from 80 to 300 px at 0.5 gives 80 + 220*0.5 =
            // 190 px.
            int newWidth = (int) (startWidth + (endWidth - startWidth) * interpolatedTime);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = newWidth;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // True tells the animation system that the view's bounds change while it runs.
            return true;
        }
    }

    @Override
    public void update(Observable observable, final Object data) {
        if (data instanceof j) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    rebuildAdapter(activity.getBaseContext(), (j) data);
                }
            });
        }
    }

    /**
     * Adapts a j tree to the list: groups come from menuData, or the built-in root group when
     * menuData is null, and children of a group come from two lists on each k.
     */
    private class MenuAdapter implements ExpandableListAdapter {

        private final j menuData;

        private final k rootGroup;

        private final Context context;

        private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

        /**
         * Adds to the passed menuData in place: the root group goes first when no group is found
         * under the general name, and a link entry is added to the last group when none is found
         * under the link name.
         */
        public MenuAdapter(final Context context, final j menuData) {
            super();
            this.menuData = menuData;

            this.context = context;
            rootGroup = MapMenu.buildRootGroup(this.context);

            // insert general entry if not present in current provider data
            if (menuData != null) {
                k generalGroup = menuData.fL(this.context
                        .getString(R.string.weather_general));
                if (generalGroup == null) {
                    // at the very beginning of the menu
                    menuData.a(0, rootGroup);
                }
            }

            // insert weather link entry if not present in current provider data
            if (menuData == null) {
                // With no data only the root group is shown, so the link entry is added to it,
                // after the current-weather entry.
                rootGroup.a(MapMenu.buildLinkEntry(this.context, showAllGroups));
            } else if (menuData != null) {
                k linkGroup = menuData.fK(this.context
                        .getString(R.string.weather_link));
                if (linkGroup == null) {
                    // at the end of the last group
                    menuData.gl(menuData.groupCount() - 1).a(
                        buildLinkEntry(this.context, showAllGroups));
                }
            }
        }

        /**
         * True for normal, large and xlarge screen size classes, since the mask keeps only the
         * size bits and these rank at or above normal.
         */
        private boolean isLargeScreen() {
            return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_NORMAL;
        }

        /**
         * This string is also the icon cache key and the loader's download argument, so the same
         * entry must always give the same label.
         */
        private String entryLabel(j menuData, k group) {
            if (menuData == null) {
                return group.Ky();
            } else {
                return isLargeScreen() ? menuData.c(group) : menuData
                        .b(group);
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Children are numbered across two lists: positions below groupCount() index gl, and
            // later ones index gm; with groupCount() 3, position 4 is gm(1).
            k group = (k) getGroup(groupPosition);
            if (group != null) {
                if (childPosition >= group.groupCount()) {
                    return group.gm(childPosition - group.groupCount());
                } else {
                    return group.gl(childPosition);
                }
            }

            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return groupPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {

            View view = convertView;

            // A recycled row whose icon still holds a pending AsyncIconLoader is discarded, so the
            // earlier load can't overwrite a different entry's icon; showBitmap clears that tag
            // once a load completes.
            boolean viewHasBeenSwappedForThisAdapter = (view != null
                    && view.getTag() instanceof ViewHolder && ((ImageView) view
                    .findViewById(R.id.menu_icon)).getTag() instanceof AsyncIconLoader);
            if (viewHasBeenSwappedForThisAdapter) {
                view = null;
            }

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.menu_entry, parent, false);
                view.setTag(new ViewHolder(view));
            }

            if (view != null && view.getTag() instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) view.getTag();

                final Object child = getChild(groupPosition, childPosition);

                if (holder.label != null && child != null && child instanceof k) {
                    k layerGroup = (k) child;

                    // Rows are always built but given an empty label in icon-only mode, so
                    // widening shows the text only after a rebuild.
                    holder.label.setText(labelsVisible ? layerGroup.name : "");

                    // load bitmap
                    Drawable bitmap = null;
                    // Link and current-weather entries use the two icons cached in the
                    // constructor; other entries are looked up by their label, which stays null
                    // when there is no menu data.
                    if (layerGroup.Ky().equals("tb_link.png")) {
                        bitmap = iconCache.get("tb_link.png");
                    } else if (groupPosition == 0) {
                        if (childPosition == 0) {
                            bitmap = iconCache.get("tb_weather.png");
                        }

                    } else {
                        if (menuData != null) {
                            bitmap = iconCache.get(entryLabel(menuData, layerGroup));
                        }

                    }

                    if (bitmap != null) {
                        holder.icon.setImageDrawable(bitmap);
                    } else {
                        // On a cache miss, any earlier loader on this icon is cancelled and a new
                        // one is tagged on the ImageView, so at most one load per row is tracked.
                        if (menuData != null && menuData.b(layerGroup) != null) {
                            // if the icon is not available directly from the cache -> start
                            // loading it asynchronous
                            if (holder.icon.getTag() instanceof AsyncIconLoader) {
                                ((AsyncIconLoader) holder.icon.getTag()).cancel(true);
                            }

                            AsyncIconLoader task = new AsyncIconLoader(context, holder.icon);
                            holder.icon.setTag(task);
                            task.execute(entryLabel(menuData, layerGroup));
                        }
                    }

                } else if (holder.label != null && child != null && child instanceof l) {
                    l provider = (l) child;
                    holder.label.setText(labelsVisible ? provider.getName() : "");
                }
            }
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int result = 0;
            k group = (k) getGroup(groupPosition);
            if (group != null) {
                // Counts both child lists, matching the index split in getChild.
                result += group.groupCount() + group.Ku().size();
            }

            return result;
        }

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            // Puts the group id above bit 24: group 2 with child id 5 gives 33554437.
            return groupId << 24 | childId;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return groupId;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Without data there is exactly one group, the root, matching getGroupCount.
            return menuData == null ? rootGroup : menuData.gl(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return menuData == null ? 1 : menuData.groupCount();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            View view = convertView;

            // Group headers are recycled as they are, since they hold no icon or pending load.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.menu_group, parent, false);
            }

            if (view != null) {
                final TextView label = (TextView) view.findViewById(android.R.id.text1);
                final Object child = getGroup(groupPosition);
                if (label != null && child != null && child instanceof k) {
                    k layerGroup = (k) child;
                    label.setText(labelsVisible ? layerGroup.name : "");
                }
            }
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
        }

        /**
         * Observers are kept in a list with no duplicates, guarded by a lock on that list.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                synchronized (observers) {
                    if (observers.indexOf(observer) == -1) {
                        observers.add(observer);
                    }
                }
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                synchronized (observers) {
                    observers.remove(observer);
                }
            }
        }
    }

    /**
     * Fetches an entry's icon off the UI thread, fills the shared iconCache with it, then sets it
     * on the row's ImageView.
     */
    private class AsyncIconLoader extends AsyncTask<String, Void, Bitmap> {

        private final Context context;

        private final ImageView icon;

        public AsyncIconLoader(final Context context, final ImageView icon) {
            super();
            this.context = context;
            this.icon = icon;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadBitmap(params);
        }

        /**
         * Clearing the tag marks the row as having no pending load, so getChildView can reuse it
         * again.
         */
        protected void showBitmap(Bitmap bitmap) {
            if (icon != null) {
                icon.setImageBitmap(bitmap);
                icon.setTag(null);
            }
        }

        /**
         * Reads first from a file under the app cache directory named by BitmapCache.toFileName; a
         * missing file or an undecodable one falls through to a download that is saved to the file
         * cache and added to iconCache.
         */
        protected Bitmap loadBitmap(final String... params) {
            Bitmap result = null;
            final String fileName = BitmapCache.toFileName(params[0]);

            File cacheFile = new File(context.getCacheDir().getAbsolutePath(), fileName);

            try {
                InputStream stream = new BufferedInputStream(new FileInputStream(cacheFile),
                        2048);
                result = BitmapFactory.decodeStream(stream);
                if (result != null) {
                    iconCache.put(new BitmapDrawable(context.getResources(), result), params[0]);
                    return result;
                }

            } catch (FileNotFoundException e) {
            } catch (OutOfMemoryError evt) {
                return null;
            }

            // not found in the file cache -> load it and store it there
            result = BitmapCache.download(params[0]);
            BitmapCache.save(context, params[0], result);
            iconCache.put(new BitmapDrawable(context.getResources(), result), params[0]);
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }
    }

    /**
     * Keeps the icon and label views of an entry row so rebinding avoids repeated findViewById
     * calls.
     */
    private static class ViewHolder {
        private final ImageView icon;

        private final TextView label;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.menu_icon);
            label = (TextView) view.findViewById(R.id.menu_text);
        }
    }

    private class MapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
                final float velocityY) {

            // A fling counts only if its vertical drift stays within swipeMaxOffset and its
            // horizontal travel and speed exceed the minimums; leftward hides labels and rightward
            // shows them.
            if (Math.abs(e1.getY() - e2.getY()) > swipeMaxOffset) {
                // The Y Offset is too big, return
                return false;
            } else if (e1.getX() - e2.getX() > swipeMinDistance
                    && Math.abs(velocityX) > swipeMinVelocity) {
                // Left swipe: hide labels
                hideLabels();
            } else if (e2.getX() - e1.getX() > swipeMinDistance
                    && Math.abs(velocityX) > swipeMinVelocity) {
                // Right swipe: show labels
                showLabels();
            }

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The position is found but onMenuTapped ignores it; returning false leaves the tap to
            // the list, so child clicks still fire.
            int position = pointToPosition((int) e.getX(), (int) e.getY());
            onMenuTapped(position);
            return false;
        }

    }

}
