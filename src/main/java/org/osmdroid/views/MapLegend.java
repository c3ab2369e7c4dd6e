/*
 * Legend panel that inflates a layout into itself; its info control and legend image both start
 * hidden. Clicking the info control toggles the image and broadcasts the clicked view through
 * ClickNotifier. Clicking the image shows the selected group's description as a long, centered
 * toast. As an Observer of the map view, update reacts only to l[] data: it refreshes or clears
 * the image and shows the info control only when the first source yields a non-null value. The
 * activity is held only weakly.
 */
package org.osmdroid.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import com.b.a.b_2;
import com.evveza.maps.R;

import org.osmdroid.mapconfig.k;
import org.osmdroid.mapconfig.l;

public class MapLegend extends RelativeLayout implements Observer {

    /**
     * Only the Activity constructors set it; get() returns null once the activity has been
     * collected.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Observers added to it receive the clicked View as the notification argument.
     */
    private final ClickNotifier notifier = new ClickNotifier();
    private MapView mapView;

    /**
     * setChanged is required because java.util.Observable only notifies while the changed flag is
     * set, and notifyObservers clears it again.
     */
    public class ClickNotifier extends Observable {

        public void notifyClick(View v) {
            this.setChanged();
            super.notifyObservers(v);
        }
    }

    /**
     * The Context-only constructors neither inflate a layout nor keep an activity.
     */
    public MapLegend(Context context) {
        super(context);
    }

    public MapLegend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapLegend(Activity context, AttributeSet attrs) {
        super(context, attrs);
        activityRef = new WeakReference<>(context);
        setup(context, R.layout.menu_legend);
    }

    /**
     * mapView is assigned after setup, which is fine because setup's listeners only read mapView
     * when clicked.
     */
    public MapLegend(Activity context, MapView mapView, int layoutResId) {
        super(context);
        activityRef = new WeakReference<>(context);
        setup(context, layoutResId);
        this.mapView = mapView;
    }

    public MapLegend(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activityRef = new WeakReference<>(context);
        setup(context, R.layout.menu_legend);
    }

    /**
     * Masks out the size bits of screenLayout; LARGE and XLARGE screens count as large.
     */
    private boolean isLargeScreen() {
        return (getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private void setup(Context context, int layoutId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, the inflated views become children of this legend, so
        // findViewById below finds them.
        inflater.inflate(layoutId, this, true);
        // The info control is optional in the layout, but the image view is used without a null
        // check and must exist.
        View ctrl = findViewById(R.id.map_legend_info);
        if (ctrl != null) {
            ctrl.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleImage(v);
                    notifier.notifyClick(v);
                }
            });
            ctrl.setVisibility(View.GONE);
        }
        ImageView iv = (ImageView) findViewById(R.id.map_legend_image);
        iv.setVisibility(View.GONE);
        iv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDescription();
            }
        });
    }

    /**
     * Shows nothing when the map, its configuration, the selected group or its description is
     * missing.
     */
    public void showDescription() {
        if (null != mapView && mapView.getConfiguration() != null) {
            k selectedGroup = mapView.getConfiguration().fJ(mapView.getSelectedId());
            if (selectedGroup != null && selectedGroup.getDescription() != null) {
                Toast toast = Toast.makeText(getContext(), selectedGroup.getDescription(), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    public void toggleImage(View v) {
        ImageView iv = (ImageView) findViewById(R.id.map_legend_image);
        if (iv.getVisibility() == View.VISIBLE) {
            iv.setVisibility(View.GONE);
        } else {
            // The image is made visible even when there is no URL and nothing is handed to b_2.a.
            String url = mapView.KX();
            if (null != url) {
                b_2.a(activityRef.get(), url, null, iv);
            } else {
                Log.v("MapLegend", "No url!");
            }
            iv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any other kind of notification data is ignored.
        if (data instanceof l[]) {
            ImageView iv = (ImageView) findViewById(R.id.map_legend_image);
            if (iv.getVisibility() == View.VISIBLE) {
                boolean largeScreen = isLargeScreen();
                l[] sources = (l[]) data;
                String copyr = sources[0].KB();
                if (largeScreen) {
                    // On large screens the value is passed through l.fR before the null check.
                    copyr = l.fR(copyr);
                }

                if (copyr == null) {
                    iv.setVisibility(View.GONE);
                    iv.setImageBitmap(null);
                } else {
                    b_2.a(activityRef.get(), mapView.KX(), null, iv);
                }
            } else {
                iv.setImageBitmap(null);
            }
            View ctrl = findViewById(R.id.map_legend_info);
            if (ctrl != null) {
                l[] sources = (l[]) data;
                if (sources[0] != null) {
                    // Unlike the image branch, this passes the value through l.fR on every screen
                    // size, and it is skipped when the first source is null.
                    ctrl.setVisibility(l.fR(sources[0].KB()) == null ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

}
