/*
 * Feeds a list of layers to the TV layer selection list, in one of two modes fixed by the
 * constructor: weather layers or climate layers. For each row, getView fills in the name, icon and
 * extension marker from the static TvControlUtils helpers, and reads the checkbox state from the
 * shared EarthViewState. The adapter only reads that state; toggling layers happens elsewhere, and
 * the list shows new states only after the rows are rebuilt.
 */
package com.evveza.meteoearth.utils.tvcontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;
import com.mg.meteoearth.R;

public class LayerAdapter extends BaseAdapter
{
	private Context context;
	/**
	 * Picks which of the two arrays is in use; only the array matching this flag is assigned, the
	 * other stays null.
	 */
	private boolean isClimateMode = false;

	private MeteoEarthConstants.ClimateLayers[] climateLayers;
	private MeteoEarthConstants.Layers[] layers;
	private EarthViewState layerState;

	/**
	 * Shared part of both public constructors, which then set the mode and the matching array.
	 */
	private LayerAdapter(Context context, EarthViewState earthViewState)
	{
		this.context = context;
		this.layerState = earthViewState;
	}

	public LayerAdapter(Context context, MeteoEarthConstants.ClimateLayers[] items, EarthViewState earthViewState)
	{
		this(context, earthViewState);

		isClimateMode = true;
		climateLayers = items;
	}

	public LayerAdapter(Context context, MeteoEarthConstants.Layers[] items, EarthViewState earthViewState)
	{
		this(context, earthViewState);

		isClimateMode = false;
		layers = items;
	}

	@Override
	public int getCount()
	{
		// The count is the array length as passed in, so an empty array gives an empty list.
		return isClimateMode ? climateLayers.length : layers.length;
	}

	@Override
	public Object getItem(int position)
	{
		return isClimateMode ? climateLayers[position] : layers[position];
	}

	@Override
	public long getItemId(int position)
	{
		// Positions double as ids, since the arrays hold enum values without ids of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;

		// A recycled row is reused as is; every field below is set again so no value from the
		// earlier row is left.
		if (view == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.tv_list_item_selectable, parent, false);
		}

		TextView textView = (TextView)view.findViewById(R.id.text);
		if (textView != null)
		{
			// Rows are keyed by array position, so row 0 shows items[0] in whichever mode is
			// active.
			Object object = isClimateMode ? climateLayers[position] : layers[position];
			textView.setText(TvControlUtils.getLayerName(object, context));
		}

		ImageView imageView = (ImageView)view.findViewById(R.id.layericon);
		if (imageView != null)
		{
			Object object = isClimateMode ? climateLayers[position] : layers[position];
			int resIcon = TvControlUtils.getLayerIconRes(object);
			// getLayerIconRes returns 0 when it has no icon for the value, and 0 is not a valid
			// resource id.
			if (resIcon > 0)
			{
				imageView.setImageResource(resIcon);
			}
		}

		CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);
		if (checkBox != null)
		{
			// The checkbox is driven by the live view state, not by a value kept in the adapter.
			boolean isActive = isClimateMode ? layerState.isClimateLayerActive(climateLayers[position]) : layerState.isLayerActive((layers[position]));
			checkBox.setChecked(isActive);
		}

		View extensionView = view.findViewById(R.id.extension);
		if (extensionView != null)
		{
			boolean isSupported = isClimateMode ? TvControlUtils.isSupportedLayer(climateLayers[position]) : TvControlUtils.isSupportedLayer(layers[position]);
			// INVISIBLE rather than GONE keeps the marker's space, so rows with and without it
			// stay aligned.
			extensionView.setVisibility(isSupported ? View.VISIBLE : View.INVISIBLE);
		}

		return view;
	}
}
