/*
 * Draws city dots and name labels from a city layer onto the map, together with a current location
 * and a GPS position, and reports taps on them to an observer. The constructor starts a background
 * thread that parses a raw resource into mEntries, then posts a list update and redraw to the UI
 * thread. On each draw, updateEntryList drops cities that left the view or the zoom level and
 * refills displayEntries through the quadtree callback entryInBounds. showEntry stores each
 * label's screen box in rectangles, where later labels check it to avoid overlap and onTouchEvent
 * checks it to find a tapped city.
 */
package org.osmdroid.views.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.evveza.mapengine.R;

import java.io.InputStream;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.util.CityEntry;
import org.osmdroid.tileprovider.util.CityLayerList;
import org.osmdroid.tileprovider.util.CityLayerParser;
import org.osmdroid.tileprovider.util.Quadtree;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

public class CitiesOverlay extends Overlay implements Quadtree.IQuadQuery {
	/**
	 * Callback set through setObserver: selectedObject gets the tapped city or current location,
	 * and getImage can supply an icon drawn above an entry whose data is a String.
	 */
	public interface ICityOverlay {
		void selectedObject(CityEntry entry);

		Bitmap getImage(CityEntry entry);
	}

	/**
	 * Values in density-independent units; the constructor scales the first and fourth into
	 * pixels, while drawLocation uses DPI_DOWN_DISTANCE and POINT_DISTANCE unscaled as text
	 * offsets.
	 */
	public final static int DPI_ICON_SIZE = 48;
	static final int DPI_ICON_OFFSET = 4;
	static final int DPI_DOWN_DISTANCE = 30;
	static final int POINT_DISTANCE = 10;
	/**
	 * Position of the last ACTION_DOWN; an ACTION_UP counts as a tap only when the sum of its x
	 * and y offsets from here is under 30 pixels.
	 */
	private float lastX, lastY;
	private Paint circleYellowPaint;
	private Paint circleRedPaint;
	private Paint circleBluePaint;
	private Paint circleWhitePaint;
	private Paint circleWhiteOutLine;
	private Paint circleBlackShadow;
	private Paint textPaint;
	private Paint debugPaint;
	private BoundingBoxE6 mBoundingBox;
	private ICityOverlay observer;
	private CityEntry currentLocation;
	private CityEntry currentGpsLocation;
	private MapView mapView;
	private Bitmap locationOverlay;
	/**
	 * Written by the loader thread and read on the UI thread; it stays null until parsing ends,
	 * and updateEntryList skips the query while it is null.
	 */
	private volatile CityLayerList mEntries;
	/**
	 * Shared scratch point overwritten by every projection call; drawLocation reads it, so it must
	 * run right after showEntry or drawCircle has projected the same entry.
	 */
	private final Point mMapDraw = new Point();
	private int iconSize;
	private int iconOffset;
	private int pointDistance;
	private final int MAX_DISPLAY_ENTRTIES = 10;
	/**
	 * Label hit boxes by display position; slot i belongs to the i-th entry drawn from
	 * displayEntries, which is the same order checkForObject walks.
	 */
	private Rect[] rectangles = new Rect[MAX_DISPLAY_ENTRTIES];
	private Rect bounds = new Rect();
	/**
	 * Bitmap source area; drawLocation sets right and bottom to each icon's size before drawing.
	 */
	private Rect source = new Rect(0, 0, 255, 255);
	private Rect screenBounds = new Rect();
	/**
	 * Dot radius per level band, multiplied by density in the constructor: at density 2 these
	 * become 8, 8 and 5 pixels.
	 */
	private float citySize[] = { 4, 4, 2.5f };
	public static final String TAG = "CitiesOverlay";
	/**
	 * Label box of the current location; collapsed to zero width when there is none, so
	 * Rect.intersects against it fails.
	 */
	private Rect currentLocationRect = new Rect();
	private Rect drawLocationRect = new Rect();
	private int lastLevel = -1;
	/**
	 * Cities currently shown, keyed by entry id; entryInBounds never grows it past
	 * MAX_DISPLAY_ENTRTIES.
	 */
	private SparseArray<CityEntry> displayEntries = new SparseArray<CityEntry>();

