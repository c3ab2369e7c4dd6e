/*
 * Describes one map layer: the source of its images (base URL plus an optional file pattern), a
 * forecast flag, its available date-time groups, pressure levels and the geographic areas it
 * covers. Tile URLs come from putting a formatted timestamp into the pattern. Coverage is tested
 * in latitude and longitude, or in tile coordinates; for the latter, each bounding rect gets
 * per-zoom tile ranges through TileSystem the first time they are needed, and those ranges are
 * stored on the rect.
 */
package org.osmdroid.tileprovider.util;

import android.graphics.Point;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import microsoft.mappoint.TileSystem;

public class MapParameterDescriptor {
	private String description;
	private String baseUrl;
	private String pattern;
	private String dateFormat;
	private String legend;
	private int transparent;
	private int forecast;
	public String id;
	protected String name;
	public List<MapArea> maps;
	public Dtgs dtgs;
	public List<Integer> pressureLevels;

	/**
	 * Returns the text after the last dot, e.g. "img/$dtg.png" gives "png"; a name with no dot
	 * comes back whole.
	 */
	static public String getEnding(String fileName) {
		String[] parts = fileName.split("\\.");
		return parts[parts.length - 1];
	}

	/**
	 * Replaces every occurrence, searching again from the start after each replacement.
	 */
	static void replacePattern(StringBuilder where, String replacePattern, String replaceWith) {
		while(where.indexOf(replacePattern) != -1) {
			int i = where.indexOf(replacePattern);
			where.replace(i, i + replacePattern.length(), replaceWith);
		}
	}
	/**
	 * Starts with a new Dtgs and an empty area list.
	 */
	public MapParameterDescriptor() {
		this.dtgs = new Dtgs();
		this.maps = new ArrayList<MapArea>(4);
	}

	public static String toHires(String asset) {
		if(asset == null) {
			return null;
		}
		int index = asset==null ? -1 : asset.lastIndexOf('.');
		if (index!=-1 && index>3 && !"@2x".equals(asset.substring(index - 4, index-1))) {

			StringBuilder forApiLevel = new StringBuilder(asset);
			forApiLevel.insert(index, "@2x");
			return forApiLevel.toString();
		}
		return asset;
	}

	public boolean contains(double latitude, double longitude) {
		Iterator<MapArea> iterator = this.maps.iterator();

		while(iterator.hasNext()) {
			MapArea ma = iterator.next();
			Iterator<MapBoundingRect> rectIterator = ma.boundingRects().iterator();

			while(rectIterator.hasNext()) {
				MapBoundingRect br = rectIterator.next();
				if(br.contains(latitude, longitude)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Only areas whose zoom range includes z are checked; the per-rect array has maxZoom+1 slots
	 * and fills only those from minZoom up.
	 */
	public boolean contains(int x, int y, int z) {
		Iterator<MapArea> iterator = this.maps.iterator();

		while(iterator.hasNext()) {
			MapArea ma = iterator.next();
			if(z >= ma.minZoom() && z <= ma.maxZoom()) {
				Iterator<MapBoundingRect> rectIterator = ma.boundingRects().iterator();

				while(rectIterator.hasNext()) {
					MapBoundingRect br = rectIterator.next();
					// tile bounds per zoom level are computed lazily on first use
					if(br.rect == null) {
						Point p = new Point();
						br.rect = new MapBoundingRect.MapBlockRect[ma.maxZoom() + 1];

						for(int i = ma.minZoom(); i <= ma.maxZoom(); ++i) {
							TileSystem.LatLongToPixelXY(br.latitude1, br.longitude1, i, p);
							TileSystem.PixelXYToTileXY(p.x, p.y, p);
							// The first corner gives the left and top tile, and the second corner
							// then sets right and bottom.
							br.rect[i] = new MapBoundingRect.MapBlockRect(p.x, p.y);
							TileSystem.LatLongToPixelXY(br.latitude2, br.longitude2, i, p);
							TileSystem.PixelXYToTileXY(p.x, p.y, p);
							br.rect[i].right = p.x;
							br.rect[i].bottom = p.y;
						}
					}

					if(br.rect[z].contains(x, y)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Turns the frame interval into a display delay: up to 900000 gives 400, up to 1800000 gives
	 * 500, up to 3600000 gives 600, and more gives 800. For example, 1200000 gives 500.
	 */
	public long displayTimeInterval() {
		long interval = this.dtgs.frameTimeInterval();
		return interval <= 900000L?400L:(interval <= 1800000L?500L:(interval <= 3600000L?600L:800L));
	}

	public int frames() {
		return this.dtgs != null && !this.dtgs.isEmpty()?this.dtgs.size():0;
	}

	public String getBaseUrl() {
		return this.baseUrl;
	}

	public String getDescription() {
		return this.description;
	}

	/**
	 * Without a pattern the extension is ".jpg"; with pattern "x/$dtg.png" it is ".png".
	 */
	public String getExtension() {
		return this.pattern != null?"." + getEnding(this.pattern):".jpg";
	}

	public String getLegend() {
		return this.legend;
	}

	public String getName() {
		return this.name;
	}

	public String getPattern() {
		return this.pattern;
	}

	public String getUrlParameter(Calendar cal) {
		StringBuilder url = new StringBuilder();
		url.append(this.baseUrl);
		// The stamp is yyyyMMdd_HHmm from YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY and MINUTE, with
		// 1 added to MONTH because Calendar counts months from 0, so 14:05 ends in "_1405".
		String dtg = String.format(Locale.ENGLISH,"%04d%02d%02d_%02d%02d", new Object[]{Integer.valueOf(cal.get(1)), Integer.valueOf(cal.get(2) + 1), Integer.valueOf(cal.get(5)), Integer.valueOf(cal.get(11)), Integer.valueOf(cal.get(12))});
		if(this.pattern != null) {
			url.append(this.pattern);
			replacePattern(url, "$dtg", dtg);
		}
		else {
			// Without a pattern, the stamp is added as a path segment, "/stamp/".
			url.append("/" + dtg + "/");
		}

		return url.toString();
	}

	public String id() {
		return this.id;
	}

	public boolean isForecast() {
		return this.forecast != 0;
	}

	/**
	 * The first area sets the box and each later one widens it; with no areas it stays an all-zero
	 * RectF.
	 */
	public RectF maximumRectangle() {
		RectF rect = new RectF();
		int loops = 0;
		Iterator<MapArea> iterator = this.maps.iterator();

		while(iterator.hasNext()) {
			MapArea ma = iterator.next();
			RectF bb = ma.maximumRectangle();
			if(loops != 0) {
				MapArea.widen(rect, bb);
			}
			else {
				rect = new RectF(bb);
			}

			++loops;
		}

		return rect;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setDateFormat(String format) {
		this.dateFormat = format;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setForecast(int tnum) {
		this.forecast = tnum;
	}

	public void setLegend(String legend) {
		this.legend = legend;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public void setTransparent(int tnum) {
		this.transparent = tnum;
	}




}
