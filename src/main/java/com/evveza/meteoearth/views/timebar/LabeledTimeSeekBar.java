/*
 * Draws a time scale under the seek bar child, in a strip reserved by extra bottom padding. Labels
 * are placed along the seek bar's track, from its left edge plus padding to its right edge minus
 * padding. In month mode it writes the first letter of each of the twelve short month names,
 * spread evenly. Otherwise it writes a weekday abbreviation at noon of each day, placed in
 * proportion between the start and end dates. setDates and setTimeMode only store their values and
 * ask for a redraw; the work is done in onDraw.
 */
package com.evveza.meteoearth.views.timebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.mg.meteoearth.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the time bar's seek bar (R.id.timeSeekBar) and writes the time scale under it: the days of
 * the forecast range, or the twelve months in climate (time) mode.
 */
public class LabeledTimeSeekBar extends LinearLayout {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Date startDate;
    private Date endDate;
    private boolean monthMode;

    public LabeledTimeSeekBar(Context context) {
        this(context, null);
    }

    public LabeledTimeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // A LinearLayout without a background skips onDraw; this makes the scale be drawn.
        setWillNotDraw(false);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Adds 1.4 text heights to the bottom padding, which keeps the children clear of the label
        // strip.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + Math.round(textSize * 1.4f));
    }

    public void setDates(Date startDate, Date endDate) {
        // Copies are kept, so later changes to the caller's Date objects do not move the labels.
        this.startDate = new Date(startDate.getTime());
        this.endDate = new Date(endDate.getTime());
        invalidate();
    }

    /**
     * @param monthMode true to label the twelve months (climate view), false for the days
     */
    public void setTimeMode(boolean monthMode) {
        // A redraw is requested only when the mode actually changes.
        if (this.monthMode != monthMode) {
            this.monthMode = monthMode;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View seekBar = findViewById(R.id.timeSeekBar);
        if (seekBar == null) {
            return;
        }
        // getLeft and getRight are measured in the seek bar's parent, so the labels line up when
        // that parent is this layout.
        float left = seekBar.getLeft() + seekBar.getPaddingLeft();
        float width = seekBar.getRight() - seekBar.getPaddingRight() - left;
        // The text baseline sits one descent plus 2 px above the bottom edge, so descenders stay
        // inside the view.
        float y = getHeight() - textPaint.descent() - 2;
        if (monthMode) {
            String[] months = new DateFormatSymbols().getShortMonths();
            for (int month = 0; month < 12; month++) {
                // Dividing by 11 puts January on the track's left end and December on its right
                // end. With a width of 220, the letters are 20 px apart.
                canvas.drawText(months[month].substring(0, 1), left + width * month / 11f, y, textPaint);
            }
        } else if (startDate != null && endDate.after(startDate)) {
            // one label at noon of every day of the range
            long range = endDate.getTime() - startDate.getTime();
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
            Calendar day = Calendar.getInstance();
            day.setTime(startDate);
            // Labels sit at noon, the middle of each day. Example: from Monday 18:00 to Wednesday
            // 18:00 the range is 48 h. Monday noon is before the start and is skipped, Tuesday
            // noon lands at 18/48 of the width and Wednesday noon at 42/48.
            day.set(Calendar.HOUR_OF_DAY, 12);
            day.set(Calendar.MINUTE, 0);
            for (; !day.getTime().after(endDate); day.add(Calendar.DAY_OF_MONTH, 1)) {
                long offset = day.getTimeInMillis() - startDate.getTime();
                if (offset >= 0) {
                    canvas.drawText(dayFormat.format(day.getTime()), left + width * offset / range, y, textPaint);
                }
            }
        }
    }
}
