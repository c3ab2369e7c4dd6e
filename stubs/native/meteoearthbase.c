/*
 * Stand-in for libmeteoearthbase, the native globe renderer behind
 * com.evveza.meteoearthbase.EarthController. The renderer is not rebuilt: this plain C library
 * draws no GL. It keeps what Java hands it (view, layers, POIs, vectors, textures, data textures,
 * elevation, world-map tiles) and answers from that:
 * - the view of the last Render is a 2D map (lerp2Dto3D < 0.5) or an orthographic globe, laid out
 *   like EarthViewState.getViewBounds: 180 degrees of latitude span viewScale * resolutionY pixels;
 * - GetNextDataTextureToLoad / GetNextWorldMapTileToLoad hand out what the enabled layers and the
 *   view need and is not loaded yet (climate data a whole year at a time, with the series the
 *   climate view's callout charts); IsWeatherDataComplete / IsBackgroundDataComplete say when
 *   nothing is left;
 * - a data texture is read as a plain grid of unsigned bytes over the whole globe (twice as wide
 *   as high, row 0 at the north pole); its value at a point is the byte of that cell;
 * - GetScreenshotData paints the last view: skybox around the globe, map colour where a world-map
 *   tile is loaded, tinted by the first enabled layer's data, POIs and vector points as dots.
 * Java's call shapes rule: latitude/longitude pairs arrive longitude first, and the last int of
 * both GetNext... calls is the caller's request slot (the n-th item still missing).
 * Pixels (textures, screenshot, LUT) are ABGR ints, as TextureUtils hands them over.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "com_evveza_meteoearthbase_EarthController.h"

#define FN(name) JNICALL Java_com_evveza_meteoearthbase_EarthController_##name
#define RAD (M_PI / 180.0)
#define TILE_PIXELS 512
#define MAX_LEVEL 10
#define MAX_NEEDS 320
#define MAX_DATA_TEXTURES 64

typedef struct { int type, height, time, len; jbyte *data; } DataTexture;
typedef struct { int level, x, y, len; jbyte *data; } Tile;
typedef struct { float lon, lat, x, y, width, height, pivotX, pivotY, alpha; int visible, occludes; } Poi;
typedef struct {
    int numPoints, type, shape, scaleType;
    float width, borderWidth, color[4], borderColor[4];
    float *points; /* longitude, latitude, scale */
} Vector;
typedef struct { int width, height; jint *pixels; } Texture;
typedef struct { int type, height, time; } Need;

typedef struct {
    char *rootDir;
    int paused;
    /* last Render */
    int resX, resY;
    float heightLevel, time, timeWaveHeight, timeCurrent, deltaTime, scale, offsetX, offsetY, lerp2Dto3D, poiAlpha;
    /* last SetLayers */
    int temperature, precipitation, clouds, wind, isobars, nautical, oceanCurrent, temperatureView, climate, climateType;
    /* last Update */
    int perfLevel, customPerfLevel, maxHeightLevels, maxTimes, maxTimesWaveHeight, maxTimesCurrent;
    DataTexture textures[MAX_DATA_TEXTURES];
    int numTextures;
    Tile *tiles;
    int numTiles;
    Poi *pois;
    int numPois;
    jint *poiTexture;
    int poiTextureWidth, poiTextureHeight;
    Vector *vectors;
    int numVectors;
    Texture statics[8];
    jbyte *elevation[2];
    int elevationLen[2];
} Globe;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jfieldID instanceField;

/* Every entry point runs under one lock: the GL thread renders while the UI thread asks. */
static Globe *enter(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    if (instanceField == NULL)
        instanceField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeInstancePtr", "J");
    return (Globe *) (intptr_t) (*env)->GetLongField(env, self, instanceField);
}

static void leave(void) { pthread_mutex_unlock(&lock); }

static jbyte *copyBytes(JNIEnv *env, jbyteArray array, int *len)
{
    *len = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    if (*len == 0)
        return NULL;
    jbyte *copy = malloc(*len);
    (*env)->GetByteArrayRegion(env, array, 0, *len, copy);
    return copy;
}

static jint *copyInts(JNIEnv *env, jintArray array, int count)
{
    if (array == NULL || count <= 0 || (*env)->GetArrayLength(env, array) < count)
        return NULL;
    jint *copy = malloc(count * sizeof(jint));
    (*env)->GetIntArrayRegion(env, array, 0, count, copy);
    return copy;
}

static int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

static double wrapLongitude(double lon)
{
    lon = fmod(lon + 180.0, 360.0);
    return (lon < 0 ? lon + 360.0 : lon) - 180.0;
}

static jint abgr(int a, int r, int g, int b) { return (jint) ((uint32_t) a << 24 | b << 16 | g << 8 | r); }

/* ---- view: screen <-> geo (degrees) ---- */

static int hasView(Globe *g) { return g->resX > 0 && g->resY > 0 && g->scale > 0; }
static double pixelsPerDegree(Globe *g) { return g->scale * g->resY / 180.0; }
static double centerLongitude(Globe *g) { return -180.0 - 180.0 * g->offsetX / g->resY + 0.5 * g->resX / pixelsPerDegree(g); }

