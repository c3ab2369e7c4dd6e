/*
 * Base controller for driving the earth screen with a TV remote. The constructor finds the earth
 * view and time bar under the given root view and writes the premium status into the combineLayers
 * preference before the settings reload it. hideControls removes or hides touch-only controls and
 * routes clicks on a center helper view to onCenterClick, then gives that view focus. The
 * lifecycle, layer and key hooks are empty here for subclasses to override. Static helpers map the
 * layer enums to names, icons and a supported flag, used by LayerAdapter and for layer titles.
 */
package com.evveza.meteoearth.utils.tvcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;

import com.evveza.meteoearth.views.ActionBar;
import com.evveza.meteoearth.views.EarthView;
import com.evveza.meteoearth.views.layerview.LayerView;
import com.evveza.meteoearth.views.timebar.TimeBar;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;

public class TvControlUtils
{
	/**
	 * Root view that every findViewById lookup here searches; when null the constructor and
	 * hideControls skip all view work.
	 */
	protected View view;
	protected Activity activity;
	protected EarthView earthView;
	protected TimeBar timeBar;
	/**
	 * Stays 0 until hideControls finds the action bar of a MainActivity and copies its height.
	 */
	protected int barHeight;
	/**
	 * Cached by hideControls so focusCenterButton can focus it without a new lookup.
	 */
	private View centerHelperView;

