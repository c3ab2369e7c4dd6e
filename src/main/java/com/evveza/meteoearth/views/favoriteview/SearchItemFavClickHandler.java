/*
 * Click listener for the favorite control of a search row. It keeps the row's group and position
 * and whether the item is already a favorite, and forwards each click to the callback as a delete
 * or a favorite request.
 */
package com.evveza.meteoearth.views.favoriteview;

import android.view.View;

class SearchItemFavClickHandler  implements View.OnClickListener {
    private int position;
    private int group;
    private boolean isfavorite;

    private SearchAdapter.OnSearchItemClickListener callback;

    public SearchItemFavClickHandler (SearchAdapter.OnSearchItemClickListener callback, int group, int position, boolean isfavorite ) {
        this.position = position;
        this.group = group;
        this.callback = callback;
        this.isfavorite =isfavorite;
    }

    @Override
    public void onClick(View view) {
        // The flag is fixed when the handler is built, so this handler always sends the same kind
        // of request.
        if(isfavorite){
            callback.OnDeleteClick(view, group, position);
        }else {
            callback.OnFavoriteClick(view, group, position);
        }

    }
}
