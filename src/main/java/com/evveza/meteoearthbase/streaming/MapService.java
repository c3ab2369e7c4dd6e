/*
 * Loads two remote service configurations on background threads, one for world-map background
 * tiles and one for GRIB forecast layers, and answers tile and data-texture lookups from the
 * configuration most recently loaded. Each load retries every 10 seconds until a configuration is
 * returned, fills a fresh MapConfig or GRIBConfig, then stores it in the public field and shuts
 * down the one it replaces. GRIB layers are kept per texture-type flag as a list of
 * per-pressure-level providers, and getDataTexture, getPressureLevel and getNumTimeIndices index
 * that list by height index. checkForDataUpdate reruns both loads with useCache false once the
 * oldest GRIB forecast file is more than 12 hours old.
 */
package com.evveza.meteoearthbase.streaming;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.osmdroid.c.c.DtgsTileSource;
import org.osmdroid.c.c.GribTileSource;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.TalneLioGribProvider;
import org.osmdroid.tileprovider.util.MapEngineConfig;
import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;

class MapService {

	static final String TAG = "MapService";
	static final boolean DEBUG = false;

	public MapConfig mapConfig;
	public GRIBConfig gribConfig;

	private String backgroundCacheDir;
	private String gribCacheDir;

	/**
	 * Wall-clock time of the latest init call; needConnectionUpdate defers a reload while less
	 * than DataReloadDelay has passed since then.
	 */
	private long lastInitTime = 0;

	/**
	 * Version of the grib service
	 */
	static final String MapGRIBServiceVersion = "1.4";

	/**
	 * Version of the background service
	 */
	static final String MapBackgroundServiceVersion = "1.2";

	/**
	 * Connection and socket timeout in ms.
	 */
	static final int READ_TIMEOUT_IN_MS = 7000;

	/**
	 * Number of milliseconds that have to elapse since the start of the last
	 * initialization before a data update will be triggered
	 */
	private static final long DataReloadDelay = 10000;

	private Context context;

	/**
	 * One GRIB data provider for a single pressure level of one texture type; numDtgs is the
	 * number of timestamps its source reported, and getDataTexture rejects time indices at or
	 * above it.
	 */
	private class PressureLevelDataProvider {
		int pressureLevel; // the pressure level
		int numDtgs;
		TalneLioGribProvider dataProvider;
	}

	/**
	 * Holds the background tile provider and its connection state, and also serves as that
	 * provider's tile-request-complete Handler: message what 0 resets the failure count, 1
	 * increments it, and any other value is ignored.
	 */
	public static class MapConfig extends Handler {

		public boolean isBackgroundServiceConnected = false;
		public int backgroundServiceConnectionFailedCount = 0;
		TalneLioGribProvider tileProvider = null;

		MapConfig() {
			isBackgroundServiceConnected = false;
			backgroundServiceConnectionFailedCount = 0;
			tileProvider = null;
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 0:
				backgroundServiceConnectionFailedCount = 0;
				break;
			case 1:
				++backgroundServiceConnectionFailedCount;
				break;
			}
		}

