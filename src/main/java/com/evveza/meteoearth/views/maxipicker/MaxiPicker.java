/*
 * Marker view pinned to a geographic point on the globe, showing the point's coordinates or a
 * location name and a triangle pointing at the spot. A controller calls updatePosition each frame
 * to project the point to the screen, clamp it inside the visible area, choose whether the marker
 * hangs above or below, and fade it by depth. Dragging moves the view and sets pendingGeoUpdate;
 * the next updatePosition turns the new screen position back into coordinates. needsRefresh is set
 * whenever the point or visibility changes and is left for subclasses to clear in refreshData. A
 * button starts an external app for the current location.
 */
package com.evveza.meteoearth.views.maxipicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.intent.AppLauncher;
import com.evveza.meteoearthbase.EarthController;
import com.evveza.meteoearthbase.utils.Display;
import com.evveza.meteoearthbase.utils.FloatRef;
import com.mg.framework.talnelio.model.Location;
import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;

import java.util.Locale;

public abstract class MaxiPicker extends RelativeLayout {
	/**
	 * Named location, set only by pinToLocation; when present its serialized form is handed to the
	 * external app.
	 */
	protected Location location;
	private boolean pinned = false;
	private float touchOffsetX = 0;
	private float touchOffsetY = 0;
	private boolean dragging = false;
	private boolean pendingGeoUpdate = false;
	private boolean ignoreNextMove = false;
	/**
	 * Raised here when the point changes or the marker reappears; subclasses read and clear it in
	 * refreshData.
	 */
	protected boolean needsRefresh = false;

	protected boolean draggable = true;

	protected float longitude = 0;
	protected float latitude = 0;

	private Paint fillPaint = new Paint();
	private Path upTrianglePath = new Path();
	private Path downTrianglePath = new Path();
	private TextView titleText;
	private float trianglePadding = 0;
	/**
	 * Distance between the true projected point and the clamped position; onDraw shifts the
	 * triangle by it so the apex still points at the real spot.
	 */
	private float horizontalOffset = 0;

	private FloatRef longitudeRef = new FloatRef();
	private FloatRef latitudeRef = new FloatRef();
	private FloatRef screenXRef = new FloatRef();
	private FloatRef screenYRef = new FloatRef();
	private FloatRef depthRef = new FloatRef();

	private Context context;

	public MaxiPicker(Context context) {
		super(context);
		this.context = context;
	}

	public MaxiPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MaxiPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Tries three package ids in an order set by screen size: large screens try the third one
	 * first, others use the listed order. The first id with a launch intent that resolves to an
	 * activity is started and the method returns; if none resolves, AppLauncher is asked to open
	 * the first id instead.
	 */
	private void launchTalneLio() throws AndroidRuntimeException {
		boolean isTablet = Display.getScreenLayoutSize(getContext()) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		int[] idx;
		if (isTablet)
			idx = new int[] {2, 0, 1};
		else
			idx = new int[] {0, 1, 2};

		final String[] packages = {"com.mg.android", "com.mg.android.free", "com.mg.weatherprohd"};
		Intent i;
		for (int j = 0; j < packages.length; j++) {
			String p = packages[idx[j]];

			i = MeteoEarthApplication.getInstance().getPackageManager().getLaunchIntentForPackage(p);
			if (i != null) {
				i.putExtra("com.mg.talnelio.widgetvalue", -1);
				if (location != null)
					i.putExtra("com.mg.talnelio.locationvalue", this.location.toXml());
				try {
					if (getContext().getPackageManager().queryIntentActivities(i, 0).size() > 0) {
						// Starting from a context that is not an Activity needs
						// FLAG_ACTIVITY_NEW_TASK, so that case goes through the application with
						// the flag set.
						if (context instanceof Activity) {
							context.startActivity(i);
						} else {
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							MeteoEarthApplication.getInstance().startActivity(i);
						}
						return;
					}
				} catch (ActivityNotFoundException f) {
					continue;
				}
			}
		}

		AppLauncher.openExternalUrl("com.mg.android", context);
	}

	/**
	 * Translates the view so its pivot lands on (x, y), rounded to whole pixels.
	 */
	private void placeAt(float x, float y) {
		float posX = Math.round(x - getPivotX());
		float posY = Math.round(y - getPivotY());
		setTranslationX(posX);
		setTranslationY(posY);
	}

