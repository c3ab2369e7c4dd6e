/*
 * Builds weather icon bitmaps from integer icon codes. Codes below 200000 draw the drawable "sym"
 * + (code + 300000) onto a sun background. Codes from 200000 to 299999 draw "sym" + (code +
 * 200000) onto a moon, and codes above 300000 load "sym" + code on its own. buildIcon keeps the
 * unscaled result in a cache of at most 100 entries, while the floating variants build a new
 * bitmap on each call and use the large moon image. Background bitmaps are decoded on first use
 * and kept in fields.
 */
package com.evveza.meteoearth.utils.talnelio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.mg.framework.talnelio.util.LogUtil;
import com.mg.meteoearth.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class SymbolProvider
{

	static final String TAG = "SymbolPovider";

	private static final int CACHE_MAX_SIZE = 100;

	protected Context mContext;

	private Bitmap sun;
	private Bitmap moon;
	private Bitmap moonFull;

	private Map<Integer, Bitmap> cache;

	private static final int SUN_ID = R.drawable.sunbg;
	private static final int MOON_ID = R.drawable.moonsmall;
	private static final int MOONBIG_ID = R.drawable.moon;
	private static final int OFFSET_X = 16;
	private static final int OFFSET_Y = 10;

	public SymbolProvider(Context context)
	{
		mContext = context;
		// With access order on, a get counts as a use, and the least recently used entry is
		// dropped once a put takes the size past 100.
		cache = new LinkedHashMap<Integer, Bitmap>(CACHE_MAX_SIZE, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> eldest)
			{
				return size() > CACHE_MAX_SIZE;
			}
		};
	}

	private void addCache(int id, Bitmap image) {
		cache.put(id, image);
	}

	/**
	 * When fg is a resource id, the canvas is enlarged by 16x10 and that drawable is drawn at (16,
	 * 10), so a 64x64 background yields an 80x74 icon. Returns null if the bitmap cannot be
	 * created. If the foreground decode fails, the background alone is returned on the larger
	 * canvas.
	 */
	private Bitmap buildCombined(Bitmap bg, int fg)
	{
		int width = bg.getWidth();
		int height = bg.getHeight();
		Bitmap out = null;
		try {
			if(fg != -1) {
				width += OFFSET_X;
				height += OFFSET_Y;
			}
			out = Bitmap.createBitmap(width, height, bg.getConfig() != null ? bg.getConfig() : Bitmap.Config.ARGB_8888);
		} catch(IllegalArgumentException e) {
			return out;
		}
		catch(OutOfMemoryError e) {
			LogUtil.logError(TAG, "OutOfMemoryError buildCombinded");
			return null;
		}

		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(bg, 0, 0, null);
		if(fg != -1) {
			Bitmap buffer = null;
			try {
				buffer = BitmapFactory.decodeResource(mContext.getResources(), fg);
			} catch(OutOfMemoryError e) {
				LogUtil.logError(TAG, "OutofMemoryErorr");
			}
			if(buffer != null)
				canvas.drawBitmap(buffer, OFFSET_X, OFFSET_Y, null);
		} else
			LogUtil.logError(TAG, "resource id missing");
		return out;

	}

	/**
	 * Reads the static field "sym" + icon of R.drawable by reflection; for example, icon 300100
	 * reads sym300100. Any reflection failure returns -1, which callers treat as no foreground.
	 * The argument to getInt is ignored because the field is static.
	 */
	private static int getResourceId(int icon)
	{
		try {
			Field local;
			local = R.drawable.class.getDeclaredField("sym" + icon);
			if(local != null)
				return local.getInt(local);
		} catch(SecurityException e) {
		} catch(NoSuchFieldException e) {
		} catch(IllegalArgumentException e) {
		} catch(IllegalAccessException e) {
		}
		return -1;
	}

	/**
	 * Decodes only when old is null, so a background is loaded at most once after a successful
	 * decode. On OutOfMemoryError it returns null, and the next call tries again.
	 */
	private Bitmap lateBind(int id, Bitmap old)
	{
		if(old == null) {
			try {
				return BitmapFactory.decodeResource(mContext.getResources(), id);
			} catch(OutOfMemoryError e) {
				LogUtil.logError(TAG, "OutOfMemoryError lateBind");
			}
		}
		return old;
	}

	public void clear()
	{
		cache.clear();
	}

	/**
	 * On a cache miss, the sun and moon branches cache the combined bitmap, or the bare background
	 * when no foreground drawable exists. Codes above 300000 cache the decoded drawable. Code
	 * 300000 itself, or an unknown code above it, returns the scaled sun without caching it.
	 */
	public Bitmap buildIcon(int iconId, int width, int height)
	{
		Bitmap dst = null;
		// Cached entries hold the unscaled bitmap, so a cache hit is scaled here as well.
		Bitmap bm_dst = getCachedIcon(iconId);
		if(bm_dst != null)
		{
			dst = getScaledIcon(bm_dst, width, height);
		} else {
			Bitmap fg;
			if(iconId < 200000) {
				// Sonne
				sun = lateBind(SUN_ID, sun);
				if(sun != null) {

					int fgId = getResourceId(iconId + 300000);
					if(fgId != -1) {
						fg = buildCombined(sun, fgId);
					} else
						fg = sun;
					addCache(iconId, fg);
					// gescaltes Icon
					dst = getScaledIcon(fg, width, height);
				}
			} else if(iconId < 300000) {
				// Mond
				moon = lateBind(MOON_ID, moon);
				if(moon != null) {
					int fgId = getResourceId(iconId + 200000);
					if(fgId != -1) {
						fg = buildCombined(moon, fgId);
					} else
						fg = moon;
					addCache(iconId, fg);
					dst = getScaledIcon(fg, width, height);
				}
			} else {
				if(iconId > 300000) {
					int fgId = getResourceId(iconId);
					if((iconId == -1) || fgId == -1) {
						LogUtil.logError(TAG, "Invalid resolved resource id " + iconId + "->" + fgId);
					} else {
						try {
							fg = BitmapFactory.decodeResource(mContext.getResources(), fgId);
						} catch(OutOfMemoryError e) {
							LogUtil.logError(TAG, "OutOfMemoryError getIcon");
							fg = null;
						}
						bm_dst = fg;
						// A failed decode stores null, which getCachedIcon reports as a miss, so
						// the next call decodes again.
						addCache(iconId, bm_dst);
						dst = getScaledIcon(bm_dst, width, height);
						return dst;
					}
				}
				sun = lateBind(SUN_ID, sun);
				bm_dst = sun;
				return getScaledIcon(bm_dst, width, height);
			}
		}
		return dst;
	}

	public Bitmap getIcon(int iconId, Calendar calendar, int width, int height)
	{
		return buildIcon(iconId, width, height);
	}
	/**
	 * Uses the same code ranges as buildIcon but caches nothing. Code 0 returns null, as does a
	 * background that fails to decode.
	 */
	public Bitmap getIconFloating(int iconId, Calendar calendar, int width, int height)
	{
		Bitmap dst = null;
		Bitmap fg;
		if(iconId < 200000) {
			// Sonne
			if(iconId == 0) {
				// noResource
			} else {
				sun = lateBind(SUN_ID, sun);
				if(sun != null) {
					int fgId = getResourceId(iconId + 300000);
					if(fgId != -1) {
						fg = buildCombined(sun, fgId);
					} else
						fg = sun;
					// gescaltes Icon
					dst = getScaledIcon(fg, width, height);
				}
			}
		} else if(iconId < 300000) {
			moonFull = lateBind(MOONBIG_ID, moonFull);
			if(moonFull != null) {
				int fgId = getResourceId(iconId + 200000);
				if(fgId != -1) {
					fg = buildCombined(moonFull, fgId);
				} else
					fg = moonFull;
				dst = getScaledIcon(fg, width, height);
			}
		} else {
			if(iconId > 300000) {
				int fgId = getResourceId(iconId);
				if((iconId == -1) || fgId == -1) {
					LogUtil.logError(TAG, "Invalid resolved resource id " + iconId + "->" + fgId);
				} else {
					Bitmap bm_dst = null;
					try {
						bm_dst = BitmapFactory.decodeResource(mContext.getResources(), fgId);
					} catch(OutOfMemoryError e) {
						LogUtil.logError(TAG, "OutOfMemoryError getIconFloating");
					}
					return getScaledIcon(bm_dst, width, height);
				}
			}
			sun = lateBind(SUN_ID, sun);
			return getScaledIcon(sun, width, height);
		}
		return dst;
	}
	/**
	 * Selects and builds icons the same way as getIconFloating, also without caching.
	 */
	public Bitmap getIconFloatingNight(int iconId, Calendar calendar, int width, int height)
	{
		Bitmap dst = null;
		Bitmap fg;
		if(iconId < 200000) {
			// Sonne
			if(iconId == 0) {
				// noResource
			} else {
				sun = lateBind(SUN_ID, sun);
				if(sun != null) {
					int fgId = getResourceId(iconId + 300000);
					if(fgId != -1) {
						fg = buildCombined(sun, fgId);
					} else
						fg = sun;
					// gescaltes Icon
					dst = getScaledIcon(fg, width, height);
				}
			}
		} else if(iconId < 300000) {
			moonFull = lateBind(MOONBIG_ID, moonFull);
			if(moonFull != null) {
				int fgId = getResourceId(iconId + 200000);
				if(fgId != -1) {
					fg = buildCombined(moonFull, fgId);
				} else
					fg = moonFull;
				dst = getScaledIcon(fg, width, height);
			}
		} else {
			if(iconId > 300000) {
				int fgId = getResourceId(iconId);
				if((iconId == -1) || fgId == -1) {
					LogUtil.logError(TAG, "Invalid resolved resource id " + iconId + "->" + fgId);
				} else {
					return getScaledIcon(BitmapFactory.decodeResource(mContext.getResources(), fgId), width, height);
				}
			}
			sun = lateBind(SUN_ID, sun);
			return getScaledIcon(sun, width, height);
		}
		return dst;
	}

	/**
	 * Returns null for an absent key or a stored null, and each get marks the entry as recently
	 * used.
	 */
	public Bitmap getCachedIcon(Integer key)
	{
		return cache.get(key) != null ? cache.get(key) : null;
	}

	/**
	 * targetWidth and targetHeight give the size to scale to; 0 in either means no scaling. Only
	 * the smaller side is honoured and the other keeps the aspect ratio. For example, a 100x50 icon at
	 * (40, 80) becomes 40x20.
	 */
	protected Bitmap getScaledIcon(Bitmap icon, int targetWidth, int targetHeight)
	{
		if(targetWidth == 0 || targetHeight == 0 || icon == null)
			return icon;

		final int width = icon.getWidth();
		final int height = icon.getHeight();
		int rWidth = targetWidth;
		int rHeight = targetHeight;
		// With equal targets neither branch runs and both sides take the target, so the aspect
		// ratio is lost: 100x50 at (40, 40) becomes 40x40.
		if(targetWidth < targetHeight) {
			// Auf Breite
			final float ratio = height / (float)width;
			rWidth = targetWidth;
			rHeight = Math.round(targetWidth * ratio);
		} else if(targetHeight < targetWidth) {
			// Auf Höhe
			final float ratio = width / (float)height;
			rHeight = targetHeight;
			rWidth = Math.round(targetHeight * ratio);
		}
		try {
			// No new bitmap is made when the size already matches, and an OutOfMemoryError while
			// scaling returns the unscaled icon.
			if(rWidth != width || rHeight != height) {
				return Bitmap.createScaledBitmap(icon, rWidth, rHeight, true);
			}
		} catch(OutOfMemoryError e) {
			LogUtil.logError(TAG, "OutOfMemoryError getScaledIcon");
		}
		return icon;
	}
}