static double centerLatitude(Globe *g)
{
    double lat = -90.0 + 180.0 * g->offsetY / g->resY + 90.0 / g->scale;
    return lat < -90 ? -90 : lat > 90 ? 90 : lat;
}

static int screenToGeo(Globe *g, double x, double y, double *lon, double *lat)
{
    if (!hasView(g))
        return 0;
    double ppd = pixelsPerDegree(g);
    if (g->lerp2Dto3D < 0.5f) {
        *lon = wrapLongitude(-180.0 - 180.0 * g->offsetX / g->resY + x / ppd);
        *lat = -90.0 + 180.0 * g->offsetY / g->resY + (g->resY - y) / ppd;
        return *lat >= -90.0 && *lat <= 90.0;
    }
    /* globe radius: one radian at the centre spans as many pixels as in 2D */
    double radius = ppd / RAD, px = x - 0.5 * g->resX, py = 0.5 * g->resY - y, rho = hypot(px, py);
    double lon0 = centerLongitude(g) * RAD, lat0 = centerLatitude(g) * RAD;
    if (rho > radius)
        return 0;
    double c = asin(rho / radius);
    *lat = rho == 0 ? lat0 / RAD : asin(cos(c) * sin(lat0) + py * sin(c) * cos(lat0) / rho) / RAD;
    *lon = wrapLongitude((lon0 + atan2(px * sin(c), rho * cos(c) * cos(lat0) - py * sin(c) * sin(lat0))) / RAD);
    return 1;
}

/* x, y and depth: 1 on the 2D map; on the globe > 0 in front, 0 at the rim, < 0 behind */
static void geoToScreen(Globe *g, double lon, double lat, float out[3])
{
    out[0] = out[1] = out[2] = 0;
    if (!hasView(g))
        return;
    double ppd = pixelsPerDegree(g);
    if (g->lerp2Dto3D < 0.5f) {
        double x = (lon + 180.0 + 180.0 * g->offsetX / g->resY) * ppd, period = 360.0 * ppd;
        x -= period * floor((x - 0.5 * g->resX) / period + 0.5); /* the copy nearest the centre */
        out[0] = (float) x;
        out[1] = (float) (g->resY - (lat + 90.0 - 180.0 * g->offsetY / g->resY) * ppd);
        out[2] = 1;
        return;
    }
    double radius = ppd / RAD, lat0 = centerLatitude(g) * RAD, dl = (lon - centerLongitude(g)) * RAD;
    lat *= RAD;
    out[0] = (float) (0.5 * g->resX + radius * cos(lat) * sin(dl));
    out[1] = (float) (0.5 * g->resY - radius * (cos(lat0) * sin(lat) - sin(lat0) * cos(lat) * cos(dl)));
    out[2] = (float) (sin(lat0) * sin(lat) + cos(lat0) * cos(lat) * cos(dl));
}

/* ---- data textures ---- */

static int isClimateType(int type) { return type >= 64 && type <= 2048; }

static DataTexture *findTexture(Globe *g, int type, int height, int time)
{
    for (int i = 0; i < g->numTextures; i++) {
        DataTexture *t = &g->textures[i];
        if (t->type == type && t->height == height && t->time == time)
            return t;
    }
    return NULL;
}

static void dropTexture(Globe *g, int index)
{
    free(g->textures[index].data);
    g->textures[index] = g->textures[--g->numTextures];
}

static int climateTemperatureType(int view) { return view == 1 ? 128 : view == 4 ? 64 : 256; } /* MeanMin, SeaSurface, MeanMax(/Min) */
static int climateMonth(Globe *g) { return clampi((int) floorf(g->time), 0, 11); }

static int heightFor(Globe *g, int type)
{
    return type == 1 || type == 2 || type == 4 ? clampi((int) floorf(g->heightLevel), 0, g->maxHeightLevels > 0 ? g->maxHeightLevels - 1 : 0) : 0;
}

static int timeFor(Globe *g, int type)
{
    if (isClimateType(type))
        return climateMonth(g);
    float t = type == 4096 ? g->timeWaveHeight : type == 8192 ? g->timeCurrent : g->time;
    return (int) floorf(t < 0 ? 0 : t);
}

static int timesFor(Globe *g, int type)
{
    return isClimateType(type) ? 12 : type == 4096 ? g->maxTimesWaveHeight : type == 8192 ? g->maxTimesCurrent : g->maxTimes;
}

/* Texture type (DataTextureType bit) that answers a DataType query bit; 0 for none. */
static int textureTypeFor(Globe *g, int dataType)
{
    switch (dataType) {
    case 1: case 2: case 8: return dataType;
    case 4: return g->temperatureView == 0 ? 4 : climateTemperatureType(g->temperatureView);
    case 16: case 32: return 32;       /* precipitation and its type */
    case 64: case 128: return 16;      /* cloud cover, thunderstorm probability */
    case 256: return 512 << g->climateType;
    case 512: return 4096;
    case 1024: case 2048: return 8192; /* ocean current u, v */
    }
    return 0;
}

