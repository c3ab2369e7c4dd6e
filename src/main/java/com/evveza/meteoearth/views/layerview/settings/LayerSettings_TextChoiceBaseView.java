/*
 * Base for vertical text selectors. On each attach it rebuilds one underlined-when-active TextView
 * per string from getChoices, and adds an optional mask toggle bound to the over-water temperature
 * flag. Clicks come back to onClick: a choice moves the underline to the clicked item and calls
 * onChoiceSelected with its index, and the mask toggle flips the flag. setMapViewProperties must
 * be called before attachment, because building the views reads mapViewSettings.
 */
package com.evveza.meteoearth.views.layerview.settings;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.views.ImageToggleButton;
import com.evveza.meteoearthbase.utils.Display;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.R;

public abstract class LayerSettings_TextChoiceBaseView extends LinearLayout implements View.OnClickListener,
        MapViewPropertiesListener {
    /**
     * Indexed like the array from getChoices; rebuilt on every attach.
     */
    private TextView[] choiceViews;
    private ImageToggleButton maskToggle;
    /**
     * Injected state that subclasses read and write when a choice is made.
     */
    protected EarthViewState mapViewSettings;

    public LayerSettings_TextChoiceBaseView(Context context) {
        super(context);
    }

    public LayerSettings_TextChoiceBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayerSettings_TextChoiceBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Subclass hooks: whether to add the mask toggle, what to do when an index is chosen, which
     * index starts underlined, and the label texts in index order.
     */
    protected abstract boolean showsMaskToggle();

    protected abstract void onChoiceSelected(int index);

    protected abstract int getActiveChoiceIndex();

    protected abstract String[] getChoices();

    /**
     * Builds a fresh view per choice; an active index outside the array leaves every choice
     * without an underline.
     */
    private void createChoiceViews() {
        String[] choices = getChoices();
        choiceViews = new TextView[choices.length];
        int activeChoice = getActiveChoiceIndex();
        // 15 passed through Display.getPixels, used as padding on every side of each choice.
        int padding = Display.getPixels(getContext(), 15);

        for (int i = 0; i < choices.length; i++) {
            LinearLayout.LayoutParams choiceParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            choiceParams.gravity = Gravity.CENTER_HORIZONTAL;
            TextView choiceView = new TextView(getContext());
            choiceView.setLines(1);
            choiceView.setBackgroundColor(Color.TRANSPARENT);
            choiceView.setTextColor(Color.WHITE);
            choiceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            choiceView.setPadding(padding, padding, padding, padding);
            choiceView.setLayoutParams(choiceParams);

            String choiceText = choices[i];
            SpannableString choiceTextSpan = new SpannableString(choiceText);
            UnderlineSpan span = new UnderlineSpan();
            // Each view keeps its own span object in its tag, so onClick can add and remove
            // exactly that span later.
            choiceView.setTag(span);

            if (i == activeChoice) {
                choiceTextSpan.setSpan(span, 0, choiceText.length(), 0);
            }

            // SPANNABLE storage lets onClick cast the text back to SpannableString and change
            // spans in place.
            choiceView.setText(choiceTextSpan, TextView.BufferType.SPANNABLE);
            addView(choiceView);
            choiceViews[i] = choiceView;
        }

        if (showsMaskToggle()) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            maskToggle = new ImageToggleButton(getContext(), null);

            maskToggle.setLayoutParams(params);
            maskToggle.setScaleType(ImageView.ScaleType.FIT_CENTER);
            maskToggle.setBackgroundColor(Color.TRANSPARENT);
            maskToggle.setImages(R.drawable.masked_inactive, R.drawable.masked_active);
            // The mask toggle starts in the state of the over-water temperature flag.
            maskToggle.setIsActive(mapViewSettings.isTemperatureOnWaterEnabled);

            addView(maskToggle);
        }
    }

    /**
     * The toggle only exists when showsMaskToggle returned true.
     */
    private void bindClickListeners() {
        if (maskToggle != null) {
            maskToggle.setOnClickListener(this);
        }

        for (int i = 0; i < choiceViews.length; i++) {
            choiceViews[i].setOnClickListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setOrientation(LinearLayout.VERTICAL);

        // Attaching can happen more than once, so old children are dropped before rebuilding to
        // avoid duplicate choices.
        removeAllViews();

        createChoiceViews();
        bindClickListeners();
    }

    @Override
    public void onClick(View view) {
        // Identity check first: this separates the toggle from the choice TextViews.
        if (view == maskToggle) {
            if (MainActivity.getInstance() == null) {
                mapViewSettings.isTemperatureOnWaterEnabled = !mapViewSettings.isTemperatureOnWaterEnabled;
            }
            else {
                boolean newState = !mapViewSettings.isTemperatureOnWaterEnabled;
                mapViewSettings.mainActivity.getEarthView().settings.isTemperatureOnWaterEnabled = newState;
                MainActivity.getInstance().settings.isTemperatureOnWaterEnabled = newState;
            }
        }
        else if (view instanceof TextView) {
            // Only the clicked choice gets its span back; every other choice has its own span
            // removed, so exactly one is underlined.
            for (int i = 0; i < choiceViews.length; i++) {
                SpannableString text = (SpannableString) choiceViews[i].getText();
                if (view == choiceViews[i]) {
                    text.setSpan(choiceViews[i].getTag(), 0, text.length(), 0);
                    // The subclass is told the index only after the underline has moved.
                    onChoiceSelected(i);
                }
                else {
                    text.removeSpan(choiceViews[i].getTag());
                }
            }
        }
    }

    @Override
    public void setMapViewProperties(EarthViewState mapViewSettings) {
        this.mapViewSettings = mapViewSettings;
    }
}
