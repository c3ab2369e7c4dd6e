/*
 * Turns the layer items into row views, inflating a vertical or horizontal row layout and binding
 * each row to its item and the shared view state.
 */
package com.evveza.meteoearth.views.layerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evveza.meteoearth.utils.EarthViewState;
import com.mg.meteoearth.R;

import java.util.List;

class LayerRowAdapter extends ArrayAdapter<LayerItem> {
	
    private final List<LayerItem> list;
	private final EarthViewState mapProperties;
	/**
	 * Picks the row layout; LayerView passes true exactly when its layout contains a ListView.
	 */
	private final boolean vertical;

    public LayerRowAdapter(Context context, List<LayerItem> items, EarthViewState properties, boolean vertical) {
        super(context, 0, items);
        list = items;
        mapProperties = properties;
        this.vertical = vertical;
    }

    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayerView_LayerRow row;
        // Recycled rows are reused as they are; the inflated layout's root is expected to be a
        // LayerView_LayerRow for the cast below.
        if (null == convertView) {
        	int layout;
    		layout = vertical ? R.layout.layerview_layerrow_vertical : R.layout.layerview_layerrow_horizontal;
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        
        row = (LayerView_LayerRow) convertView;
        
        // This is the same list LayerView clears and refills in place, so rows follow its swaps.
        LayerItem item = list.get(position);
        row.setData(item, mapProperties);
        return row;
    }
    
}
