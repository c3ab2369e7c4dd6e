/*
 * Holds a group of weather images with a base URL, a prediction size and a refresh date, and
 * carries them across an Android Parcel. The parcel constructor reads the fields in exactly the
 * order writeToParcel writes them, so any change to one must be made in the other as well.
 */
package com.mg.framework.talnelio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Container to keep image.
 */
public class ImageFeed implements Parcelable {

	public static final Parcelable.Creator<ImageFeed> CREATOR
	 = new Parcelable.Creator<ImageFeed>() {
		public ImageFeed fromParcel(Parcel in) {
			return new ImageFeed(in);
		}
		@Override
		public ImageFeed createFromParcel(Parcel in) {
			return fromParcel(in);
		}
		public ImageFeed[] newArrayOf(int size) {
			return new ImageFeed[size];
		}
		@Override
		public ImageFeed[] newArray(int size) {
			return newArrayOf(size);
		}
	};

	private String baseUrl;
	private int predictionSize;
	private Calendar refreshDate;
	/**
	 * Starts as an empty list with capacity 16, so toString and writeToParcel work even when no
	 * image has been added.
	 */
	private List<WeatherImage> images = new ArrayList<WeatherImage>(16);

	private ImageFeed() { }
	
	/**
	 * Constructor for parcelable.
	 * 
	 * @param in
	 * 	the parcel
	 */
	public ImageFeed(Parcel in) {
		this.baseUrl = in.readString();
		this.refreshDate = (Calendar)in.readValue(Calendar.class.getClassLoader());
		this.predictionSize = in.readInt();
		// Reads the count that writeToParcel stores ahead of the array and uses it only as the
		// list's initial capacity. readTypedList then fills the list from the array data that
		// follows.
		this.images = new ArrayList<WeatherImage>(in.readInt());
		in.readTypedList(this.images, WeatherImage.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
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
		result.append(" mRefreshDate: ").append((this.refreshDate != null) ? this.refreshDate.getTime() : "null");
		result.append(" mBaseurl: ").append(this.baseUrl);
		result.append(" mPredictionSize: ").append(this.predictionSize);
		result.append(" images: ").append(this.images.size());
		result.append("}");
		return result.toString();
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.baseUrl);
		out.writeValue(this.refreshDate);
		out.writeInt(this.predictionSize);
		// This count goes ahead of the typed array and must stay, since the parcel constructor
		// reads it before reading the list.
		out.writeInt(this.images.size());
		out.writeTypedArray(this.images.toArray(new WeatherImage[this.images.size()]), flags);
	}
}
