/*
 * Contract for supplying default favorites and for loading or saving a Favorites list.
 */
package com.mg.framework.talnelio.model;

public interface FavoriteLoader {
    Favorites defaults();

    boolean load(Favorites f);

    void save(Favorites f);
}
