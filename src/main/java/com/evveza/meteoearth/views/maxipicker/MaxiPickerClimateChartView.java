/*
 * Draws a twelve-month climate chart as two stacked androidplot plots, with temperature lines on
 * top and precipitation bars below, each with a coloured text legend laid over its grid. Attaching
 * the view builds both plots and allocates the value table. setData then converts the incoming
 * monthly arrays into display units, stores them in seriesValues, refreshes the legends and axis
 * ranges, and redraws both plots. The plots pull their points at draw time through ClimateSeries,
 * which calls back into getXValue, getYValue and getPointCount. A size change splits the height
 * and sets layoutPending, so the next onDraw can place the legends, month labels and bar width
 * from the measured grid rectangles.
 */
package com.evveza.meteoearth.views.maxipicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.PlotListener;
import com.androidplot.ui.SeriesRenderer;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearthbase.utils.Display;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;
import com.mg.framework.talnelio.model.AltitudeUnits;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.R;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Registered as a listener on both plots only to notice draws that arrive without a canvas.
 */
public class MaxiPickerClimateChartView extends RelativeLayout implements PlotListener
{
  private final int seaSurfaceColor = 0xFF007FFF;
  private final int minTemperatureColor = 0xFF00DD00;
  private final int maxTemperatureColor = 0xFFFF3000;
  private final int precipitationColor = 0xFF007FFF;
  private final int axisColor = 0xFF777777;
  private final int backgroundColor = 0x00000000;
  private final int textColor = 0xFFFFFFFF;
  private XYPlot temperaturePlot;
  private TextView temperatureLegend;
  private XYPlot precipitationPlot;
  private TextView precipitationLegend;
  /**
   * Set by onSizeChanged, and again by onDraw when a grid rectangle is not yet known; onDraw
   * places legends, labels and bars only while it is set.
   */
  private boolean layoutPending = false;
  private float textSize;
  private float plotPadding;
  private float legendTextSize;
  private MonthNameFormat monthFormat;
  /**
   * Rows 0 to 2 hold min, max and sea-surface temperatures and row 4 holds the negated
   * precipitation, each with 12 monthly entries; null marks a NaN input and leaves a gap.
   */
  private Float[][] seriesValues;
  private boolean allValid = false;
  /**
   * Running extremes of converted temperatures; setData seeds them with Float.MAX_VALUE and
   * -Float.MAX_VALUE so updateRanges can tell when no value was valid.
   */
  private float minValue = 0;
  private float maxValue = 30;
  /**
   * Largest converted precipitation amount, tracked only in amount mode; it picks the
   * precipitation axis bucket.
   */
  private float maxPrecipitation = 0;
  private boolean showingDays = true;
  /**
   * -1 matches no unit, so the first legend update always builds the text.
   */
  private int lastTemperatureUnit = -1;
  private boolean daysLegendShown = false;
  private int lastPrecipitationUnit = -1;
  private boolean canvasMissing;

  public MaxiPickerClimateChartView(Context context)
  {
    super(context);
  }

