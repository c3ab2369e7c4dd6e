/*
 * Loads a map configuration, made of a list of top-level MapGroup trees plus a BaseConfig of
 * shared URLs and zoom limits, from a locale-named cached XML file or over HTTP, and builds the
 * server URLs used to request parameters and date-time groups. loadConfig reads the cache first
 * when a directory is given and falls back to fromUrl, which downloads, gunzips when the server
 * says so, writes the raw bytes back to the cache and parses them. The observer gets the result on
 * both paths, even when it is null. The find methods walk each top-level tree recursively and
 * return the first match in list order. Every server URL derives from mapService, so an
 * overrideUrl call affects only URLs built after it, and because the override is static it applies
 * to every instance.
 */
package org.osmdroid.tileprovider.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MapEngineConfig {
	/**
	 * Age in milliseconds past which the cached file is ignored; zero or a negative value turns
	 * the age check off so any cached file is used. It is static, so it applies to all loads.
	 */
	public static long maxCacheAge = 24 * 60 * 60 * 1000;
	private BaseConfig base;
	private List<MapGroup> mapConfig = new ArrayList<MapGroup>();
	static final long ONE_DAY_IN_MS = 24 * 60 * 60 * 1000;

	public class BaseConfig {
		public String backgroundBaseURL, overlayBaseURL, iconBaseURL;
		public int minLevel = 0, maxLevel = 5;
		public int version = 0;
		public String extension;

		/**
		 * Adds a trailing slash when backgroundBaseURL lacks one, e.g. "a/b" becomes "a/b/" while
		 * "a/b/" is kept as is; a null URL stays null.
		 */
		public String getBaseUrl() {
			String url = backgroundBaseURL;
			if(url != null && url.lastIndexOf('/') != url.length() - 1) {
				url += '/';
			}
			return url;
		}
	}

	private static final String PROTOCOL = "http://";
	private static final boolean DEBUG = false;
	private static final String MAP_SERVER_RELEASE = "tiles.example/";
	private static final String MAP_SERVER_DEBUG = "tiles-dev.example/";
	/**
	 * When set, this replaces the whole service root, scheme included, that every server URL is
	 * built on.
	 */
	private static String overideUrl;
	/**
	 * The name joins the default locale's language and country, e.g. "de" and "AT" give
	 * "config_deAT.xml", so each locale caches its own copy; it is computed once at class load, so
	 * a later locale change keeps the old name.
	 */
	private static final String CONFIG_CACHENAME = "config_" + Locale.getDefault().getLanguage() + Locale.getDefault().getCountry() + ".xml";
	static final String TAG = "MapEngineConfig";

	public MapEngineConfig() {
		base = new BaseConfig();
	}

	public static MapEngineConfig downloadConfig(String fileurl, Observer o) {
		return loadConfig(fileurl, null, o);
	}

	/**
	 * Appends the parameter right after "&parameter=" and adds "&productid=..." only when
	 * productid is non-null; values go into the URL as given.
	 */
	public static String dtgsForDescriptorUrl(String parameter, String productid) {
		return String.format(Locale.ENGLISH,
							 "%s&parameter=%s%s", getMapServerMethod("getDtgsForParameter"), parameter, productid != null ? "&productid=" + productid : "");
	}

	/**
	 * A null group is ignored; the index follows List.add, so a value above groupCount() throws
	 * IndexOutOfBoundsException.
	 */
	public void addGroup(int index, MapGroup g) {
		if(g != null) {
			mapConfig.add(index, g);
		}
	}

	public void addGroup(MapGroup g) {
		if(g != null) {
			mapConfig.add(g);
		}
	}

	/**
	 * Depth-first search that tests a group's own prefix before its children and returns the first
	 * group whose prefix equals the one given.
	 */
	private static MapGroup findMapGroupPrefix(MapGroup group, String prefix) {
		if(group == null) {
			return null;
		}
		else if(group.prefix != null && group.prefix.equals(prefix)) {
			return group;
		}
		else {
			MapGroup mg = null;
			for(int i = 0; i < group.groupCount(); ++i) {
				if((mg = findMapGroupPrefix(group.groupAt(i), prefix)) != null) {
					break;
				}
			}
			return mg;
		}
	}

	/**
	 * Returns the group that directly holds a descriptor with this id. Its own descriptors are
	 * checked first, with the loop ending where getMapParameter returns null past the list end,
	 * then each child tree in order.
	 */
	private static MapGroup findMapParameterId(MapGroup group, String id) {
		if(group == null) {
			return null;
		}
		else {
			int i;
			for(i = 0; group.getMapParameter(i) != null; ++i) {
				if(group.getMapParameter(i) != null && group.getMapParameter(i).id.equals(id)) {
					return group;
				}
			}
			for(i = 0; i < group.groupCount(); ++i) {
				if(findMapParameterId(group.groupAt(i), id) != null) {
					return findMapParameterId(group.groupAt(i), id);
				}
			}
			return null;
		}
	}

	/**
	 * A group matches only when both its groupType and its name agree; the loop over children
	 * stops at the first hit.
	 */
	private static MapGroup findType(MapGroup group, String name, int type) {
		if(group == null) {
			return null;
		}
		else if(group.getType() == type && group.name.equals(name)) {
			return group;
		}
		else {
			MapGroup result = null;
			if(group.getLeaves() != null) {
				for(int entry = 0; entry < group.getLeaves().size() && result == null; ++entry) {
					result = findType(group.getLeaves().get(entry), name, type);
				}
			}
			return result;
		}
	}

	/**
	 * Parses the cached file only if it was modified within maxCacheAge of now. Example: with a
	 * one-day limit, a file 25 hours old yields null and forces a download. A missing file reports
	 * lastModified 0, so it fails the age check, or with the check off it raises
	 * FileNotFoundException; both give null.
	 */
	private static MapEngineConfig fromLocalFile(String filedir) {
		MapEngineConfig mapConfig = null;
		File configFile = new File(filedir, CONFIG_CACHENAME);

		try {
			Calendar now = Calendar.getInstance();
			if(MapEngineConfig.maxCacheAge <= 0L || configFile.lastModified() >= now.getTimeInMillis() - MapEngineConfig.maxCacheAge) {
				ConfigurationParser parser = new ConfigurationParser();
				FileInputStream in = new FileInputStream(configFile);
				mapConfig = parser.parse(in);

			}
		}
		catch(FileNotFoundException e) {
			;
		}
		return mapConfig;
	}

	/**
	 * A non-200 status, a missing entity, a failed read or a network exception is logged and gives
	 * null. The body is buffered in memory so the same bytes can be written to the cache and then
	 * parsed.
	 */
	private static MapEngineConfig fromUrl(String fileurl, String filedir) {
		MapEngineConfig mapConfig = null;

		try {
			HttpClient mapService = getHttpClient();
			HttpUriRequest request = new HttpGet(fileurl);
			request.setHeader("Accept-Encoding", "gzip");
			HttpResponse response = mapService.execute(request);
			StatusLine status = response.getStatusLine();

			if(status.getStatusCode() != 200) {
				Log.e(TAG,"Missing config " + status.getStatusCode() + " - " + fileurl);
				return mapConfig;
			}

			HttpEntity entity = response.getEntity();
			if(entity == null) {
				Log.e(TAG, "Missing config " + fileurl);
				return mapConfig;
			}

			InputStream instream = null;
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			String encoding = null;
			// Only the first Content-Encoding header is consulted, and the body is wrapped in
			// GZIPInputStream only when it says gzip in any letter case.
			if(contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				encoding = contentEncoding.getValue();
			}

			if(encoding != null && (encoding.equalsIgnoreCase("gzip") || encoding.indexOf("gzip") >= 0)) {
				instream = new GZIPInputStream(entity.getContent());
			}
			else {
				instream = entity.getContent();
			}

			byte configString[] = toByteArray(instream);
			instream.close();
			if(configString == null) {
				Log.e(TAG, "Missing config " + fileurl);
				return mapConfig;
			}
			// The raw response is cached before parsing, so a later loadConfig within maxCacheAge
			// reads this copy instead of downloading.
			if(filedir != null) {
				saveFile(filedir + File.separatorChar + CONFIG_CACHENAME, new ByteArrayInputStream(configString));
			}

			ByteArrayInputStream is = new ByteArrayInputStream(configString);
			ConfigurationParser parser = new ConfigurationParser();
			mapConfig = parser.parse(is);

		}
		catch(ClientProtocolException e) {
			Log.e(TAG, "Missing config " + fileurl);
		}
		catch(IOException e) {
			Log.e(TAG, "Missing config " + fileurl);
		}

		return mapConfig;
	}

	/**
	 * A group with no prefix recurses into all its children first; a group with a prefix skips its
	 * children. In both cases each of its own descriptors is refreshed, and the fetched values are
	 * kept on the descriptors, not returned.
	 */
	static void getDtgs(MapGroup group) {
		if(group.prefix == null) {
			for(int i = 0; i < group.groupCount(); ++i) {
				getDtgs(group.groupAt(i));
			}
		}

		for(int i = 0; group.getMapParameter(i) != null; ++i) {
			getDtgsForDescriptor(group.getMapParameter(i), null);
		}
	}

	/**
	 * The parser receives the descriptor's current dtgs, and the parsed result replaces
	 * descriptor.dtgs only after parsing returns. A non-200 status, a missing entity or an I/O
	 * error returns null and leaves descriptor.dtgs unchanged.
	 */
	public static Dtgs getDtgsForDescriptor(MapParameterDescriptor descriptor, String productid) {
		Dtgs dtgs = null;

		try {
			String url = dtgsForDescriptorUrl(descriptor.id, productid);
			HttpUriRequest request = new HttpGet(url);
			HttpResponse response = getHttpClient().execute(request);
			StatusLine status = response.getStatusLine();
			if(status.getStatusCode() != 200) {
				Log.v(TAG, "missings Dtgs " + url);
				return null;
			}

			HttpEntity entity = response.getEntity();
			if(entity == null) {
				Log.v(TAG, "missings Dtgs2 " + url);
				return null;
			}

			InputStream instream = null;
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			String encoding = null;
			if(contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				encoding = contentEncoding.getValue();
			}

			if(encoding != null && (encoding.equalsIgnoreCase("gzip") || encoding.indexOf("gzip") >= 0)) {
				instream = new GZIPInputStream(entity.getContent());
			}
			else {
				instream = entity.getContent();
			}

			DtgParser dtgParser = new DtgParser(descriptor.dtgs);
			dtgs = dtgParser.parse(instream);
			descriptor.dtgs = dtgs;
		}
		catch(ClientProtocolException e) {
			;
		}
		catch(IOException e) {
			;
		}

		return dtgs;
	}

	/**
	 * Builds a new client on every call, with 5000 ms limits for both connecting and waiting on
	 * socket reads.
	 */
	public static HttpClient getHttpClient() {
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		return httpClient;
	}

	/**
	 * For example, with no override, "getParameters" gives the service root +
	 * "MapService.php?method=getParameters".
	 */
	private static String getMapServerMethod(String method) {
		return String.format(Locale.ENGLISH, "%s?method=%s", getMapServiceUrl(), method);
	}

	private static String getMapServiceUrl() {
		return mapService() + "MapService.php";
	}

	/**
	 * Adds the default locale, e.g. language "en" and country "US" give
	 * "&language=en&locale=en_US".
	 */
	public static String getParametersUrl() {
		return String.format(Locale.ENGLISH,
							 "%s&language=%s&locale=%s_%s", getMapServerMethod("getParameters"), Locale.getDefault().getLanguage(), Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
	}

	public static String getParametersUrlVersion(String version, String productid) {
		return String.format(Locale.ENGLISH,
							 "%s&version=" + version + "&productid=" + productid + "&language=%s&locale=%s_%s", getMapServerMethod("getParameters"), Locale.getDefault().getLanguage(), Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
	}

	public static String gribParametersUrl(String version, String productid) {
		return getMapServerMethod("getGribParameters") + "&version=" + version + "&productid=" + productid;
	}

	/**
	 * The observer is called synchronously and once per call, with null as the Observable and the
	 * config, possibly null, as the argument. With a null filedir the cache is neither read nor
	 * written.
	 */
	static public MapEngineConfig loadConfig(String fileurl, String filedir, Observer o) {
		MapEngineConfig mapConfig = null;
		if(filedir != null) {
			mapConfig = fromLocalFile(filedir);
			if(mapConfig != null) {
				if(o != null) {
					o.update(null, mapConfig);
				}

				return mapConfig;
			}
		}
		mapConfig = fromUrl(fileurl, filedir);
		if(o != null) {
			o.update(null, mapConfig);
		}
		return mapConfig;
	}

	private static String mapService() {
		if ( overideUrl != null) {
			return overideUrl;
		} else {
			return PROTOCOL + MAP_SERVER_RELEASE;
		}
	}

	/**
	 * The value replaces scheme and host together, so it needs the scheme and a trailing slash for
	 * "MapService.php" to attach as a path; passing null restores the default root.
	 */
	public static void overrideUrl(String url) {
		overideUrl = url;
	}

	/**
	 * Copies one byte at a time until read returns -1; an IOException is logged and not passed on
	 * to the caller.
	 */
	private static void saveFile(String filename, InputStream data) {
		try {
			FileOutputStream out = new FileOutputStream(filename);

			while(true) {
				int v = data.read();
				if(v == -1) {
					out.close();
					return;
				}

				out.write(v);
			}
		}
		catch(IOException e) {
			Log.e("MapEngineConfig", "saveFile IOException " + filename);
		}

	}
	/**
	 * Reads 1024-byte chunks until read returns -1. Any IOException gives null instead of partial
	 * data, which fromUrl reports as a missing config.
	 */
	private static byte[] toByteArray(InputStream is) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];

		try {
			int length;
			while((length = is.read(buff)) > -1) {
				bos.write(buff, 0, length);
			}

			bos.flush();
		}
		catch(IOException e) {
			return null;
		}

		return bos.toByteArray();
	}

	/**
	 * The argument is compared with each group's name, not getId, and only GROUP_GROUPITEM groups
	 * match.
	 */
	public MapGroup findGroup(String id) {
		MapGroup group = null;

		for(int i = 0; i < mapConfig.size(); ++i) {
			if((group = findType(mapConfig.get(i), id, MapGroup.GROUP_GROUPITEM)) != null) {
				break;
			}
		}

		return group;
	}

	public MapGroup findGroupPrefix(String prefix) {
		MapGroup group = null;

		for(MapGroup groupConfig : mapConfig) {
			if((group = findMapGroupPrefix(groupConfig, prefix)) != null) {
				break;
			}
		}

		return group;

	}

	public MapGroup findId(String id) {
		for(MapGroup groupConfig : mapConfig) {
			MapGroup result = findMapParameterId(groupConfig, id);
			if(result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 * Same search as findGroup, but it matches GROUP_MENUITEM groups by name.
	 */
	public MapGroup findName(String id) {
		MapGroup result = null;

		for(int entry = 0; entry < mapConfig.size(); ++entry) {
			if((result = findType(mapConfig.get(entry), id, MapGroup.GROUP_MENUITEM)) != null) {
				break;
			}
		}

		return result;
	}

	public BaseConfig getBaseConfiguration() {
		return base;
	}

	/**
	 * The base is joined with no separator added, e.g. "icons/" + "a.png", and a null base leaves
	 * the name unchanged.
	 */
	public String getIconFull(MapGroup group) {
		String icon = group.getIconName();
		if(icon != null) {
			icon = base.iconBaseURL != null ? base.iconBaseURL + icon : icon;
		}

		return icon;
	}

	public String getIconFullHires(MapGroup group) {
		String icon = group.getIconHiresName();
		if(icon != null) {
			icon = base.iconBaseURL != null ? base.iconBaseURL + icon : icon;
		}

		return icon;
	}

	/**
	 * Returns the live list, so changes made through it affect every later lookup.
	 */
	public List<MapGroup> getMapConfiguration() {
		return mapConfig;
	}

	public MapGroup groupAt(int at) throws ArrayIndexOutOfBoundsException {
		return mapConfig.get(at);
	}

	public int groupCount() {
		return mapConfig.size();
	}
}
