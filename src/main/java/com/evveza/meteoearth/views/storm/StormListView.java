package com.evveza.meteoearth.views.storm;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.storm.TropicalStormLayer;
import com.evveza.meteoearthbase.EarthController;

/**
 * Lists the tropical storms the storm layer shows: one row each with the storm's name, its type or
 * category and its wind, gust and speed. A tap on a row centres the globe on its storm.
 */
public class StormListView extends LinearLayout {

    private EarthViewState state;

    /** A tap on a storm's row centres the globe on that storm, as a double tap on the globe does. */
    private final OnClickListener centerOnStorm = new OnClickListener() {
        @Override
        public void onClick(View row) {
            StormListModel storm = (StormListModel) row.getTag();
            // Rows get this listener only in bindStorms, which sets state first, so state is set
            // by the time a row is tapped.
            state.centerAt((float) storm.longitude, (float) storm.latitude);
        }
    };

    public StormListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public StormListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Fills one row per storm marker of the layer, reusing the rows of the last call.
     */
    public void bindStorms(EarthViewState state, EarthController controller, TropicalStormLayer stormLayer) {
        this.state = state;
        StormListModel[] storms = stormLayer.getStormMarkers();
        int count = storms != null ? storms.length : 0;
        // Rows are only ever added, never removed; rows beyond the current count are hidden below.
        while (getChildCount() < count) {
            TextView row = new TextView(getContext());
            row.setTextColor(0xffffffff);
            row.setBackgroundColor(0xc0101820);
            row.setPadding(12, 4, 12, 4);
            row.setOnClickListener(centerOnStorm);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        for (int i = 0; i < getChildCount(); i++) {
            TextView row = (TextView) getChildAt(i);
            // A storm without a name gets no row. i >= count is tested first, so storms is not
            // indexed when it is null.
            if (i >= count || storms[i].Name == null) {
                row.setVisibility(GONE);
                continue;
            }
            SpannableStringBuilder text = new SpannableStringBuilder(storms[i].Name);
            // The span is set before the appends and is exclusive at its end, so only the name is
            // bold.
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append("  ").append(storms[i].Description).append('\n').append(storms[i].Metrics);
            row.setText(text);
            // The tag is the model centerOnStorm reads on a tap.
            row.setTag(storms[i]);
            row.setVisibility(VISIBLE);
        }
    }
}
