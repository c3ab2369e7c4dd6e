/*
 * Keeps two location lists, addressed by list id 0 for primary and 1 for secondary, plus two
 * stored indices parsed from text. The static geodesicInverse computes ellipsoid distance and
 * bearings, and findNearestIndex uses it to pick the closest primary location. Lists only grow,
 * and the stored indices are never checked against list sizes.
 */
package com.mg.framework.talnelio.model;

import java.util.ArrayList;
import java.util.List;

public class LocationList {
	
	//indices of the primary and secondary list
	private int primaryIndex;
	private int secondaryIndex;
	//
	private List<Location> primaryLocations = new ArrayList<Location>();
	//
	private List<Location> secondaryLocations = new ArrayList<Location>();

    /**
     * Inverse geodesic problem (Vincenty) on the WGS84 ellipsoid.
     * result[0] receives the distance in meters, result[1] the initial
     * bearing and result[2] the final bearing in degrees, as far as the
     * array is long.
     */
    public static void geodesicInverse(double latitude1, double longitude1, double latitude2, double longitude2, float[] result) {
    	 // a and b are the semi-axes in meters; f is the flattening and eSqrd the second
    	 // eccentricity squared that feeds u².
    	 double a = 6378137;
         double b = 6356752.3142;
         double f = (a-b)/a;
         double eSqrd = (a*a-b*b)/(b*b);
         
         double aLambda = (Math.PI/180) * longitude2 - (Math.PI/180) * longitude1;
         // Reduced latitudes: tan β = (1 − f) tan φ.
         double beta1 = Math.atan(Math.tan((Math.PI/180) * latitude1) * (1-f));
         double beta2 = Math.atan(Math.tan((Math.PI/180) * latitude2) * (1-f));
         double cosBeta1 = Math.cos(beta1);
         double cosBeta2 = Math.cos(beta2);
         double sinBeta1 = Math.sin(beta1);
         double sinBeta2 = Math.sin(beta2);
         double cosProduct = cosBeta1 * cosBeta2;
         double sinProduct = sinBeta1 * sinBeta2;
         double delta = aLambda;
         double sinDelta = 0, cosDelta = 0, deltaSegma = 0, sSegma = 0, A = 0;
         
         // Iterates λ at most 20 times. From (0,0) to (0,1) on the equator each pass gives λ = L +
         // fσ, which settles at L / (1 − f); the distance then equals one degree of the equator,
         // about 111319 m, with initial bearing 90.
         for (int i=0; i<20; i++) {
                      cosDelta = Math.cos(delta);
                      sinDelta = Math.sin(delta);
                      double aux = cosBeta2 * sinDelta;
                      double aux2 = cosBeta1 * sinBeta2 - sinBeta1 * cosBeta2 * cosDelta;
                      double sinSSegma = Math.sqrt(aux * aux + aux2 * aux2);
                      double cosSegma = sinProduct + cosProduct * cosDelta;
                      sSegma = Math.atan2(sinSSegma, cosSegma);
                
                      double sinSeta;
                      // Coincident points give sin σ = 0, and this guard avoids dividing by it.
                      if (sinSSegma == 0) {
                                   sinSeta = 0;
                      } else {
                                   sinSeta = cosProduct * sinDelta / sinSSegma;
                      }
                
                      double cosSquaredSeta = 1.0 - sinSeta * sinSeta;
                      double cosDoubleSegmaM;
                      // cos²α is zero for lines along the equator, where cos 2σm is set to zero
                      // instead of dividing.
                      if (cosSquaredSeta == 0) {
                                   cosDoubleSegmaM = 0;
                      } else {
                                   cosDoubleSegmaM = cosSegma - 2 * sinProduct / cosSquaredSeta;
                      }
                
                      double uSquared = cosSquaredSeta * eSqrd;
                      A = 1.0 + uSquared / 16384.0 * (4096.0 + (-768.0 + (320.0 - 175.0 * uSquared) * uSquared) * uSquared);
                      double B = (uSquared * (-128.0 + (74.0 - 47.0 * uSquared) * uSquared) + 256.0) * (uSquared / 1024.0);
                      double C = f / 16.0 * cosSquaredSeta * ((4.0 - cosSquaredSeta * 3.0) * f + 4.0);
                      double cosSquaredSegmaM = cosDoubleSegmaM * cosDoubleSegmaM;

                      deltaSegma = (((-1.0 + 2.0 * cosSquaredSegmaM) * cosSegma
                                   - (cosSquaredSegmaM * 4.0 + -3.0) * (B / 6.0 * cosDoubleSegmaM * (-3.0 + 4.0 * sinSSegma * sinSSegma)))
                                   * (B / 4.0) + cosDoubleSegmaM) * (B * sinSSegma);
                      double tempDelta = aLambda
                                   + ((cosDoubleSegmaM + cosSegma * C * (-1.0 + 2.0 * cosDoubleSegmaM * cosDoubleSegmaM)) * (sinSSegma * C) + sSegma)
                                   * (sinSeta * ((1.0 - C) * f));
                
                      // Stops once the relative change falls below 1e-12. If both points share a
                      // longitude, λ stays 0, the ratio is 0/0 = NaN and the loop runs all 20
                      // passes.
                      if (Math.abs((tempDelta - delta)/tempDelta) < 1E-12) {
                          break;
                      }
                
                      delta = tempDelta;
         }
         
         // s = bA(σ − Δσ), narrowed to float when stored.
         double s = (sSegma - deltaSegma) * (A * b);
         
         
         result[0] = (float) s;
         
         // Bearings are written only if the array has room, in degrees from atan2 and so within
         // -180 to 180, using the last λ the loop evaluated.
         if (result.length > 1) {
                      // initial bearing
                      float alpha1 = (float) Math.atan2(cosBeta2 * sinDelta, cosBeta1 * sinBeta2 - sinBeta1 * cosBeta2 * cosDelta);
                      alpha1 = (float) (alpha1 * (180/Math.PI));
                      result[1] = alpha1;
                      if (result.length > 2) {
                                   // final bearing
                                   float alpha2 = (float) Math.atan2(sinDelta * cosBeta1, cosDelta * 
                                                              (cosBeta1 * sinBeta2) + -sinBeta1 * cosBeta2);
                                   alpha2 = (float) (alpha2 * (180/Math.PI));
                                   result[2] = alpha2;
                      }
         }
    }
	
	
	/**
	 * Null or non-numeric text returns 0, so setIndices falls back to index 0.
	 */
	public static int getInteger(String index) {
		int retval = 0;
		try {
			retval = Integer.parseInt(index);
		}catch (NumberFormatException nfe) {
			//parse error
		}
		return retval;
	}
	
