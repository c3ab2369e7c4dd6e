/*
 * Draws a horizontal colour legend. setSpectrum stores a bitmap shader, its pixel size, the info
 * type and the value range, then invalidates the view. onDraw stretches the shader over the top
 * half of the view and draws ticks and value labels beneath it. The info type chooses the tick
 * spacing in tickInterval, the label text in formatValue and the unit suffix read from Settings,
 * so all three must agree for a given type and unit code. Until setSpectrum has supplied a shader,
 * onDraw adds nothing to what the layout itself draws.
 */
package com.evveza.meteoearth.views.infoview;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evveza.meteoearthbase.utils.Display;
import com.mg.framework.talnelio.model.AltitudeUnits;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.R;

import java.util.Locale;

public class InfoSpectrumView extends RelativeLayout {
    private Matrix shaderMatrix;
    private Paint shaderPaint;
    private Rect plotRect;
    private TextPaint textPaint;
    private int majorTickLength;
    private int minorTickLength;
    private int labelMargin;
    /**
     * Label steps tried in order by onDraw. A label goes on every step-th tick, so a later entry
     * thins the labels out more.
     */
    private int[] tickIntervals = {
            2, 5, 10, 20, 25, 50, 100, 200, 250, 300, 400, 500, 1000
    };
    private InfoTypes.InfoType infoType;
    /**
     * Value range spread across the plot width; setSpectrum may lower maxValue to 35 for Wind.
     */
    private float minValue;
    private float maxValue;
    /**
     * Pixel size of the shader's bitmap as passed to setSpectrum; onDraw divides the plot size by
     * these to scale the shader.
     */
    private int dataWidth;
    private int dataHeight;

    public InfoSpectrumView(Context context) {
        super(context);
        init();
    }

    public InfoSpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InfoSpectrumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    // value distance between two neighbouring ticks for the given unit
    private float tickInterval(int unit, float minValue, float maxValue) {
        // The default of 5 remains for unit codes not listed under Wind, Current and Pressure, and
        // for Precipitation unit 2. Every type with no branch here, such as cloud cover, rain days
        // or sunshine, gets 1.
        float result = 5.0f;
        if (infoType == InfoTypes.InfoType.Temperature) {
            result = (unit == 1 ? 8.0f : 10.0f);
        } else if (infoType == InfoTypes.InfoType.Wind) {
            switch (unit) {
                case 1:
                    result = 2.8089888f;
                    break;
                case 2:
                    result = 2.6f;
                    break;
                case 4:
                    result = 1.0f;
                    break;
                case 5:
                    result = 2.26f;
                    break;
            }
        } else if (infoType == InfoTypes.InfoType.Precipitation) {
            if (unit != 2) {
                result = 12.594458f;
            }
        } else if (infoType == InfoTypes.InfoType.Pressure) {
            if(unit == 1) {
                result = 20;
            } else if (unit == 2) {
                result = 20;
            } else if(unit == 3) {
                result = 20;
            }
        } else if (infoType == InfoTypes.InfoType.ClimatePrecipitationAmount) {
            result = unit == 2 ? 100 : 50.37783f;
        } else if (infoType == InfoTypes.InfoType.Current) {
            switch (unit) {
                case 2:
                    result = 2.6f;
                    break;
                case 3:
                    result = 2.26f;
                    break;
            }
        } else {
            result = 1.0f;
        }

        return result;
    }

    /**
     * Returns the label text for one tick in the current unit code. The value is either passed
     * with the unit to an AltitudeUnits helper or scaled by a fixed factor, so the same value
     * gives different text per unit, and for Wind unit 4 neighbouring ticks can give identical
     * text.
     */
    private String formatValue(float value, int unit) {
        if (infoType == InfoTypes.InfoType.Temperature) {
            return AltitudeUnits.formatTemperature(value, unit);
        } else if (infoType == InfoTypes.InfoType.Wind) {
            return AltitudeUnits.formatSpeed(value / 0.52f, unit);
        } else if (infoType == InfoTypes.InfoType.Precipitation) {
            if(unit == 1) {
                return String.format(Locale.ENGLISH, "%.1f", value * 0.03937008f);
            } else {
                return AltitudeUnits.formatPrecipitation(value, unit);
            }
        } else if (infoType == InfoTypes.InfoType.ClimatePrecipitationAmount) {
            if(unit == 1) {
                return String.format(Locale.ENGLISH, "%.0f", value * 0.03937008f);
            } else {
                return String.format(Locale.ENGLISH, "%.0f", value);
            }
        } else if (infoType == InfoTypes.InfoType.Pressure) {
            return AltitudeUnits.formatPressure(value, unit);
        } else if (infoType == InfoTypes.InfoType.Current) {
            return AltitudeUnits.formatSpeedDecimal(value / 0.52f, unit);
        } else {
            // Types without their own format are rounded to a whole number using the device
            // locale, while the precipitation branches above use an English locale.
            return String.format(Locale.getDefault(), "%d", Math.round(value));
        }
    }

