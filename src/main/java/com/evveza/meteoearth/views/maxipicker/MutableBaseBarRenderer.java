package com.evveza.meteoearth.views.maxipicker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.androidplot.exception.PlotRenderException;
import com.androidplot.util.ValPixConverter;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYSeriesRenderer;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Renderer for rendering XYSeries as bar chart.
 */
class MutableBaseBarRenderer<T extends BarFormatter> extends XYSeriesRenderer<T> {

    // specifies how to space bars
    public enum BarRenderStyle {

        // stack bars on top of each other
        STACKED,

        // render them next to each other along the domain (y == 0 and y == 3 will be side by side)
        SIDE_BY_SIDE
    }

    // specifies how to calculate the width of bars
    public enum BarWidthStyle {

        // all bars are given a fixed width in terms of host coordinate system
        FIXED_WIDTH,

        // width of bar is calculated based on the space available between samples
        FIXED_SPACING
    }


    /**
     * Only FIXED_WIDTH is drawn; any other style makes drawBar throw.
     */
    private BarWidthStyle style = BarWidthStyle.FIXED_WIDTH;

    private float barWidth = 5;
    private float baseOffset = 0;

    // comparator that does its best to compare any two Numbers
    private static final  Comparator<Number> numberComparator = new Comparator<Number>() {

        @Override
        public int compare(Number number1, Number number2) {
            // Nulls sort before every number, and two nulls compare equal.
            if(number1 == null) {
                if(number2 == null) {
                    return 0;
                } else{
                    return -1;
                }
            } else if(number2 == null) {
                return 1;
            }

            // this is okay since we don't really care what the comparison result
            // is as long as it is consistent.  Using coarse values like ints or longs could
            // result in unintended duplicate overwrites, when values are too close to
            // eachother.
            double n1 = number1.doubleValue();
            double n2 = number2.doubleValue();
            if(n1 < n2) {
                return -1;
            } else  if(n1 > n2) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    public MutableBaseBarRenderer(XYPlot plot) {
        super(plot);
    }

    @Override
    public void doDrawLegendIcon(Canvas canvas, RectF rect, BarFormatter formatter) {
        canvas.drawRect(rect, formatter.getFillPaint());
        canvas.drawRect(rect, formatter.getBorderPaint());
    }

    /**
     * The sample index is ignored, so every bar in a series uses the series formatter.
     */
    protected T getFormatter(int index, XYSeries series) {
        return getFormatter(series);
    }

    /**
     * Draw a single bar on the provided canvas.
     *
     * @param canvas   The canvas to draw on
     * @param rect     The minimum bounding rectangle that can be used to draw the bars
     * @param sampleIndex Index of the sample that provides x-Value
     * @param series   The series the bar belongs to
     */
    protected void drawBar(Canvas canvas, RectF rect, int sampleIndex, XYSeries series) {


        Number x = series.getX(sampleIndex);
        Number y = series.getY(sampleIndex);
        T formatter = getFormatter(sampleIndex, series);

        // don't attempt to draw null values...
        if(y == null || x == null) {
            return;
        }
        if(BarWidthStyle.FIXED_WIDTH.equals(style)) {
            // Half the width is applied on each side of the x center, so a bar spans barWidth
            // pixels in total.
            float barWidthPixels = barWidth/2;


            float x1 = ValPixConverter.valToPix(
                    x.doubleValue(),
                    getPlot().getCalculatedMinX().doubleValue(),
                    getPlot().getCalculatedMaxX().doubleValue(),
                    rect.width(), false) + rect.left;
            // The range axis is flipped because canvas y grows downward.
            float y1 = ValPixConverter.valToPix(
                    y.doubleValue(),
                    getPlot().getCalculatedMinY().doubleValue(),
                    getPlot().getCalculatedMaxY().doubleValue(),
                    rect.height(), true) + rect.top;

            // The bar base is the bottom of the plot area plus the offset, not the y position of
            // zero.
            float y2 = rect.bottom + baseOffset;
            float temp = y1;
            // Ordering the two edges keeps the rect valid when the base offset lifts the base
            // above the value.
            y1 = Math.min(temp, y2);
            y2 = Math.max(temp, y2);
            canvas.drawRect(x1-barWidthPixels, y1, x1+barWidthPixels, y2, formatter.getFillPaint());
            canvas.drawRect(x1-barWidthPixels, y1, x1+barWidthPixels, y2, formatter.getBorderPaint());
        } else {
            throw new UnsupportedOperationException("Not yet implemented.");
        }
    }

    /**
     * Returns 0 for an empty list, which makes onRender draw nothing.
     */
    private int getLongestSeries(List<XYSeries> seriesList) {
        int longest = 0;
        for (XYSeries series : seriesList) {
            int numPoints = series.size();
            if (numPoints > longest) {
                longest = numPoints;
            }
        }
        return longest;
    }


    /**
     * Draws the bars at one sample index for each series assigned to this renderer.
     *
     * @param canvas The canvas to draw on
     * @param rect   The minimum bounding rectangle that can be used to draw the bars
     * @param sortedList The series sorted by their y value at that index
     * @param seriesIndex Index of the sample to draw in each series
     */
    private void drawBars(Canvas canvas, RectF rect, TreeMap<Number, XYSeries> sortedList,
                          int seriesIndex) {

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        Object[] entries = sortedList.entrySet().toArray();
        // Entries are walked from the highest y to the lowest, so shorter bars are painted over
        // taller ones and stay visible.
        for (int i = entries.length-1; i >= 0; i--) {
            Map.Entry<Number, XYSeries> entry = (Map.Entry<Number, XYSeries>) entries[i];
            drawBar(canvas, rect, seriesIndex, entry.getValue());
        }
    }

    @Override
    public void onRender(Canvas canvas, RectF plotArea) throws PlotRenderException {
        XYPlot plot = getPlot();
        List<XYSeries> seriesList = plot.getSeriesListForRenderer(this.getClass());
        if (seriesList != null) {
            int keyCount = getLongestSeries(seriesList);
            if (keyCount == 0) {
                return; // nothing to render!
            }

            // create a sorted set of series based on the y value of the "seriesIndex-th" point
            // excluding series with less than ""seriesIndex" points.
            TreeMap<Number, XYSeries> sortedList = new TreeMap<Number, XYSeries>(numberComparator);

            // Each index is drawn on its own pass, and a series with fewer points simply drops out
            // of later passes.
            for (int i = 0; i < keyCount; i++) {
                sortedList.clear();
                // for each series for this renderer,
                // put all series with > i points into the tree, sorted by y value at
                // index i
                for (XYSeries series : plot.getSeriesListForRenderer(this.getClass())) {
                    if (i < series.size()) {
                        // The y value is the map key, so two series with the same y at index i
                        // collide and only the last one put is drawn.
                        sortedList.put(series.getY(i), series);
                    }
                }
                drawBars(canvas, plotArea, sortedList, i);
            }
        }
    }

    /**
     * Set the width of each bar in pixels.
     */
    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    /**
     * Set the vertical position on the canvas which bars should be drawn from.
     * The offset is added to rect.bottom.
     * @param baseOffset Number of pixels added to the bottom of the plot area
     */
    public void setBaseOffset(float baseOffset) {
        this.baseOffset = baseOffset;
    }
}
