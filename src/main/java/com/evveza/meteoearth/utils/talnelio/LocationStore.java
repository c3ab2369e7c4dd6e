/*
 * Builds compound weather icons from a seven-digit symbol code by stacking drawable layers. Each
 * digit position selects a layer: a sun or moon, a cloud, precipitation or fog, and a warning.
 * buildSymbol turns the code into a SymbolLayers of resource ids, and composeLayers draws them on
 * one square canvas, sized from the sun drawable's native height. Finished bitmaps go in a
 * 20-entry least-recently-used cache, keyed by code, size, day or night, and moon phase. Ids below
 * 1000000 are passed to the base provider.
 */
package com.evveza.meteoearth.utils.talnelio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.mg.framework.talnelio.model.MoonPhases;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.meteoearth.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocationStore extends SymbolProvider {
	/**
	 * Native pixel height of the sun drawable, or 256 if reading it ran out of memory; every layer
	 * is scaled to this size.
	 */
	private int symbolSize = 0;
	/**
	 * Side of the composed canvas: symbolSize plus toPixels(10), e.g. 256 + 20 = 276.
	 */
	private float canvasSize = 0;

	/**
	 * Access-ordered LinkedHashMap, so get() refreshes an entry and the least recently used one is
	 * evicted first.
	 */
	private Map<String, Bitmap> bitmapCache;

	/**
	 * Decodes in two passes: the first reads only the dimensions, then the real decode is
	 * subsampled so a large drawable never loads at full resolution.
	 */
	private static Bitmap loadScaledBitmap(final Resources res, final int id, final int width, final int height) throws OutOfMemoryError {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, id, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, id, options);
	}

	/**
	 * Uses the smaller of the rounded height and width ratios, so the result stays at least the
	 * requested size; e.g. 512x600 against 256 gives ratios 2 and 2, so 2, and 300x300 rounds 1.17
	 * to 1.
	 */
	private static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight|| width > reqWidth) {
			final int heightRatio = Math.round((float) height/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Digit 0: '1' is the sun, '2' is a moon chosen by phase index 0–7, and any other digit means
	 * no celestial layer (-1).
	 */
	private static int getCelestialResId(final String symbolcode, final Calendar timestamp) {
		switch (symbolcode.charAt(0)) {
		case '1': {
			return R.drawable.compound_sun;
		}
		case '2': {
			if (timestamp != null) {
				switch (getMoonPhaseIndex(timestamp)) {
				case 0: return R.drawable.compound_moon1;
				case 1: return R.drawable.compound_moon2;
				case 2: return R.drawable.compound_moon3;
				case 3: return R.drawable.compound_moon4;
				case 4: return R.drawable.compound_moon5;
				case 5: return R.drawable.compound_moon6;
				case 6: return R.drawable.compound_moon7;
				case 7: return R.drawable.compound_moon8;
				default: break;
				}
			}
			// Without a timestamp, or for a phase index outside 0–7, the moon falls back to
			// compound_moon8.
			return R.drawable.compound_moon8;
		}
		default:
			return -1;
		}
	}

	/**
	 * Digit 1 gives the cover level (1–3, or 9 for none); digit 5 in 2–5 switches to the cloud4–6
	 * set. E.g. "1100000" gives cloud1 and "1100020" gives cloud4.
	 */
	private static int getCloudResId(final String symbolcode) {
		if (symbolcode.charAt(1) == '9') return -1;
		if (symbolcode.charAt(5) == '2' || symbolcode.charAt(5) == '3' || symbolcode.charAt(5) == '4' || symbolcode.charAt(5) == '5') {
			switch (symbolcode.charAt(1)) {
			case '1': return R.drawable.compound_cloud4;
			case '2': return R.drawable.compound_cloud5;
			case '3': return R.drawable.compound_cloud6;
			}
		} else {
			switch (symbolcode.charAt(1)) {
			case '1': return R.drawable.compound_cloud1;
			case '2': return R.drawable.compound_cloud2;
			case '3': return R.drawable.compound_cloud3;
			}
		}
		return -1;
	}

	/**
	 * Three cases: no cloud with digit 3 set picks a shadowless variant; a code starting "99999"
	 * can only be fog (digit 5 = '7'); otherwise the name is built from digits 2–5.
	 */
	private static int getPrecipitationResId(final String symbolcode) {
		if (symbolcode.charAt(1)=='9' && symbolcode.charAt(3)!='9') {
			switch (symbolcode.charAt(3)) {
			case '1': return R.drawable.compound_noshadow_prec9199;
			case '3': return R.drawable.compound_noshadow_prec9399;
			case '5': return R.drawable.compound_noshadow_prec9599;
			}
		} else if (symbolcode.substring(0, 5).equals("99999")) {
			switch (symbolcode.charAt(5)) {
			case '7': return R.drawable.compound_fog;
			}
		} else {
			// E.g. "1123450" becomes "compound_prec2345"; digits 2–5 all '9' skip the lookup and
			// reach the log line.
			String resourceName = "compound_prec"+ symbolcode.substring(2, 6);
			if (!resourceName.equalsIgnoreCase("compound_prec9999")) {
				int resourceId = lookupResourceId(resourceName);
				if (resourceId != 0) {
					return resourceId;
				}
			}
			LogUtil.logError("SymbolProviderCompound", "Missing resource "+ resourceName);
		}
		return -1;
	}

	/**
	 * Resolves a drawable by name through reflection on the generated R.drawable class, returning
	 * -1 if the field cannot be found or read.
	 */
	private static int lookupResourceId(final String resourceName) {
		try {
			final Field field = R.drawable.class.getDeclaredField(resourceName);
			if (field != null) {
				// The field is static, so the object passed to getInt is ignored.
				return field.getInt(field);
			}
		} catch (SecurityException ignored) {
		} catch (NoSuchFieldException ignored) {
		} catch (IllegalArgumentException ignored) {
		} catch (IllegalAccessException ignored) {
		}
		return -1;
	}

	/**
	 * Digit 6 is the warning; '9' means none. An all-'9' prefix allows only '2' (storm), otherwise
	 * '1' and '2' give warn1 and warn2.
	 */
	private static int getWarningResId(final String symbolcode) {
		if (symbolcode.charAt(6) == '9') return -1;
		if (symbolcode.substring(0, 6).equals("999999")) {
			switch (symbolcode.charAt(6)) {
			case '2': return R.drawable.compound_storm;
			}
		} else {
			switch (symbolcode.charAt(6)) {
			case '1': return R.drawable.compound_warn1;
			case '2': return R.drawable.compound_warn2;
			}
		}
		return -1;
	}

	private android.content.res.Resources resources;
	private Paint paint;

	/**
	 * Always builds the day variant, with no timestamp.
	 */
	@Override
	public Bitmap buildIcon(final int id, final int width, final int height) {
		return getBitmap(id, true, width, height);
	}

	/**
	 * symbolSize must be set before initPaint, because canvasSize and every toPixels offset are
	 * derived from it.
	 */
	public LocationStore(final Context context) {
		super(context);

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds=true;
		resources = context.getResources();
		try {
			// A bounds-only decode reads the sun drawable's height without allocating its pixels.
			BitmapFactory.decodeResource(resources, R.drawable.compound_sun, options);
			symbolSize = options.outHeight;
		} catch (final OutOfMemoryError ignored) {
			symbolSize = 256;
		}
		initPaint(context);
	}

	private void initPaint(final Context context)
	{
		// With symbolSize 256, toPixels(10) is 20, so the canvas is 276 and the created bitmap is
		// 277x277.
		canvasSize = symbolSize+ toPixels(10);

		paint = new Paint();
		paint.setAntiAlias(false);
		paint.setFilterBitmap(true);

		/*
		 * Size of the cache of the compound bitmaps.
		 */
		final int BITMAPCACHE_SIZE = 20;

		// Initial capacity 20, load factor .75, access order true; removeEldestEntry drops the
		// oldest entry once a put pushes the size past 20.
		bitmapCache = new LinkedHashMap<String, Bitmap>(BITMAPCACHE_SIZE, .75F, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, Bitmap> eldest) {
				return size() > BITMAPCACHE_SIZE;
			}
		};
	}

	/**
	 * Draws in order celestial, precipitation, cloud, warning, so each later layer paints over the
	 * earlier ones. Returns null if the bitmap cannot be allocated.
	 */
	private Bitmap composeLayers(final SymbolLayers sl) {
		Bitmap result;
		try {
			result = Bitmap.createBitmap(Math.round(canvasSize) + 1, Math.round(canvasSize) + 1, Bitmap.Config.ARGB_8888);
			if (result == null) return null;
		} catch (final OutOfMemoryError e) {
			return null;
		}
		final Canvas canvas = new Canvas(result);
		if (sl.celestial != -1) {
			drawCelestial(sl, canvas);
		}
		if (sl.precipitation != -1) {
			drawPrecipitation(sl, canvas);
		}
		if (sl.cloud != -1) {
			drawCloud(sl, canvas);
		}
		if (sl.warning != -1)  {
			drawWarning(sl, canvas);
		}
		return result;
	}

	/**
	 * Where the sun or moon sits depends on which other layers exist. The thin cloud1 or cloud4
	 * leaves room for a larger or more central body.
	 */
	private void drawCelestial(final SymbolLayers sl, final Canvas canvas) {
		Bitmap b;
		try {
			b = loadScaledBitmap(resources, sl.celestial, symbolSize, symbolSize);
		} catch (final OutOfMemoryError e) {
			return;
		}
		if (sl.precipitation == -1) {
			if (sl.cloud != -1 && !resources.getResourceEntryName(sl.cloud).equals("compound_cloud1")) {
				canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new RectF(toPixels(10), toPixels(5), symbolSize+ toPixels( -10), symbolSize + toPixels(-15)), paint);
			} else {
				// No precipitation and no cloud, or cloud1: with size 256 the body fills 20..256
				// on both axes.
				canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new RectF(toPixels(10), toPixels(10), canvasSize + toPixels( -10), canvasSize + toPixels(-10)), paint);
			}
		} else if (sl.cloud != -1) {
			if (resources.getResourceEntryName(sl.cloud).equals("compound_cloud1") || resources.getResourceEntryName(sl.cloud).equals("compound_cloud4")) {
				canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new RectF(toPixels(2), 0, symbolSize + toPixels( -18), symbolSize + toPixels(-20)), paint);
			} else {
				canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new RectF(toPixels(10), 0, symbolSize + toPixels( -14), symbolSize + toPixels(-24)), paint);
			}
		} else {
			// Precipitation without cloud: centred horizontally with half-width symbolSize/2 -
			// toPixels(8), e.g. 138 ± 112 gives 26..250, and 0..224 vertically.
			canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new RectF(canvasSize / 2 - (symbolSize / 2 - toPixels(8)), 0, canvasSize / 2 + (symbolSize / 2 - toPixels(8)), symbolSize - toPixels(16)), paint);
		}
		// Each layer bitmap is freed once drawn; only the composed result is kept.
		b.recycle();
	}

	private void drawPrecipitation(final SymbolLayers sl, final Canvas canvas)
	{
		Bitmap b;
		try {
			b = loadScaledBitmap(resources, sl.precipitation, symbolSize, symbolSize);
		} catch (final OutOfMemoryError e) {
			return;
		}
		// Stretched to symbolSize + toPixels(6) from the origin, e.g. 0..268 for size 256.
		canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new RectF(0, 0, symbolSize + toPixels(6), symbolSize + toPixels(6)), paint);
		b.recycle();
	}

	/**
	 * symbolSize / 100 is integer division, so the unit is whole pixels: 256 gives 2, so
	 * toPixels(10) is 20, and any size below 100 gives 0.
	 */
	private float toPixels(final int p) {
		return (symbolSize / 100) * p;
	}

	/**
	 * The cloud keeps its full size and is only shifted. With precipitation it moves up (negative
	 * y) to leave room for the drops below.
	 */
	private void drawCloud(final SymbolLayers sl, final Canvas canvas)
	{
		Bitmap b;
		try {
			b = loadScaledBitmap(resources, sl.cloud, symbolSize, symbolSize);
		} catch (final OutOfMemoryError e) {
			return;
		}
		if (sl.cloud != -1 && sl.precipitation == -1) {
			if (resources.getResourceEntryName(sl.cloud).equals("compound_cloud1") || resources.getResourceEntryName(sl.cloud).equals("compound_cloud4")) {
				// For size 256, cloud1 or cloud4 without precipitation is offset by (50, 22) and
				// spans 50..306 by 22..278.
				canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new RectF(toPixels(25), toPixels(11), symbolSize + toPixels(25), symbolSize + toPixels( 11)), paint);
			} else {
				canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new RectF(toPixels(11), toPixels(5), symbolSize+ toPixels(11), symbolSize + toPixels(5)), paint);
			}
		} else {
			if (resources.getResourceEntryName(sl.cloud).equals("compound_cloud1") || resources.getResourceEntryName(sl.cloud).equals("compound_cloud4")) {
				canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new RectF(toPixels(15), toPixels(-3), symbolSize + toPixels(15), symbolSize + toPixels(-3)), paint);
			} else {
				canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new RectF(toPixels(9), toPixels(-5), symbolSize+ toPixels(9), symbolSize + toPixels(-5)), paint);
			}
		}
		b.recycle();
	}

	private void drawWarning(final SymbolLayers sl, final Canvas canvas)
	{
		Bitmap b;

		try { b = loadScaledBitmap(resources, sl.warning, symbolSize, symbolSize); } catch (final OutOfMemoryError e) { return; }
		// With a 277-wide canvas and size 256 the target is left 21, top 0, right 256, bottom 256.
		canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new RectF(canvas.getWidth()-symbolSize, 0, symbolSize, canvas.getWidth()-(canvas.getWidth()-symbolSize)), paint);
		b.recycle();
	}

	static int getMoonPhaseIndex(final Calendar calendar) {
		return MoonPhases.getPhaseIndex(calendar);
	}

	private void putCache(final String key, final Bitmap bitmap) {
		bitmapCache.put(key, bitmap);
	}

	/**
	 * Ids from 1000000 up are turned into a digit string. Only seven-digit values pass
	 * buildSymbol's length check; longer ones make it return null.
	 */
	@Override
	public Bitmap getIcon(final int id, final Calendar timestamp, final int width, final int height) {
		if (id < 1000000) {
			// codes below 1000000 are handled by the base provider
			return super.buildIcon(id, width, height);
		} else {
			return getScaledIcon(buildSymbol(String.valueOf(id), timestamp, true), width, height);
		}
	}

	/**
	 * Passes a null timestamp, so moon symbols use compound_moon8 and the cache key has no phase.
	 */
	public Bitmap getBitmap(final int id, final boolean day, final int width, final int height) {
		if (id < 1000000) {
			// codes below 1000000 are handled by the base provider
			return super.buildIcon(id, width, height);
		} else {
			return getScaledIcon(buildSymbol(String.valueOf(id), null, day), width, height);
		}
	}

	public Bitmap buildSymbol(final String symbolcode, final Calendar timestamp, final boolean day) {
		Bitmap result = null;
		// Every digit position from 0 to 6 is read by charAt, so any other length is rejected
		// before those lookups.
		if (symbolcode.length() != 7) {
			LogUtil.logError("SymbolProviderCompound", "invalid Symbolcode");
			return null;
		}
		if (!day) {
			// At night every colour channel becomes 0.3 x (R + G + B), a grey tone, and alpha is
			// kept. The filter lives on the shared paint that all draw methods use, so it must be
			// set before any layer is drawn.
			paint.setColorFilter(new ColorMatrixColorFilter(new float[] { 0.3F, 0.3F, 0.3F, 0, 0, 0.3F, 0.3F, 0.3F, 0, 0, 0.3F, 0.3F, 0.3F, 0, 0, 0, 0, 0, 1F, 0 }));
		} else {
			paint.setColorFilter(null);
		}
		// E.g. "2110000:256:d:3" for a moon code in phase 3. Day and night versions are cached
		// apart because the filter is drawn into the pixels.
		String key = symbolcode +':'+ Integer.toString(symbolSize) + (day ? ":d" : ":n");
		// The phase is added whenever a timestamp is given, even for sun codes.
		if (timestamp != null) key += ":"+ getMoonPhaseIndex(timestamp);
		result = bitmapCache.get(key);
		if (result != null) {
			return result;
		}
		LogUtil.logVerbose("SymbolProviderCompound", "Build Symbol "+ symbolcode);

		final SymbolLayers sl = new SymbolLayers();
		sl.celestial = getCelestialResId(symbolcode, timestamp);

		sl.cloud = getCloudResId(symbolcode);
		sl.precipitation = getPrecipitationResId(symbolcode);
		sl.warning = getWarningResId(symbolcode);

		result = composeLayers(sl);
		// A failed allocation is not cached, so the next call tries again.
		if (result != null) {
			putCache(key, result);
		}

		return result;
	}

	/**
	 * Resource ids of the four layers; -1 means that layer is absent and composeLayers skips it.
	 */
	private static class SymbolLayers {
		private int celestial;
		private int cloud;
		private int precipitation;
		private int warning;
	}
}