  public MaxiPickerClimateChartView(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  private void createTemperatureChart()
  {
    TextPaint axisLabelPaint = new TextPaint();
    axisLabelPaint.setColor(axisColor);
    axisLabelPaint.setAntiAlias(true);
    axisLabelPaint.setTextSize(textSize);
    axisLabelPaint.setTypeface(Typeface.MONOSPACE);

    // Room for a four-character label plus 10 px; AbsoluteValueFormat pads every range label to
    // four characters and the paint is monospace, so all labels fit this width.
    float axisSize = axisLabelPaint.measureText("1500") + 10;

    temperaturePlot = new XYPlot(getContext(), "", Plot.RenderMode.USE_BACKGROUND_THREAD);
    temperaturePlot.addListener(this);
    ClimateSeries minTemperatureSeries = new ClimateSeries(this, 0, "tmin");
    ClimateSeries maxTemperatureSeries = new ClimateSeries(this, 1, "tmax");
    ClimateSeries seaSurfaceTemperatureSeries = new ClimateSeries(this, 2, "sst");
    LineAndPointFormatter seaSurfaceFormat = new LineAndPointFormatter(seaSurfaceColor, null, null, (PointLabelFormatter) null);
    LineAndPointFormatter minFormat = new LineAndPointFormatter(minTemperatureColor,  null, null, (PointLabelFormatter) null);
    LineAndPointFormatter maxFormat = new LineAndPointFormatter(maxTemperatureColor, null, null, (PointLabelFormatter) null);
    temperaturePlot.addSeries(seaSurfaceTemperatureSeries, seaSurfaceFormat);
    temperaturePlot.addSeries(minTemperatureSeries, minFormat);
    temperaturePlot.addSeries(maxTemperatureSeries, maxFormat);

    XYGraphWidget graphWidget = temperaturePlot.getGraphWidget();

    graphWidget.setBackgroundPaint(null);
    graphWidget.setGridBackgroundPaint(null);

    setGraphColor(graphWidget, axisColor);

    graphWidget.setTicksPerRangeLabel(2);
    graphWidget.setRangeLabelPaint(axisLabelPaint);
    graphWidget.setRangeOriginLabelPaint(axisLabelPaint);
    graphWidget.setRangeLabelTickExtension(0);
    graphWidget.setRangeLabelWidth(axisSize);
    graphWidget.setRangeLabelVerticalOffset(-textSize * 0.5f);
    graphWidget.setRangeLabelHorizontalOffset(axisSize);
    graphWidget.setRangeValueFormat(new DecimalFormat("0"));
    // Null domain label paints hide the month names here; only the precipitation plot below shows
    // them.
    graphWidget.setDomainLabelPaint(null);
    graphWidget.setDomainLabelTickExtension(0);
    graphWidget.setDomainOriginLabelPaint(null);

    temperaturePlot.setBackgroundPaint(null);
    temperaturePlot.setBorderPaint(null);

    temperaturePlot.setDomainBoundaries(0, 12, BoundaryMode.FIXED);
    temperaturePlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
    temperaturePlot.setDomainLabel("");

    // Placeholder range; updateRanges replaces it on every setData.
    temperaturePlot.setRangeBoundaries(-20, 40, BoundaryMode.FIXED);
    temperaturePlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 5);
    temperaturePlot.setRangeLabel("");

    temperaturePlot.setRangeValueFormat(new AbsoluteValueFormat(false));

    // Negative margins cancel the space the plot reserves for its range label, title, domain label
    // and legend widgets, leaving legendTextSize at the top for the overlaid legend TextView and
    // half of plotPadding at the bottom.
    temperaturePlot.setPlotMargins(
            -temperaturePlot.getRangeLabelWidget().getWidthMetric().getValue(),
            legendTextSize - temperaturePlot.getTitleWidget().getHeightMetric().getValue(),
            0,
            -temperaturePlot.getDomainLabelWidget().getHeightMetric().getValue() - temperaturePlot.getLegendWidget().getHeightMetric().getValue()
                + plotPadding*0.5f);

    temperaturePlot.getLegendWidget().setVisible(false);

    addView(temperaturePlot);

    temperatureLegend = new TextView(getContext());
    temperatureLegend.setBackgroundColor(backgroundColor);
    temperatureLegend.setTextColor(textColor);
    temperatureLegend.setTextSize(TypedValue.COMPLEX_UNIT_PX, legendTextSize);
    temperatureLegend.setPadding(10, 0, 0, 0);
    temperatureLegend.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    updateTemperatureLegend();

    addView(temperatureLegend);
  }