	void updateTitle() {
		titleText.setText(formatCoordinates(latitude, longitude));
	}

	public boolean isPinned() {
		return pinned;
	}

	public void pinToCoordinates(EarthViewState mapViewProperties, EarthController earthController, float longitude, float latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
		updateTitle();
		pinned = true;
		needsRefresh = true;
	}

	/**
	 * Keeps the source picker's named location only while it is within 0.01 degrees of that
	 * location on both axes; otherwise only the raw coordinates are copied.
	 */
	public void pinFromPicker(EarthViewState mapViewProperties, EarthController earthController, MaxiPicker picker) {
		if (picker.location != null && Math.abs(picker.longitude - picker.location.getLongitude()) < 0.01f && Math.abs(picker.latitude - picker.location.getLatitude()) < 0.01f)
			pinToLocation(mapViewProperties, earthController, picker.location);
		else
			pinToCoordinates(mapViewProperties, earthController, picker.longitude, picker.latitude);
		// Unpins the source and updates it at once, which hides it because an unpinned marker
		// becomes INVISIBLE.
		picker.remove();
		picker.updatePosition(mapViewProperties, earthController);
	}

	public void pinToLocation(EarthViewState mapViewProperties, EarthController earthController, Location location) {
		this.location = location;
		longitude = (float) location.getLongitude();
		latitude = (float) location.getLatitude();
		titleText.setText(location.getName());
		pinned = true;
		needsRefresh = true;
	}

	/**
	 * Synchronized on the picker, the same lock MaxiPickerClimate's refreshData takes, so position
	 * and data updates do not interleave.
	 */
	synchronized public void updatePosition(EarthViewState mapViewProperties, EarthController earthController) {
		int newVis = pinned ? VISIBLE : INVISIBLE;
		boolean visDiff = getVisibility() != newVis;
		setVisibility(newVis);
		if (getVisibility() != VISIBLE)
			return;
		// A marker that has just reappeared needs its data reloaded.
		needsRefresh |= visDiff;
		if (pendingGeoUpdate) {
			boolean b = false;
			pendingGeoUpdate = false;
			// Converts the pivot's screen point to coordinates; if the call returns false the old
			// coordinates are kept.
			b = earthController.ScreenToGeoCoords(getTranslationX() + getPivotX(), getTranslationY() + getPivotY(), longitudeRef, latitudeRef);
			if (b) {
				longitude = longitudeRef.getValue();
				latitude = latitudeRef.getValue();
				updateTitle();
				needsRefresh = true;
			}
		}
		earthController.GeoToScreenCoords(longitude, latitude, screenXRef, screenYRef, depthRef);
		float tx = screenXRef.getValue();
		float ty = screenYRef.getValue();
		// While dragging the marker follows the finger unclamped; otherwise x stays within half
		// the width of either edge and y between the top and bottom borders.
		if (!dragging) {
			tx = Math.min(Math.max(tx, getPivotX()), mapViewProperties.resolutionX - getPivotX());
			ty = Math.min(Math.max(ty, mapViewProperties.topBorderHeight), mapViewProperties.resolutionY - mapViewProperties.bottomBorderHeight);
		}
		float hOff = screenXRef.getValue() - tx;
		if (horizontalOffset != hOff) {
			horizontalOffset = hOff;
			invalidate();
		}
		float newPivotY;
		// Chooses where the marker hangs: pivot 0 puts it below the point and pivot at full height
		// puts it above. E.g. resolutionY 1000, height 300, bottom border 50 and padding 20 give
		// 670, so ty 600 hangs below and ty 700 above.
		if (ty < mapViewProperties.resolutionY - getHeight() - mapViewProperties.bottomBorderHeight + trianglePadding)
			newPivotY = 0;
		else
			newPivotY = getHeight();
		if (newPivotY != getPivotY()) {
			setPivotY(newPivotY);
			invalidate();
		}
		placeAt(tx, ty);
		// Fades by depth times 10, clamped to 0..1: depth 0.05 gives alpha 0.5, depth 0.1 or more
		// is opaque and depth 0 or less is fully transparent.
		setAlpha(Math.max(Math.min(1.0f, depthRef.getValue() * 10.0f), 0.0f));
	}

	public abstract void refreshData(EarthViewState mapViewProperties, EarthController earthController);

