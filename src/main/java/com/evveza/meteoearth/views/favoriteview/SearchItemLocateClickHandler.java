/*
 * Click listener that keeps a search row's group and position and passes every click, with the
 * clicked view, to the callback's locate method.
 */
package com.evveza.meteoearth.views.favoriteview;

import android.view.View;

 class SearchItemLocateClickHandler  implements View.OnClickListener {
    private int position;
    private int group;

    private SearchAdapter.OnSearchItemClickListener callback;

    public SearchItemLocateClickHandler (SearchAdapter.OnSearchItemClickListener callback, int group, int position ) {
        this.position = position;
        this.group = group;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
            // A null callback is not checked, so it would fail here on the first click.
            callback.OnLocateClick(view, group, position);
        }
    }