  /**
   * Rebuilds the text only when the temperature unit differs from the one last shown. The unit
   * replaces {str1}, and the first three ● marks are coloured min, max and sea-surface in that
   * order, so the localized string must list them in that order; absent marks are left uncoloured.
   */
  private void updateTemperatureLegend()
  {
    Settings settings = Settings.getInstance();
    int currentUnit = settings.getTemperatureUnit();
    if (lastTemperatureUnit != currentUnit)
    {
      lastTemperatureUnit = currentUnit;
      String unit = AltitudeUnits.temperatureUnit(settings.getTemperatureUnit());
      String legendString = getContext().getString(R.string.ClimatePickerTemperatureChartLegend).replace("{str1}", unit);
      SpannableString legendSpannable = new SpannableString(legendString);

      int pos = legendString.indexOf("●", 0);
      if (pos >= 0)
      {
        legendSpannable.setSpan(new ForegroundColorSpan(minTemperatureColor), pos, pos+1, 0);
        pos = legendString.indexOf("●", pos + 1);
        if (pos >= 0)
        {
          legendSpannable.setSpan(new ForegroundColorSpan(maxTemperatureColor), pos, pos + 1, 0);
          pos = legendString.indexOf("●", pos + 1);
          if (pos >= 0)
          {
            legendSpannable.setSpan(new ForegroundColorSpan(seaSurfaceColor), pos, pos + 1, 0);
          }
        }
      }

      temperatureLegend.setText(legendSpannable, TextView.BufferType.SPANNABLE);
    }
  }

  /**
   * Switches between the day-count and amount legends. Days mode builds its text once and resets
   * lastPrecipitationUnit, so the next amount-mode call rebuilds even with an unchanged unit;
   * amount mode clears daysLegendShown, so the way back rebuilds too.
   */
  private void updatePrecipitationLegend()
  {
    String legendString;

    if (showingDays)
    {
      if (daysLegendShown) return;
      daysLegendShown = true;
      legendString = getContext().getString(R.string.ClimatePickerSunPrecDaysChartLegend);
      lastPrecipitationUnit = -1;
    }
    else
    {
      daysLegendShown = false;

      int currentUnit = Settings.getInstance().getPrecipitationUnit();
      if (lastPrecipitationUnit == currentUnit) return;

      lastPrecipitationUnit = currentUnit;
      String unit = AltitudeUnits.precipitationUnit(currentUnit);

      legendString = getContext().getString(R.string.ClimatePickerSunPrecAmountChartLegend)
              .replace("{str1}", "(" + unit + ")");
    }

    // Keeps only the text after the first '/'; with no '/', indexOf returns -1 and the whole
    // string stays.
    legendString = legendString.substring(legendString.indexOf("/", 0) + 1);

    SpannableString legendSpannable = new SpannableString(legendString);

    int pos = legendString.indexOf("●", 0);
    if (pos >= 0)
    {
      legendSpannable.setSpan(new ForegroundColorSpan(precipitationColor), pos, pos + 1, 0);
    }

    precipitationLegend.setText(legendSpannable, TextView.BufferType.SPANNABLE);
  }