static int valueAt(DataTexture *t, double lon, double lat)
{
    int rows = (int) sqrt(t->len / 2.0);
    if (rows < 1)
        rows = 1;
    int cols = t->len / rows;
    int col = clampi((int) ((wrapLongitude(lon) + 180.0) / 360.0 * cols), 0, cols - 1);
    int row = clampi((int) ((90.0 - lat) / 180.0 * rows), 0, rows - 1);
    return (unsigned char) t->data[clampi(row * cols + col, 0, t->len - 1)];
}

/* Adds the time steps around the current one; returns 0 when the layer has no steps yet. */
static int addNeed(Globe *g, Need *needs, int *n, int type)
{
    int times = timesFor(g, type), time = timeFor(g, type);
    if (times <= 0)
        return 0;
    time = clampi(time, 0, times - 1);
    /* forecasts blend the next step too; climate data is the whole year, the current month first
     * (the climate callout reads every month) */
    int last = isClimateType(type) ? time + times - 1 : time + 1;
    for (int t = time; t <= last && (isClimateType(type) || t < times) && *n < MAX_NEEDS; t++)
        needs[(*n)++] = (Need) { type, heightFor(g, type), t % times };
    return 1;
}

/* All that the enabled layers need at the current height and time, loaded or not; *unavailable
 * counts layers whose data the service does not offer yet. */
static int allNeeds(Globe *g, Need *needs, int *unavailable)
{
    int n = 0, types[16], count = 0;
    if (g->temperature && g->temperatureView == 0) types[count++] = 4;
    if (g->temperature && (g->temperatureView == 1 || g->temperatureView == 3)) types[count++] = 128;
    if (g->temperature && (g->temperatureView == 2 || g->temperatureView == 3)) types[count++] = 256;
    if (g->temperature && g->temperatureView == 4) types[count++] = 64;
    if (g->precipitation) types[count++] = 32;
    if (g->clouds) types[count++] = 16;
    if (g->wind) { types[count++] = 1; types[count++] = 2; }
    if (g->isobars) types[count++] = 8;
    if (g->nautical) types[count++] = 4096;
    if (g->oceanCurrent) types[count++] = 8192;
    if (g->climate) types[count++] = 512 << g->climateType;
    /* the climate view's callout charts the temperatures and the precipitation of its place */
    if (g->temperatureView != 0 || g->climate) {
        int series[] = { 64, 128, 256, 512 << g->climateType };
        for (int i = 0; i < 4; i++) {
            int known = 0;
            for (int k = 0; k < count; k++)
                known |= types[k] == series[i];
            if (!known)
                types[count++] = series[i];
        }
    }
    *unavailable = 0;
    for (int i = 0; i < count; i++)
        if (!addNeed(g, needs, &n, types[i]))
            ++*unavailable;
    return n;
}

static int isNeeded(Globe *g, DataTexture *t)
{
    Need needs[MAX_NEEDS];
    int unavailable, n = allNeeds(g, needs, &unavailable);
    for (int i = 0; i < n; i++)
        if (needs[i].type == t->type && needs[i].height == t->height && needs[i].time == t->time)
            return 1;
    return 0;
}

/* What the enabled layers need and is not loaded yet (see allNeeds). */
static int neededData(Globe *g, Need *needs, int *unavailable)
{
    int n = allNeeds(g, needs, unavailable);
    int missing = 0;
    for (int i = 0; i < n; i++)
        if (findTexture(g, needs[i].type, needs[i].height, needs[i].time) == NULL)
            needs[missing++] = needs[i];
    return missing;
}

/* ---- world-map tiles: level L has 2^(L+1) x 2^L tiles of TILE_PIXELS ---- */

static Tile *findTile(Globe *g, int level, int x, int y)
{
    for (int i = 0; i < g->numTiles; i++)
        if (g->tiles[i].level == level && g->tiles[i].x == x && g->tiles[i].y == y)
            return &g->tiles[i];
    return NULL;
}

static void tileAt(int level, double lon, double lat, Need *tile)
{
    int cols = 2 << level, rows = 1 << level;
    tile->type = level;
    tile->height = clampi((int) ((wrapLongitude(lon) + 180.0) / 360.0 * cols), 0, cols - 1);
    tile->time = clampi((int) ((90.0 - lat) / 180.0 * rows), 0, rows - 1);
}

/* The coarsest level whose tiles are at least as fine as the screen's pixels. */
static int viewLevel(Globe *g)
{
    int level = 0;
    while (level < MAX_LEVEL && (double) TILE_PIXELS * (2 << level) < 2.0 * g->scale * g->resY)
        level++;
    return level;
}

/* Tiles (level, x, y in type, height, time) still missing: both level-0 tiles, then the view
 * level's tiles under a grid of screen points. */
