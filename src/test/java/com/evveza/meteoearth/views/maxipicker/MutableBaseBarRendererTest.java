/*
 * Draws a bar series through a real XYPlot with MutableBaseBarRenderer and reads pixels from the
 * drawn bitmap. draw removes every background, grid and border paint so that only bars are red,
 * fixes the domain to 0..4 and the range to -30..0, and lays the plot out at 300 by 300. It then
 * draws once to get the grid rectangle, sets a bar width of 20 and a base offset of minus the grid
 * height, clears the bitmap and draws again. x() and y() turn data values into pixel positions
 * inside that grid, so each assertion tests one point against a bar's expected extent.
 */
package com.evveza.meteoearth.views.maxipicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.androidplot.Plot;
import com.androidplot.ui.SeriesRenderer;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Bars drawn through XYPlot the way the climate chart sets them up: negated values hanging from the top. */
@RunWith(RobolectricTestRunner.class)
public class MutableBaseBarRendererTest {

    private static final int SIZE = 300;

    /**
     * The formatter names MutableBaseBarRenderer as its renderer, so the plot creates that
     * renderer for the series.
     */
    private static class Bars extends BarFormatter {
        Bars(int color) {
            super(color, color);
        }

        @Override
        public Class<? extends SeriesRenderer> getRendererClass() {
            return MutableBaseBarRenderer.class;
        }

        @Override
        public SeriesRenderer getRendererInstance(XYPlot plot) {
            return new MutableBaseBarRenderer<Bars>(plot);
        }
    }

    private XYPlot plot;
    private RectF grid;
    private Bitmap bitmap;

    private void draw(SimpleXYSeries series) {
        plot = new XYPlot(RuntimeEnvironment.getApplication(), "", Plot.RenderMode.USE_MAIN_THREAD);
        plot.addSeries(series, new Bars(Color.RED));
        // With all of these paints removed, a red pixel in the bitmap can only come from a bar.
        plot.getGraphWidget().setBackgroundPaint(null);
        plot.getGraphWidget().setGridBackgroundPaint(null);
        plot.getGraphWidget().setDomainGridLinePaint(null);
        plot.getGraphWidget().setRangeGridLinePaint(null);
        plot.getGraphWidget().setDomainOriginLinePaint(null);
        plot.getGraphWidget().setRangeOriginLinePaint(null);
        plot.setBackgroundPaint(null);
        plot.setBorderPaint(null);
        plot.setDomainBoundaries(0, 4, BoundaryMode.FIXED);
        plot.setRangeBoundaries(-30, 0, BoundaryMode.FIXED);
        // Layout gives the plot its size, so the first draw can compute a grid rectangle.
        plot.layout(0, 0, SIZE, SIZE);
        bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        plot.draw(new Canvas(bitmap));
        grid = plot.getGraphWidget().getGridRect();
        MutableBaseBarRenderer<?> renderer = (MutableBaseBarRenderer<?>) plot.getRenderer(MutableBaseBarRenderer.class);
        renderer.setBarWidth(20);
        // The offset equals minus the grid height, which is known only after the first draw; it
        // moves the bars' base to the top of the grid.
        renderer.setBaseOffset(-grid.height());
        // The bitmap is cleared so that pixels from the first draw, made before the width and
        // offset were set, cannot satisfy the assertions.
        bitmap.eraseColor(Color.TRANSPARENT);
        plot.draw(new Canvas(bitmap));
    }

    private int x(double value) {
        // Maps the domain 0..4 across the grid width; for example, 0.5 lands at grid.left + 0.125
        // × width.
        return Math.round(grid.left + (float) (value / 4 * grid.width()));
    }

    private int y(double value) {
        // Maps 0 to the grid's top and -30 to its bottom; for example, -12 lands at grid.top + 0.4
        // × height.
        return Math.round(grid.top + (float) (-value / 30 * grid.height()));
    }

    private int pixel(double xValue, double yValue, int dx) {
        return bitmap.getPixel(x(xValue) + dx, y(yValue));
    }

    @Test
    public void barHangsFromTheTopDownToItsValue() {
        draw(new SimpleXYSeries(Arrays.asList(0.5, 1.5, 2.5), Arrays.<Number>asList(-12, null, -24), "prec"));
        // Inside the bar from 0 down to -12, at -1 and -11, and 8 px to one side; at -13 (below
        // its end) and 13 px to the side, the pixel is expected not to be red, which matches a 20
        // px bar centred on its x position.
        assertEquals(Color.RED, pixel(0.5, -1, 0));
        assertEquals(Color.RED, pixel(0.5, -11, 0));
        assertEquals(Color.RED, pixel(0.5, -6, 8));
        assertNotEquals(Color.RED, pixel(0.5, -13, 0));
        assertNotEquals(Color.RED, pixel(0.5, -6, 13));
        // a missing value draws no bar
        assertNotEquals(Color.RED, pixel(1.5, -1, 0));
        // The bar for -24 reaches -23 but not -25.
        assertEquals(Color.RED, pixel(2.5, -23, 0));
        assertNotEquals(Color.RED, pixel(2.5, -25, 0));
    }
}
