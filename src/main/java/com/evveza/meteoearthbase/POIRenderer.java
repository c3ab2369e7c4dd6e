/*
 * Packs POI images and names into a 1024x1024 texture atlas on a worker thread, then passes the
 * pixels and per-POI quad data to EarthController. setPOIs and invalidate only raise a flag. The
 * next update call consumes it, bumps a version number and starts the worker. The worker and
 * update share the atlas fields through an AtomicInteger fence, where 0 means free and 1 means
 * held. A later update takes the fence, carries each surviving POI's alpha over by id, and
 * uploads.
 */
package com.evveza.meteoearthbase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import com.evveza.meteoearthbase.utils.Display;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class POIRenderer {
	/**
	 * One quad in the atlas. x is the left edge, y is the bottom edge, and the pivot is measured
	 * in pixels within the quad.
	 */
	private static class POIAtlasTile {
		public float longitude;
		public float latitude;
		public boolean isVisible;
		public boolean occludesOthers;
		public float x;
		public float y;
		public float width;
		public float height;
		public float pivotX;
		public float pivotY;
	}

	private Context context;
	private EarthController earthCtrl;
	/**
	 * poisToUpdate is the requested list, pois holds the POIs that fit in tile order, and poisOld
	 * is the last uploaded list, used to carry alphas over.
	 */
	private ArrayList<POI> poisToUpdate;
	private ArrayList<POI> poisOld;
	private ArrayList<POI> pois;
	private ArrayList<POIAtlasTile> poiTiles;
	/**
	 * Maps a POI to its tile index. Because equality is by id, any POI object with the same id
	 * finds the same entry.
	 */
	private HashMap<POI, Integer> poiTileIndexMapping;
	/**
	 * Each atlas request increments this, so a waiting worker whose version is no longer current
	 * gives up.
	 */
	private int updateVersionCount = 0;
	private boolean recreatePOIAtlas = false;
	boolean poisAreReadyToDraw = false;
	private int[] poiPixels;
	private int textureWidth;
	private Paint poiAlpha;
	final int fixedFontSize;

	/**
	 * Taken with compareAndSet(0, 1) and released with decrementAndGet by both the worker and
	 * update.
	 */
	private AtomicInteger fence;

	public POIRenderer(Context context, EarthController earthCtrl) {
		this.context = context;
		this.earthCtrl = earthCtrl;
		this.poisToUpdate = new ArrayList<POI>();
		this.poiTileIndexMapping = new HashMap<POI, Integer>();

		this.pois = new ArrayList<POI>();
		this.poisOld = new ArrayList<POI>();

		this.poiAlpha = new Paint();
		this.poiAlpha.setColor(0xFFFFFFFF);

		this.fixedFontSize = Display.getPixels(context, 15);

		this.fence = new AtomicInteger(0);
	}

	/**
	 * Runs two shelf-packing passes: images first, then names, so a POI with both gets two tiles.
	 * The later put leaves its name tile as the mapped index. With a 15 px font, the image-to-name
	 * gap is 3 + 7.5 = 10.5 and a name line is 15 + 10.5 = 25.5.
	 */
	private void renderPOIAtlas(Canvas canvas, final List<POI> poisToRender) {
		// Render POIs to bitmap
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextSize(fixedFontSize);
		textPaint.setShadowLayer(2, 1, 1, 0xFF000000);

		this.poiTiles = new ArrayList<POIAtlasTile>(poisToRender.size());
		this.poiTileIndexMapping = new HashMap<POI, Integer>(poisToRender.size());
		this.pois = new ArrayList<POI>(poisToRender.size());

		canvas.drawColor(Color.TRANSPARENT);

		float textPadding = 3f;
		float separateImagesAndNamesSpacing = textPadding + textPaint.getTextSize() * 0.5f;
		float separatePOINamesSpacing = textPaint.getTextSize() + separateImagesAndNamesSpacing;
		float pivotXForName = textPaint.measureText("\u2022") * 0.5f;
		float pivotYForName = textPaint.getTextSize() * 0.5f;
		textPaint.setAlpha(0xFF);

		int poisCount = poisToRender.size();

		float atlasX = 0;
		float atlasY = 0;
		float currentLineHeight = 0.0f;
		for (int i = 0; i < poisCount; i++) {
			POI poi = poisToRender.get(i);
			if (poi.img != null) {
				float width = poi.img.getWidth();
				float height = poi.img.getHeight();

				// Wraps to a new row when the image would pass the right edge. Example: at x 1000
				// with a width of 32 on a 1024 canvas, x resets to 0 and y drops by the tallest
				// image in the row.
				if (atlasX + width > canvas.getWidth()) {
					atlasX = 0;
					atlasY += currentLineHeight;
					currentLineHeight = 0.0f;
				}

				// Once an image no longer fits vertically, the rest of the images are dropped, but
				// the name pass still runs.
				if (atlasY + height > canvas.getHeight()) {
					break;
				}

				currentLineHeight = Math.max(currentLineHeight, height);

				POIAtlasTile tile = new POIAtlasTile();
				tile.occludesOthers = poi.occludesOthers;
				tile.isVisible = poi.isVisible;
				tile.longitude = poi.longitude;
				tile.latitude = poi.latitude;
				tile.x = atlasX;
				tile.y = atlasY + height;
				tile.width = width;
				tile.height = height;
				tile.pivotX = (poi.autoPivot ? 0.5f * width : poi.pivotX);
				tile.pivotY = (poi.autoPivot ? 0.5f * height : poi.pivotY);
				this.poiTileIndexMapping.put(poi, poiTiles.size());
				this.pois.add(poi);
				poiTiles.add(tile);

				canvas.drawBitmap(poi.img, atlasX, atlasY, null);
				atlasX += width;
			}
		}

		// Names continue from the current x, one name line below the top of the last image row.
		atlasY += separatePOINamesSpacing;
		for (int i = 0; i < poisCount; i++) {
			POI poi = poisToRender.get(i);
			if (poi.name != null) {
				float width = textPaint.measureText(poi.name) + textPadding;
				if (atlasX + width > canvas.getWidth()) {
					atlasX = 0;
					// The first wrap clears the tallest remaining image row. After that,
					// currentLineHeight is 0, so each wrap advances one name line.
					atlasY += Math.max(currentLineHeight, separatePOINamesSpacing);
					currentLineHeight = 0.0f;
				}

				// Only the bottom edge is tested, because tile.y for a name is atlasY.
				if (atlasY > canvas.getHeight()) {
					break;
				}

				POIAtlasTile tile = new POIAtlasTile();
				tile.occludesOthers = poi.occludesOthers;
				tile.isVisible = poi.isVisible;
				tile.longitude = poi.longitude;
				tile.latitude = poi.latitude;
				tile.x = atlasX;
				tile.y = atlasY;
				tile.width = width;
				tile.height = separatePOINamesSpacing;
				tile.pivotX = (poi.autoPivot ? pivotXForName : poi.pivotX);
				tile.pivotY = (poi.autoPivot ? pivotYForName : poi.pivotY);
				this.poiTileIndexMapping.put(poi, poiTiles.size());
				this.pois.add(poi);
				poiTiles.add(tile);

				// Puts the text baseline 10.5 px above the tile's bottom edge at the 15 px size.
				canvas.drawText(poi.name, atlasX, atlasY - separateImagesAndNamesSpacing, textPaint);
				atlasX += width;
			}
		}
	}

	/**
	 * Returns null until a worker has finished building the atlas for the current list.
	 */
	public POI getPOI(int idx) {
		if (!poisAreReadyToDraw || idx < 0 || idx >= pois.size()) {
			return null;
		}

		return pois.get(idx);
	}

	/**
	 * Returns -1 while no atlas is ready or when the POI did not fit.
	 */
	public int getPOIIndex(POI p) {
		if (!poisAreReadyToDraw) {
			return -1;
		}

		Integer r = poiTileIndexMapping.get(p);
		return (r == null ? -1 : r);
	}

	public void invalidate() {
		this.recreatePOIAtlas = true;
	}

	/**
	 * Hides the old atlas at once. The list is read when the next update starts a worker.
	 */
	public void setPOIs(ArrayList<POI> pois) {
		this.poisAreReadyToDraw = false;
		this.poisToUpdate = pois;
		this.recreatePOIAtlas = true;
	}

	/**
	 * update must not run after this, because it calls earthCtrl once an atlas is ready.
	 */
	public void shutdown() {
		context = null;
		earthCtrl = null;
	}

	/**
	 * Called per frame. It starts at most one worker per pending request and uploads a finished
	 * atlas when the fence is free.
	 */
	public void update(float deltaTime) {
		if (this.recreatePOIAtlas) {
			// Captures the list and version now, so a later setPOIs does not change what this
			// worker renders.
			final ArrayList<POI> poisToUpdateNow = this.poisToUpdate;
			this.recreatePOIAtlas = false;
			this.updateVersionCount++;
			final int currentUpdateVersionCount = this.updateVersionCount;

			final Runnable textureRunnable = new Runnable() {
				@Override
				public void run() {
					// Polls every 100 ms for the fence. It leaves without rendering if a newer
					// request exists or the thread is interrupted.
					while (!POIRenderer.this.fence.compareAndSet(0, 1)) {
						if (currentUpdateVersionCount != POIRenderer.this.updateVersionCount) {
							return;
						}

						try {
							Thread.sleep(100);
						} catch (InterruptedException ex) {
							return;
						}
					}

					textureWidth = 1024;

					Bitmap bmp = Bitmap.createBitmap(textureWidth, textureWidth,
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bmp);

					renderPOIAtlas(canvas, poisToUpdateNow);

					// Convert pixel format (swap red and blue channels)
					int numIntsOnBitmap = textureWidth * textureWidth;
					poiPixels = new int[numIntsOnBitmap];
					bmp.getPixels(poiPixels, 0, textureWidth, 0, 0, textureWidth, textureWidth);
					bmp.recycle();
					for (int i = 0; i < numIntsOnBitmap; i++) {
						int color = poiPixels[i];
						// Swaps the red and blue bytes, keeping green and alpha. For example,
						// 0xFF112233 becomes 0xFF332211.
						color = ((((color >>> 16) & 0xFF) << 0) | (((color >>> 8) & 0xFF) << 8)
								| (((color >>> 0) & 0xFF) << 16) | (((color >>> 24) & 0xFF) << 24));
						poiPixels[i] = color;
					}

					// Set while the fence is still held, so update cannot see the flag without the
					// finished pixels.
					poisAreReadyToDraw = true;
					POIRenderer.this.fence.decrementAndGet();
				}
			};

			// Execute runnable in its own thread
			new Thread(textureRunnable).start();
		}

		// Never blocks: if the worker holds the fence, the upload waits for a later frame.
		if (poisAreReadyToDraw && this.fence.compareAndSet(0, 1)) {
			// When uploads are not allowed, poiPixels is kept, so the same atlas is retried on a
			// later frame.
			if (poiPixels != null && earthCtrl.AllowPOITextureUpdate()) {
				// Update the dynamic texture
				int numOldPois = poisOld.size();
				// Reads the alphas by old index and keys them by id, so a POI that remains keeps
				// its fade state. New POIs start at 0.
				HashMap<Long, Float> oldPOIAlphas = new HashMap<Long, Float>(numOldPois);
				for (int i = 0; i < numOldPois; i++) {
					POI poi = poisOld.get(i);
					float alpha = earthCtrl.GetPOIAlpha(i);
					oldPOIAlphas.put(poi.id, alpha);
				}

				earthCtrl.UpdatePOITexture(poiPixels, textureWidth, textureWidth);
				// Dropping the pixels limits each atlas to one upload.
				poiPixels = null;

				// Update the dynamic quads
				int numPois = poiTiles.size();
				earthCtrl.SetNumPOIs(numPois);
				for (int i = 0; i < numPois; i++) {
					POIAtlasTile tile = poiTiles.get(i);
					POI poi = pois.get(i);
					float alpha = 0.0f;
					if (oldPOIAlphas.containsKey(poi.id)) {
						alpha = oldPOIAlphas.get(poi.id);
					}

					earthCtrl.UpdatePOIEx(i, tile.longitude, tile.latitude, tile.isVisible, tile.x,
							tile.y, tile.width, tile.height, tile.pivotX, tile.pivotY,
							tile.occludesOthers, alpha);
				}

				// Keeps this list so the next upload can look up these alphas.
				poisOld = pois;
			}

			this.fence.decrementAndGet();
		}
	}
}
