package com.mg.framework.talnelio.model;

import com.mg.framework.talnelio.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Core weather data object.
 */
public class WeatherData {
	
	private DayForecast[] days;
	private LastObservation lastObservation;
	private Calendar expires; //earliest weather data expiration date/time
	private Calendar updated;
	private Location location;
	private Object data;
	private HourForecast[] hours;
	private IntervalForecast[] intervals;
	
	private void refreshUpdated() {
		
		updated = Calendar.getInstance(); //set now
		
	}
	/**
	 * Utility for updating a flagdata field with an expression of the whether it is currently nighttime.
	 * @param flagData Forecast.FlagData to reckon with
	 * @param nowcal Calendar reflecting now()
	 * @return new Flagdata (IF current) for conditionCode or the original flagdata
	 */
	@SuppressWarnings("deprecation")
	public static String applyDayNightFlag(String flagData, Calendar nowcal, float lat, float lon) {
		
		//was a valid 7 digit flagdata string?
		if (flagData != null && flagData.length()==7 && flagData.charAt(0) != '9') {
			// Only a 7-character string not starting with '9' is changed. Its first character
			// becomes '1' by daylight and '2' otherwise. Any other input, null included, is
			// returned as is.
			StringBuilder bldr = new StringBuilder(flagData);
			boolean topstate = false;
			//use Sun calcs to determined daylight yes/no
			boolean dayLight = SunCalculations.isDayLightAtDate2(nowcal, lon, lat);
			
			if (dayLight) {
				topstate = true;
			}
			
			final char newval = !topstate ? '2' : '1';
			bldr.setCharAt(0, newval);
			flagData = bldr.toString();
		}
		
		return flagData;
	}
	
	public final DayForecast[] getDays() {
		return days;
	}
	
	public final ArrayList<HourForecast> getHours() {
		// Returns a new list each call, so callers can modify it without touching the stored
		// array. It is empty when no hours are set.
		ArrayList<HourForecast> retval = new ArrayList<HourForecast>(hours!=null ? hours.length : 1);
		
		if (hours != null) {
			for (HourForecast hf : hours) retval.add(hf);
		}
		
		return retval;
	}
	
	public boolean hasHours() {
		return hours!=null && hours.length!=0;
	}

	public boolean hasData() {
		return days!=null && days.length!=0;
	}
	
	public final IntervalForecast[] getIntervals() {
		return intervals;
	}
	
	public final LastObservation getLastObservation() {
		return lastObservation;
	}
	
	public void setUpdatedTime(final long updated) {
		this.updated = Calendar.getInstance();
		this.updated.setTimeInMillis(updated);
	}
	public void setLastObservation(LastObservation lastObservation) {
		this.lastObservation = lastObservation;
	}
	
	
	/**
	 * Compare with other weather data and return true only if we were updated more recently.
	 * @param other Other weatherdata instance
	 * @return true if this updated later than other. Other's cal is NULL we assume true.
	 */
	public boolean isNewerThan(WeatherData other) {
		// If other, its observation or its time is missing, this instance counts as newer. This
		// instance must itself have an observation with a datetime.
		if (other != null && other.getLastObservation()!= null && other.getLastObservation().getDatetime()!=null) {
			return getLastObservation().getDatetime().after(other.getLastObservation().getDatetime());
		}
		
		return true;
	}
	
	/**
	 * 
	 * @return True if day forecasts exist and the observation and update time are current
	 */
	public boolean isValid(Calendar cal) { //does contain valid dayForecasts and is current
		
		// The caller's cal is shifted in place, ending 60 or 15 minutes earlier, so pass a copy.
		// updated must be non-null once days exist.
		boolean retval = false;
		
			
		if (days != null && days.length!= 0) {
				
			// The observation is compared with the day of one hour ago, so just after midnight the
			// previous day's observation still counts as current.
			cal.add(Calendar.MINUTE, -60);
			
			//obs must be current as well, if we have obs
			if (lastObservation != null && !LastObservation.isSameDay(cal,  lastObservation.getDatetime())) {
				LogUtil.logVerbose("Forecast", "validContext out-of-date lastObs " + lastObservation.getDatetime().getTime().toString());
			} else {
				cal.add(Calendar.MINUTE, 60);
				
				//updated date must not be older than 15 minutes
				cal.add(Calendar.MINUTE, -15);
				if (updated.before(cal)) {
					LogUtil.logVerbose("Forecast", "validContext out-of-date update date " + updated.getTime().toString());
				} else {
					retval = true; //CURRENT
				}
			} 
				
		}

		return retval;
	}
	
	/**
	 * Data will expire at the earliest time dictated in expires calendar.
	 * @param expiry Calendar some time in the future. Only accepted if earlier than the current expiry
	 */
	public void setEarlierExpires(Calendar expiry) {
		// A null expires accepts any value, including null. Later dates are ignored, and so is
		// null once expires is set, because after(null) is false.
		if (expires==null) {
			expires=expiry;
		}
		else if (expires.after(expiry)) {
			expires = expiry;
		}
	}
		
	
	public Object getData() {
		return this.data;
	}
	
	public final Location getLocation() {
		return location;
	}
	//settings
	public void setDays(List<DayForecast> forecasts) {
		
		// A null or empty list keeps the previous days but still stamps the update time.
		if (forecasts!=null && forecasts.size() >0)
			days = forecasts.toArray(new DayForecast[0]);
		
		refreshUpdated();
	}
	
	public void setData(Object o) {
		data = o;
	}
	
	/**
	 * @param location The location of this weather data
	 */
	public void setLocation(Location location) {
		this.location = location;
	}
	
	public void setHours(List<HourForecast> forecasts) {
		
		// A null or empty list keeps the previous hours.
		if (forecasts!=null && forecasts.size() >0)
			hours = forecasts.toArray(new HourForecast[0]);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public String toString() 
	{
		StringBuilder bldr = new StringBuilder();
		String nl = System.getProperty("line.separator");
		
		bldr.append(getClass().getName()).append(" Object {").append(nl);
    	bldr.append(" updated: ").append(updated!=null? updated.getTime(): "null");
    	bldr.append(" location: ").append(location);
    	bldr.append(" days: ").append(days!=null? days.toString(): "null");
    	bldr.append(" hours: ").append(hours!=null? hours.toString(): "null");
    	bldr.append(" lastobs: ").append(lastObservation);
    	bldr.append(" intervals: ").append(intervals!=null? intervals.length: intervals);
    	bldr.append(" expires: ").append(expires!=null? expires.getTime(): "null");
    	bldr.append(" mdata: ").append(data);
    	bldr.append("}");
    	
    	return bldr.toString();
	}
	public void setIntervals(List<IntervalForecast> forecasts) {
		
		// Unlike days and hours, a null or empty list clears the intervals.
		if (forecasts!=null && forecasts.size() >0)
			intervals = forecasts.toArray(new IntervalForecast[forecasts.size()]);
		else
			intervals = null;
	}
	
}