static int neededTiles(Globe *g, Need *needs)
{
    int n = 0, level = viewLevel(g);
    needs[n++] = (Need) { 0, 0, 0 };
    needs[n++] = (Need) { 0, 1, 0 };
    for (int i = 0; level > 0 && i <= 16; i++)
        for (int j = 0; j <= 16; j++) {
            double lon, lat;
            if (!screenToGeo(g, i * (g->resX - 1) / 16.0, j * (g->resY - 1) / 16.0, &lon, &lat))
                continue;
            Need tile;
            tileAt(level, lon, lat, &tile);
            int known = 0;
            for (int k = 2; k < n && !known; k++)
                known = needs[k].height == tile.height && needs[k].time == tile.time;
            if (!known)
                needs[n++] = tile;
        }
    int missing = 0;
    for (int i = 0; i < n; i++)
        if (findTile(g, needs[i].type, needs[i].height, needs[i].time) == NULL)
            needs[missing++] = needs[i];
    return missing;
}

/* ---- life cycle ---- */

static void freeGlobe(Globe *g)
{
    for (int i = 0; i < g->numTextures; i++)
        free(g->textures[i].data);
    for (int i = 0; i < g->numTiles; i++)
        free(g->tiles[i].data);
    for (int i = 0; i < g->numVectors; i++)
        free(g->vectors[i].points);
    for (int i = 0; i < 8; i++)
        free(g->statics[i].pixels);
    free(g->elevation[0]);
    free(g->elevation[1]);
    free(g->tiles);
    free(g->pois);
    free(g->poiTexture);
    free(g->vectors);
    free(g->rootDir);
    free(g);
}

void FN(Initialize)(JNIEnv *env, jobject self, jstring rootDir, jboolean reserved)
{
    Globe *old = enter(env, self), *g = calloc(1, sizeof(Globe));
    if (old != NULL)
        freeGlobe(old);
    const char *dir = rootDir == NULL ? "" : (*env)->GetStringUTFChars(env, rootDir, NULL);
    g->rootDir = strdup(dir);
    if (rootDir != NULL)
        (*env)->ReleaseStringUTFChars(env, rootDir, dir);
    g->scale = 1;
    g->lerp2Dto3D = 1;
    (*env)->SetLongField(env, self, instanceField, (jlong) (intptr_t) g);
    leave();
}

void FN(Shutdown)(JNIEnv *env, jobject self)
{
    Globe *g = enter(env, self);
    if (g != NULL) {
        freeGlobe(g);
        (*env)->SetLongField(env, self, instanceField, 0);
    }
    leave();
}

jboolean FN(IsInitialized)(JNIEnv *env, jobject self)
{
    jboolean result = enter(env, self) != NULL;
    leave();
    return result;
}

void FN(Resume)(JNIEnv *env, jobject self)
{
    Globe *g = enter(env, self);
    if (g != NULL)
        g->paused = 0;
    leave();
}

void FN(Pause)(JNIEnv *env, jobject self)
{
    Globe *g = enter(env, self);
    if (g != NULL)
        g->paused = 1;
    leave();
}

/* ---- per frame ---- */

void FN(SetLayers)(JNIEnv *env, jobject self, jboolean temperature, jboolean precipitation, jboolean clouds, jboolean wind,
                   jboolean isobars, jboolean highClouds, jboolean mediumClouds, jboolean lowClouds, jboolean thunderStorm,
                   jboolean windSpeed, jboolean windTemperature, jboolean temperatureOnLand, jboolean temperatureOnWater,
                   jboolean nautical, jboolean oceanCurrent, jint temperatureView, jboolean climate, jint climateType,
                   jboolean temp1, jboolean temp2, jint nauticalType)
{
    Globe *g = enter(env, self);
    if (g != NULL) {
        g->temperature = temperature;
        g->precipitation = precipitation;
        g->clouds = clouds;
        g->wind = wind;
        g->isobars = isobars;
        g->nautical = nautical;
        g->oceanCurrent = oceanCurrent;
        g->temperatureView = clampi(temperatureView, 0, 4);
        g->climate = climate;
        g->climateType = clampi(climateType, 0, 2);
    }
    leave();
}

void FN(Update)(JNIEnv *env, jobject self, jint perfLevel, jint customPerfLevel, jboolean didSrcDataChange, jint maxNumHeightLevel,
                jint maxNumTime, jint maxNumTimeWaveHeight, jint maxNumTimeCurrent, jfloat elapsedTime)
{
    Globe *g = enter(env, self);
    if (g != NULL) {
        g->perfLevel = perfLevel;
        g->customPerfLevel = customPerfLevel;
        g->maxHeightLevels = maxNumHeightLevel;
        g->maxTimes = maxNumTime;
        g->maxTimesWaveHeight = maxNumTimeWaveHeight;
        g->maxTimesCurrent = maxNumTimeCurrent;
        /* a new forecast window makes the loaded forecast data stale; climate data stays */
        for (int i = g->numTextures - 1; didSrcDataChange && i >= 0; i--)
            if (!isClimateType(g->textures[i].type))
                dropTexture(g, i);
    }
    leave();
}

