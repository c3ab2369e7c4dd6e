package org.osmdroid.mapconfig;

import android.graphics.Rect;

import org.osmdroid.tileprovider.util.Quadtree;

/**
 * QuadTree based geographic index.
 *
 */
public class PlistIndex {
    private final Quadtree<PlistEntry> entries;
    private int count = 32;

    public PlistIndex() {
        // The tree spans the whole globe in E6 units: longitude from -180000000 across 360000000,
        // latitude from -90000000 across 180000000.
        entries = new Quadtree<>(
                -180000000, -90000000, 360000000, 180000000, 16);
    }

    /**
     * Perform a bounding box search in the index
     */
    public void query(Rect bounds, Quadtree.IQuadQuery filter) {
        // Bounds must use the same E6 units, with left and right as longitude.
        entries.query(bounds, filter);
    }

    /**
     * Insert an entry into the index. Used by the parser to populate index.
     */
    public void add(PlistEntry item) {
        count++;
        entries.insert(item);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String newLine = System.getProperty("line.separator");

        sb.append(this.getClass().getName()).append(" Object {").append(newLine);
        sb.append(" count: ").append(count);
        sb.append(" mEntries: ").append(entries);
        sb.append("}");

        return sb.toString();
    }

}
