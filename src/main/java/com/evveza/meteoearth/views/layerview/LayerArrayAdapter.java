/*
 * List adapter for the layer view's rows. It inflates a vertical or horizontal row layout, chosen
 * once at construction, and passes each row its LayerModel together with the shared map view
 * properties.
 */
package com.evveza.meteoearth.views.layerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evveza.meteoearth.utils.MapViewProperties;
import com.mg.meteoearth.R;

import java.util.List;

class LayerArrayAdapter extends ArrayAdapter<LayerModel> {

    private final List<LayerModel> list;
    private final MapViewProperties mvp;
    private final boolean isVertical;

    public LayerArrayAdapter(Context context, List<LayerModel> list, MapViewProperties mvp, boolean isVertical) {
        // Resource id 0 is passed because getView inflates the layout itself.
        super(context, 0, list);
        this.list = list;
        this.mvp  = mvp;
        this.isVertical = isVertical;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        LayerView_LayerRow view = null;
        if (convertView == null) {

            int layoutId = isVertical ? R.layout.layerview_layerrow_vertical : R.layout.layerview_layerrow_horizontal;
            view = (LayerView_LayerRow)LayoutInflater.from(getContext()).inflate(layoutId, null);
        }
        else{
            // A recycled row keeps the layout it was inflated with; only its data is replaced by
            // setData.
            view = (LayerView_LayerRow)convertView;
        }

        LayerModel model = list.get(pos);
        view.setData(model, mvp);
        return view;
    }
}
