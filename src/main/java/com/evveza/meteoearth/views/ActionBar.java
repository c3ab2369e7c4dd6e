/*
 * Toolbar layout that holds the favorite button, a download progress bar and several action
 * buttons. When attached to a window it looks up its children and registers with the EarthView,
 * whose visibility callbacks then show or hide the progress bar. The public earthView field must
 * be assigned before attachment, or no listener is registered and the favorite view gets a null
 * reference. The hosting screen forwards pause and resume, and calls updateButtonVisibility to
 * pick buttons by orientation and device type.
 */
package com.evveza.meteoearth.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evveza.meteoearth.preferences.StoreTools;
import com.evveza.meteoearth.utils.DeviceUtils;
import com.evveza.meteoearth.views.favoriteview.FavoriteView;
import com.evveza.meteoearthbase.utils.Display;
import com.mg.meteoearth.R;

public class ActionBar extends RelativeLayout implements EarthView.VisibilityListener {

	public EarthView earthView;

	private FavoriteView favoriteView;

	private ProgressBar progressBar;

	public ActionBar(Context context) {
		super(context);
	}

	public ActionBar(Context context, AttributeSet set) {
		super(context, set);
	}

	public ActionBar(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
	}

	/**
	 * Runs from onAttachedToWindow, so favoriteView and progressBar stay null until attachment.
	 * clickFavorite and onVisibilityChanged need that to have happened first.
	 */
	private void initViews() {
		favoriteView = (FavoriteView) findViewById(R.id.favoriteView);
		favoriteView.earthView = earthView;

		progressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
		// The bar starts hidden until EarthView reports visibility.
		progressBar.setVisibility(View.GONE);
	}

	private void registerWithEarthView() {
		if (earthView != null) {
			earthView.addVisibilityListener(this);
		}
	}

	/**
	 * performs a click on the favorite button
	 */
	public void clickFavorite() {
		favoriteView.performClick();
	}

	/*
	 * visibility listener to update the progress bar visibility
	 */
	@Override
	public void onVisibilityChanged(boolean isVisible) {
		progressBar.setVisibility(isVisible ? android.view.View.VISIBLE : android.view.View.GONE);
	}

	/*
	 * Android lifecycle
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		initViews();
		registerWithEarthView();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		earthView.removeVisibilityListener(this);
	}

	public void onPause() {
		// Null before the first attachment, so pause and resume are skipped then.
		if (favoriteView != null) {
			favoriteView.onPause();
		}
	}

	public void onResume() {
		if (favoriteView != null) {
			favoriteView.onResume();
		}
	}

	public void updateButtonVisibility() {
		final View info = this.findViewById(R.id.btnInfo);
		final View locateMe = this.findViewById(R.id.btnLocateMe);
		final View share = this.findViewById(R.id.btnShare);
		final View quickSettings = this.findViewById(R.id.btnQuickSettings);

		// Landscape or phone: info and quick settings are shown, and locate-me is shown except on
		// the store build flagged by StoreTools. A tablet in portrait hides all three.
		if (Display.isInLandscape(getContext()) || !DeviceUtils.isTablet(getContext())) {
			info.setVisibility(View.VISIBLE);
			locateMe.setVisibility(StoreTools.isAmazonBuild() ? View.GONE : View.VISIBLE);
			quickSettings.setVisibility(View.VISIBLE);
		} else {
			info.setVisibility(View.GONE);
			locateMe.setVisibility(View.GONE);
			quickSettings.setVisibility(View.GONE);
		}

		// Share depends only on device type, and shows on phones in either orientation.
		share.setVisibility(DeviceUtils.isTablet(getContext()) ? View.GONE : View.VISIBLE);
	}
}