void FN(Render)(JNIEnv *env, jobject self, jfloat heightLevelIndex, jfloat timeIndex, jfloat timeIndexWaveHeight,
                jfloat timeIndexCurrent, jfloat deltaTime, jfloat approxScreenSize, jint screenDefaultDPI, jint resolutionX,
                jint resolutionY, jfloat viewScale, jfloat viewOffsetX, jfloat viewOffsetY, jfloat lerp2Dto3D,
                jlong timeSince1970, jfloat borderAlpha, jfloat spaceAlpha, jfloat poiAlpha, jfloat detailAlpha,
                jboolean lightingEnabled, jfloat topBorderHeight, jfloat bottomBorderHeight, jfloat cityLightIntensity,
                jboolean redraw, jboolean renderStateBordersOnly)
{
    Globe *g = enter(env, self);
    if (g != NULL) {
        g->heightLevel = heightLevelIndex;
        g->time = timeIndex;
        g->timeWaveHeight = timeIndexWaveHeight;
        g->timeCurrent = timeIndexCurrent;
        g->deltaTime = deltaTime;
        g->resX = resolutionX;
        g->resY = resolutionY;
        g->scale = viewScale;
        g->offsetX = viewOffsetX;
        g->offsetY = viewOffsetY;
        g->lerp2Dto3D = lerp2Dto3D;
        g->poiAlpha = poiAlpha;
        float step = deltaTime * 2 < 0 ? 0 : deltaTime * 2 > 1 ? 1 : deltaTime * 2;
        for (int i = 0; i < g->numPois; i++) {
            Poi *p = &g->pois[i];
            float xyz[3];
            geoToScreen(g, p->lon, p->lat, xyz);
            float target = p->visible && xyz[2] > 0 ? poiAlpha : 0;
            p->alpha += (target - p->alpha) * step;
        }
    }
    leave();
}

jboolean FN(IsWeatherDataComplete)(JNIEnv *env, jobject self)
{
    Globe *g = enter(env, self);
    Need needs[MAX_NEEDS];
    int unavailable = 0;
    jboolean result = g != NULL && hasView(g) && neededData(g, needs, &unavailable) == 0 && unavailable == 0;
    leave();
    return result;
}

jboolean FN(IsBackgroundDataComplete)(JNIEnv *env, jobject self)
{
    Globe *g = enter(env, self);
    Need needs[MAX_NEEDS];
    jboolean result = g != NULL && hasView(g) && neededTiles(g, needs) == 0;
    leave();
    return result;
}

jboolean FN(IsWorldMapVisible)(JNIEnv *env, jobject self)
{
    Globe *g = enter(env, self);
    jboolean result = g != NULL && g->numTiles > 0;
    leave();
    return result;
}

/* ---- streaming ---- */

jboolean FN(GetNextDataTextureToLoad)(JNIEnv *env, jobject self, jintArray typesHeightAndTimeIndex, jint slot)
{
    Globe *g = enter(env, self);
    Need needs[MAX_NEEDS];
    int unavailable, missing = g == NULL ? 0 : neededData(g, needs, &unavailable);
    jboolean found = slot >= 0 && slot < missing;
    if (found)
        (*env)->SetIntArrayRegion(env, typesHeightAndTimeIndex, 0, 3, (jint[]) { needs[slot].type, needs[slot].height, needs[slot].time });
    leave();
    return found;
}

void FN(LoadDataTexture)(JNIEnv *env, jobject self, jbyteArray data, jint type, jint heightLevel, jint timeIndex)
{
    Globe *g = enter(env, self);
    int len;
    jbyte *bytes = g == NULL ? NULL : copyBytes(env, data, &len);
    if (bytes != NULL) {
        DataTexture *t = findTexture(g, type, heightLevel, timeIndex);
        if (t == NULL && g->numTextures == MAX_DATA_TEXTURES) {
            /* make room: drop a texture the view no longer needs, else the first one */
            int drop = -1;
            for (int i = 0; i < g->numTextures && drop < 0; i++)
                if (!isNeeded(g, &g->textures[i]))
                    drop = i;
            dropTexture(g, drop < 0 ? 0 : drop);
        }
        if (t == NULL)
            t = &g->textures[g->numTextures++];
        else
            free(t->data);
        *t = (DataTexture) { type, heightLevel, timeIndex, len, bytes };
    }
    leave();
}

jboolean FN(GetNextWorldMapTileToLoad)(JNIEnv *env, jobject self, jintArray levelxy, jint slot, jboolean allowCoarse)
{
    Globe *g = enter(env, self);
    Need needs[MAX_NEEDS];
    int missing = g == NULL || !hasView(g) ? 0 : neededTiles(g, needs);
    jboolean found = slot >= 0 && slot < missing;
    if (found)
        (*env)->SetIntArrayRegion(env, levelxy, 0, 3, (jint[]) { needs[slot].type, needs[slot].height, needs[slot].time });
    leave();
    return found;
}

