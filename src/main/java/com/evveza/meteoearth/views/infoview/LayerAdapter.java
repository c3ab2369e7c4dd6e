/*
 * Feeds LayerInfo entries to a list view as InfoView_LayerRow rows inflated from
 * infoview_layerrow, reusing recycled rows and setting each row's model.
 */
package com.evveza.meteoearth.views.infoview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mg.meteoearth.R;

import java.util.List;

class LayerAdapter extends ArrayAdapter<LayerInfo> {
    private final List<LayerInfo> list;

    public LayerAdapter(Context context, List<LayerInfo> list) {
        super(context, R.layout.infoview_layerrow, list);
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InfoView_LayerRow row;
        // A recycled convertView is cast directly, so it must come from the same row layout; every
        // row gets its model reset below.
        if (convertView == null) {
            row = (InfoView_LayerRow) LayoutInflater.from(getContext()).inflate(R.layout.infoview_layerrow, parent, false);
        } else {
            row = (InfoView_LayerRow) convertView;
        }
        row.setModel(list.get(position));

        return row;
    }
}
