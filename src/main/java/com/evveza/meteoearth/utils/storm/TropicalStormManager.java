/*
 * Mirrors the controller's tropical storm data as drawable vectors and keeps a list model per
 * storm up to date. update runs repeatedly: it drops the vectors of data the controller no longer
 * holds and sizes the list models to the storm count. It also creates or removes each storm's
 * vectors when the storm layer switches on or off. While the layer is on, it refreshes positions,
 * list entries and fading at most once per 55 seconds of the supplied time, unless a fade is still
 * running. Each storm has five vectors keyed by its name plus fixed suffixes: a position dot, the
 * observed track, a forecast cone fill and outline, and the forecast track. A dirty flag tells
 * list consumers when the models were refreshed.
 */
package com.evveza.meteoearth.utils.storm;

import static com.evveza.meteoearthbase.VectorManager.VectorScaleType.VSCT_Degrees;
import static com.evveza.meteoearthbase.VectorManager.VectorScaleType.VSCT_Pixels;
import static com.evveza.meteoearthbase.VectorManager.VectorShapeType.VST_Circle;
import static com.evveza.meteoearthbase.VectorManager.VectorShapeType.VST_Square;
import static com.evveza.meteoearthbase.VectorManager.VectorType.VT_Dot;
import static com.evveza.meteoearthbase.VectorManager.VectorType.VT_Line;
import static com.evveza.meteoearthbase.VectorManager.VectorType.VT_Polygon;
import static com.evveza.meteoearthbase.VectorManager.VectorType.VT_Spline;

import android.content.Context;

import com.evveza.meteoearth.views.storm.StormListModel;
import com.evveza.meteoearthbase.EarthController;
import com.evveza.meteoearthbase.TropicalStormData;
import com.evveza.meteoearthbase.TropicalStormData.ConeVertex;
import com.evveza.meteoearthbase.TropicalStormData.Storm;
import com.evveza.meteoearthbase.TropicalStormData.StormSample;
import com.evveza.meteoearthbase.VectorManager.Vector;
import com.evveza.meteoearthbase.utils.Display;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;

import java.util.Date;

public class TropicalStormManager implements Cloneable
{
    /**
     * Last data object taken from the controller, compared by reference to notice when it is
     * replaced.
     */
    private TropicalStormData tropicalStormData;
    
    /**
     * Whether storm vectors currently exist; compared with the controller's layer state to detect
     * switching.
     */
    private boolean isTropicalStormActive = false;
    /**
     * Reused Date, set from the supplied time on each active update; storm samples are looked up
     * for this time.
     */
    private Date currentTime = new Date();
    /**
     * Supplied time in milliseconds of the last storm refresh; 0 forces a refresh on the next
     * active update.
     */
    private long lastTime = 0;
    private Context context;
    
    /**
     * Set on every storm refresh and cleared only by clearListDataDirtyFlag.
     */
    private boolean isListDataDirty          = false;
    /**
     * One list model per storm, in the order of the data's storms array.
     */
    private StormListModel[] stormListData;
    
    public TropicalStormManager(Context context)
    {
        // Only the application context is kept; it is used for pixel sizes and list model updates.
        this.context = context.getApplicationContext();
    }