/* StreamingService passes the tile's level as index (and 0 as level, maxlevel and fileType). */
void FN(LoadWorldMapTile)(JNIEnv *env, jobject self, jbyteArray data, jint level, jint x, jint y, jboolean flipRedBlueChannels,
                          jint unusedLevel, jint maxlevel, jint fileType)
{
    Globe *g = enter(env, self);
    int len;
    jbyte *bytes = g == NULL ? NULL : copyBytes(env, data, &len);
    if (bytes != NULL) {
        Tile *t = findTile(g, level, x, y);
        if (t == NULL) {
            g->tiles = realloc(g->tiles, (g->numTiles + 1) * sizeof(Tile));
            t = &g->tiles[g->numTiles++];
        } else {
            free(t->data);
        }
        *t = (Tile) { level, x, y, len, bytes };
    }
    leave();
}

void FN(LoadElevationData)(JNIEnv *env, jobject self, jbyteArray data1, jbyteArray data2)
{
    Globe *g = enter(env, self);
    if (g != NULL) {
        free(g->elevation[0]);
        free(g->elevation[1]);
        g->elevation[0] = copyBytes(env, data1, &g->elevationLen[0]);
        g->elevation[1] = copyBytes(env, data2, &g->elevationLen[1]);
    }
    leave();
}

void FN(LoadTexture)(JNIEnv *env, jobject self, jint width, jint height, jintArray data, jint textureType)
{
    Globe *g = enter(env, self);
    if (g != NULL && textureType >= 0 && textureType < 8) {
        Texture *t = &g->statics[textureType];
        free(t->pixels);
        t->pixels = copyInts(env, data, width * height);
        t->width = t->pixels == NULL ? 0 : width;
        t->height = t->pixels == NULL ? 0 : height;
    }
    leave();
}

/* ---- data queries ---- */

static jboolean readData(Globe *g, int type, int height, int time, jfloat longitude, jfloat latitude, JNIEnv *env, jfloatArray out)
{
    DataTexture *t = g == NULL || type == 0 ? NULL : findTexture(g, type, height, time);
    jfloat value = t == NULL ? 0 : (jfloat) valueAt(t, longitude / RAD, latitude / RAD);
    (*env)->SetFloatArrayRegion(env, out, 0, 1, &value);
    return t != NULL;
}

/* callers pass longitude first (radians) */
jboolean FN(GetDataAtGeoCoord)(JNIEnv *env, jobject self, jfloat longitude, jfloat latitude, jint dataType, jfloatArray out)
{
    Globe *g = enter(env, self);
    int type = g == NULL ? 0 : textureTypeFor(g, dataType);
    jboolean result = readData(g, type, g == NULL ? 0 : heightFor(g, type), g == NULL ? 0 : timeFor(g, type), longitude, latitude, env, out);
    leave();
    return result;
}

/* timeDataType is a TimeDataType ordinal: the climate textures 64, 128, ... 2048 */
jboolean FN(GetDataAtGeoCoordAndTimeIndex)(JNIEnv *env, jobject self, jfloat longitude, jfloat latitude, jint timeIndex,
                                            jint timeDataType, jfloatArray out)
{
    Globe *g = enter(env, self);
    jboolean result = readData(g, timeDataType >= 0 && timeDataType < 6 ? 64 << timeDataType : 0, 0, timeIndex, longitude, latitude, env, out);
    leave();
    return result;
}

static jint lutColor(int i) { return abgr(255, i, 255 - abs(2 * i - 255), 255 - i); }

/* 256 colours from blue to red; the range is that of the loaded texture of this type. A data type
 * without data values (0: the footer, storms) has no table: null. */
jintArray FN(GetDataColorLUT)(JNIEnv *env, jobject self, jint dataType, jfloatArray rangeOutput)
{
    Globe *g = enter(env, self);
    int type = g == NULL ? 0 : textureTypeFor(g, dataType), lo = 255, hi = 0;
    if (type == 0) {
        leave();
        return NULL;
    }
    for (int i = 0; g != NULL && i < g->numTextures; i++)
        for (int k = 0; g->textures[i].type == type && k < g->textures[i].len; k++) {
            int v = (unsigned char) g->textures[i].data[k];
            lo = v < lo ? v : lo;
            hi = v > hi ? v : hi;
        }
    if (lo > hi) {
        lo = 0;
        hi = 255;
    }
    jint colors[256];
    for (int i = 0; i < 256; i++)
        colors[i] = lutColor(i);
    (*env)->SetFloatArrayRegion(env, rangeOutput, 0, 2, (jfloat[]) { (jfloat) lo, (jfloat) hi });
    jintArray result = (*env)->NewIntArray(env, 256);
    (*env)->SetIntArrayRegion(env, result, 0, 256, colors);
    leave();
    return result;
}

