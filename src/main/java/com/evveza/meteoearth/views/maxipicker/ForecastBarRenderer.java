/*
 * Draws vertical bars for an XYPlot. The method c gets the series list from the plot's e call. For
 * each index up to the longest series' size, it fills a TreeMap with the series that have a point
 * there, keyed by their dC value. drawSeries then draws that index's bars from the highest key
 * down, using drawBar for each one. drawBar reads both coordinates at the index and paints a
 * rectangle with the paints of the object returned by createSeriesPoint. barWidth and
 * bottomOffset, set through the setters, decide the bar's width and its base edge.
 */
package com.evveza.meteoearth.views.maxipicker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.androidplot.c.g;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.b_2;
import com.androidplot.xy.r;
import com.androidplot.xy.t;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class ForecastBarRenderer<T extends b_2> extends t<T> {

    /*
        Sort comparator, required to put numbers in the proper order.
     */
    private static final Comparator<Number> NUMBER_COMPARATOR = new Comparator() {

        // Null sorts before any number, and two nulls are equal. Otherwise the doubleValue results
        // are compared, so compare(null, 3) gives -1, and an Integer 2 and a Double 2.0 give 0 and
        // count as one TreeMap key.
        public int compareNumbers(java.lang.Number lhs, java.lang.Number rhs) {
            int result;

            if (lhs == null) {
                result = rhs == null ? 0 : -1;
            } else if (rhs == null) {
                result = 1;
            } else {
                double x = lhs.doubleValue();
                double y = rhs.doubleValue();

                if (x < y) {
                    result = -1;
                } else if (x > y) {
                    result = 1;
                } else {
                    result = 0;
                }
            }
            return result;
        }

        // Both arguments are cast to Number, so anything else throws ClassCastException.
        @Override
        public int compare(Object o, Object o1) {
            return compareNumbers((Number) o, (Number) o1);
        }
    };

    public enum BarWidthStyle {
        /**
         * Bars will have a static with independent of any other factors
         */
        FIXED_WIDTH,

        FIXED_SPACING };
    private BarWidthStyle widthStyle = BarWidthStyle.FIXED_WIDTH;
    /**
     * Full width of a bar, split evenly on each side of its x position. The value 5 gives 2.5 to
     * the left and 2.5 to the right.
     */
    private float barWidth = 5;
    /**
     * Added to plotArea.bottom to form the bar's base edge. With 0 the base sits on the plot
     * area's bottom edge, and a positive value moves it further down.
     */
    private float bottomOffset = 0;

    public ForecastBarRenderer(XYPlot plot) {
        super(plot);

    }

    /**
     * The TreeMap is ascending, so walking the entries from last to first draws the largest key
     * first and paints the smaller ones over it. The series argument is the point index and is
     * passed on to drawBar as index.
     */
    private void drawSeries(Canvas canvas, RectF plotArea, TreeMap<Number, r> data, int series) {
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        Set set = data.entrySet();
        Object[] entries = set.toArray();
        for (int i = entries.length - 1; i >= 0; i--) {
            Map.Entry entry = (Map.Entry) entries[i];
            r seriesData = (r) entry.getValue();
            drawBar(canvas, plotArea, series, seriesData);
        }
    }

    /**
     * Returns 0 for an empty list, and then c returns without drawing anything.
     */
    private int maxSeriesSize(List<r> serieses) {
        int max = 0;
        for (r series : serieses) {
            max = Math.max(series.size(), max);
        }
        return max;
    }

    protected T createSeriesPoint(int i, r series) {
        return (T) c(series);
    }


    /**
     * Nothing is drawn when either dB(index) or dC(index) is null. left and right come from the
     * same g.a call and differ only by ±halfBar.
     */
    protected void drawBar(Canvas canvas, RectF plotArea, int index, r series) {

        Number xAxis = series.dB(index);
        Number yAxis = series.dC(index);
        T point = createSeriesPoint(index, series);

        if (yAxis != null && xAxis != null) {

            // should spacing be constant or bar width?
            switch (widthStyle) {

                case FIXED_WIDTH:

                    float halfBar = barWidth / 2;

                    // translate x/y values to draw coordinates:
                    float left = (float)g.a(
                            xAxis.doubleValue(),
                            ((XYPlot) nT()).getCalculatedMinX().doubleValue(),
                            ((XYPlot) nT()).getCalculatedMaxX().doubleValue(),
                            plotArea.width(),
                            false) +
                            plotArea.left - halfBar;

                    float right = (float)g.a(
                            xAxis.doubleValue(),
                            ((XYPlot) nT()).getCalculatedMinX().doubleValue(),
                            ((XYPlot) nT()).getCalculatedMaxX().doubleValue(),
                            plotArea.width(),
                            false) +
                            plotArea.left + halfBar;

                    // The min and max below put the edges in order, so the value can lie on either
                    // side of the base. A top of 40 with a base of 200 spans 40 to 200, and a top
                    // of 220 spans 200 to 220.
                    float top = (float)g.a(yAxis.doubleValue(),
                            ((XYPlot) nT()).getCalculatedMinY().doubleValue(),
                            ((XYPlot) nT()).getCalculatedMaxY().doubleValue(),
                            plotArea.height(), true) + plotArea.top;

                    // bar spans from the value to the bottom offset of the plot area
                    float top1 = Math.min(top, plotArea.bottom + bottomOffset);
                    float top2 = Math.max(top, plotArea.bottom + bottomOffset);

                    // draw the bars:
                    canvas.drawRect(left, top1, right, top2, point.nv());
                    // The border is drawn after the fill so that it stays visible on top of it.
                    canvas.drawRect(left, top1, right, top2, point.getBorderPaint());
                    break;

                default:
                    throw new UnsupportedOperationException("Not yet implemented.");
            }
        }
    }

    /**
     * Fills the whole given rectangle with formatter.nv() and then outlines it with the border
     * paint.
     */
    @Override
    public void a(Canvas canvas, RectF rectF, b_2 formatter) {
        canvas.drawRect(rectF, formatter.nv() );
        canvas.drawRect(rectF, formatter.getBorderPaint() );
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public void setBottomOffset(float bottomOffset) {
        this.bottomOffset = bottomOffset;
    }


    @Override
    public void c(Canvas canvas, RectF rectF) throws com.androidplot.a.a_2 {


        // A null list means there is nothing to draw.
        List<r> serieses = ((XYPlot)nT()).e(this.getClass());

        if (serieses == null) {
            return;
        }

        // determine the biggest series and use its size for iteration:
        final int size = maxSeriesSize(serieses);
        if (size == 0) {
            return;
        }

        // The map is cleared and refilled for each index. When two series have dC(i) values that
        // compare equal, the later one replaces the earlier, so only the later one gets a bar at
        // that index.
        TreeMap<Number, r> sorted = new TreeMap<Number, r>(NUMBER_COMPARATOR);
        for (int i = 0; i < size; i++) {
            sorted.clear();
            for (r series : ((XYPlot) nT()).e(this.getClass())) {
                if (i < series.size()) {
                    sorted.put(series.dC(i), series);
                }
            }
            drawSeries(canvas, rectF, sorted, i);
        }
    }

}