	public int getSecondaryIndex() {
		return secondaryIndex;
	}
	
	public int getPrimaryIndex() {
		return primaryIndex;
	}
	
	public void setIndices(String prim, String sec) {
		primaryIndex = getInteger(prim);
		secondaryIndex = getInteger(sec);
	}
	
	//getters specific list
	public Location getLocationAt(int listid, int index) {
		Location l = null;
		
		if (listid == 0) {
			// Only the upper bound is checked, so the index must not be negative; an unknown list
			// id returns null.
			if (primaryLocations!= null && index < primaryLocations.size()) l = primaryLocations.get(index);
		} else if (listid == 1) {
			if (secondaryLocations!=null && index < secondaryLocations.size()) l = secondaryLocations.get(index);;
		} 
		return l;
	}
	
	public int getLocationCount(int listid) {
		int retval = 0;
		
		if (listid == 0) retval = primaryLocations.size();
		else if (listid == 1) retval = secondaryLocations.size();
		
		return retval;
	}
	
	public boolean isEmpty() {
		boolean bEmpty = primaryLocations == null || primaryLocations.isEmpty();
		bEmpty &= secondaryLocations==null || secondaryLocations.isEmpty();
		
		return bEmpty;
	}
	
	//add to specific list
	public void addPrimaryLocation(Location location) {
		primaryLocations.add(location);
	}
	
	public void addSecondaryLocation(Location location) {
		secondaryLocations.add(location);
	}
	
	/**
	 * Returns the index of the primary location nearest to the given coordinates or zero
	 * @param lat latitude
	 * @param lon longitude
	 */
	public int findNearestIndex(float lat, float lon) {
		// A one-element array makes geodesicInverse fill in the distance only.
		float[] distance = new float[1];
		int retval = 0;
		float shortestDistance = Float.MAX_VALUE;
		
		// With no primary locations the result is 0, the same as when the first entry is nearest;
		// on equal distances the earlier index wins because the comparison is strict.
		for (int idx = 0; idx< getLocationCount(0); idx++) {
			Location loc = getLocationAt(0,idx);
			
			geodesicInverse(loc.getLatitude(), loc.getLongitude(), lat, lon, distance);
			if (shortestDistance > distance[0]) {
				shortestDistance = distance[0];
				retval = idx;
			}
		}
		
		return retval;
	}
}
