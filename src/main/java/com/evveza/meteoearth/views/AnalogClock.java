package com.evveza.meteoearth.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * Small clock face of a favourite row. setTime takes a time whose fields, read in the device's
 * time zone, are the wall-clock time to show.
 */
public class AnalogClock extends View {

	private final Calendar time = Calendar.getInstance();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AnalogClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setTime(long millis) {
		time.setTimeInMillis(millis);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float r = Math.min(cx, cy) - 1;
		// Stroke is a tenth of the radius, at least 1 pixel.
		paint.setStrokeWidth(Math.max(1, r / 10));
		canvas.drawCircle(cx, cy, r, paint);
		float minutes = time.get(Calendar.MINUTE);
		// HOUR runs 0..11 and the minutes move the hour hand. Example: 3:30 gives (3 + 0.5) / 12 ≈
		// 0.29 of a turn.
		drawHand(canvas, cx, cy, r * 0.5f, (time.get(Calendar.HOUR) + minutes / 60) / 12);
		drawHand(canvas, cx, cy, r * 0.8f, minutes / 60);
	}

	/** One hand from the centre; turn is the fraction of a full circle from twelve o'clock. */
	private void drawHand(Canvas canvas, float cx, float cy, float length, float turn) {
		double angle = turn * 2 * Math.PI;
		// y subtracts the cosine because screen y grows downward. Turn 0 points up; turn 0.25
		// gives sin 1, cos 0, which points right.
		canvas.drawLine(cx, cy, cx + (float) (length * Math.sin(angle)), cy - (float) (length * Math.cos(angle)), paint);
	}
}