	protected TvControlUtils(Activity activity, View view)
	{
		this.view = view;
		this.activity = activity;

		if (this.view != null)
		{
			earthView = (EarthView)this.view.findViewById(R.id.earthview);
			timeBar = (TimeBar)this.view.findViewById(R.id.timebar);
		}
		// The preference is written first and restoreRuntimeData runs after it, so the settings
		// reload with the current premium state; apply() updates the in-memory preferences at once
		// even though the disk write happens later.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MeteoEarthApplication.getAppContext());
		if (sharedPref !=null && earthView != null && earthView.settings != null)
		{
			// set combineLayers true if the user has premium
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putBoolean("combineLayers", Settings.getInstance().isPremium());
				editor.apply();
				// re apply settings with actual configuration
				earthView.settings.restoreRuntimeData(sharedPref);
			}
		}
	}

	/**
		Returns the available layer to show in the layer selection view.
		@return the layers which can shown within the layer selection view
	 */
	public static MeteoEarthConstants.Layers[] getLayers()
	{
		// The order here is the order of rows in the selection list; OceanCurrent is left out
		// although getLayerName and getLayerIconRes also handle it.
		MeteoEarthConstants.Layers[] layers = {
			MeteoEarthConstants.Layers.Temperature,
			MeteoEarthConstants.Layers.Precipitation,
			MeteoEarthConstants.Layers.Wind,
			MeteoEarthConstants.Layers.CloudSimulation,
			MeteoEarthConstants.Layers.Isobares,
			MeteoEarthConstants.Layers.TropicalStorms};

		return layers;
	}

	protected static MeteoEarthConstants.ClimateLayers[] getClimateLayers()
	{
		// MeanSunshine is left out although the name and icon helpers handle it.
		MeteoEarthConstants.ClimateLayers[] climateLayers = {
			MeteoEarthConstants.ClimateLayers.AirTemperature,
			MeteoEarthConstants.ClimateLayers.SeaSurfaceTemperature,
			MeteoEarthConstants.ClimateLayers.Precipitation
		};

		return climateLayers;
	}

	/**
	 * checks if tv mode is enabled
	 * @return TRUE if uiMode is set to TV
	 */
	public static boolean isTvMode()
	{
		UiModeManager uiModeManager = (UiModeManager)MeteoEarthApplication.getAppContext().getSystemService(Context.UI_MODE_SERVICE);
		// Reads the application context, so the result is the same for every activity; with no
		// UiModeManager service it gives false.
		return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	/**
	 * These hooks and the key hooks further down are empty, so calling one on a plain
	 * TvControlUtils has no effect.
	 */
	public void onShow()
	{

	}

	public void onHide()
	{

	}

	public void onResume()
	{

	}

	public void onPause()
	{

	}

	public void onLayerChanged()
	{

	}

	public void onTimeChanged()
	{

	}

	public void onCenterClick()
	{

	}

	public void onLayerListOpened()
	{

	}

	public void onLayerListClosed()
	{

	}

	/**
	 * Called by a subclass's constructor: lays the screen out for the remote.
	 */
	protected void initialize()
	{
		updateLayout();
	}

	/**
	 * Lays the screen out for the remote again, e.g. after leaving full screen brought the bars
	 * back.
	 */
	public void updateLayout()
	{
		// In the base, relaying out is just hideControls, which also moves focus back to the
		// center helper view.
		hideControls();
	}

	/**
	 * Shows which mode the remote's keys are in. The base has one mode and only lays the screen
	 * out.
	 */
	public void refreshModeInfo()
	{
		updateLayout();
	}

	// Hooks for the remote's keys, which MainActivity hands on. Each subclass overrides its own
	// set; the others do nothing.

	public void showMainMenuOnUiThread()
	{

	}

	public void showModeMenuAsync()
	{

	}

	public void refreshTimeline()
	{

	}

	public void panUp()
	{

	}

	public void panDown()
	{

	}

	public void panLeft()
	{

	}

	public void panRight()
	{

	}

	public void moveUp()
	{

	}

	public void moveDown()
	{

	}

	public void moveLeft()
	{

	}

	public void moveRight()
	{

	}

	public void stepForward()
	{

	}

	public void stepBackward()
	{

	}

	public void toggleFullScreen()
	{

	}

	protected static String getLayerTitle(Context context, Object layer)
	{
		// Builds "<layer word> <symbol> <layer name>", the symbol coming from an HTML entity
		// decoded by Html.fromHtml; an unknown layer leaves the name part empty.
		return context.getString(R.string.layer) + " " + Html.fromHtml("&#10141;") + " " + TvControlUtils.getLayerName(layer, context);
	}

	public static String getLayerName(Object layer, Context c)
	{
		// The empty string is what comes back for null, for other types, for enum values without a
		// case and when a string resource is missing.
		String layerName = "";

		try
		{
			if (layer instanceof MeteoEarthConstants.Layers)
			{
				MeteoEarthConstants.Layers l = (MeteoEarthConstants.Layers)layer;
				switch (l)
				{
					case Temperature:
						layerName = c.getString(R.string.layer_Temperature);
						break;
					case Wind:
						layerName = c.getString(R.string.layer_Wind);
						break;
					case CloudSimulation:
						layerName = c.getString(R.string.layer_CloudCover);
						break;
					case Precipitation:
						layerName = c.getString(R.string.layer_Precipitation);
						break;
					case Isobares:
						layerName = c.getString(R.string.layer_Isobars);
						break;
					case TropicalStorms:
						layerName = c.getString(R.string.layer_TropicalStorm);
						break;
					case OceanCurrent:
						layerName = c.getString(R.string.layer_Current);
						break;
				}
			}
			else if (layer instanceof MeteoEarthConstants.ClimateLayers)
			{
				MeteoEarthConstants.ClimateLayers l = (MeteoEarthConstants.ClimateLayers)layer;
				switch (l)
				{
					case AirTemperature:
						layerName = c.getString(R.string.MinMaxTemperature);
						break;
					case Precipitation:
						layerName = c.getString(R.string.layer_Precipitation);
						break;
					case SeaSurfaceTemperature:
						layerName = c.getString(R.string.SeaSurfaceTemperature);
						break;
					case MeanSunshine:
						layerName = c.getString(R.string.desc_sunshine);
						break;
				}
			}
		}
		catch (Resources.NotFoundException nfe)
		{
			// A missing string is logged and the method still returns, giving the empty name.
			LogUtil.logError("TVControl", nfe + " in getLayerName(...)");
		}

		return layerName;
	}

	public static boolean isSupportedLayer(Object actualLayer)
	{
		// Starts true so the listed cases only break; everything else, including null and other
		// types, falls to false. For example Wind gives true, Isobares false, AirTemperature true,
		// SeaSurfaceTemperature false.
		boolean isSupportedLayer = true;
		if (actualLayer instanceof MeteoEarthConstants.Layers)
		{
			MeteoEarthConstants.Layers l = (MeteoEarthConstants.Layers)actualLayer;
			switch (l)
			{
				case Temperature:
				case Wind:
				case CloudSimulation:
					break;

				default:
					isSupportedLayer = false;
					break;
			}
		}
		else if (actualLayer instanceof MeteoEarthConstants.ClimateLayers)
		{
			MeteoEarthConstants.ClimateLayers l = (MeteoEarthConstants.ClimateLayers)actualLayer;
			switch (l)
			{
				case AirTemperature:
				case Precipitation:
					break;

				default:
					isSupportedLayer = false;
					break;
			}
		}
		else
			isSupportedLayer = false;

		return isSupportedLayer;
	}

	public static int getLayerIconRes(Object actualLayer)
	{
		// Every branch below assigns again, so this start value never reaches the caller;
		// non-layer input and unlisted enum values end up as 0.
		int layerIconRes = R.drawable.layer_temperature_inactive;

		if (actualLayer instanceof MeteoEarthConstants.Layers)
		{
			MeteoEarthConstants.Layers l = (MeteoEarthConstants.Layers)actualLayer;

			switch (l)
			{
				case Temperature:
					layerIconRes = R.drawable.layer_temperature_inactive;
					break;
				case Wind:
					layerIconRes = R.drawable.layer_wind_inactive;
					break;
				case OceanCurrent:
					layerIconRes = R.drawable.layer_current_inactive;
					break;
				case CloudSimulation:
					layerIconRes = R.drawable.layer_cloud_inactive;
					break;
				case Precipitation:
					layerIconRes = R.drawable.layer_precipitation_inactive;
					break;
				case TropicalStorms:
					layerIconRes = R.drawable.layer_storm_inactive;
					break;
				case Isobares:
					layerIconRes = R.drawable.layer_isobar_inactive;
					break;
				default:
					layerIconRes = 0;
					break;
			}
		}
		else if (actualLayer instanceof MeteoEarthConstants.ClimateLayers)
		{
			MeteoEarthConstants.ClimateLayers l = (MeteoEarthConstants.ClimateLayers)actualLayer;

			switch (l)
			{
				case AirTemperature:
					layerIconRes = R.drawable.layer_temperature_inactive;
					break;
				case Precipitation:
					layerIconRes = R.drawable.layer_precipitation_inactive;
					break;
				case SeaSurfaceTemperature:
					layerIconRes = R.drawable.layer_watertemp_inactive;
					break;
				case MeanSunshine:
					layerIconRes = R.drawable.layer_sunshineduration_inactive;
					break;
				default:
					layerIconRes = 0;
					break;
			}
		}
		else
			layerIconRes = 0;

		return layerIconRes;
	}

	protected static void showInfoDialog(Context context, String title, String message)
	{
		if (context == null || title == null || message == null)
			return;

		// create() before show() lets the title, message and button be set on the dialog itself.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
			context.getString(android.R.string.ok),
			new DialogInterface.OnClickListener()
			{
				// The listener does nothing; pressing a dialog button dismisses the AlertDialog by
				// default, so OK just closes it.
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
		alertDialog.show();
	}

	/**
	 * These two helpers let hideControls pass lookups that found no view without checking each
	 * one.
	 */
	protected static void setViewAlpha(View v, float alpha)
	{
		if (v != null)
			v.setAlpha(alpha);
	}

	protected static void setViewVisibility(View view, int visibility)
	{
		if (view != null)
			view.setVisibility(visibility);
	}

	/**
	 * Makes the screen usable with a remote: touch-only controls are hidden, the center click is
	 * wired up and focus is put on it.
	 */
	public void hideControls()
	{
		// hide components that are not used in tv mode
		if (view != null)
		{
			View view2beTransparent = view.findViewById(R.id.toggleFullscreenButton);
			// Alpha 0 leaves the view in the layout, unlike the GONE calls below which remove its
			// space too.
			setViewAlpha(view2beTransparent, 0f);

			view2beTransparent = view.findViewById(R.id.timebar_resize);
			setViewAlpha(view2beTransparent, 0f);

			setViewVisibility(view.findViewById(R.id.zoomCtrls), View.GONE);

			setViewVisibility(view.findViewById(R.id.toolbar_arrow_right), View.GONE);
			setViewVisibility(view.findViewById(R.id.toolbar_arrow_left), View.GONE);

			setViewVisibility(view.findViewById(R.id.toolbarVertical), View.GONE);
			setViewVisibility(view.findViewById(R.id.layerviewVertical), View.GONE);
			//pro
			setViewVisibility(view.findViewById(R.id.purchasePremiumButton), View.GONE);
			setViewVisibility(view.findViewById(R.id.purchasePremiumLabel), View.GONE);

			if (activity instanceof MainActivity)
			{
				//top actionbar
				final ActionBar actionBar = ((MainActivity)activity).getMainActionBar();
				if (actionBar != null)
				{
					// INVISIBLE keeps the action bar buttons' space so the rest of the bar does
					// not shift.
					setViewVisibility(actionBar.findViewById(R.id.btnQuickSettings), View.INVISIBLE);
					setViewVisibility(actionBar.findViewById(R.id.btnInfo), View.INVISIBLE);
					setViewVisibility(actionBar.findViewById(R.id.btnLocateMe), View.INVISIBLE);

					barHeight = actionBar.getHeight();
				}
			}

			setViewVisibility(view.findViewById(R.id.closeButton), View.GONE);
			setViewVisibility(view.findViewById(R.id.togglePickerButton), View.GONE);
			setViewVisibility(view.findViewById(R.id.btnShare), View.GONE);

			//layerview
			LayerView lv = (LayerView)view.findViewById(R.id.layerviewVertical);
			if (lv != null)
			{
				// The close button inside the layer view is hidden too, because the lookup above
				// only finds the first view with that id.
				setViewVisibility(lv.findViewById(R.id.closeButton), View.GONE);
			}

			//the onclickhandler for the center button
			centerHelperView = view.findViewById(R.id.tvControl_centerButtonClickHelper);
			if (centerHelperView != null)
			{
				// The helper has to be visible, or it can neither take focus nor get the remote's
				// center click.
				centerHelperView.setVisibility(View.VISIBLE);
				centerHelperView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Routes through the hook, so the click reaches whichever subclass
						// overrides onCenterClick.
						onCenterClick();
					}
				});
			}

			// Done last, after the visibility changes, so focus lands on the helper and not on a
			// control that has just been hidden.
			focusCenterButton();
		}
	}

	public void focusCenterButton()
	{
		// look up the helper view if it is not known yet
		if (centerHelperView == null && view != null)
			centerHelperView = view.findViewById(R.id.tvControl_centerButtonClickHelper);

		// Does nothing when no root view or helper view exists, so it can be called before
		// hideControls.
		if (centerHelperView != null)
			centerHelperView.requestFocus();
	}

}
