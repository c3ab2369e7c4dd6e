/*
 * Answers whether a time falls in daylight at a location, keeping the last queried day's sunrise
 * and sunset in a static cache. isDayLightAtDate reuses that pair only when longitude and latitude
 * match exactly and isInDay places the query in the cached day; otherwise it recomputes through
 * SunCalculations.
 */
package com.mg.framework.talnelio.model;

import java.util.Calendar;

public class CachedSunCalucations extends SunCalculations  {
	/**
	 * Single cached entry; null means nothing usable is stored.
	 */
	static CachedCalucation last;
	static Calendar  test;
	
	
	public static boolean isDayLightAtDate(Calendar date, float longitude, float latitude) {

		boolean b = false;;
		if (last != null) {
			if (longitude != last.longitude)
				last = null;
			if (last != null && latitude != last.latitude)
				last =  null;	
			if  (last != null && !isInDay(last.date, date))
				last = null;	
			if  (last != null) 
				b = isDayLightAtDate(date, last.sunrise, last.sunset);
			
		}
		if (last == null) {
			last = new  CachedCalucation();
			try {
			// 0 = sunrise, 1 = sunset
			last.sunrise = getSunTime(date, longitude, latitude, 0);
			last.sunset = getSunTime(date, longitude, latitude, 1);
			b = SunCalculations.isDayLightAtDate(date, last.sunrise, last.sunset);
			// Cloned so later edits to the caller's Calendar cannot move the cached day.
			last.date = (Calendar) date.clone();
			last.latitude = latitude;
			last.longitude = longitude;
			}
			catch (Exception e){
				// A failed calculation leaves no cache entry and the method returns false.
				last = null;
			}
		}
		
		return b;
	}
	
	/**
	 * True only when toTest lies from 00:00:00.000 to 23:59:59.000 of date's day; a null date
	 * gives false.
	 */
	public static boolean isInDay (Calendar date, Calendar toTest){
		 boolean b = false;
		 if (date != null) {
			 if (test == null) 
				    test = Calendar.getInstance();
			 test.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
			 test.set(Calendar.AM_PM , 0);
			 test.set(Calendar.HOUR_OF_DAY  , 0);
			 test.set(Calendar.HOUR  , 0);
			 test.set(Calendar.MINUTE  , 0);
			 test.set(Calendar.SECOND  , 0);
			 test.set(Calendar.MILLISECOND  , 0);
			 b = !toTest.before(test);
			 if (b) {
				 test.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
				 // AM_PM 1 with HOUR 11 agrees with HOUR_OF_DAY 23, whichever field Calendar
				 // resolves the hour from.
				 test.set(Calendar.AM_PM , 1);
				 test.set(Calendar.HOUR_OF_DAY  , 23);
				 test.set(Calendar.HOUR  , 11);
				 test.set(Calendar.MINUTE  , 59);
				 test.set(Calendar.SECOND  , 59);
				 test.set(Calendar.MILLISECOND  , 0);
				 
				 b = !toTest.after(test);
			 }
		 }
		return b;
	 }

	static class  CachedCalucation{
		Calendar date;
		float latitude;
		float longitude;
		Calendar sunrise;
		Calendar sunset;
	}
	
}