    private void init() {
        // The text size and tick lengths are pixel sizes from Display.getPixels, set once here and
        // read on every draw.
        int textSize = Display.getPixels(getContext(), 15);

        setWillNotDraw(false); // important to make sure onDraw is called

        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DEV_KERN_TEXT_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);

        shaderPaint = new Paint();
        plotRect = new Rect();
        shaderMatrix = new Matrix();

        minorTickLength = Display.getPixels(getContext(), 3);
        majorTickLength = Display.getPixels(getContext(), 6);
        labelMargin = Display.getPixels(getContext(), 10);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until setSpectrum has set a shader, so the scaling below never divides
        // by the unset zero dataWidth or dataHeight.
        if(shaderPaint == null || shaderPaint.getShader() == null) return;

        // The plot spans the full width minus granularity and the top half of the height; labels
        // sit on a baseline half a text size above the bottom edge.
        int granularity = Display.getPixels(getContext(), 50);
        final float textSize = textPaint.getTextSize();
        final float verticalTextOffset = 0.5f * textSize;

        plotRect.left = 0;
        plotRect.top = 0;
        plotRect.right = getMeasuredWidth() - granularity;
        plotRect.bottom = getMeasuredHeight() / 2;

        // Maps the dataWidth by dataHeight bitmap onto plotRect. For example, a 256 by 1 bitmap on
        // a 550 by 100 rect gets factors of about 2.15 and 100, so a single bitmap row fills the
        // whole height.
        shaderMatrix.setScale((float) plotRect.width() / (float) dataWidth, (float) plotRect.height() / (float) dataHeight);
        shaderPaint.getShader().setLocalMatrix(shaderMatrix);
        canvas.drawRect(plotRect, shaderPaint);

        Settings s = Settings.getInstance();

        // get units
        String unitText = "";
        // Types with no branch here keep unit 0 and an empty unit text; rain days use a fixed
        // resource string instead of a setting.
        int unit = 0;
        if (infoType == InfoTypes.InfoType.Temperature) {
            unit = s.getTemperatureUnit();
            unitText = " " + AltitudeUnits.temperatureUnit(unit);
        } else if (infoType == InfoTypes.InfoType.Wind) {
            unit = s.getWindUnit();
            unitText = " " + AltitudeUnits.windSpeedUnit(unit);
        } else if (infoType == InfoTypes.InfoType.Precipitation || infoType == InfoTypes.InfoType.ClimatePrecipitationAmount) {
            unit = s.getPrecipitationUnit();
            unitText = " " + AltitudeUnits.precipitationUnit(unit);
        } else if (infoType == InfoTypes.InfoType.ClimatePrecipitationNumDays) {
            unitText = " " + getContext().getString(R.string.Days);
            unit = 0;
        } else if (infoType == InfoTypes.InfoType.Pressure) {
            unit = s.getPressureUnit();
            unitText = " " + AltitudeUnits.pressureUnit(unit);
        } else if (infoType == InfoTypes.InfoType.Current) {
            unit = s.getOceanCurrentUnit();
            unitText = " " + AltitudeUnits.windSpeedUnitShort(unit);
        }

        float value = minValue;

        String minValueText = " " + formatValue(minValue, unit) + " ";
        String maxValueText = " " + formatValue(maxValue, unit) + " ";

        // The wider of the two end labels, padded with a space on each side, is taken as the width
        // of every label when choosing the label step.
        float valueWidth = Math.max(
                textPaint.measureText(minValueText, 0, minValueText.length()),
                textPaint.measureText(maxValueText, 0, maxValueText.length()));

        int step = 1;
        float tickValInterval = tickInterval(unit, minValue, maxValue);

        // At least one tick, even when the range is smaller than one interval.
        int tickCount = Math.max(1, (int) Math.floor((maxValue - minValue) / tickValInterval));