/* writes longitude, latitude (degrees) */
jboolean FN(ScreenToGeoCoords)(JNIEnv *env, jobject self, jfloat viewX, jfloat viewY, jfloatArray geoCoordOutput)
{
    Globe *g = enter(env, self);
    double lon = 0, lat = 0;
    jboolean hit = g != NULL && screenToGeo(g, viewX, viewY, &lon, &lat);
    (*env)->SetFloatArrayRegion(env, geoCoordOutput, 0, 2, (jfloat[]) { (jfloat) lon, (jfloat) lat });
    leave();
    return hit;
}

/* callers pass longitude first (degrees); writes x, y, depth */
void FN(GeoToScreenCoords)(JNIEnv *env, jobject self, jfloat longitude, jfloat latitude, jfloatArray viewCoordOutput)
{
    Globe *g = enter(env, self);
    float xyz[3] = { 0, 0, 0 };
    if (g != NULL)
        geoToScreen(g, longitude, latitude, xyz);
    (*env)->SetFloatArrayRegion(env, viewCoordOutput, 0, 3, xyz);
    leave();
}

/* ---- POIs ---- */

void FN(SetNumPOIs)(JNIEnv *env, jobject self, jint numPOIs)
{
    Globe *g = enter(env, self);
    if (g != NULL && numPOIs >= 0) {
        g->pois = realloc(g->pois, (numPOIs + 1) * sizeof(Poi));
        if (numPOIs > g->numPois)
            memset(&g->pois[g->numPois], 0, (numPOIs - g->numPois) * sizeof(Poi));
        g->numPois = numPOIs;
    }
    leave();
}

void FN(UpdatePOI)(JNIEnv *env, jobject self, jint index, jfloat longitude, jfloat latitude, jboolean visible)
{
    Globe *g = enter(env, self);
    if (g != NULL && index >= 0 && index < g->numPois) {
        g->pois[index].lon = longitude;
        g->pois[index].lat = latitude;
        g->pois[index].visible = visible;
    }
    leave();
}

/* POIRenderer passes the atlas cell (x, y, width, height), its pivot, occludesOthers and the alpha
 * carried over from the previous atlas. */
void FN(UpdatePOIEx)(JNIEnv *env, jobject self, jint index, jfloat longitude, jfloat latitude, jboolean visible, jfloat x,
                     jfloat y, jfloat width, jfloat height, jfloat pivotX, jfloat pivotY, jboolean occludes, jfloat alpha)
{
    Globe *g = enter(env, self);
    if (g != NULL && index >= 0 && index < g->numPois)
        g->pois[index] = (Poi) { longitude, latitude, x, y, width, height, pivotX, pivotY, alpha, visible, occludes };
    leave();
}

void FN(UpdatePOITexture)(JNIEnv *env, jobject self, jintArray pixelData, jint width, jint height)
{
    Globe *g = enter(env, self);
    if (g != NULL) {
        free(g->poiTexture);
        g->poiTexture = copyInts(env, pixelData, width * height);
        g->poiTextureWidth = g->poiTexture == NULL ? 0 : width;
        g->poiTextureHeight = g->poiTexture == NULL ? 0 : height;
    }
    leave();
}

jboolean FN(AllowPOITextureUpdate)(JNIEnv *env, jobject self)
{
    jboolean result = enter(env, self) != NULL;
    leave();
    return result;
}

jfloat FN(GetPOIAlpha)(JNIEnv *env, jobject self, jint index)
{
    Globe *g = enter(env, self);
    jfloat alpha = g != NULL && index >= 0 && index < g->numPois ? g->pois[index].alpha : 0;
    leave();
    return alpha;
}

/* the shown POI whose cell, centred on its place, holds the point; the nearest of several */
jint FN(TestPOIHit)(JNIEnv *env, jobject self, jfloat viewX, jfloat viewY)
{
    Globe *g = enter(env, self);
    jint hit = -1;
    float best = 0;
    for (int i = 0; g != NULL && i < g->numPois; i++) {
        Poi *p = &g->pois[i];
        float xyz[3], half = (p->width > p->height ? p->width : p->height) / 2;
        geoToScreen(g, p->lon, p->lat, xyz);
        half = half < 16 ? 16 : half;
        float dx = fabsf(viewX - xyz[0]), dy = fabsf(viewY - xyz[1]);
        if (p->visible && p->alpha > 0.01f && xyz[2] > 0 && dx <= half && dy <= half && (hit < 0 || dx + dy < best)) {
            hit = i;
            best = dx + dy;
        }
    }
    leave();
    return hit;
}

/* ---- vectors ---- */

void FN(SetNumVectors)(JNIEnv *env, jobject self, jint count)
{
    Globe *g = enter(env, self);
    if (g != NULL && count >= 0) {
        for (int i = 0; i < g->numVectors; i++)
            free(g->vectors[i].points);
        free(g->vectors);
        g->vectors = calloc(count + 1, sizeof(Vector));
        g->numVectors = count;
    }
    leave();
}

/* VectorManager passes index, number of points, type, shape, scale type, width, border width,
 * colour and border colour (RGBA). */
