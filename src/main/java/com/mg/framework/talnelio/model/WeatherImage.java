/*
 * Describes one weather image by file name, date text, area and an optional Calendar, and copies
 * itself to and from an Android Parcel. The fields are read back in the same order writeToParcel
 * writes them: filename, dateStr, area, then date.
 */
package com.mg.framework.talnelio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Basic weather image info.
 */
public class WeatherImage implements Parcelable {

	public static final Parcelable.Creator<WeatherImage> CREATOR
	 = new Parcelable.Creator<WeatherImage>() {
		public WeatherImage fromParcel(Parcel in) {
			return new WeatherImage(in);
		}
		@Override
		public WeatherImage createFromParcel(Parcel in) {
			return fromParcel(in);
		}
		public WeatherImage[] newArrayOf(int size) {
			return new WeatherImage[size];
		}
		@Override
		public WeatherImage[] newArray(int size) {
			return newArrayOf(size);
		}
	};

	private String filename;
	private final String dateStr;
	/**
	 * The CharSequence constructor does not set this, so it stays null unless restored from a
	 * parcel. toString prints "null" in that case.
	 */
	private Calendar date;
	private final String area;

	/**
	 * Constructor for parcelable.
	 * 
	 * @param in
	 * 	the parcel
	 */
	public WeatherImage(Parcel in) {
		this.filename = in.readString();
		this.dateStr = in.readString();
		this.area = in.readString();
		// readValue restores the Calendar written by writeValue, and a null date that was written
		// comes back as null.
		this.date = (Calendar) in.readValue(Calendar.class.getClassLoader());
	}

	/**
	 * Constructor.
	 * 
	 * @param filename
	 * 	the filename
	 * @param dateStr
	 * 	the date string
	 * @param area 
	 * 	the area 
	 */
	public WeatherImage(CharSequence filename, CharSequence dateStr, CharSequence area) {
		// filename and area are cast, so they must be String instances or null. dateStr is
		// converted with toString and must not be null.
		this.filename = (String) filename;
		this.dateStr = dateStr.toString();
		this.area = (String) area;
	}
	
	/**
	 * Getter for the file name.
	 * 
	 * @return the name
	 */
	public String getFilename() {
		return filename;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		String newLine = System.getProperty("line.separator");
		result.append( this.getClass().getName() + " Object {" + newLine);
		result.append(" filename: ").append(this.filename);
		result.append(" dateStr: ").append(this.dateStr);
		result.append(" area: ").append(this.area);
		result.append(" date: ").append((this.date != null) ? this.date.getTime() : "null");
		result.append("}");
		return result.toString();
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.filename);
		out.writeString(this.dateStr);
		out.writeString(this.area);
		out.writeValue(this.date);
	}
}
