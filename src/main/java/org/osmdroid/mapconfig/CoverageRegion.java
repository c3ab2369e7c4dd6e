/*
 * Describes a named region by a zoom range and the bounding boxes that make it up; the box list is
 * created once and filled through addBoundingRect.
 */
package org.osmdroid.mapconfig;

import java.util.ArrayList;
import java.util.List;

public class CoverageRegion {

    private String name;
    /**
     * Both zoom bounds are 0 until set.
     */
    private int minZoom;
    private int maxZoom;
    private final List<BoundingBox> boundingRects = new ArrayList<BoundingBox>();

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    /**
     * Returns the live list, so changes made through it affect this region.
     */
    public List<BoundingBox> getBoundingRects() {
        return boundingRects;
    }

    /**
     * Null or repeated boxes are added as given.
     */
    public void addBoundingRect(BoundingBox rect) {
        boundingRects.add(rect);
    }

    public String getName() {
        return name;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        String ls = System.getProperty("line.separator");

        buf.append(getClass().getName()).append(" Object {").append(ls);

        buf.append(" name: ").append(name);
        buf.append(" minZoom: ").append(minZoom);
        buf.append(" maxZoom: ").append(maxZoom);
        buf.append(" boundingRects: ").append(boundingRects != null ? boundingRects : "null");

        buf.append("}");

        return buf.toString();
    }
}