    /**
     * All of a storm's vectors are removed first, so repeated enabling leaves no stale vectors,
     * and disabling only removes. Each vector is created only when its source data is present.
     */
    private void setStormEnabled(boolean enabled, EarthController c, Storm s)
    {
        String[] names = vectorNamesForStorm(s);
        
        // Existence is checked for every key, so vectors of a storm without the dot are removed too.
        boolean removeExisting = false;
        for (int nn=0; nn<names.length; ++nn)
            removeExisting |= (c.vectorMgr.vectorForKey(names[nn]) != null);
        if (removeExisting)
        {
            for (int nn=0; nn<names.length; ++nn)
            {
                String name = names[nn];
                c.vectorMgr.removeVectorForKey(name);
            }
        }
        
        if (enabled)
        {
            // Sizes are multiples of the pixel value Display.getPixels returns for 1.
            final float oneDP = Display.getPixels(context, 1);
            final float splineWidthPixelExtent   = 5*oneDP;
            final float fcstWidthPixelExtent     = 4*oneDP;
            final float dotWidthPixelExtent      = 30*oneDP;
            
            if (s.obsTrack != null)
            {
                // Observed track: a grey spline through every observed sample, with its width in
                // pixels.
                Vector v = c.vectorMgr.createVectorForKey(names[1], 
                                                          VT_Spline, 
                                                          VST_Circle, 
                                                          VSCT_Pixels);
                v.width               = splineWidthPixelExtent;
                
                v.colorR             = .5f;
                v.colorG             = .5f;
                v.colorB             = .5f;
                
                v.colorBorderR       = .5f;
                v.colorBorderG       = .5f;
                v.colorBorderB       = .5f;
                
                final int np = s.obsTrack.length;
                v.setNumPoints(np);
                for (int ii=0; ii<np; ++ii)
                {
                    StormSample ss = s.obsTrack[ii];
                    
                    v.setPointAtIndex(ii, 
                                      (float)ss.longitude, 
                                      (float)ss.latitude, 
                                      1.0f);
                }
            }
            
            if (s.cone10 != null)
            {
                // Forecast cone fill: a translucent black polygon through the cone vertices. Its
                // scale type is degrees, unlike the other vectors.
                Vector v = c.vectorMgr.createVectorForKey(names[2], 
                                                          VT_Polygon,
                                                          VST_Circle, 
                                                          VSCT_Degrees);
                v.width            = 1;
                v.borderWidth      = 1;
                
                v.colorR           = 0;
                v.colorG           = 0;
                v.colorB           = 0;
                v.colorA           = .2f;
                
                v.colorBorderR     = 0;
                v.colorBorderG     = 0;
                v.colorBorderB     = 0;
                v.colorBorderA     = .2f;
                
                final int np = s.cone10.length;
                v.setNumPoints(np);
                for (int ii=0; ii<np; ++ii)
                {
                    ConeVertex cv = s.cone10[ii];
                    
                    v.setPointAtIndex(ii, 
                                      (float)cv.lon, 
                                      (float)cv.lat, 
                                      1.0f);
                }
                
                // Cone outline as a half-transparent white line. The first vertex is appended
                // again to close the ring, so 4 vertices give 5 points; an empty cone gives an
                // outline with no points.
                Vector pv = c.vectorMgr.createVectorForKey(names[3], 
                                                           VT_Line,
                                                           VST_Square, 
                                                           VSCT_Pixels);
                pv.width            = 2*oneDP;
                pv.borderWidth      = 0;
                
                pv.colorR           = 1;
                pv.colorG           = 1;
                pv.colorB           = 1;
                pv.colorA           = .5f;
                
                pv.colorBorderR     = 1;
                pv.colorBorderG     = 1;
                pv.colorBorderB     = 1;
                pv.colorBorderA     = .5f;
                
                final int np2 = s.cone10.length;
                if (np2 > 0)
                {
                    pv.setNumPoints(np2+1);
                    for (int ii=0; ii<np2; ++ii)
                    {
                        ConeVertex cv = s.cone10[ii];
                        
                        pv.setPointAtIndex(ii, 
                                           (float)cv.lon, 
                                           (float)cv.lat, 
                                           1.0f);
                    }
                    
                    ConeVertex cv = s.cone10[0];
                    pv.setPointAtIndex(np2, 
                                       (float)cv.lon, 
                                       (float)cv.lat, 
                                       1.0f);
                }
                else
                {
                    pv.setNumPoints(0);
                }
            }
            
            if (s.fcstTrack != null)
            {
                // Forecast track: a dark blue spline with a white border.
                Vector v = c.vectorMgr.createVectorForKey(names[4], 
                                                          VT_Spline,
                                                          VST_Circle, 
                                                          VSCT_Pixels);
                v.width               = fcstWidthPixelExtent;;
                
                v.colorR             = 0;
                v.colorG             = 0;
                v.colorB             = .5f;
                v.colorA             = 1.0f;
                
                v.colorBorderR             = 1.0f;
                v.colorBorderG             = 1.0f;
                v.colorBorderB = v.colorBorderB = 1.0f;
                
                final int np = s.fcstTrack.length;
                v.setNumPoints(np);
                
                for (int ii=0; ii<np; ++ii)
                {
                    StormSample ss = s.fcstTrack[ii];
                    
                    v.setPointAtIndex(ii, 
                                      (float)ss.longitude, 
                                      (float)ss.latitude, 
                                      1.0f);
                }
            }
            
            // The dot starts at the first forecast sample, so it needs at least one. updateStorms
            // later moves it to the sample for the current time.
            if ((s.fcstTrack != null) &&
                (s.fcstTrack.length > 0))
            {
                Vector v = c.vectorMgr.createVectorForKey(names[0], 
                                                          VT_Dot, 
                                                          VST_Circle, 
                                                          VSCT_Pixels);
                
                v.width               = dotWidthPixelExtent;
                v.colorA             = .3f;
                
                StormSample ss = s.fcstTrack[0];
                
                v.setNumPoints(1);
                v.setPointAtIndex(0, 
                                  (float)ss.longitude, 
                                  (float)ss.latitude, 
                                  1.0f);
            }
        }
    }
    
    /**
     * Applies the storm version to each storm; missing data or a missing storm array does nothing.
     */
    private void setStormEnabled(boolean enabled, EarthController c, TropicalStormData tsd)
    {
        if ((tsd == null) || (tsd.storms == null))
            return;
        
        for (int ii=0, ee=tsd.storms.length; ii<ee; ++ii)
            setStormEnabled(enabled, c, tsd.storms[ii]);
    }

