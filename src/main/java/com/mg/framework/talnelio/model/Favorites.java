/*
 * Keeps an ordered, in-memory list of Location favorites. add, insert and both delete methods are
 * synchronized, while lookups read the list without locking. find and findIndex match entries by
 * getId, and isEmpty and isdeleteable treat an AutoLocation entry specially.
 */
package com.mg.framework.talnelio.model;

import com.mg.framework.talnelio.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class Favorites {
    static final String TAG = "Favorites";
    private List<Location> favs = new ArrayList<>();

    /**
     * Rejects null input and any location for which isSameKind matches an existing entry; returns
     * whether it was added.
     */
    public synchronized boolean add(final Location location) {
        if (location != null) {
            for (int i = 0; i < size(); i++) {
                if (get(i).isSameKind(location)) {
                    return false;
                }
            }
            favs.add(location);
            return true;
        }

        return false;
    }

    public void defaults() {
        favs.clear();
        LogUtil.logVerbose(TAG, "defaults()");
    }

    /**
     * Never removes the last remaining entry; deleteAlways has no such limit.
     */
    public synchronized void delete(final Location loc) {
        if (favs.size() > 1) {
            favs.remove(loc);
        }
    }

    public synchronized void deleteAlways(final Location loc) {
        favs.remove(loc);
    }

    /**
     * Linear search returning the first entry whose getId matches, or null.
     */
    public Location find(final int id) {
        for (int i = 0; i < size(); i++) {
            if (get(i).getId() == id) {
                return get(i);
            }
        }
        return null;
    }

    public int findIndex(final int id) {
        for (int i = 0; i < size(); i++) {
            if (get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An index at or beyond size gives null, but a negative one reaches List.get and throws.
     */
    public Location get(final int idx) {
        if (idx >= size()) {
            return null;
        }
        return favs.get(idx);
    }

    public synchronized void insert(final Location location, final int idx) {
        if (location != null) {
            favs.add(idx, location);
        }
    }

    /**
     * A list that holds only an AutoLocation counts as empty.
     */
    public boolean isEmpty() {
        return (size() == 0)
                || ((size() == 1) && (favs.get(0) instanceof AutoLocation));
    }

    /**
     * The argument is used as a list index, not compared with getId.
     */
    public boolean isdeleteable(final int id) {
        // Nur loeschbar, wenn noch ein Eintrag uebrig bleibt
        return (size() >= 2)
                && !(favs.get(id) instanceof AutoLocation);
    }

    public int size() {
        return favs.size();
    }
}