        // Together with the next two lines, the pixel gap between ticks works out to
        // availableSpace * tickValInterval / (maxValue - minValue). For example, 550 px for
        // -40..50 with an interval of 10 gives 9 ticks 61.1 px apart. availableSpace equals
        // plotRect's width, so the ticks line up with the gradient.
        float tickRelativeInterval = tickCount * tickValInterval / (maxValue - minValue);
        float availableSpace = getMeasuredWidth() - granularity;
        float tickInterval = availableSpace / (tickCount / tickRelativeInterval);

        // Unlabelled ticks are drawn only when neighbouring ticks are at least 5 px apart.
        boolean drawMinorTick = tickInterval >= 5;

        // widen the label step until the labels fit between the ticks
        for (int i = 0; tickInterval <= valueWidth / step && i < tickIntervals.length; i++) {
            // For example, with 20 px between ticks and a 70 px label, step 1 fails (20 <= 70),
            // step 2 fails (20 <= 35) and step 5 passes (20 > 14), so every fifth tick is
            // labelled. If no entry passes, step ends at the last one, 1000.
            step = tickIntervals[i];
        }

        // Right edge of the last drawn label, where the unit text is placed after the loop; it
        // stays 0 if no label is drawn.
        float textEnd = 0;

        float pos = 0;
        int v = 0;
        int jjj = 0;
        String previous = "";
        // Walks ticks from minValue up to maxValue inclusive. pos is the tick's x in pixels and v
        // its index; value is recomputed from minValue each time, so float error does not build up
        // over many steps.
        while (value <= maxValue) {
            String str = formatValue(value, unit);

            // Ticks are counted from minValue, so the first tick is always labelled.
            boolean drawText = v % step == 0;

            // For Wind unit 4 the formatted text can repeat across ticks. Only the first tick of
            // each new text gets a mark, and repeats get none. The second distinct text gets an
            // unlabelled tick instead of a label, and the step chosen above is ignored.
            if (infoType == InfoTypes.InfoType.Wind && unit == 4) {
                if (!previous.equals(str)) {
                    drawText = jjj != 1;
                    drawMinorTick = true;
                    jjj++;
                    previous = str;
                } else {
                    drawMinorTick = false;
                    drawText = false;
                }
            }

            if (drawText) {
                float width = textPaint.measureText(str, 0, str.length());
                // Labels are centred on their tick, but one that would start left of 0 is moved
                // right to 0.
                float start = Math.round(pos - width / 2);
                if (start < 0) {
                    start = 0;
                }
                canvas.drawText(str, 0, str.length(),
                        start,
                        getMeasuredHeight() - verticalTextOffset, textPaint);
                // draw next to the drawn text
                float x = Math.round(pos);
                // A labelled tick runs from the top of its label up to majorTickLength above the
                // plot's bottom edge, overlapping the gradient.
                canvas.drawLine(x,
                        getMeasuredHeight() - verticalTextOffset - textSize,
                        x,
                        plotRect.bottom - majorTickLength,
                        textPaint);
                textEnd = start + width;
            } else if (drawMinorTick) {
                float x = Math.round(pos);
                // Minor ticks span from minorTickLength below the plot's bottom edge to
                // majorTickLength above it.
                canvas.drawLine(x,
                        plotRect.bottom + minorTickLength,
                        x,
                        plotRect.bottom - majorTickLength,
                        textPaint);
            }

            pos += tickInterval;

            v++;
            value = minValue + v * tickValInterval;
        }

        // The unit text starts right at the last label's right edge, using its leading space as
        // the gap.
        canvas.drawText(unitText, 0, unitText.length(), textEnd, getMeasuredHeight() - verticalTextOffset, textPaint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setSpectrum(BitmapShader shader, int dataWidth, int dataHeight, InfoTypes.InfoType infoType, float minValue, float maxValue, float spectrumScale) {
        // below a scale of 0.1 the wind spectrum is cut at 35
        if (infoType == InfoTypes.InfoType.Wind  &&  spectrumScale < 0.1f) {
            // Shrinking dataWidth in the same ratio as maxValue makes onDraw's scale stretch only
            // that share of the bitmap across the plot. For example, maxValue 70 and dataWidth 256
            // become 35 and 128.
            dataWidth = Math.round(dataWidth * (35.0f / maxValue));
            maxValue = 35.0f;
        }

        shaderPaint.setShader(shader);
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;

        this.infoType = infoType;
        this.minValue = minValue;
        this.maxValue = maxValue;

        invalidate();
    }
}
