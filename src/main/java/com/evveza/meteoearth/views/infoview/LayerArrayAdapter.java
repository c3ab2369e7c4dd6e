/*
 * List adapter for the info view's layer rows. Each row is either freshly inflated from the layer
 * row layout or recycled from convertView, and is then given the LayerModel at its position.
 */
package com.evveza.meteoearth.views.infoview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mg.meteoearth.R;

import java.util.List;

class LayerArrayAdapter extends ArrayAdapter<LayerModel> {

    private final List<LayerModel> list;


    public  LayerArrayAdapter (Context context, List<LayerModel> list) {
        super (context, R.layout.infoview_layerrow, list);
        this.list = list;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        InfoView_LayerRow view = null;
        if (convertView == null) {
            // The cast requires the layout's root to be an InfoView_LayerRow; with a null parent
            // the row gets no layout parameters from the list.
            view = (InfoView_LayerRow) LayoutInflater.from(getContext()).inflate(R.layout.infoview_layerrow, null);
        }
        else{
            view = (InfoView_LayerRow)convertView;
        }

        LayerModel model = list.get(pos);
        // Recycled rows keep their old model until this call replaces it.
        view.setModel(model);
        return view;
    }
}
