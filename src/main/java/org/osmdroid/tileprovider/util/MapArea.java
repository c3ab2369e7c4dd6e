/*
 * Describes one map area with a name, a zoom range and a list of latitude/longitude bounding
 * rectangles, and computes the box that encloses all of them. ConfigurationParser fills it from
 * MapArea attributes and BoundingRect elements.
 */
package org.osmdroid.tileprovider.util;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class MapArea {

    private String name;
    private int minZoom;
    private int maxZoom;
    private List<MapBoundingRect> boundingRects;

    public MapArea() {
        boundingRects = new ArrayList<MapBoundingRect>();
    }

    public void addBoundingRect(MapBoundingRect rect) {
        boundingRects.add(rect);
    }

    public List<MapBoundingRect> boundingRects() {
        return boundingRects;
    }

    public String getName() {
        return name;
    }

    public int maxZoom() {
        return maxZoom;
    }

    /**
     * Copies the first rectangle into the result, with latitudes as left and right and longitudes
     * as top and bottom, then widens it by each later rectangle. With no rectangles the result
     * stays all zero.
     */
    public RectF maximumRectangle() {
        int i = 0;
        RectF res = new RectF();
        for (MapBoundingRect r : boundingRects) {
            if (i == 0) {
                res.left = (float) r.latitude1;
                res.top = (float) r.longitude1;
                res.right = (float) r.latitude2;
                res.bottom = (float) r.longitude2;
            } else {
                widen(res, new RectF((float) r.latitude1, (float) r.longitude1, (float) r.latitude2,
                    (float) r.longitude2));
            }
            i++;
        }
        return res;
    }

    /**
     * Widens box to take in other. Boxes are (north, west, south, east), which RectF.union()
     * takes as empty and skips, so the union is built edge by edge.
     */
    static void widen(RectF box, RectF other) {
        // For example, box (50, 5, 45, 10) widened by other (55, 0, 48, 8) gives (55, 0, 45, 10).
        box.left = Math.max(box.left, other.left);
        box.top = Math.min(box.top, other.top);
        box.right = Math.min(box.right, other.right);
        box.bottom = Math.max(box.bottom, other.bottom);
    }

    public int minZoom() {
        return minZoom;
    }

    public void setMaxZoom(int zoom) {
        maxZoom = zoom;
    }

    public void setMinZoom(int zoom) {
        minZoom = zoom;
    }

    public void setName(String n) {
        name = n;
    }

}
