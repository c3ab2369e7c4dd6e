/*
 * Shows one LayerInfo as a name, a description and a spectrum legend. The child views are looked
 * up only on attach, but the adapter may set the model before that, so update runs from both
 * setModel and bindViews and skips any view not yet found. A zero resource id or a missing colour
 * table hides the matching view.
 */
package com.evveza.meteoearth.views.infoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mg.meteoearth.R;

public class InfoView_LayerRow extends LinearLayout {
    private TextView nameTextView;
    private TextView textTextView;
    private InfoSpectrumView spectrumView;

    private LayerInfo model;

    public InfoView_LayerRow(Context context) {
        super(context);
    }

    public InfoView_LayerRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoView_LayerRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void bindViews() {
        nameTextView = (TextView) findViewById(R.id.layerNameTextView);
        textTextView = (TextView) findViewById(R.id.layerTextTextView);
        spectrumView = (InfoSpectrumView) findViewById(R.id.infoSpectrumView);

        // Applies a model that was set before the row was attached.
        update();
    }

    private void onViewsBound() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        bindViews();
        onViewsBound();
    }

    public void setModel(LayerInfo model) {
        this.model = model;
        update();
    }

    public void update() {
        // With a model but no bound views, every block below is skipped until bindViews calls
        // update again.
        if (model == null) return;

        if (nameTextView != null) {
            if (model.nameResId != 0) {
                nameTextView.setText(model.nameResId);
                nameTextView.setVisibility(VISIBLE);
            } else {
                nameTextView.setVisibility(GONE);
            }
        }

        if (textTextView != null) {
            if (model.textResId != 0) {
                textTextView.setText(model.textResId);
                textTextView.setVisibility(VISIBLE);
            } else {
                textTextView.setVisibility(GONE);
            }
        }

        if (spectrumView != null) {
            // The legend also receives spectrumScale, which InfoSpectrumView uses to cut the wind
            // range.
            if (model.colorLut != null) {
                spectrumView.setSpectrum(model.colorLut, model.dataWidth, model.dataHeight, model.infoType, model.minValue, model.maxValue, model.spectrumScale);
                spectrumView.setVisibility(VISIBLE);
            } else {
                spectrumView.setVisibility(GONE);
            }

        }

    }
}