	/**
	 * Takes the absolute value and a hemisphere letter, e.g. -33.87 becomes "S 33.9"; the default
	 * locale picks the decimal separator.
	 */
	String formatLatitude(double latitude) {
		String dir = "N";
		if (latitude < 0) {
			latitude = Math.abs(latitude);
			dir = "S";
		}
		return String.format(Locale.getDefault(), "%s %2.1f", dir, latitude);
	}

	String formatLongitude(double longitude) {
		String dir = "E";
		if (longitude < 0) {
			longitude = Math.abs(longitude);
			dir = "W";
		}
		return String.format(Locale.getDefault(), "%s %2.1f", dir, longitude);
	}

	String formatCoordinates(double latitude, double longitude) {
		return String.format("%s / %s", formatLatitude(latitude), formatLongitude(longitude));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		titleText = (TextView) findViewById(R.id.titleTextView);
		ImageButton talnelioButton = (ImageButton) findViewById(R.id.talnelioImageButton);
		if (talnelioButton != null)
			talnelioButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						launchTalneLio();
					} catch (AndroidRuntimeException e) {
						Log.e("MaxiPicker", e.getClass().getSimpleName(), e);
					}
				}
			});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.translate(horizontalOffset, 0);
		// A pivot at the bottom means the marker sits above the point, so the lower triangle is
		// drawn; the canvas is shifted back afterwards so later drawing is not offset.
		canvas.drawPath(getPivotY() > 0 ? downTrianglePath : upTrianglePath, fillPaint);
		canvas.translate(-horizontalOffset, 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// move pivotX to the center
		setPivotX(getWidth() * 0.5f);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0xC0000000);
		// rebuild paths
		trianglePadding = com.evveza.meteoearthbase.utils.Display.getPixels(getContext(), 20);
		float triangleWidth = com.evveza.meteoearthbase.utils.Display.getPixels(getContext(), 80);
		float triangleStartX = (getWidth() - triangleWidth) * 0.5f;
		float downTriangleStartY = getHeight() - trianglePadding;
		upTrianglePath.rewind();
		upTrianglePath.moveTo(triangleStartX, trianglePadding);
		upTrianglePath.lineTo(triangleStartX + triangleWidth, trianglePadding);
		upTrianglePath.lineTo(triangleStartX + triangleWidth * 0.5f, 0);
		downTrianglePath.rewind();
		downTrianglePath.moveTo(triangleStartX, downTriangleStartY);
		downTrianglePath.lineTo(triangleStartX + triangleWidth, downTriangleStartY);
		downTrianglePath.lineTo(triangleStartX + triangleWidth * 0.5f, downTriangleStartY + trianglePadding);
		// enable onDraw for this layout so the triangle gets drawn
		setWillNotDraw(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!draggable) {
			return super.onTouchEvent(event);
		}

		boolean handled = true;
		final int maskedAction = event.getActionMasked();
		// Event coordinates are local to the view; subtracting the grab offset and adding the
		// current translation gives the pivot's new parent position. E.g. grab at (50, 20) with
		// pivot (100, 0) gives offset (-50, 20); moving to (60, 30) at translation (200, 400)
		// places the pivot at (310, 410), ten pixels further on each axis.
		if (dragging && maskedAction == MotionEvent.ACTION_MOVE) {
			float x = event.getX();
			float y = event.getY();
			x -= touchOffsetX;
			y -= touchOffsetY;
			placeAt(x + getTranslationX(), y + getTranslationY());
			if (ignoreNextMove) {
				ignoreNextMove = false;
			} else
				pendingGeoUpdate = true;
		} else if (getAlpha() > 0 && (maskedAction == MotionEvent.ACTION_DOWN || maskedAction == MotionEvent.ACTION_POINTER_DOWN)) {
			touchOffsetX = event.getX() - getPivotX();
			touchOffsetY = event.getY() - getPivotY();
			dragging = true;
		} else if (dragging && (maskedAction == MotionEvent.ACTION_UP || maskedAction == MotionEvent.ACTION_POINTER_UP)) {
			dragging = false;
		} else {
			handled = super.onTouchEvent(event);
		}

		return handled;
	}

	/**
	 * Only clears the flag; the marker hides on the next updatePosition.
	 */
	public void remove() {
		pinned = false;
	}


}
