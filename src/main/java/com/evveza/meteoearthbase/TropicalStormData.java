package com.evveza.meteoearthbase;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class TropicalStormData {
    
	public Storm[] storms;
	
	/**
	 * Class describing what is known about a Tropical Storm
	 */
	public static class Storm {

	    public String name; // The name of the Storm
        public Date date; // Advisory date of the storm data
		public String basin; // Which basin it is in (e.g. atlantic)
		
		public StormSample[] obsTrack;
	    public StormSample[] fcstTrack;
	    public ConeVertex[] cone10;
	    
	    /**
	     * Linearly interpolates between __a and __b based on fraction t.
	     * 
	     * Formula is a*(1-t) + b*t
	     * 
	     * @param __a value at 0.0
	     * @param __b value at 1.0
	     * @param t fraction between a and b (0.0-1.0)
	     * @return interpolated value
	     */
	    private static double InterpolateLinear(double __a, double __b, double t) {
	        return (__b - __a) * t + __a;
	    }
	    
	    /**
	     * Get the storm sample for a given date and time; linear interpolation is
	     * used to obtain an estimated value between the surrounding observed
	     * and forecasted samples.
	     */
	    public StormSample stormSampleForDateTime(Date dt) {
	        StormSample sample;
	        // With no samples an empty sample with a null date is returned; a single sample on one
	        // track is returned as-is, whatever the date.
	        if (obsTrack.length == 0 && fcstTrack.length == 0) {
	            sample = new StormSample();
	            return sample;
	        }
	        else if (obsTrack.length == 1 && fcstTrack.length == 0) {
	            sample = obsTrack[0];
	            return sample;
	        }
	        else if (obsTrack.length == 0 && fcstTrack.length == 1) {
	            sample = fcstTrack[0];
	            return sample;
	        }
	        
	        // Walks back from the newest observation to the last one at or before dt; this relies
	        // on obsTrack being sorted by date.
	        int obsIndex = obsTrack.length - 1;
	        StormSample obsSample;
	        while (obsIndex >= 0) {
	            obsSample = obsTrack[obsIndex];
	            if (obsSample.date.after(dt)) {
	                obsIndex--;
	            }
	            else {
	                break;
	            }
	        }
	        
	        if (obsIndex < 0 && obsTrack.length > 0) {
	            // Date is before observed time, return first observed value
	            sample = obsTrack[0];
	            return sample;
	        }
	        
	        // Finds the first forecast sample at or after dt; assumes fcstTrack is sorted by date.
	        int fcstIndex = 0;
	        StormSample fcstSample;
	        while (fcstIndex < fcstTrack.length) {
	            fcstSample = fcstTrack[fcstIndex];
	            if (fcstSample.date.before(dt)) {
	                fcstIndex++;
	            }
	            else {
	                break;
	            }
	        }
	        
	        // Reached only when the observed track holds no sample after dt, so every forecast
	        // sample is before dt and the latest forecast position is returned.
	        if (fcstIndex == fcstTrack.length && fcstTrack.length > 0) {
	            // Date is after all forecasted samples, return last sample
	            sample = fcstTrack[fcstTrack.length - 1];
	            return sample;
	        }
	        
	        StormSample sampleA;
	        // fcstIndex 0 means no forecast sample precedes dt, so the lower bound comes from the
	        // observed track; with an empty observed track the first forecast sample is returned.
	        if (fcstIndex == 0) {
	            if (obsIndex < 0) {
	                return fcstTrack[0];
	            }
	            sampleA = obsTrack[obsIndex];
	        }
	        else {
	            sampleA = fcstTrack[fcstIndex-1];
	        }
	        
	        StormSample sampleB;
	        // When dt is past the last observed sample, the upper bound is the first forecast
	        // sample at or after dt; otherwise it is the next observed sample, so a dt inside the
	        // observed span never reaches the forecast.
	        if (obsIndex == obsTrack.length - 1) {
	            sampleB = fcstTrack[fcstIndex];
	        }
	        else {
	            sampleB = obsTrack[obsIndex + 1];
	        }

	        sample = new StormSample();
	        
	        // If both bounds share a timestamp, deltaDt is zero and delta becomes NaN or infinite.
	        double deltaDt = sampleB.date.getTime() - sampleA.date.getTime();
	        // Example: A at 12:00, B at 18:00, dt at 14:00 gives delta = 2h / 6h = 0.333.
	        double delta = (dt.getTime() - sampleA.date.getTime()) / deltaDt;
	        
	        sample.longitude = InterpolateLinear(sampleA.longitude, sampleB.longitude, delta);
	        sample.latitude = InterpolateLinear(sampleA.latitude, sampleB.latitude, delta);
	        // Storm type is a label and cannot be blended, so it snaps to the nearer sample.
	        sample.stormtype = (delta < 0.5) ? sampleA.stormtype : sampleB.stormtype;
	        sample.category = (int) Math.round(InterpolateLinear(sampleA.category, sampleB.category, delta));
	        sample.wind = InterpolateLinear(sampleA.wind, sampleB.wind, delta);
	        sample.gust = InterpolateLinear(sampleA.gust, sampleB.gust, delta);
	        sample.speed = InterpolateLinear(sampleA.speed, sampleB.speed, delta);
	        sample.date = dt;
	        
	        return sample;
	    }

	}
	
	/**
	 * Class describing the expected track of a Tropical Storm
	 */
	public static class StormSample {
	    public Date date; // Date/Time of the expected position of the Storm
		public double latitude; // Latitude of expected storm position
		public double longitude; // Longitude of expected storm position
		public String stormtype;
		/**
		 * The storm category
		 */
		public int category;
		public double wind;
		public double gust;
		public double speed;
	}
	
	public static class ConeVertex {
		public double lat;
		public double lon;
	}
	
	TropicalStormData(String data) {
	    final Serializer serializer = new Persister();
	    try {
	        // Any parse or conversion failure leaves the object with zero storms instead of
	        // throwing.
	        Storms obj = serializer.read(Storms.class, data);
            storms = readStormData(obj);
        }
        catch (Exception ex) {
            storms = new Storm[0];
            Log.e("TropicalStormData", ex.getClass().getSimpleName(), ex);
        }
	}
	
	/**
	 * Calculate the distance between two latitude/longitude positions in km.
	 */
	private static double computeLatLonDistance(double lon1, double lat1, double lon2, double lat2) {
		// Haversine formula
        final double earthRadius = 6371.0;     // km
        double dLat = (lat2 - lat1) * (Math.PI/180.0);
        double dLon = (lon2 - lon1) * (Math.PI/180.0);
        // Example: two points one degree of latitude apart on the same meridian give about 111.2
        // km.
        double a = Math.sin(dLat*.5) * Math.sin(dLat*.5) +
		           Math.sin(dLon*.5) * Math.sin(dLon*.5) *
                   Math.cos(lat1 * (Math.PI/180.0)) * Math.cos(lat2 * (Math.PI/180.0));
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		return earthRadius * c;
	}
	
	private boolean doesNewerSampleExist(StormSample[] fcstSamples, Date dt) {
	    for (int i=0; i < fcstSamples.length; i++) {
            StormSample sample = fcstSamples[i];
            if (sample.date.after(dt)) {
                return true;
            }
	    }
	    return false;
	}
	
	private List<ConeVertex> readConePolygon(String data, boolean handleNegativeLon) {
        final String s = data;
        final String[] coords = s.split(",");
        // The last comma-separated entry is skipped, as a closed polygon repeats its first vertex
        // at the end.
        int numVertices = coords.length - 1;
        ArrayList<ConeVertex> coneVertices = new ArrayList<TropicalStormData.ConeVertex>(numVertices);
        for (int i=0; i < numVertices; i++) {
            String coordStr = coords[i];
            String[] values = coordStr.split(" ");
            // Entries that do not split into exactly two values on single spaces are dropped
            // silently.
            if (values.length == 2) {
                ConeVertex vertex = new ConeVertex();
                vertex.lon = Double.valueOf(values[0]);
                vertex.lat = Double.valueOf(values[1]);
                if (handleNegativeLon) {
                    // Shift the longitude into the negative range
                    vertex.lon = (vertex.lon - 360.0) % 360.0;
                }
                coneVertices.add(vertex);
            }
        }
        return coneVertices;
	}
	
	private ConeVertex[] readConeVertices(String data) {
	    ConeVertex[] vertices = null;
	    
	    if (data != null) {
    	    final String s = data;
    	    String[] polygons;
    	    int string_start = 0;
    	    int string_end = s.length();
    	    int braceIndex = s.indexOf("(((");
    	    
    	    if (braceIndex >= 0) {
    	        // This is a multipolygon
    	        string_start = braceIndex + 3;
    	        // Drops the closing ")))" plus one more trailing character; the non-multipolygon
    	        // branch likewise drops "))" plus one.
    	        string_end -= 4;
    	    }
    	    else {
        	    string_start = s.indexOf("((");
    	        string_start += 2;
    	        string_end -= 3;
    	        
    	        // Guards against data without "((": indexOf returns -1, start becomes 1, and a
    	        // too-short string yields no cone.
    	        if (string_end < string_start) {
    	            return vertices;
    	        }
    	    }
    	    
    	    final String subStr = s.substring(string_start, string_end); 
    	    final Pattern multiSplit = Pattern.compile(")),((", Pattern.LITERAL);
    	    polygons = multiSplit.split(subStr);
    	    
    	    vertices = readConePolygons(polygons);
	    }
	    
	    return vertices;
	}
	
	ConeVertex[] readConePolygons(String[] data) {
	    // Longitudes are shifted negative only when there are several polygons, which is taken as
	    // a cone split across the antimeridian.
	    final boolean handleNegativeLon = data.length > 1;
	    List<ConeVertex> coneVertices = null;
	    for (int i=0; i < data.length; i++) {
	        String polygon = data[i];
	        List<ConeVertex> polygonVertices = readConePolygon(polygon, handleNegativeLon);
	        if (i == 0) {
	            coneVertices = polygonVertices;
	        }
	        else {
	            coneVertices = mergeConePolygons(polygonVertices, coneVertices);
	        }
	    }
	    
	    ConeVertex[] vertices = null;
	    if (coneVertices != null) {
	        vertices = new ConeVertex[coneVertices.size()];
	        vertices = coneVertices.toArray(vertices);
	    }
	    
	    return vertices;
	}
	
	/**
	 * Merge two cone polygons together, into one list.
	 * @param incoming
	 * @param existing
	 * @return
	 */
	List<ConeVertex> mergeConePolygons(List<ConeVertex> incoming, List<ConeVertex> existing) {
	    if (!incoming.isEmpty()) {
    	    // Search for the insertion point. This is based on the minimum distance
    	    // between the first incoming vertex and the existing vertices.
    	    
    	    final ConeVertex firstIncomingVertex = incoming.get(0); 
    	    Iterator<ConeVertex> iter = existing.iterator();
    	    
    	    // Use the distance between lat/lon points as a first approximation
    	    // which is good enough for our purpose. There's no need to use the more
    	    // expensive computeLatLonDistance() function here. No need to do a sqrt either, as we
    	    // only need to find the minimum.
            int insertIndex = -1;
    	    // The squared distance is always smaller than Float.MAX_VALUE for real coordinates, so
    	    // the first vertex always sets insertIndex when existing is not empty.
    	    double minSquareDistance = Float.MAX_VALUE;
            int i = 0;
    	    while (iter.hasNext()) {
    	        final ConeVertex v = iter.next();
                double dlon = (v.lon - firstIncomingVertex.lon);
                double dlat = (v.lat - firstIncomingVertex.lat);
                double squareDistance = dlon * dlon + dlat * dlat;
    	        if (squareDistance < minSquareDistance) {
    	            insertIndex = i; 
    	            minSquareDistance = squareDistance;
    	        }
    	        i++;
    	    }
    
    	    if (insertIndex != -1)
    	    {
    	        // Incoming vertices go right after the existing vertex nearest to the first
    	        // incoming one; existing is modified in place.
    	        existing.addAll(insertIndex + 1, incoming);
    	    }
	    }
	    
	    return existing;
	}
	
	private StormSample[] readStormSamples(List<com.evveza.meteoearthbase.StormSample> samples, SimpleDateFormat dtFmt) throws Exception {
	    final StormSample[] array = new StormSample[samples.size()];
	    for (int i=0; i < samples.size(); i++) {
	        com.evveza.meteoearthbase.StormSample rawSample = samples.get(i);
	        StormSample sample = new StormSample();
	        sample.date = dtFmt.parse(rawSample.validtime);
	        sample.latitude = rawSample.lat;
	        sample.longitude = rawSample.lon;
	        sample.stormtype = rawSample.stormtype;
	        sample.category = rawSample.category;
	        sample.wind = rawSample.maxwind;
	        sample.gust = rawSample.gust;
	        sample.speed = rawSample.tcspd;
	        // Gust is never reported below the sustained wind.
	        sample.gust = Math.max(sample.wind, sample.gust);
	        array[i] = sample;
	    }
	    return array;
	}

	private void validateTrackPositions(StormSample[] obsSamples) {
	    // The track crosses the antimeridian if two neighbouring samples are more than 180 degrees apart
	    boolean needsAugmentLongitude = false;
	    for (int i=0; i < obsSamples.length - 1; ++i) {
	        StormSample a = obsSamples[i];
	        StormSample b = obsSamples[i+1];
	        // One jump of more than 180 degrees shifts the whole track, keeping all samples in one
	        // continuous range.
	        if (Math.abs(a.longitude - b.longitude) > 180.0) {
	            needsAugmentLongitude = true;
	            break;
	        }
	    }
	    if (needsAugmentLongitude) {
	        for (int i=0; i < obsSamples.length; ++i) {
	            StormSample a = obsSamples[i];
	            a.longitude = (a.longitude - 360) % 360;
	        }
	    }
	}
	
    private void validateFcstTrackData(StormSample[] fcstSamples) {
        // Fill in all samples that lack a speed
        for (int i=1; i < fcstSamples.length; ++i) {
            StormSample a = fcstSamples[i - 1];
            StormSample b = fcstSamples[i];
            // Only zero speeds are filled; the first sample has no predecessor and is left
            // unchanged.
            if (b.speed == 0.0f) {
                final double distance = computeLatLonDistance(a.longitude, a.latitude, b.longitude, b.latitude);
                final double interval = (b.date.getTime() - a.date.getTime()) / (60.0 * 60.0 * 1000.0);
                if (interval > 0.001) {
                    // km/h divided by 1.852 gives knots; example: 185.2 km over 10 h gives 10
                    // knots. Intervals under about 3.6 seconds are skipped to avoid dividing by
                    // near zero.
                    b.speed = (distance / interval) / 1.852;
                }
            }
        }
    }
	
	private Storm[] readStormData(Storms storms) throws Exception {
	    if (storms.stormData == null) {
            return new Storm[0];
	    }
	    
	    ArrayList<Storm> returnStorms = new ArrayList<Storm>(storms.stormData.size());
	    Date currentDT = new Date();
	    for (int i=0; i < storms.stormData.size(); i++) {
	        com.evveza.meteoearthbase.StormData rs = storms.stormData.get(i);
	        Storm s = new Storm();
	
	        // Convert the published date
	        SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
	        s.name = rs.name;
	        s.date = dtFmt.parse(rs.advdate);
	        s.basin = rs.basin;
	        
	        s.obsTrack = rs.obsTrack != null ? readStormSamples(rs.obsTrack.samples, dtFmt) : new StormSample[0];
	        s.fcstTrack = rs.fcstTrack != null ? readStormSamples(rs.fcstTrack.samples, dtFmt) : new StormSample[0];
	        
	        // Discard storms we no longer care about
	        if (!doesNewerSampleExist(s.fcstTrack, currentDT)) {
	            continue;
	        }
	        
	        StormSample[] track = new StormSample[s.obsTrack.length + s.fcstTrack.length];
	        System.arraycopy(s.obsTrack, 0, track, 0, s.obsTrack.length);
	        System.arraycopy(s.fcstTrack, 0, track, s.obsTrack.length, s.fcstTrack.length);
	        validateTrackPositions(track);
            validateFcstTrackData(s.fcstTrack);
            
            // Import the cone10, if present
            s.cone10 = readConeVertices(rs.cone10);
            
            // Append the storm to return list
            returnStorms.add(s);
	    }
	    
	    // Copy arraylist back to raw array
	    Storm[] array = new Storm[returnStorms.size()];
        return returnStorms.toArray(array);
	}
}
