package com.mg.framework.talnelio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mg.framework.talnelio.util.LogUtil;

import java.util.Calendar;

/**
 * A class for a weather alert in a city.
 */
public class CityAlert implements Parcelable {

	public static final Parcelable.Creator<CityAlert> CREATOR
	 = new Parcelable.Creator<CityAlert>() {
		public CityAlert fromParcel(Parcel in) {
			return new CityAlert(in);
		}
		@Override
		public CityAlert createFromParcel(Parcel in) {
			return fromParcel(in);
		}
		public CityAlert[] newArrayOf(int size) {
			return new CityAlert[size];
		}
		@Override
		public CityAlert[] newArray(int size) {
			return newArrayOf(size);
		}
	};

	/*
	 * Last update date.
	 */
	private Calendar updated;

	/*
	 * Alerts array.
	 */
	private Alert[] alerts;
	
	/*
	 * The location.
	 */
	private Location location;
	
	/*
	 * Application defined location identifier.
	 */
	private int locationId;
	
	/*
	 * Application defined user data.
	 */
	private Object userData;

	/**
	 * Constructor.
	 */
	public CityAlert() {
		updated = Calendar.getInstance();
	}

	
	/**
	 * Constructor for the parcel.
	 * 
	 * @param in
	 * 	the parcel
	 */
	public CityAlert(Parcel in) {
		// Fields are read in the order writeToParcel writes them: location, updated, locationId,
		// alerts. userData is never parcelled and is null after unparcelling.
		this.location = in.readParcelable(Location.class.getClassLoader());
		this.updated = (Calendar) in.readValue(Calendar.class.getClassLoader());
		this.locationId = in.readInt();
		// createTypedArray pairs with writeTypedArray in writeToParcel. A null alerts array
		// round-trips as null.
		this.alerts = in.createTypedArray(Alert.CREATOR);
	}
	
	/**
	 * Setter for the long millis of calendar updated.
	 * 
	 * @param millis
	 * 	the long millis value
	 */
	public void setUpdatedMillis(long millis) {
		// Replaces the calendar rather than mutating it, so a Calendar passed earlier to
		// setUpdatedDate is left untouched.
		this.updated = Calendar.getInstance();
		this.updated.setTimeInMillis(millis);
	}
	
	/**
	 * Setter for the alerts.
	 * 
	 * @param alerts
	 * 	the alerts
	 */
	public void setAlerts(Alert[] alerts) {
		this.alerts = alerts;
	}

	/**
	 * Set user data.
	 * 
	 * @param data
	 * 	the data to copy
	 * @return this
	 */
	public CityAlert setUserData (Object data) {
		userData = data;
		return this;
	}

	/**
	 * Setter for updated calendar date.
	 * 
	 * @param date
	 * 	the calendar updated
	 */
	public void setUpdatedDate(Calendar date) {
		// Stores the caller's instance as is, so later changes the caller makes to date show up
		// here.
		updated = date;
	}

	/**
	 * Check the context is valid.
	 * 
	 * @return true => alert results is valid
	 */
	public boolean isUpToDate(Calendar uniDate) {

		// calNow is a copy of the argument, so the add below leaves the caller's Calendar
		// untouched.
		Calendar calNow = (Calendar) uniDate.clone();
		boolean isUpToDate = true;

		final int maxMinutesToLive = 60;

		// Example: with uniDate at 12:00, data updated before 11:00 counts as stale.
		calNow.add(Calendar.MINUTE, -maxMinutesToLive);

		/*
		 * Invalidate data updated before the allowed time span.
		 */
		if (this.updated != null && (this.updated.before(calNow))) {
			isUpToDate = false;
			LogUtil.logVerbose("CityAlert", 
					"validContext out-of-date update date " + this.updated.getTime());
		}
		return isUpToDate;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Get location associated with this alerts.
	 * 
	 * @return location object
	 */
	public Location getLocation() {
		return location;
	}

	/**
	 * Setter for location.
	 * 
	 * @param location 
	 * 	the location
	 * @return this
	 */
	public CityAlert setLocation(Location location) {
		this.location = location;
		return this;
	}

	
	/**
	 * Set the identifier.
	 * 
	 * @param id 
	 * 	the identifier
	 */
	public void setId(int id) {
		this.locationId = id;
	}
	
	/**
	 * Pretty-print for the debug.
	 * 
	 * @return the pretty printed string
	 */
	public String toString() {

		StringBuilder result = new StringBuilder();
		String newLine = System.getProperty("line.separator");
		result.append( this.getClass().getName() + " Object {" + newLine);
		result.append(" mUpdated: ").append((this.updated != null) ? this.updated.getTime() : "null");
		// Arrays do not override toString, so this prints the array's type and identity hash
		// rather than its contents.
		result.append(" mAlerts: ").append((this.alerts != null) ? this.alerts.toString() : "null");
		result.append(" mLocation: ").append(this.location);
		result.append(" mLocationId: ").append(this.locationId);
		result.append(" mUserData: ").append(this.userData);
		result.append("}");
		return result.toString();
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(this.location, flags);
		out.writeValue(this.updated);
		out.writeInt(this.locationId);
		// Keep in step with createTypedArray in the Parcel constructor.
		out.writeTypedArray(this.alerts, flags);
	}
}
