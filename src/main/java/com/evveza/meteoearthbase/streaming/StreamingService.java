/*
 * Connects the rendering controller to MapService: each UpdateStreaming call asks EarthController
 * which data textures and world-map tiles it needs next, and feeds back bytes fetched from
 * MapService or read from app assets. Texture types are bit flags, so one request can carry
 * several, and each flag is tested and loaded on its own. Climate flags are served from asset
 * files and GRIB flags from MapService's current GRIB config. The remaining getters pass straight
 * through to MapService's current configs.
 */
package com.evveza.meteoearthbase.streaming;

import android.content.Context;

import com.evveza.meteoearthbase.EarthController;
import com.evveza.meteoearthbase.utils.IntRef;
import com.evveza.meteoearthbase.utils.TextureUtils;

import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class StreamingService {

	static final String TAG = "StreamingService";

	private MapService mapService;
	/**
	 * Out-parameters filled by EarthController's GetNext calls and read right after, reused across
	 * calls.
	 */
	private IntRef level = new IntRef();
	private IntRef x = new IntRef();
	private IntRef y = new IntRef();
	private IntRef types = new IntRef();
	private IntRef heightLevelIndex = new IntRef();
	private IntRef timeIndex = new IntRef();
	/**
	 * Fixed height index passed for single-level types, so the requested height index is ignored
	 * for them.
	 */
	private IntRef zeroHeightLevel = new IntRef(0);

	private Map<Integer, String> staticDataNames;

	private Context context;
	private EarthController earthCtrl;

	public StreamingService(Context context, EarthController earthCtrl) {
		this.context = context;
		this.earthCtrl = earthCtrl;
		this.mapService = new MapService(context);
		// Climate texture flags mapped to the folder and file prefix used by getStaticDataPath.
		staticDataNames = new Hashtable<Integer, String>();

		staticDataNames.put(64, "sst");
		staticDataNames.put(128, "tmin");
		staticDataNames.put(256, "tmax");
		staticDataNames.put(512, "prec_days");
		staticDataNames.put(1024, "prec_amount");
		staticDataNames.put(2048, "mds");
	}

	/**
	 * Returns false only when texType is not among the requested flags; true means the type was
	 * handled, even if MapService had no bytes and nothing went to the controller.
	 */
	private boolean TryDataStreaming(IntRef type, IntRef heightLevelIndex,
			IntRef timeIndex, int texType) {
		if ((type.getValue() & texType) == 0)
			return false;

		byte[] dataTextureFile = mapService.getDataTexture(texType,
				heightLevelIndex.getValue(), timeIndex.getValue());

		if (dataTextureFile != null) {
			earthCtrl.LoadDataTexture(dataTextureFile, texType,
					heightLevelIndex.getValue(), timeIndex.getValue());
		}
		return true;
	}

	/**
	 * The time index picks the asset file through getStaticDataPath, e.g. flag 64 at time index 0
	 * reads climate/sst/sst_01.jp2, and the bytes are passed on without a null check.
	 */
	private boolean TryStaticDataStreaming(IntRef type,
			IntRef heightLevelIndex, IntRef timeIndex, String basePath,
			int texType) {
		if ((type.getValue() & texType) == 0)
			return false;

		int heightLevelStamp = heightLevelIndex.getValue();
		int timeStampStamp = timeIndex.getValue();
		String rawFileName = getStaticDataPath(timeStampStamp, basePath,
				texType);

		byte[] dataTextureFile = TextureUtils.LoadRawFileFromAssetBase(context,
				rawFileName);

		earthCtrl.LoadDataTexture(dataTextureFile, texType, heightLevelStamp,
				timeStampStamp);

		return true;
	}

	/**
	 * Loads data textures from the streaming service
	 */
	private void UpdateJetStreamDataStreaming() {

		// Until GRIB is connected nothing is taken from the controller, including climate textures
		// that come from assets.
		if (mapService.gribConfig.isGRIBServiceConnected == false)
			return;

		// Use for maximum of 2 file transfers
		for (int i = 0; i < 2
				&& earthCtrl.GetNextDataTextureToLoad(types,
						heightLevelIndex, timeIndex, i) == true; i++) {

			// When flag 16 is requested it loads at height 0 and flags 1 and 2 are skipped in that
			// pass; otherwise 1 and 2 load at the requested height index.
			if (TryDataStreaming(types, zeroHeightLevel, timeIndex,
					16) == false) {
				TryDataStreaming(types, heightLevelIndex, timeIndex,
						1);
				TryDataStreaming(types, heightLevelIndex, timeIndex,
						2);
			}

			// Flag 4 uses the requested height; every later type here uses height 0.
			TryDataStreaming(types, heightLevelIndex, timeIndex,
					4);
			TryDataStreaming(types, zeroHeightLevel, timeIndex,
					32);
			TryDataStreaming(types, zeroHeightLevel, timeIndex,
					8);
			TryDataStreaming(types, zeroHeightLevel, timeIndex,
					4096);
			TryDataStreaming(types, zeroHeightLevel, timeIndex,
					8192);
			
			TryStaticDataStreaming(types, zeroHeightLevel, timeIndex,
					"climate/", 64);
			TryStaticDataStreaming(types, zeroHeightLevel, timeIndex,
					"climate/", 128);
			TryStaticDataStreaming(types, zeroHeightLevel, timeIndex,
					"climate/", 256);
			TryStaticDataStreaming(types, zeroHeightLevel, timeIndex,
					"climate/", 512);
			TryStaticDataStreaming(types, zeroHeightLevel, timeIndex,
					"climate/", 1024);
			TryStaticDataStreaming(types, zeroHeightLevel, timeIndex,
					"climate/", 2048);
		}
	}

	private void UpdateWorldMapStreaming() {

		// Use for maximum of 3 file transfers
		for (int i = 0; i < 3
				&& earthCtrl.GetNextWorldMapTileToLoad(level, x, y, i) == true; i++) {

			byte[] worldMapTileFile = null;

			// Level 0 world map tiles come from asset folder
			if (level.getValue() == 0) {
				// Level 0 has two asset tiles chosen by x alone: x 0 gives worldmaptile_0_0.mgg,
				// any other x gives worldmaptile_0_1.mgg.
				String fileName = "worldmaptile_0_";
				fileName += (x.getValue() == 0) ? "0.mgg" : "1.mgg";
				String rawFileName = "textures/worldmap/" + fileName;
				worldMapTileFile = TextureUtils.LoadRawFileFromAssetBase(
						context, rawFileName);
			} else {
				// Other world map tiles come from streaming service
				if (mapService.mapConfig.isBackgroundServiceConnected == true) {
					worldMapTileFile = mapService.getMapTileData(
							level.getValue(), x.getValue(), y.getValue());
				}
			}

			if (worldMapTileFile != null)
				earthCtrl.LoadWorldMapTile(worldMapTileFile, level.getValue(),
						x.getValue(), y.getValue(), false, 0, 0, 0);
		}
	}

	private String getStaticDataPath(int timeIndex, String basePath, int dataType) {
		String dataName = staticDataNames.get(dataType);
		// The zero-based time index becomes a two-digit one-based file number, e.g. index 11 gives
		// "_12.jp2"; Locale.US keeps the digits ASCII.
		return basePath + dataName + "/" + dataName + "_"
				+ String.format(Locale.US, "%02d", timeIndex + 1) + ".jp2";
	}

	public void shutdown() {
		this.mapService.shutdown();
		
		// References are cleared after shutdown, so any later call on this service throws
		// NullPointerException.
		this.context = null;
		this.earthCtrl = null;
		this.mapService = null;
	}

	public void UpdateStreaming() {
		// Data textures are handled before world-map tiles, at most 2 and 3 requests per call
		// respectively.
		UpdateJetStreamDataStreaming();
		UpdateWorldMapStreaming();
	}

	public void checkForDataUpdate() {
		mapService.checkForDataUpdate();
	}

	public Date getEndDate() {
		return mapService.gribConfig.endDate;
	}

	public int getMaxNumHeightLevels() {
		return mapService.gribConfig.maxNumHeightLevels;
	}

	public int getMaxNumTimeIndices() {
		return mapService.gribConfig.maxNumTimeIndices;
	}

	public int getMaxNumTimeIndicesCurrent() {
		return mapService.gribConfig.maxNumTimeIndicesCurrent;
	}

	/**
	 * @return The time index count of the wave height data
	 */
	public int getMaxNumTimeIndicesWaveHeight() {
		return mapService.gribConfig.maxNumTimeIndicesWaveHeight;
	}

	public int getPressureLevel(int textureKey, int elevationIndex) {
		return mapService.getPressureLevel(textureKey, elevationIndex);
	}

	public Date getStartDate() {
		return mapService.gribConfig.startDate;
	}

	public long getTraffic() {
		return mapService.getTraffic();
	}

	public String getTropicalCycloneXML() {
		return mapService.gribConfig.tropicalCycloneXML;
	}

	public boolean hasConnectionIssues() {
		// True while either current config has a nonzero failure count; a message 0 to that
		// config's handler, or a newly loaded config, brings it back to 0.
		return mapService.mapConfig.backgroundServiceConnectionFailedCount > 0
				|| mapService.gribConfig.gribServiceConnectionFailedCount > 0;
	}

	public boolean isDataServiceConnected() {
		return mapService.gribConfig.isGRIBServiceConnected;
	}
}