    /**
     * Refreshes each storm's list model, dot position and vector fade. It indexes stormListData by
     * storm position, which relies on update having sized it to the storm count.
     */
    private void updateStorms(float timeDelta, EarthController c)
    {
        for (int ii=0, ee=tropicalStormData.storms.length; ii<ee; ++ii)
        {
            Storm s = tropicalStormData.storms[ii];
            Vector v = c.vectorMgr.vectorForKey(s.name);
            // Both the list entry and the dot use this sample for currentTime.
            StormSample ss = s.stormSampleForDateTime(currentTime);
            
            stormListData[ii].update(context, s.name, s.basin, ss);
            
            // Only the dot moves; the tracks and cone keep the points set when they were created.
            if (v != null)
            {
                v.setPointAtIndex(0, 
                                  (float)ss.longitude, 
                                  (float)ss.latitude, 
                                  1);
            }
            
            final float pastAlpha   = .3f;
            final float futureAlpha = 1f;
            // Vectors fade to 0.3 when the current sample is dated before currentTime, otherwise
            // to full alpha.
            final float targetAlpha = (ss.date.before(currentTime)) ? pastAlpha : futureAlpha;
            final float alphaDelta  = 5;
            
            String[] names = vectorNamesForStorm(s);
            
            for (int nn=0; nn<names.length; ++nn)
            {
                String name = names[nn];
                Vector sv = c.vectorMgr.vectorForKey(name);
                if (sv != null)
                {
                    final float diff = targetAlpha - sv.alpha;
                    // Moves alpha toward the target by min(5·timeDelta, 1) of the gap, e.g. a
                    // quarter of it for a 0.05 s frame and all of it at 0.2 s or more. While any
                    // gap exceeds 0.01, lastTime is reset to 0, so the throttle in update lets the
                    // next call refresh again until the fade settles.
                    sv.alpha += Math.min(alphaDelta*timeDelta, 1)*diff;
                    if (Math.abs(diff) > 0.01f)
                        lastTime = 0;
                }
            }
        }
    }

    /**
     * Keys in the fixed order setStormEnabled indexes into: dot, observed track, cone fill, cone
     * outline, forecast track. Storms with equal names get equal keys.
     */
    private String[] vectorNamesForStorm(Storm s)
    {
        final String[] names = { s.name,
                                 s.name+"_obs",
                                 s.name+"_fcstC",
                                 s.name+"_fcstCB",
                                 s.name+"_fcstS" };
        return names;
    }
    
    public void clearListDataDirtyFlag()
    {
        isListDataDirty  = false;
    }
    
    /**
     * Object.clone copies fields shallowly, so the clone shares the data, the list model array and
     * the currentTime Date with this manager.
     */
    public TropicalStormManager getClone() throws CloneNotSupportedException
    {
        return (TropicalStormManager)this.clone();
    }
    
    public StormListModel[] getStormListData()
    {
        return stormListData;
    }
    
    /**
     * True only when at least one list model exists; isLoaded is true as soon as the array exists,
     * even if it is empty.
     */
    public boolean hasData()
    {
        return ((stormListData != null) && (stormListData.length > 0));
    }
    
    public boolean isListDataDirty()
    {
        return isListDataDirty;
    }
    
    public boolean isLoaded()
    {
        return stormListData != null;
    }
    
    public void update(float timeDelta,
                       Date currentTimeFromManager, 
                       EarthController c)
    {
        // The controller dropped or replaced its data, so the vectors for the previous data are
        // removed before the reference is cleared.
        if ((c.tropicalStormData != tropicalStormData) &&
            (tropicalStormData != null))
        {
            setStormEnabled(false, c, tropicalStormData);
            tropicalStormData = null;
            // Clearing the flag makes the layer check below build vectors for the new data when
            // the layer is on.
            isTropicalStormActive = false;
        }
        // May be null, in which case update does nothing more.
        tropicalStormData = c.tropicalStormData;
        
        if ((tropicalStormData != null) &&
            (tropicalStormData.storms != null))
        {
            final int ne = tropicalStormData.storms.length;
            // Models are reallocated only when the storm count changes; otherwise the existing
            // ones are updated in place.
            if ((stormListData == null) ||
                (stormListData.length != ne))
            {
                stormListData = new StormListModel[ne];
                for (int ii=0; ii<ne; ++ii)
                    stormListData[ii] = new StormListModel();
            }
            
            boolean isNewTropicalStormActive = c.isLayerActive(MeteoEarthConstants.Layers.TropicalStorms);
            
            // Vectors are built or removed only when the layer state changes, and lastTime is
            // zeroed so the new dots are placed on this call.
            if (isTropicalStormActive != isNewTropicalStormActive)
            {
                isTropicalStormActive = isNewTropicalStormActive;
                setStormEnabled(isTropicalStormActive, c, tropicalStormData);
                
                lastTime = 0;
            }
            
            if (isTropicalStormActive)
            {
                final long newTime = currentTimeFromManager.getTime();
                currentTime.setTime(newTime);
                
                final long updateDelta = 55000;
                // abs means a jump backward in time also counts. With the 55000 ms threshold, a 50
                // s change does not refresh and a 60 s change does.
                final long delta       = Math.abs(newTime-lastTime);
                if (delta > updateDelta)
                {
                    lastTime = newTime;
                    isListDataDirty = true;
                    
                    updateStorms(timeDelta, c);
                }
            }
        }
    }
}