	public CitiesOverlay(Context context, MapView map) {
		this(context, map, new DefaultResourceProxyImpl(context), 0);
	}

	public CitiesOverlay(final Context ctx, MapView map, ResourceProxy pProxy, final int rawFileRef) {
		super(pProxy);
		mapView = map;
		circleYellowPaint = new Paint();
		circleYellowPaint.setColor(0xfffddc01);
		circleYellowPaint.setStyle(Paint.Style.FILL);
		circleRedPaint = new Paint();
		circleRedPaint.setColor(0xffff4301);
		circleRedPaint.setStyle(Paint.Style.FILL);
		circleBluePaint = new Paint();
		circleBluePaint.setColor(0xff2c73cd);
		circleBluePaint.setStyle(Paint.Style.FILL);
		circleWhitePaint = new Paint();
		circleWhitePaint.setColor(0xffffffff);
		circleWhitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		circleWhitePaint.setStrokeWidth(1);
		if (Build.VERSION.SDK_INT >= 11)
			circleWhitePaint.setAntiAlias(true);
		circleWhiteOutLine = new Paint();
		circleWhiteOutLine.setColor(Color.WHITE);
		circleWhiteOutLine.setStyle(Paint.Style.STROKE);
		circleWhiteOutLine.setStrokeWidth(1);
		if (Build.VERSION.SDK_INT >= 11)
			circleWhiteOutLine.setAntiAlias(true);
		circleBlackShadow = new Paint();
		circleBlackShadow.setColor(0xaa000000);
		circleBlackShadow.setStyle(Paint.Style.FILL);
		if (Build.VERSION.SDK_INT >= 11)
			circleBlackShadow.setAntiAlias(true);
		textPaint = new Paint();
		textPaint.setColor(0xffffffff);
		textPaint.setTextSize(ctx.getResources().getDimension(R.dimen.city_textsize));
		textPaint.setShadowLayer(2, 2, 2, Color.BLACK);
		debugPaint = new Paint();
		debugPaint.setColor(Color.RED);
		debugPaint.setStyle(Paint.Style.STROKE);
		final DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
		// At density 1.5 this gives an icon size of 72, an icon offset of 6 and a point distance
		// of 15 pixels.
		iconSize = (int) (DPI_ICON_SIZE * displayMetrics.density);
		iconOffset = (int) (DPI_ICON_OFFSET * displayMetrics.density);
		pointDistance = (int) (POINT_DISTANCE * displayMetrics.density);
		for (int ii = 0; ii < citySize.length; ii++) {
			citySize[ii] *= displayMetrics.density;
		}
		for (int ii = 0; ii < MAX_DISPLAY_ENTRTIES; ii++) {
			rectangles[ii] = new Rect();
		}
		// the city layer is parsed off the UI thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A missing resource is only logged; mEntries then stays null and no cities
					// are ever queried.
					loadStream(ctx.getResources().openRawResource(rawFileRef));
				} catch (Resources.NotFoundException e) {
					Log.e(TAG, "missing resource");
				}
			}
		}).start();
	}

	/**
	 * A non-null locationOverlay changes the draw order so cities are drawn under the location
	 * bitmap, and overlapping labels get no dot; sizeModification is added to the text size in
	 * pixels.
	 */
	public CitiesOverlay(final Context ctx, MapView map, ResourceProxy pProxy, final int rawFileRef, Bitmap locationOverlay, int sizeModification) {
		this(ctx, map, pProxy, rawFileRef);
		this.locationOverlay = locationOverlay;
		textPaint.setTextSize(textPaint.getTextSize() + sizeModification);
	}

	/**
	 * Level 1 or lower (including negatives) picks sizes[0], level 2 picks sizes[1], and any
	 * higher level picks sizes[2].
	 */
	private static float circleSize(float sizes[], int level) {
		if (level <= 1)
			return sizes[0];
		else if (level == 2)
			return sizes[1];
		else
			return sizes[2];
	}

	/**
	 * Removes entries that are off the given level or outside the box; after each removal it takes
	 * a fresh iterator, and a ConcurrentModificationException is logged and ends the pass.
	 */
	static void clearBounds(HashMap<Integer, CityEntry> entries, BoundingBoxE6 bounds, int level) {
		try {
			Iterator<CityEntry> iter = entries.values().iterator();
			while (iter.hasNext()) {
				Object obj = (Object) iter.next();
				if (obj instanceof CityEntry) {
					CityEntry entry = (CityEntry) obj;
					if (!entry.displayOnLevel(level) || !bounds.contains(entry.latitudeE6, entry.longitudeE6)) {
						entries.remove(entry.id);
						iter = entries.values().iterator();
					}
				}
			}
		} catch (ConcurrentModificationException e) {
			Log.e(TAG, "ConcurrentModificationException " + e.getMessage());
		}
	}

	/**
	 * Same pruning for the sparse list; removal is by entry.id, which matches the keys
	 * entryInBounds uses, and ii is reset after a removal because later entries shift down.
	 */
	static void clearBoundsSparse(SparseArray<CityEntry> entries, BoundingBoxE6 bounds, int level) {
		for (int ii = 0; ii < entries.size(); ii++) {
			CityEntry entry = entries.get(entries.keyAt(ii));
			if (entry instanceof CityEntry) {
				if (!entry.displayOnLevel(level) || !bounds.contains(entry.latitudeE6, entry.longitudeE6)) {
					entries.remove(entry.id);
					ii = 0;
				}
			}
		}
	}

	/**
	 * The icon sits up and left of the projected point: with the point at (100,200), icon size 72
	 * and offset 6, the target box is left 34, top 134, right 112, bottom 212.
	 */
	private void drawLocation(Canvas canvas, CityEntry entry, Rect valueRect) {
		if (entry.data instanceof String) {
			Bitmap loadImage = null;
			if (observer != null)
				loadImage = observer.getImage(entry);
			if (loadImage != null) {
				drawLocationRect.left = mMapDraw.x - iconSize + iconOffset;
				drawLocationRect.top = mMapDraw.y - iconSize + iconOffset;
				drawLocationRect.right = drawLocationRect.left + iconSize + iconOffset;
				drawLocationRect.bottom = drawLocationRect.top + iconSize + iconOffset;
				source.right = loadImage.getWidth();
				source.bottom = loadImage.getHeight();
				canvas.drawBitmap(loadImage, source, drawLocationRect, null);
			}
			// The label is drawn at fixed pixel offsets from the point, 10 left and 30 below.
			canvas.drawText((String) entry.data, mMapDraw.x - POINT_DISTANCE, mMapDraw.y + DPI_DOWN_DISTANCE, textPaint);
		}
	}

	/**
	 * Runs on the loader thread.
	 */
	private void loadStream(InputStream inputStream) {
		try {
			mEntries = new CityLayerParser().parse(inputStream);
			// Once parsing is done the list update and redraw are posted to the UI thread, which
			// owns displayEntries and bounds.
			mapView.post(new Runnable() {
				@Override
				public void run() {
					MapView.Projection proj = mapView.getProjection();
					updateEntryList(mapView.getBoundingBox(), proj.getZoomLevel());
					mapView.invalidate();
				}
			});
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, "missing resource");
		}
	}

	/**
	 * Tests slots 0 through ii inclusive; showEntry passes index-1, so for the first label the
	 * loop does not run and the result is false.
	 */
	private boolean matchBounds(int ii, Rect test) {
		for (int jj = 0; jj <= ii; jj++) {
			if (Rect.intersects(rectangles[jj], test)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Projects the entry and builds its label box, then draws either a full labelled marker or, if
	 * the box overlaps an earlier label or the current location, at most a bare dot. Returns
	 * index+1 for any non-null entry, even past the last slot, where nothing is drawn.
	 */
	private int showEntry(Canvas canvas, MapView.Projection proj, int index, CityEntry entry) {
		if (entry != null) {
			proj.toMapPixelsYAware(entry, mMapDraw);
			if (index < rectangles.length) {
				String text = entry.name;
				textPaint.getTextBounds(entry.name, 0, entry.name.length(), rectangles[index]);
				// getTextBounds returns a box relative to the baseline with a negative top, so
				// subtracting top moves the box top to the point's y; the next lines widen it by
				// pointDistance on the left, top and right.
				rectangles[index].offset(mMapDraw.x, mMapDraw.y - rectangles[index].top);
				rectangles[index].right += pointDistance + 2;
				rectangles[index].top -= pointDistance;
				rectangles[index].left -= pointDistance;
				if (matchBounds(index - 1, rectangles[index]) || Rect.intersects(currentLocationRect, rectangles[index])) {
					if (locationOverlay == null) {
						Paint paint = entry.level >= 4 ? circleWhitePaint : circleYellowPaint;
						// Collapsing the box to zero width keeps a hidden label from being tapped
						// or from blocking later labels.
						rectangles[index].right = rectangles[index].left;
						float size = circleSize(citySize, entry.level);
						canvas.drawCircle(mMapDraw.x + 2, mMapDraw.y + 2, size, circleBlackShadow);
						canvas.drawCircle(mMapDraw.x, mMapDraw.y, size, paint);
					}
				} else {
					// Level 4 and above uses white dots, lower levels yellow, and only yellow dots
					// get the white outline below.
					Paint circlePaint = entry.level >= 4 ? circleWhitePaint : circleYellowPaint;
					float circleSize = circleSize(citySize, entry.level);
					canvas.drawCircle(mMapDraw.x + 2, mMapDraw.y + 2, circleSize, circleBlackShadow);
					canvas.drawCircle(mMapDraw.x, mMapDraw.y, circleSize, circlePaint);
					if (circlePaint != circleWhitePaint)
						canvas.drawCircle(mMapDraw.x, mMapDraw.y, circleSize(citySize, entry.level), circleWhiteOutLine);
					canvas.drawText(text, mMapDraw.x + pointDistance, mMapDraw.y, textPaint);
					// The city that is also the current location gets no observer icon here.
					if (currentLocation == null || currentLocation.id != entry.id) {
						drawLocation(canvas, entry, rectangles[index]);
					}
				}
			}
			index++;
		}
		return index;
	}

	/**
	 * First box containing the point wins; returns true on a hit even when no observer is set.
	 * Positions beyond the ten slots are never checked.
	 */
	boolean checkForObject(SparseArray<CityEntry> entries, int x, int y) {
		for (int ii = 0; ii < entries.size(); ii++) {
			CityEntry entry = entries.get(entries.keyAt(ii));
			if (ii < MAX_DISPLAY_ENTRTIES && rectangles[ii].contains(x, y)) {
				if (observer != null)
					observer.selectedObject(entry);
				return true;
			}
		}
		return false;
	}

	/**
	 * Same hit test over a map's value order, counting each value's position as its slot.
	 */
	boolean checkForObject(HashMap<Integer, CityEntry> entries, int x, int y) {
		int index = 0;
		Iterator<CityEntry> iter = entries.values().iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof CityEntry) {
				CityEntry entry = (CityEntry) obj;
				if (index < MAX_DISPLAY_ENTRTIES && rectangles[index].contains(x, y)) {
					if (observer != null)
						observer.selectedObject(entry);
					return true;
				}
			}
			index++;
		}
		return false;
	}

	boolean displayEntryExist(CityEntry entry) {
		return displayEntries.get(entry.id) != null;
	}

	/**
	 * Skips the shadow pass, frames during a pinch whose scale is not 1, and a disabled overlay.
	 */
	@Override
	protected void draw(Canvas canvas, MapView view, boolean shadow) {
		if (shadow)
			return;
		if (mapView.mMultiTouchScale != 1.0)
			return;
		if (!isEnabled())
			return;
		final MapView.Projection projection = mapView.getProjection();
		// mBoundingBox is passed back in so the call can reuse it.
		mBoundingBox = view.getBoundingBox(view.getMapFactor(), view.getWidth(), view.getHeight(), screenBounds, mBoundingBox);
		updateEntryList(mBoundingBox, projection.getZoomLevel());
		if (canvas != null) {
			// With a location bitmap, cities are drawn first so the bitmap lands on top; without
			// one they are drawn last, after currentLocationRect is set, so labels can avoid the
			// location label.
			if (locationOverlay != null)
				showDisplayEntriesSparse(displayEntries, canvas, projection);
			if (currentGpsLocation != null) {
				projection.toMapPixelsYAware(currentGpsLocation, mMapDraw);
				currentGpsLocation.x = mMapDraw.x;
				currentGpsLocation.y = mMapDraw.y;
				drawCircle(canvas, circleSize(citySize, 1), circleBluePaint, currentGpsLocation, mMapDraw, drawLocationRect);
			}
			if (currentLocation != null) {
				projection.toMapPixelsYAware(currentLocation, mMapDraw);
				currentLocation.x = mMapDraw.x;
				currentLocation.y = mMapDraw.y;
				if (locationOverlay == null)
					drawCircle(canvas, circleSize(citySize, 1), circleRedPaint, currentLocation, mMapDraw, currentLocationRect);
				else
					canvas.drawBitmap(locationOverlay, mMapDraw.x + 2 - locationOverlay.getHeight() / 2, mMapDraw.y + 2 - locationOverlay.getWidth() / 2, null);
			} else
				currentLocationRect.right = currentLocationRect.left;

			if (locationOverlay == null)
				showDisplayEntriesSparse(displayEntries, canvas, projection);
		}
	}// draw

	/**
	 * Draws shadow, filled dot and white outline, computes the label box into valueRect the same
	 * way showEntry does, then draws the name and any observer icon.
	 */
	void drawCircle(Canvas canvas, float size, Paint circlePaint, CityEntry entry, Point mapDraw, Rect valueRect) {
		canvas.drawCircle(mapDraw.x + 2, mapDraw.y + 2, size, circleBlackShadow);
		canvas.drawCircle(mapDraw.x, mapDraw.y, size, circlePaint);
		canvas.drawCircle(mapDraw.x, mapDraw.y, size, circleWhiteOutLine);
		if (entry.name != null)
			textPaint.getTextBounds(entry.name, 0, entry.name.length(), valueRect);
		valueRect.offset(mapDraw.x, mapDraw.y - valueRect.top);
		valueRect.right += pointDistance + 2;
		valueRect.top -= pointDistance;
		valueRect.left -= pointDistance;
		if (entry.name != null)
			canvas.drawText(entry.name, mapDraw.x + pointDistance, mapDraw.y, textPaint);
		drawLocation(canvas, entry, valueRect);

	}

	/**
	 * Quadtree query callback: returns false once ten entries are held; entries not shown at the
	 * current zoom are skipped but still return true, and a repeated id replaces its earlier
	 * value.
	 */
	@Override
	public boolean entryInBounds(Object obj) {
		if (displayEntries.size() >= MAX_DISPLAY_ENTRTIES)
			return false;
		CityEntry entry = (CityEntry) obj;
		if (entry != null && entry.displayOnLevel(mapView.getZoomLevel(false)))
			displayEntries.put(entry.id, entry);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mv) {
		if (e.getAction() == MotionEvent.ACTION_UP) {
			if (Math.abs(e.getX() - lastX) + Math.abs(e.getY() - lastY) < 30) {
				// Touch coordinates are view-relative; adding the screen rectangle's origin turns
				// them into the map pixel space the label boxes use. Displayed cities are checked
				// before the current location.
				Rect screenRect = mv.getScreenRect(screenBounds);
				int x = (int) (screenRect.left + e.getX());
				int y = (int) (screenRect.top + e.getY());
				if (checkForObject(displayEntries, x, y))
					return true;
				if (currentLocation != null && currentLocationRect.contains(x, y)) {
					if (observer != null)
						observer.selectedObject(currentLocation);
					return true;
				}
			}
		} else if (e.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = e.getX();
			lastY = e.getY();
		}
		return false;
	}

	/**
	 * Degrees become integer microdegrees by truncation, e.g. 48.8566 becomes 48856600; draw
	 * projects the point again each frame.
	 */
	public void setGpsLocation(String name, double lat, double lon) {
		currentGpsLocation = new CityEntry();
		currentGpsLocation.latitudeE6 = (int) (lat * 1E6);
		currentGpsLocation.longitudeE6 = (int) (lon * 1E6);
		mapView.getProjection().toMapPixels(currentGpsLocation, mMapDraw);
		currentGpsLocation.x = mMapDraw.x;
		currentGpsLocation.y = mMapDraw.y;
	}

	/**
	 * The id is what showEntry compares to skip the observer icon for the matching city.
	 */
	public void setLocation(String name, int id, double lat, double lon) {
		currentLocation = new CityEntry();
		currentLocation.name = name;
		currentLocation.id = id;
		currentLocation.latitudeE6 = (int) (lat * 1E6);
		currentLocation.longitudeE6 = (int) (lon * 1E6);
		mapView.getProjection().toMapPixels(currentLocation, mMapDraw);
		currentLocation.x = mMapDraw.x;
		currentLocation.y = mMapDraw.y;
	}

	public void setObserver(ICityOverlay observer) {
		this.observer = observer;
	}

	/**
	 * index advances only for non-null entries, so rectangle slots stay packed in draw order.
	 */
	void showDisplayEntriesSparse(SparseArray<CityEntry> entries, Canvas canvas, MapView.Projection proj) {
		int index = 0;
		for (int ii = 0; ii < entries.size(); ii++) {
			Object obj = entries.get(entries.keyAt(ii));
			if (obj != null)
				index = showEntry(canvas, proj, index, (CityEntry) obj);
		}
	}

	void showDisplayEntry(HashMap<Integer, CityEntry> entries, Canvas canvas, MapView.Projection proj) {
		int index = 0;
		Iterator<CityEntry> iter = entries.values().iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			index = showEntry(canvas, proj, index, (CityEntry) obj);
		}
	}

	/**
	 * A lower zoom level than lastLevel clears the list; afterwards the list is pruned, and the
	 * quadtree is queried only while there is room and data has loaded.
	 */
	void updateEntryList(BoundingBoxE6 mBoundingBox, int level) {
		if (level < lastLevel) {
			displayEntries.clear();
			lastLevel = level;
		}
		clearBoundsSparse(displayEntries, mBoundingBox, level);
		if (displayEntries.size() < MAX_DISPLAY_ENTRTIES && mEntries != null) {
			// The query rectangle packs E6 coordinates: left is west longitude, top is south
			// latitude, right is east and bottom is north, so top is numerically below bottom.
			bounds.left = mBoundingBox.getLonWestE6();
			bounds.top = mBoundingBox.getLatSouthE6();
			bounds.right = mBoundingBox.getLonEastE6();
			bounds.bottom = mBoundingBox.getLatNorthE6();
			mEntries.query(bounds, this);
		}
	}// updateEntryList
}
