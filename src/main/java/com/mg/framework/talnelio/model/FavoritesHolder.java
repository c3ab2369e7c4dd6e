/*
 * Contract for getting, setting and vetting a FavoriteList.
 */
package com.mg.framework.talnelio.model;

public interface FavoritesHolder {

	FavoriteList getFavorites();
	
	void setFavorites(FavoriteList container);

	boolean isFavoritesUsable(FavoriteList container);
}