  private void createPrecipitationChart()
  {
    TextPaint axisLabelPaint = new TextPaint();
    axisLabelPaint.setColor(axisColor);
    axisLabelPaint.setAntiAlias(true);
    axisLabelPaint.setTextSize(textSize);
    axisLabelPaint.setTypeface(Typeface.MONOSPACE);

    float axisSize = axisLabelPaint.measureText("1500") + 10;

    precipitationPlot = new XYPlot(getContext(), "", Plot.RenderMode.USE_BACKGROUND_THREAD);
    precipitationPlot.addListener(this);
    // Index 4 is the row setData fills with negated precipitation.
    ClimateSeries precipitationSeries = new ClimateSeries(this, 4, "prec");
    // Border colour 0 is fully transparent, so bars show no outline.
    ClimateRendererFactory rendererFactory = new ClimateRendererFactory(precipitationColor, 0);
    precipitationPlot.addSeries(precipitationSeries, rendererFactory);

    XYGraphWidget graphWidget = precipitationPlot.getGraphWidget();

    graphWidget.setTicksPerRangeLabel(1);
    graphWidget.setBackgroundPaint(null);
    graphWidget.setGridBackgroundPaint(null);

    setGraphColor(graphWidget, axisColor);

    graphWidget.setRangeLabelPaint(axisLabelPaint);
    graphWidget.setRangeOriginLabelPaint(axisLabelPaint);
    graphWidget.setRangeLabelTickExtension(0);
    graphWidget.setRangeLabelWidth(axisSize);
    graphWidget.setRangeLabelVerticalOffset(-textSize * 0.5f);
    graphWidget.setRangeLabelHorizontalOffset(axisSize);
    graphWidget.setRangeValueFormat(new DecimalFormat("0"));

    graphWidget.setDomainLabelPaint(axisLabelPaint);
    graphWidget.setDomainOriginLabelPaint(axisLabelPaint);
    graphWidget.setDomainLabelTickExtension((int) (plotPadding*0.5f));
    graphWidget.setDomainLabelVerticalOffset(-plotPadding);
    graphWidget.setDomainLabelHorizontalOffset(0);
    // Month names on the domain axis; onDraw later sets the horizontal offset that centres them in
    // each month slot.
    graphWidget.setDomainValueFormat(monthFormat);
    graphWidget.setGridPaddingBottom(plotPadding*0.5f);

    precipitationPlot.setBackgroundPaint(null);
    precipitationPlot.setBorderPaint(null);

    precipitationPlot.setDomainBoundaries(0, 12, BoundaryMode.FIXED);
    precipitationPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
    precipitationPlot.setDomainLabel("");

    // Stored precipitation is negated, so the range runs from a negative bound up to 0;
    // AbsoluteValueFormat(true) prints those labels as positive numbers.
    precipitationPlot.setRangeBoundaries(-30, 0, BoundaryMode.FIXED);
    precipitationPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 6);
    precipitationPlot.setRangeLabel("");

    precipitationPlot.setRangeValueFormat(new AbsoluteValueFormat(true));

    precipitationPlot.setPlotMargins(
            -precipitationPlot.getRangeLabelWidget().getWidthMetric().getValue(),
            legendTextSize - precipitationPlot.getTitleWidget().getHeightMetric().getValue(),
            0,
            -precipitationPlot.getLegendWidget().getHeightMetric().getValue() + plotPadding*0.5f);

    precipitationPlot.getLegendWidget().setVisible(false);

    addView(precipitationPlot);

    precipitationLegend = new TextView(getContext());
    precipitationLegend.setBackgroundColor(backgroundColor);
    precipitationLegend.setTextColor(textColor);
    precipitationLegend.setTextSize(TypedValue.COMPLEX_UNIT_PX, legendTextSize);
    precipitationLegend.setPadding(10, 0, 0, 0);
    precipitationLegend.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    updatePrecipitationLegend();