		/**
		 * Clears the provider's handler so a replaced config stops receiving completion messages;
		 * does nothing when no provider was set, as in the config the constructor installs.
		 */
		public void shutdown() {
			if (tileProvider != null) {
				tileProvider.detach();
				tileProvider.setTileRequestCompleteHandler(null);
			}
		}
	}

	/**
	 * Aggregated result of one GRIB load. startDate begins at Long.MAX_VALUE and endDate at epoch
	 * 0, so the first loaded level replaces both; also the completion Handler for every data
	 * provider, with the same 0/1 message handling as MapConfig.
	 */
	public static class GRIBConfig extends Handler {
		public Date startDate = new Date(Long.MAX_VALUE);
		public Date endDate = new Date(0);
		public int maxNumTimeIndices = 0;
		public int maxNumTimeIndicesWaveHeight = 0;
		public int maxNumTimeIndicesCurrent = 0;
		public int maxNumHeightLevels = 0;
		public String tropicalCycloneXML = null;
		public boolean isGRIBServiceConnected = false;
		public int gribServiceConnectionFailedCount = 0;
		/**
		 * Smallest first forecast-file timestamp over all loaded levels, in ms; stays
		 * Long.MAX_VALUE when no level loaded.
		 */
		private long oldestDataTimeStamp = Long.MAX_VALUE;

		/**
		 * provide for each data texture type (key) an array of providers, one
		 * per pressure level
		 */
		private HashMap<Integer, ArrayList<PressureLevelDataProvider>> dataProviders;

		GRIBConfig() {
			isGRIBServiceConnected = false;
			gribServiceConnectionFailedCount = 0;
			dataProviders = new HashMap<Integer, ArrayList<PressureLevelDataProvider>>();
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 0:
				gribServiceConnectionFailedCount = 0;
				break;
			case 1:
				++gribServiceConnectionFailedCount;
				break;
			}
		}

		/**
		 * Detaches every provider of every texture type, leaving the map itself filled.
		 */
		void shutdown() {
			for (ArrayList<PressureLevelDataProvider> p : dataProviders
					.values()) {
				for (PressureLevelDataProvider q : p) {
					q.dataProvider.detach();
					q.dataProvider.setTileRequestCompleteHandler(null);
				}
			}
		}
	}

	/**
	 * Each nonzero result is a distinct power of two, matching the bit tests done in
	 * StreamingService; 0 marks an id with no data texture, which loadGRIBConfig hands to
	 * handleSpecialMapParameter.
	 */
	private int getDataTextureTypeFromDescriptorId(String id) {
		if ("t".equals(id)) {
			return 4;
		} else if ("u".equals(id)) {
			return 1;
		} else if ("v".equals(id)) {
			return 2;
		} else if ("preca".equals(id)) {
			return 32;
		} else if ("cloudsimc".equals(id)) {
			return 16;
		} else if ("msl".equals(id)) {
			return 8;
		} else if ("wavth".equals(id)) {
			return 4096;
		} else if ("current".equals(id)) {
			return 8192;
		}
		return 0;
	}

	/**
	 * @return 0 if no provider exists for the given layer and height index
	 */
	static int getNumTimeIndices(GRIBConfig gribConfig, int layer, int height) {
		ArrayList<PressureLevelDataProvider> providers = gribConfig.dataProviders
				.get(layer);
		// An unknown layer or a height index outside the list yields 0 instead of throwing; height
		// is a list index, not a pressure value.
		if (providers == null || providers.size() <= height || height < 0)
			return 0;
		PressureLevelDataProvider p = providers.get(height);
		return p.numDtgs;
	}

	/**
	 * Creates both cache directories under the app cache dir and installs empty configs, so
	 * getters work before loading finishes, then starts both loads with the cache allowed.
	 */
	public MapService(Context context) {
		String applicationCacheName = context.getCacheDir().getAbsolutePath();
		backgroundCacheDir = applicationCacheName + "/config/bg/";
		gribCacheDir = applicationCacheName + "/config/grib/";

		new File(backgroundCacheDir).mkdirs();
		new File(gribCacheDir).mkdirs();

		gribConfig = new GRIBConfig();
		mapConfig = new MapConfig();

		this.context = context;

		init(context, true);
	}

	/**
	 * Forces the thread that loads services to rerun.
	 * 
	 * @param context
	 *            Should make sure that the application context is used to
	 *            prevent memory leaks.
	 */
	private void init(Context context, boolean useCache) {
		// Recorded before the threads start, so needConnectionUpdate measures from the start of
		// this load.
		lastInitTime = System.currentTimeMillis();
		initAsyncBackgroundConfigLoad(context, useCache);
		initAsyncGRIBConfigLoad(context, useCache);
	}

	private void initAsyncBackgroundConfigLoad(final Context context,
			final boolean useCache) {
		// The worker fills a separate config object, and the live field is replaced only once it
		// is complete.
		final MapConfig mapConfigTmp = new MapConfig();
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				loadBackgroundConfig(context, useCache, mapConfigTmp);
			}

		});
		t.start();
	}

	private void initAsyncGRIBConfigLoad(final Context context,
			final boolean useCache) {
		final GRIBConfig gribConfigTmp = new GRIBConfig();
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				loadGRIBConfig(context, useCache, gribConfigTmp);
			}

		});
		t.start();
	}

	private void loadBackgroundConfig(Context context, boolean useCache,
			MapConfig mapConfigTmp) {
		MapEngineConfig services = null;
		boolean firstTry = true;
		boolean toCache = useCache;
		do {
			// 0 while toCache is true, 1 after falling back from the cache.
			MapEngineConfig.maxCacheAge = toCache ? 0 : 1;
			services = MapEngineConfig.loadConfig(MapEngineConfig.getParametersUrlVersion(
					MapBackgroundServiceVersion, context.getPackageName()),
					backgroundCacheDir, null);
			// On failure, loading switches to non-cache mode, a failure is counted on the live
			// mapConfig so hasConnectionIssues reports it, and the thread sleeps 10 s before
			// retrying; there is no limit on attempts.
			if (services == null) {
				if (firstTry) {
					toCache = false;
				}
				// unable to connect
				++mapConfig.backgroundServiceConnectionFailedCount;
				try {
					Thread.sleep(DataReloadDelay);
				} catch (InterruptedException e1) {
				}
			}
		} while (services == null);

		GribTileSource tileSource = null;

		tileSource = GribTileSource.create(services);

		// Init tile providers
		mapConfigTmp.tileProvider = new TalneLioGribProvider(
				context, tileSource);
		mapConfigTmp.tileProvider.setTileSource(tileSource);
		mapConfigTmp.tileProvider.setTileRequestCompleteHandler(mapConfigTmp);
		mapConfigTmp.isBackgroundServiceConnected = true;

		// The old config is shut down only after the field already points at the replacement.
		MapConfig mapConfigOld = this.mapConfig;
		mapConfig = mapConfigTmp;
		mapConfigOld.shutdown();
	}

	/**
	 * Loads grib2 services.
	 */
	private synchronized void loadGRIBConfig(Context context, boolean useCache,
			GRIBConfig gribConfigTmp) {
		// The method is synchronized on this MapService, so GRIB loads started by successive init
		// calls run one after another; the background load has no such lock.
		MapEngineConfig services = null;
		boolean firstTry = true;
		boolean toCache = useCache;

		// load service document
		do {
			MapEngineConfig.maxCacheAge = toCache ? 0 : 1;
			services = MapEngineConfig.loadConfig(MapEngineConfig.gribParametersUrl(
					MapGRIBServiceVersion, context.getPackageName()),
					gribCacheDir, null);
			if (services == null) {
				if (firstTry) {
					toCache = false;
				}
				// unable to connect
				++gribConfig.gribServiceConnectionFailedCount;
				try {
					Thread.sleep(DataReloadDelay);
				} catch (InterruptedException e1) {
				}
			}
		} while (services == null);

		// Only top-level groups of type 3 are scanned, and each forecast group inside them
		// contributes through its first descriptor alone; empty groups or a null first descriptor
		// are skipped.
		for (int id = 0; id < services.groupCount(); ++id) {
			MapGroup gribService = services.groupAt(id);
			if (gribService.getType() != 3)
				continue;

			for (int forecastData = 0; forecastData < gribService.groupCount(); ++forecastData) {

				MapGroup fData = gribService.groupAt(forecastData);

				if (fData.mapDescriptors().isEmpty())
					continue;

				MapParameterDescriptor dataDescriptor = fData.mapDescriptors().get(0);

				if (dataDescriptor == null)
					continue;

				int dataType = getDataTextureTypeFromDescriptorId(dataDescriptor.id);
				// special case for tropical cyclone
				if (dataType == 0) {
					// Every id mapping to 0 comes here, but only "tc" changes the config.
					handleSpecialMapParameter(gribConfigTmp, dataDescriptor,
							gribCacheDir, toCache);
					continue;
				}

				ArrayList<PressureLevelDataProvider> array = new ArrayList<PressureLevelDataProvider>();
				// One list per texture type, indexed by height index in the order of
				// dataDescriptor.pressureLevels. A later group with the same type replaces the earlier list.
				gribConfigTmp.dataProviders.put(dataType, array);

				// Counts configured pressure levels, including any that later yield no provider.
				gribConfigTmp.maxNumHeightLevels = Math.max(
						gribConfigTmp.maxNumHeightLevels,
						dataDescriptor.pressureLevels.size());
				for (int level : dataDescriptor.pressureLevels) {

					DtgsTileSource dataSource = new DtgsTileSource(
							dataDescriptor.id, dataDescriptor.getPattern(),
							dataDescriptor.getBaseUrl());
					// Each level is loaded with the cache choice the service document ended up
					// using.
					dataSource.load(level, gribCacheDir, toCache);

					List<Calendar> aDays = dataSource.getTimestamps();
					// A level with no available days adds no provider, so list indices can then be
					// fewer than pressureLevels.size().
					if (aDays == null)
						continue;

					int numDays = aDays.size();
					if (numDays == 0)
						continue;

					gribConfigTmp.maxNumTimeIndices = Math.max(
							gribConfigTmp.maxNumTimeIndices, numDays);

					// update date range
					Date oldestDate = aDays.get(0).getTime();
					// Timestamps are taken as ascending: the first element is the oldest day and
					// the last the newest, and they widen the overall date range only when outside
					// it.
					Date newestDate = aDays.get(numDays - 1).getTime();
					if (oldestDate.before(gribConfigTmp.startDate))
						gribConfigTmp.startDate = oldestDate;
					if (newestDate.after(gribConfigTmp.endDate))
						gribConfigTmp.endDate = newestDate;

					// see when the oldest grib file was created
					List<Calendar> grib2FileCreationTimestamps = dataSource
							.getForecastTimestamps();
					// The first forecast creation time feeds oldestDataTimeStamp, which drives the
					// 12-hour reload check, and also becomes the source's calendar.
					Calendar oldest = grib2FileCreationTimestamps.get(0);
					gribConfigTmp.oldestDataTimeStamp = Math.min(
							gribConfigTmp.oldestDataTimeStamp,
							oldest.getTimeInMillis());
					dataSource.setCalendar(oldest);

					PressureLevelDataProvider providerPressure = new PressureLevelDataProvider();
					providerPressure.pressureLevel = level;
					providerPressure.numDtgs = numDays;
					providerPressure.dataProvider = new TalneLioGribProvider(
							context, dataSource);
					providerPressure.dataProvider
							.setTileRequestCompleteHandler(gribConfigTmp);
					array.add(providerPressure);
				}
			}

		}
		// Wave height and current counts come from height index 0 of their type, and are 0 when
		// that type loaded no provider.
		gribConfigTmp.maxNumTimeIndicesWaveHeight = getNumTimeIndices(
				gribConfigTmp, 4096, 0);
		gribConfigTmp.maxNumTimeIndicesCurrent = getNumTimeIndices(
				gribConfigTmp, 8192, 0);

		// Set before publishing; StreamingService requests no data textures until this flag is
		// true.
		gribConfigTmp.isGRIBServiceConnected = true;

		GRIBConfig gribConfigOld = this.gribConfig;
		gribConfig = gribConfigTmp;
		gribConfigOld.shutdown();
	}

	/**
	 * Synchronous GET with 7 s connect and socket timeouts; returns the response body as a string,
	 * or null when any IOException, including protocol and encoding errors, is raised.
	 */
	private String getXmlFromUrl(String urlString) {
		String xml = null;

		// Connect to the given URL
		try {
			HttpGet httpGet = new HttpGet(urlString);

			// Sets the connection and socket timeouts in milliseconds.
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					READ_TIMEOUT_IN_MS);
			HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT_IN_MS);

			// create client object.
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

			// Executes the request and receives a response.
			HttpResponse httpResponse = httpClient.execute(httpGet);

			HttpEntity httpEntity = httpResponse.getEntity();

			xml = EntityUtils.toString(httpEntity);

		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}

		return xml;
	}

	/**
	 * For the "tc" descriptor, fills tropicalCycloneXML from the cached file when useCache is true
	 * and the read succeeds; otherwise downloads baseUrl + pattern, adds its character length to
	 * baseTraffic and, when non-null, writes it back to the same cache file.
	 */
	private void handleSpecialMapParameter(GRIBConfig gribConfig,
			MapParameterDescriptor descriptor, String cacheDir, boolean useCache) {
		if (descriptor.id.equals("tc")) {
			String fileName = cacheDir + descriptor.id + ".xml";
			if (useCache) {
				try {
					gribConfig.tropicalCycloneXML = readFile(fileName);
					// A successful cache read skips both the download and the traffic count.
					return;
				} catch (Exception e) {
				}
			}
			gribConfig.tropicalCycloneXML = getXmlFromUrl(descriptor
					.getBaseUrl() + descriptor.getPattern());
			baseTraffic += (gribConfig.tropicalCycloneXML != null) ? gribConfig.tropicalCycloneXML
					.length() : 0;
			if (gribConfig.tropicalCycloneXML != null)
			try {
				FileWriter outFile;
				outFile = new FileWriter(fileName);
				outFile.write(gribConfig.tropicalCycloneXML);
				outFile.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads the whole file as text in 16K-char chunks using the platform default charset; a
	 * missing file surfaces as an IOException to the caller.
	 */
	public static String readFile(String filename) throws IOException {
		FileReader fileReader;
		fileReader = new FileReader(filename);
		StringBuilder everything = new StringBuilder();
		char buffer[] = new char[16 * 1024];
		int bytesRead = 0;
		while ((bytesRead = fileReader.read(buffer)) > 0) {
			everything.append(buffer, 0, bytesRead);
		}
		fileReader.close();

		return everything.toString();
	}

	/**
	 * Check whether a service reconnection is needed because the loaded data
	 * is older than 12 hours.
	 */
	private boolean needConnectionUpdate() {
		// True only when GRIB providers exist, the oldest forecast file is over 12 h (43,200,000
		// ms) old, and DataReloadDelay has passed since the last init. When data is stale but init
		// was too recent, a recheck is posted 10 s later on a new Handler, which needs a Looper on
		// the calling thread, and false is returned.
		boolean connected = false;
		long now = System.currentTimeMillis();
		if (!gribConfig.dataProviders.isEmpty()) {
			if ((now - gribConfig.oldestDataTimeStamp) > (12 * 60 * 60 * 1000)) {
				if ((now - lastInitTime) < DataReloadDelay) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							checkForDataUpdate();
						}
					}, DataReloadDelay);
				} else {
					connected = true;
				}
			}
		}
		return connected;
	}

	/**
	 * A reload from here passes useCache false, so both loads start in non-cache mode.
	 */
	public void checkForDataUpdate() {
		if (needConnectionUpdate()) {
			// re-establish data connection
			init(context, false);
		}
	}

	/**
	 * Returns null for an unknown type, an elevation index outside the list, or a time index
	 * outside 0..numDtgs-1; the while(true) runs once and acts as an early-exit block. The
	 * provider is queried with its pressure level, not with the index.
	 */
	byte[] getDataTexture(int textureKey, int elevationIndex,
			int timeStampIndex) {
		byte[] result = null;
		while (true) {
			ArrayList<PressureLevelDataProvider> dataProviders = gribConfig.dataProviders
					.get(textureKey);
			if (dataProviders == null || dataProviders.size() <= elevationIndex
					|| elevationIndex < 0)
				break;
			PressureLevelDataProvider provider = dataProviders
					.get(elevationIndex);
			if (provider.numDtgs <= timeStampIndex || timeStampIndex < 0)
				break;
			result = provider.dataProvider.getMapTileData(provider.pressureLevel,
					timeStampIndex);
			break;
		}
		return result;
	}

	byte[] getMapTileData(int level, int x, int y) {
		byte[] result = null;

		// The config installed by the constructor has no provider, so tiles are null until the
		// background load finishes.
		if (mapConfig.tileProvider == null)
			return result;

		MapTile mapTile = new MapTile(level, x,
				y);
		result = mapConfig.tileProvider.getMapTileData(mapTile);
		return result;
	}

	int getPressureLevel(int textureKey, int elevationIndex) {
		// -1 means no provider at that height index for that type.
		int result = -1;
		while (true) {
			ArrayList<PressureLevelDataProvider> dataProviders = gribConfig.dataProviders
					.get(textureKey);
			if (dataProviders == null || dataProviders.size() <= elevationIndex
					|| elevationIndex < 0)
				break;
			PressureLevelDataProvider provider = dataProviders
					.get(elevationIndex);
			result = provider.pressureLevel;
			break;
		}
		return result;
	}

	/**
	 * Traffic caused by downloads like tropical cyclone xml
	 */
	private long baseTraffic = 0;

	/**
	 * Sums tropical-cyclone XML characters, the background tile source's data size and, once GRIB
	 * is connected, every data provider's size; only current configs are counted, so sizes from
	 * replaced providers drop out.
	 */
	public long getTraffic() {
		long traffic = baseTraffic + ((mapConfig.tileProvider != null) ? mapConfig.tileProvider
				.getTileSource().getDataSize() : 0);
		if (gribConfig.isGRIBServiceConnected) {
			for (ArrayList<PressureLevelDataProvider> providers : gribConfig.dataProviders.values()) {
				for (PressureLevelDataProvider provider : providers) {
					traffic += provider.dataProvider.getTileSource().getDataSize();
				}
			}
		}
		return traffic;
	}

	void shutdown() {
		mapConfig.shutdown();
		gribConfig.shutdown();
	}
}
