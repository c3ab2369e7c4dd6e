/*
 * Forwards a tap anywhere on a list row to the listener's onRowClick, with the group index and
 * child position the adapter captured when it bound that row.
 */
package com.evveza.meteoearth.views.favoriteview;

import android.view.View;

import com.evveza.meteoearth.views.favoriteview.SearchResultsAdapter.SearchResultsListener;

class RowClickListener implements View.OnClickListener {

	private final int position;
	private final SearchResultsListener listener;
	private final int groupIndex;
	public RowClickListener(SearchResultsListener listener, int group, int position) {

		this.position = position;
		this.groupIndex = group;
		this.listener = listener;
	}

	@Override
	public void onClick(View clickedView) {
		this.listener.onRowClick(clickedView, this.groupIndex, this.position);
	}
}