    addView(precipitationLegend);
  }

  private void updateRanges()
  {
    // A sentinel still in place means no temperature was valid, so the axis falls back to 0 to 30.
    float minTemperature = minValue == Float.MAX_VALUE ? 0 : minValue;
    float maxTemperature = maxValue == -Float.MAX_VALUE ? 30 : maxValue;
    float minRange;
    float maxRange;

    Settings settings = Settings.getInstance();
    int temperatureUnit = settings.getTemperatureUnit();

    // Pulling the minimum down makes unit 1 always show 0 and unit 2 always show 20 on the axis.
    if (temperatureUnit == 1 && minTemperature > 0) minTemperature = 0;
    if (temperatureUnit == 2 && minTemperature > 20) minTemperature = 20;

    // Rounds outward to multiples of ten: a minimum of -7 gives floor(-0.7) = -1, so -10, and a
    // maximum of 27 gives ceil(2.7) = 3, so 30.
    minRange = (int)Math.floor(minTemperature / 10) * 10;
    maxRange = (int)Math.ceil(maxTemperature / 10) * 10;

    // Guarantees a top of at least 30 for unit 1 or 90 for unit 2.
    if (temperatureUnit == 1 && maxRange < 30) maxRange = 30;
    if (temperatureUnit == 2 && maxRange < 90) maxRange = 90;

    // Unit 1 steps by 5 with a label on every second line, so labels still fall every 10; other
    // units step and label every 10.
    temperaturePlot.getGraphWidget().setTicksPerRangeLabel(temperatureUnit == 1 ? 2 : 1);

    temperaturePlot.setRangeBoundaries(minRange, maxRange, BoundaryMode.FIXED);
    temperaturePlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, temperatureUnit == 1 ? 5 : 10);

    if (showingDays)
    {
      // Day counts use a fixed axis of 30 in steps of 6.
      precipitationPlot.setRangeBoundaries(-30, 0, BoundaryMode.FIXED);
      precipitationPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 6);
    }
    else
    {
      float maxValue;
      float step;

      int precipitationUnit = settings.getPrecipitationUnit();
      // Picks the smallest bucket above the largest amount; each bucket gives five intervals
      // except 6 with step 1, which gives six. For example, 12 in a unit other than 2 falls into
      // 20 with step 4.
      if (precipitationUnit != 2)
      {
        if (maxPrecipitation < 6)
        {
          maxValue = 6;
          step = 1;
        }
        else if (maxPrecipitation < 20)
        {
          maxValue = 20;
          step = 4;
        }
        else
        {
          maxValue = 60;
          step = 12;
        }
      }
      else
      {
        if (maxPrecipitation < 200)
        {
          maxValue = 200;
          step = 40;
        }
        else if (maxPrecipitation < 500)
        {
          maxValue = 500;
          step = 100;
        }
        else
        {
          maxValue = 1500;
          step = 300;
        }
      }

      precipitationPlot.setRangeBoundaries(-maxValue, 0, BoundaryMode.FIXED);
      precipitationPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, step);
    }
  }

  /**
   * monthFormat must exist before createPrecipitationChart hands it to the domain axis.
   * setWillNotDraw(false) is needed because a ViewGroup skips onDraw by default, and onDraw does
   * the legend layout.
   */
  private void initCharts()
  {
    monthFormat = new MonthNameFormat();
    createTemperatureChart();
    createPrecipitationChart();

    setWillNotDraw(false);
  }

  /**
   * Copies 12 values into the given row, so values needs at least 12 entries. Valid entries in
   * rows 0 to 2 are converted to the temperature unit and widen minValue and maxValue; row 4 is
   * converted only in amount mode, where it raises maxPrecipitation. The extremes are taken before
   * factor is applied, so they stay positive for negated precipitation.
   */
  private void fillSeries(int seriesIndex, float[] values, float factor)
  {
    Settings settings = Settings.getInstance();
    int temperatureUnit = settings.getTemperatureUnit();
    int precipitationUnit = settings.getPrecipitationUnit();

    int numValues = seriesValues[seriesIndex].length;
    for (int index = 0; index < numValues; index++)
    {
      float value = values[index];
      boolean valueValid = !Float.isNaN(value);
      if (valueValid)
      {
        if (seriesIndex < 3)
        {
          value = AltitudeUnits.convertTemperature(value, temperatureUnit);
          minValue = Math.min(minValue, value);
          maxValue = Math.max(maxValue, value);
        }
        else if (!showingDays && seriesIndex == 4)
        {
          value = AltitudeUnits.convertPrecipitation(value, precipitationUnit);
          maxPrecipitation = Math.max(maxPrecipitation, value);
        }
      }

      seriesValues[seriesIndex][index] = valueValid ? value * factor : null;
      // A single NaN anywhere in this setData call leaves allValid false.
      allValid &= valueValid;
    }
  }

  /**
   * Gives the grid and origin lines of both axes one colour, drawn without antialiasing.
   */
  private void setGraphColor(XYGraphWidget graphWidget, int color)
  {
    graphWidget.getDomainGridLinePaint().setColor(color);
    graphWidget.getDomainGridLinePaint().setAntiAlias(false);
    graphWidget.getRangeGridLinePaint().setColor(color);
    graphWidget.getRangeGridLinePaint().setAntiAlias(false);
    graphWidget.getDomainOriginLinePaint().setColor(color);
    graphWidget.getDomainOriginLinePaint().setAntiAlias(false);
    graphWidget.getRangeOriginLinePaint().setColor(color);
    graphWidget.getRangeOriginLinePaint().setAntiAlias(false);
  }

  /**
   * True once either plot has reported a draw with a null canvas since the last setData.
   */
  public boolean isCanvasMissing()
  {
    return canvasMissing;
  }

  /**
   * False until the first setData; after that, true only if no value read in that call was NaN.
   */
  public boolean isAllValid()
  {
    return allValid;
  }

  @Override
  public void onAfterDraw(Plot plot, Canvas paintCanvas)
  {
    if (paintCanvas == null)
    {
      canvasMissing = true;
    }
  }

  @Override
  public void onBeforeDraw(Plot plot, Canvas canvas)
  {
  }

  /**
   * Needs the view attached, because the plots and seriesValues are created in onAttachedToWindow.
   * showingDays must be set before fillSeries and the legend update read it, and the series must
   * be filled before updateRanges reads the extremes. dataValues is indexed by TimeDataType
   * ordinal.
   */
  public void setData(EarthViewState state, float[][] dataValues)
  {
    canvasMissing = false;
    showingDays = state.getPrecipitationType() == EarthViewState.PrecipitationType.NumDays;
    allValid = true;
    minValue = Float.MAX_VALUE;
    maxValue = -Float.MAX_VALUE;
    maxPrecipitation = 0;

    fillSeries(0, dataValues[MeteoEarthConstants.TimeDataType.ClimateMeanMinTemperature.ordinal()], 1);
    fillSeries(1, dataValues[MeteoEarthConstants.TimeDataType.ClimateMeanMaxTemperature.ordinal()], 1);
    fillSeries(2, dataValues[MeteoEarthConstants.TimeDataType.ClimateSeaSurfaceTemperature.ordinal()], 1);

    // precipitation is stored negated so the bars grow downwards
    if (showingDays)
    {
      fillSeries(4, dataValues[MeteoEarthConstants.TimeDataType.ClimateNumDaysPrecipitation.ordinal()], -1);
    }
    else
    {
      fillSeries(4, dataValues[MeteoEarthConstants.TimeDataType.ClimateAmountPrecipitation.ordinal()], -1);
    }

    updateTemperatureLegend();
    updatePrecipitationLegend();

    updateRanges();

    temperaturePlot.redraw();
    precipitationPlot.redraw();
  }

  // Temperature series (0-2) are drawn between month centres and wrap around the year;
  // precipitation bars sit in the middle of their month.
  Number getXValue(int seriesIndex, int index)
  {
    if (seriesIndex < 3) return index - 0.5;
    else return index + 0.5;
  }

  /**
   * Temperature point i shows month (i + 11) % 12: point 0 is December at x = -0.5, points 1 to 12
   * are January to December at 0.5 to 11.5, and point 13 is January again at 12.5, so the line
   * runs past both edges of the 0 to 12 domain.
   */
  Number getYValue(int seriesIndex, int index)
  {
    if (seriesIndex < 3)
    {
      return seriesValues[seriesIndex][(index + 11) % 12];
    }
    else
    {
      return seriesValues[seriesIndex][index];
    }
  }

  int getPointCount(int seriesIndex)
  {
    // The two extra temperature points carry the wrap-around; the bars need one point per month.
    if (seriesIndex < 3) return 14;
    else return 12;
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();

    // Converts 10 density-scaled units to pixels; the padding and legend text reuse that size.
    textSize = Display.getPixels(getContext(), 10);
    plotPadding = textSize*1.0f;
    legendTextSize = textSize*1.0f;
    // Five rows so each series index can address its row directly.
    seriesValues = new Float[5][12];
    initCharts();
  }

  /**
   * Reused across draws to hold all twelve month names joined together for measuring.
   */
  StringBuffer monthLabelBuffer = new StringBuffer();

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    if (layoutPending)
    {
      layoutPending = false;

      // The label paint is monospace, so names of equal length share one width, and the joined
      // total divided by 12 stands for one label.
      monthLabelBuffer.setLength(0);
      for (int k = 0; k < 12; k++)
      {
        monthFormat.format(k, monthLabelBuffer, null);
      }

      RectF rect = temperaturePlot.getGraphWidget().getGridRect();
      if (rect != null)
      {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) temperatureLegend.getLayoutParams();
        // Aligns the legend with the grid's left and right edges and sits it just above the grid's
        // top.
        params.setMargins(
                (int) (rect.left-1),
                (int) (rect.top - temperatureLegend.getHeight()),
                (int) (canvas.getWidth()-1 - rect.right),
                0);
      }
      else
      {
        // The grid is not measured yet, so the flag is restored and invalidate retries on the next
        // frame.
        layoutPending = true;
        invalidate();
      }

      XYGraphWidget graphWidget = precipitationPlot.getGraphWidget();
      rect = graphWidget.getGridRect();
      if (rect != null)
      {
        float monthLabelsSize = ((TextPaint) graphWidget.getDomainLabelPaint()).measureText(monthLabelBuffer.toString());
        // Half of the free space per month slot: a 600 px grid with 240 px of names gives (600 -
        // 240) / 12 = 30, so an offset of 15.
        graphWidget.setDomainLabelHorizontalOffset(0.5f * ((rect.width() - monthLabelsSize) / 12));

        // The cast holds because the precipitation series was added with ClimateRendererFactory,
        // whose renderer class is ClimateRenderer.
        ClimateRenderer climateRenderer = (ClimateRenderer) precipitationPlot.getRenderer(ClimateRenderer.class);
        // Each bar takes half a month slot, 25 px on a 600 px grid; the base offset gets the
        // negated grid height.
        climateRenderer.setBarWidth(rect.width()*0.5f / 12);
        climateRenderer.setBaseOffset(-rect.height());

        // Redraws so the new label offset, bar width and base offset take effect.
        precipitationPlot.redraw();

        // rect is relative to the plot, so the plot's own top within this layout is added to put
        // the legend just above the bar grid.
        int legendTop = (int) (precipitationPlot.getTop() + rect.top - precipitationLegend.getHeight());

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) precipitationLegend.getLayoutParams();
        params.setMargins(
                (int) (rect.left-1),
                legendTop,
                (int) (canvas.getWidth()-1 - rect.right),
                0);
      }
      else
      {
        layoutPending = true;
        invalidate();
      }
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);

    // Temperature gets 60 % of the height and precipitation the rest below it: h = 500 gives 300
    // px, then 200 px starting at 300.
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (h*6)/10);
    temperaturePlot.setLayoutParams(params);

    params = new LayoutParams(LayoutParams.MATCH_PARENT, (h*4)/10);
    params.setMargins(0, (h*6)/10, 0, 0);
    precipitationPlot.setLayoutParams(params);

    layoutPending = true;
    // The plots were measured in this layout pass with their old parameters; the new ones take
    // effect in the next pass.
    post(new Runnable()
    {
      @Override
      public void run()
      {
        requestLayout();
      }
    });
  }

  /**
   * Holds no data; it forwards each query to the owning view with its row index, so new values
   * show after a redraw without re-adding the series.
   */
  private class ClimateSeries implements XYSeries
  {
    private MaxiPickerClimateChartView chart;
    private int seriesIndex;
    private String title;

    public ClimateSeries(MaxiPickerClimateChartView owner, int seriesIndex, String title)
    {
      chart = owner;
      this.seriesIndex = seriesIndex;
      this.title = title;
    }

    @Override
    public int size()
    {
      return chart.getPointCount(seriesIndex);
    }

    @Override
    public Number getX(int index)
    {
      return chart.getXValue(seriesIndex, index);
    }

    @Override
    public Number getY(int index)
    {
      return chart.getYValue(seriesIndex, index);
    }

    @Override
    public String getTitle()
    {
      return title;
    }
  }

  /**
   * BarFormatter whose renderer is ClimateRenderer, which lets onDraw find the precipitation
   * renderer by that class.
   */
  private class ClimateRendererFactory extends BarFormatter
  {
    public ClimateRendererFactory(int bodyColor, int borderColor)
    {
      super(bodyColor, borderColor);
    }

    @Override
    public SeriesRenderer<?, ?, ?> getRendererInstance(XYPlot plot)
    {
      return new ClimateRenderer(plot);
    }

    @Override
    public Class<? extends SeriesRenderer<?, ?, ?>> getRendererClass()
    {
      return ClimateRenderer.class;
    }
  }

  /**
   * Adds nothing to MutableBaseBarRenderer; its distinct class is what getRenderer looks up in
   * onDraw.
   */
  private class ClimateRenderer extends MutableBaseBarRenderer<ClimateRendererFactory>
  {
    public ClimateRenderer(XYPlot plot)
    {
      super(plot);
    }
  }

  private class MonthNameFormat extends Format
  {
    private static final long serialVersionUID = 1L;

    String[] monthNames;

    public MonthNameFormat()
    {
      super();
      monthNames = new String[12];
      // Starts 15 days after the epoch and steps 30 days, landing inside each month in turn: day
      // 15 is January, day 45 February, day 345 December. The names follow the device's default
      // locale.
      long ticks = 15 * 86400000l;
      for (int k = 0; k < monthNames.length; k++)
      {
        monthNames[k] = DateFormat.format("MMM", ticks).toString();
        ticks += 30 * 86400000l;
      }
    }

    @Override
    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field)
    {
      if (object == null) throw new IllegalArgumentException("object to format is null");
      if (!(object instanceof Number))
        throw new IllegalArgumentException("object to format is not a Number");

      // intValue truncates toward zero, so -0.5 becomes 0. Every integer then wraps into 0 to 11:
      // 12 gives 0, -1 gives 11 - 0 = 11 and -12 gives 11 - 11 = 0, so tick 12 at the right edge
      // reads January again.
      int number = ((Number) object).intValue();

      if (number < 0)
      {
        number = 11 - ((-number-1) % 12);
      }
      else
      {
        number = number % 12;
      }

      return buffer.append(monthNames[number]);
    }

    @Override
    public Object parseObject(String string, ParsePosition position)
    {
      // Parsing is not supported; the method always returns null.
      return null;
    }
  }

  /**
   * Right-aligns range labels to four characters, optionally dropping the sign so negated
   * precipitation reads as positive amounts.
   */
  private class AbsoluteValueFormat extends Format
  {
    private static final long serialVersionUID = 1L;

    private final boolean absolute;

    public AbsoluteValueFormat(boolean absolute)
    {
      super();
      this.absolute = absolute;
    }

    @Override
    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field)
    {
      if (object == null)
        throw new IllegalArgumentException("object to format is null");

      if (!(object instanceof Number))
        throw new IllegalArgumentException("object to format is not a Number");

      // Truncates to an int, then pads on the left: with an empty buffer, -5 becomes two spaces
      // followed by -5, and with absolute set, -12 becomes two spaces followed by 12. The padding
      // counts everything already in the buffer.
      int number = ((Number) object).intValue();
      buffer.append(absolute ? Math.abs(number) : number);
      for (int k = 4 - buffer.length(); k > 0; k--)
        buffer.insert(0, " ");

      return buffer;
    }

    @Override
    public Object parseObject(String string, ParsePosition position)
    {
      return null;
    }
  }
}
