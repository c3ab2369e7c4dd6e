/*
 * Turns a tap on a row's add/delete icon into either a delete-favorite or an add-favorite callback
 * on the shared listener. The group index, child position and mode are fixed when the adapter
 * binds the row.
 */
package com.evveza.meteoearth.views.favoriteview;

import android.view.View;

import com.evveza.meteoearth.views.favoriteview.SearchResultsAdapter.SearchResultsListener;

class AddDeleteClickListener implements View.OnClickListener {

	private final int position;
	private final SearchResultsListener listener;
	private final int groupIndex;
	private final boolean isFavorite;
	public AddDeleteClickListener(SearchResultsListener listener, int group, int position, boolean isFavorite) {

		this.position = position;
		this.groupIndex = group;
		this.listener = listener;
		this.isFavorite = isFavorite;
	}

	@Override
	public void onClick(View clickedView) {
		// The adapter sets isFavorite to true for every row in the favorites group, even when no
		// delete icon is shown. So tapping such a row still reports a delete.
		if(this.isFavorite) {
			this.listener.onDeleteFavorite(clickedView, this.groupIndex, this.position);
		} else {
			this.listener.onAddFavorite(clickedView, this.groupIndex, this.position);
		}
	}
}