void FN(UpdateVector)(JNIEnv *env, jobject self, jint index, jint numPoints, jint type, jint shape, jint scaleType, jfloat width,
                      jfloat borderWidth, jfloat r, jfloat gr, jfloat b, jfloat a, jfloat borderR, jfloat borderG, jfloat borderB,
                      jfloat borderA)
{
    Globe *g = enter(env, self);
    if (g != NULL && index >= 0 && index < g->numVectors && numPoints >= 0) {
        Vector *v = &g->vectors[index];
        if (numPoints != v->numPoints) {
            v->points = realloc(v->points, (numPoints * 3 + 1) * sizeof(float));
            memset(v->points, 0, numPoints * 3 * sizeof(float));
        }
        *v = (Vector) { numPoints, type, shape, scaleType, width, borderWidth, { r, gr, b, a }, { borderR, borderG, borderB, borderA }, v->points };
    }
    leave();
}

void FN(UpdateVectorPoint)(JNIEnv *env, jobject self, jint index, jint pointIndex, jfloat longitude, jfloat latitude, jfloat scale)
{
    Globe *g = enter(env, self);
    if (g != NULL && index >= 0 && index < g->numVectors && pointIndex >= 0 && pointIndex < g->vectors[index].numPoints)
        memcpy(&g->vectors[index].points[pointIndex * 3], (float[]) { longitude, latitude, scale }, 3 * sizeof(float));
    leave();
}

/* ---- screenshot ---- */

static void dot(Globe *g, jint *pixels, float x, float y, int radius, jint color)
{
    for (int py = (int) y - radius; py <= (int) y + radius; py++)
        for (int px = (int) x - radius; px <= (int) x + radius; px++)
            if (px >= 0 && px < g->resX && py >= 0 && py < g->resY)
                pixels[py * g->resX + px] = color;
}

/* The first enabled layer's loaded texture at the current height and time, or NULL. */
static DataTexture *shownTexture(Globe *g)
{
    int shown[][2] = { { g->temperature, 4 }, { g->precipitation, 16 }, { g->clouds, 64 }, { g->wind, 1 },
                       { g->isobars, 8 }, { g->nautical, 512 }, { g->oceanCurrent, 1024 }, { g->climate, 256 } };
    for (int i = 0; i < 8; i++) {
        int type = textureTypeFor(g, shown[i][1]);
        DataTexture *t = shown[i][0] ? findTexture(g, type, heightFor(g, type), timeFor(g, type)) : NULL;
        if (t != NULL)
            return t;
    }
    return NULL;
}

jintArray FN(GetScreenshotData)(JNIEnv *env, jobject self)
{
    Globe *g = enter(env, self);
    jintArray result = NULL;
    jint *pixels = g != NULL && hasView(g) ? malloc((size_t) g->resX * g->resY * sizeof(jint)) : NULL;
    if (pixels != NULL) {
        Texture *sky = &g->statics[0];
        DataTexture *data = shownTexture(g);
        for (int y = 0; y < g->resY; y++)
            for (int x = 0; x < g->resX; x++) {
                double lon, lat;
                jint color = sky->pixels == NULL ? abgr(255, 0, 0, 0)
                        : sky->pixels[(y * sky->height / g->resY) * sky->width + x * sky->width / g->resX];
                if (screenToGeo(g, x + 0.5, y + 0.5, &lon, &lat)) {
                    Need tile;
                    tileAt(0, lon, lat, &tile);
                    color = findTile(g, 0, tile.height, tile.time) != NULL ? abgr(255, 40, 90, 140) : abgr(255, 128, 128, 128);
                    if (data != NULL) {
                        jint tint = lutColor(valueAt(data, lon, lat));
                        color = abgr(255, ((color & 255) + (tint & 255)) / 2, ((color >> 8 & 255) + (tint >> 8 & 255)) / 2,
                                     ((color >> 16 & 255) + (tint >> 16 & 255)) / 2);
                    }
                }
                pixels[y * g->resX + x] = color;
            }
        for (int i = 0; i < g->numVectors; i++) {
            Vector *v = &g->vectors[i];
            jint color = abgr(255, (int) (v->color[0] * 255), (int) (v->color[1] * 255), (int) (v->color[2] * 255));
            for (int k = 0; k < v->numPoints; k++) {
                float xyz[3];
                geoToScreen(g, v->points[k * 3], v->points[k * 3 + 1], xyz);
                if (xyz[2] > 0)
                    dot(g, pixels, xyz[0], xyz[1], 1, color);
            }
        }
        for (int i = 0; i < g->numPois; i++) {
            float xyz[3];
            geoToScreen(g, g->pois[i].lon, g->pois[i].lat, xyz);
            if (g->pois[i].visible && g->pois[i].alpha > 0.01f && xyz[2] > 0)
                dot(g, pixels, xyz[0], xyz[1], 2, abgr(255, 255, 255, 255));
        }
        result = (*env)->NewIntArray(env, g->resX * g->resY);
        (*env)->SetIntArrayRegion(env, result, 0, g->resX * g->resY, pixels);
        free(pixels);
    }
    leave();
    return result;
}
