package com.mg.framework.talnelio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Comparator;

/**
 * A class for a single weather alert.
 */
public class Alert implements Parcelable, Comparable, Comparator {

	public static final Parcelable.Creator<Alert> CREATOR
	 = new Parcelable.Creator<Alert>() {
		public Alert fromParcel(Parcel in) {
			return new Alert(in);
		}
		@Override
		public Alert createFromParcel(Parcel in) {
			return fromParcel(in);
		}
		public Alert[] newArrayOf(int size) {
			return new Alert[size];
		}
		@Override
		public Alert[] newArray(int size) {
			return newArrayOf(size);
		}
	};
	
	private String description;
	private String imgSrc;
	private String id;

	/*
	 * Alert severity.
	 */
	private int severity;

	/*
	 * Alert type.
	 */
	private int type;
	
	/*
	 * Alert name.
	 */
	private String title;
	
	/*
	 * Alert start date.
	 */
	private Calendar start;

	/*
	 * Alert end date.
	 */
	private Calendar end;
	
	/**
	 * Constructor.
	 * 
	 * @param description 
	 * 	the description
	 * @param imgSrc
	 * 	the image URL
	 * @param title 
	 * 	the title
	 * @param start 
	 * 	the start
	 * @param end
	 * 	the end
	 */
	public Alert(String description, String imgSrc, String title, Calendar start, Calendar end) {
		this.description = description;
		this.imgSrc = imgSrc;
		this.title = title;
		this.start = start;
		this.end = end;
	}
	
	/**
	 * Constructor for parcelable.
	 * 
	 * @param in
	 * 	the parcel
	 */
	public Alert(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them: id, description, imgSrc,
		// title, start, end, severity, type. Reordering either side shifts every later field.
		this.id = in.readString();
		this.description = in.readString();
		this.imgSrc = in.readString();
		this.title = in.readString();
		this.start = (Calendar)in.readValue(Calendar.class.getClassLoader());
		this.end = (Calendar)in.readValue(Calendar.class.getClassLoader());
		this.severity = in.readInt();
		this.type = in.readInt();
	}
	
	/**
	 * Getter for the end.
	 * 
	 * @return
	 * 	the end date
	 */
	public Calendar getEnd() {
		return end;
	}

	/**
	 * Compare this alert with another one.
	 * 
	 * @param another 
	 * 	the other Alert
	 * @return
	 * 	the comparing value
	 */
	public int compareToAlert(Alert another) {
		// returns:
		// a negative integer, zero, or a positive integer as this object is 
		// less than, equal to, or greater than the specified object.
		if (this.severity > another.severity) {
			return 1;
		} else if (this.severity < another.severity) {
			return -1;
		} else {
			// Calendar.compareTo compares instants, so two alerts with equal severity and equal
			// start compare as 0.
			return this.start.compareTo(another.start);
		}
	}

	/**
	 * Compare two alerts.
	 * 
	 * @param another1 
	 * 	the first element
	 * @param another2 
	 * 	the second element
	 * @return 
	 * 	the comparing value
	 */
	public int compareAlerts(Alert another1, Alert another2) {
		// returns:
		// a negative integer, zero, or a positive integer as the first element is 
		// less than, equal to, or greater than the second one.
		if (another1.severity > another2.severity) {
			return 1;
		} else if (another1.severity < another2.severity) {
			return -1;
		} else {
			// Same ordering as compareToAlert, but taking both alerts as arguments so the instance
			// can serve as a Comparator.
			return another1.start.compareTo(another2.start);
		}
	}
	
	@Override
	public int compare(Object object1, Object object2) {
		// Both arguments are cast to Alert, so passing any other type throws ClassCastException.
		return compareAlerts((Alert)object1, (Alert)object2);
	}
	
	@Override
	public int compareTo(Object another) {
		return compareToAlert((Alert)another);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Set the severity value.
	 * 
	 * @param severity 
	 * 	the severity value
	 * @return this
	 */
	public Alert setSeverity(int severity) {
		this.severity = severity;
		return this;
	}

	/**
	 * Set the type value.
	 * 
	 * @param type 
	 * 	the type value
	 * @return this
	 */
	public Alert setType(int type) {
		this.type = type;
		return this;
	}

	/**
	 * Equality check, used for set operations.
	 * 
	 * @param object 
	 * 	the other instance
	 * @return true or false
	 */
	public boolean equals(Object object) {

		// Also false for null, since instanceof is false for null.
		if (!(object instanceof Alert)) {
			return false;
		}
		// The two inequalities together mean equal severity. Equality uses only severity and
		// start, not id, title or end.
		return	this.severity <= ((Alert)object).severity &&
				this.severity >= ((Alert)object).severity &&
				this.start.equals(((Alert)object).start);
	}

	
	/**
	 * Hash code.
	 * 
	 * @return the hash code.
	 */
	public int hashCode() {
		// Built from severity and start, the same fields equals uses. A null start throws here.
		return 31 * severity + start.hashCode();
	}

	/**
	 * Pretty-print to a Log -- For debugging only.
	 * 
	 * @return Pretty-printed string
	 */
	public String toString() {
		
		StringBuilder result = new StringBuilder();
		String newLine = System.getProperty("line.separator");
		result.append( this.getClass().getName() + " Object {" + newLine);
		result.append(" id: ").append(id);
		result.append(" severity: ").append(severity);
		result.append(" type: ").append(type);
		result.append(" title: ").append(title);
		result.append(" description: ").append(description);
		result.append(" imgSrc: ").append(imgSrc);
		// start and end must be non-null or toString throws.
		result.append(" start: ").append(start.getTime());
		result.append(" end: ").append(end.getTime());
		result.append("}");
		return result.toString();
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write order must match the Parcel constructor field for field.
		out.writeString(this.id);
		out.writeString(this.description);
		out.writeString(this.imgSrc);
		out.writeString(this.title);
		out.writeValue(this.start);
		out.writeValue(this.end);
		out.writeInt(this.severity);
		out.writeInt(this.type);
	}
}
