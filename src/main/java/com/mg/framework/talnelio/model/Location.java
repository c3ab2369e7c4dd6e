package com.mg.framework.talnelio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fully-qualified geolocation.
 */
public class Location implements Parcelable {

	
	public static final Parcelable.Creator<Location> CREATOR
	 = new Parcelable.Creator<Location>() {
		public Location fromParcel(Parcel in) {
			return new Location(in);
		}
		@Override
		public Location createFromParcel(Parcel in) {
			return fromParcel(in);
		}
		public Location[] newArrayOf(int size) {
			return new Location[size];
		}
		@Override
		public Location[] newArray(int size) {
			return newArrayOf(size);
		}
	};
	
	private int continent;
	private int country;
	private int cityId;
	private int uniqueId;
	private double latitude;
	private double longitude;
	private String name;
	private String countryName;
	private String provinceName;

	private String timezone;

	protected Location() {
		// used by parseFromXml
	}

	/**
	 * Constructor for partial information.
	 * 
	 * @param continent 
	 * 	the continent
	 * @param country 
	 * 	the country id
	 * @param cityId 
	 * 	the talnelio_city id
	 * @param latitude 
	 * 	the latitude
	 * @param longitude
	 * 	the longitude
	 */
	public Location(int continent, int country, int cityId, double latitude, double longitude) {
		this.continent = continent;
		this.country = country;
		this.cityId = cityId;
		this.latitude = latitude;
		this.longitude = longitude;
		// Zero uniqueId means no unique id. toKey then uses the city id, and isSameKind treats
		// zero as matching any uniqueId.
		this.uniqueId = 0;
	}

	/**
	 * Full specified constructor.
	 * 
	 * @param cityId 
	 * 	the talnelio_city id
	 * @param continent 
	 * 	the continent id
	 * @param country 
	 * 	the country id
	 * @param countryName 
	 * 	the country name
	 * @param latitude 
	 * 	the latitude
	 * @param longitude 
	 * 	the longitude
	 * @param name 
	 * 	the name
	 * @param provinceName
	 * 	the province name
	 * @param timezone
	 * 	the time zone name
	 * @param locationIndex 
	 * 	the location index
	 */
	public Location(int cityId, int continent, int country, String countryName,
			float latitude, float longitude, String name,
			String provinceName, String timezone, int locationIndex) {
		
		this.continent = continent;
		this.country = country;
		this.cityId = cityId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
		this.countryName = countryName;
		this.provinceName = provinceName;
		this.timezone = timezone;
		this.uniqueId = locationIndex;
	}
	
	/**
	 * Parcelable constructor.
	 * 
	 * @param parcel parcel
	 */
	public Location(Parcel parcel) {
		// read data values from parcel
		this.continent = parcel.readInt();
		this.country = parcel.readInt();
		this.cityId = parcel.readInt();
		this.uniqueId = parcel.readInt();
		this.latitude = parcel.readDouble();
		this.longitude = parcel.readDouble();
		this.name = parcel.readString();
		this.countryName = parcel.readString();
		this.provinceName = parcel.readString();
		this.timezone = parcel.readString();
	}

	/**
	 * Handle unknown tag.
	 *
	 * @param location
	 * 	the location
	 * @param tag
	 * 	the tag
	 * @param content
	 * 	the content
	 * @return the handle result
	 */
	public static boolean handleUnknownTag(Location location, String tag, String content) {
		// Always false, so unknown tags in parseFromXml are ignored.
		return false;
	}

	/**
	 * Parse from XML data.
	 * 
	 * @param in 
	 * 		An XML string.  Must start with a &lt;location&gt; element and end with a &lt;/location&gt; element.
	 * @return 
	 * 		a Location instance with fields corresponding to the input XML.  Not all fields are specified in the XML.
	 * 		<br/>
	 * 		null if the parsing failed.
	 */
	public static Location parseFromXml(String in) {
		// Matches only flat elements whose open and close tag names are equal and whose content
		// contains no angle brackets. Nested or empty elements are skipped, so the outer location
		// element never matches itself.
		Pattern element = Pattern.compile("<([^<>]+)>([^<>]+)</\\1>");

		Location result = new Location();
		
		Matcher matcher = element.matcher(in);
		while (matcher.find()) {
			String key = matcher.group(1);
			String value = matcher.group(2);
			try {
				if ("continent".equals(key)) {
					result.continent = Integer.parseInt(value);
				} else if ("country".equals(key)) {
					result.country = Integer.parseInt(value);
				} else if ("id".equals(key)) {
					result.cityId = Integer.parseInt(value);
				} else if ("uniqueId".equals(key)) {
					result.uniqueId = Integer.parseInt(value);
				} else if ("name".equals(key)) {
					result.name = value;
				} else if ("countryName".equals(key)) {
					result.countryName = value;
				} else if ("provinceName".equals(key)) {
					result.provinceName = value;
				}	else if ("timezone".equals(key)) {
					result.timezone = value;
				} else if ("latitude".equals(key)) {
					result.latitude = parseDouble(value);
				} else if ("longitude".equals(key)) {
					result.longitude = parseDouble(value);
				} else {
					handleUnknownTag(result, key, value);
				}
			} catch (NumberFormatException e) {
				continue;
			}
		}

		result.setCoordinates(result.latitude, result.longitude);
		result.setNames(result.name, result.countryName, result.provinceName);

		// Rejects input with no name, or with neither a city id nor a unique id, or with invalid
		// or near-zero coordinates.
		if (result.name == null || "".equals(result.name) || (result.cityId == 0 && result.uniqueId == 0)
				|| isZeroLocation(result)) {
			return null;
		}

		return result;
	}

	/**
	 * Validate coordinates.
	 * 
	 * @param latitude 
	 * 	the latitude
	 * @param longitude 
	 * 	the longitude
	 * @throws IllegalArgumentException 
	 * 	if location is invalid
	 */
	public static void validateCoordinates(double latitude, double longitude) 
			throws IllegalArgumentException {
		  // Bounds are inclusive: exactly 90 and 180 are accepted.
		  if (latitude < -90.0 || latitude > 90.0) {
		    throw new IllegalArgumentException("latitude == " + latitude);
		  }
		  if (longitude < -180.0 || longitude > 180.0) {
			  throw new IllegalArgumentException("longitude == " + longitude);
		  }
	}

	private static double parseDouble(String value) throws NumberFormatException {
		// This try/catch is to support the locales for which the radix is a comma.
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			NumberFormat numberFormatter = NumberFormat.getInstance(Locale.getDefault()); 
			Number number = null;
			try {
				number = numberFormatter.parse(value);
			} catch (ParseException e1) {
				// A ParseException is rethrown as NumberFormatException so parseFromXml's catch
				// handles both cases.
				throw new NumberFormatException("ParseException " + value);
			}
			return number.doubleValue();
		}
	}

	/**
	 * Check the location is at zero longitude and latitude.
	 * 
	 * @param loc 
	 * 		location to check.  Must not be null.
	 * @return 
	 * 		true if the location is invalid, e.g. out of range or at zero latitude and zero longitude.
	 * 		false if the location is valid
	 */
	public static boolean isZeroLocation(Location loc) {
	
		boolean status = true;
		// Tolerance in degrees. A point within 0.001 of both 0 latitude and 0 longitude counts as
		// zero.
		final double ZERO = 0.001;
		try {
			validateCoordinates(loc.getLatitude(), loc.getLongitude());
			// True results cover two cases: out-of-range coordinates and near-zero coordinates.
			// Only an in-range point away from the origin yields false.
			if (!(Math.abs(loc.getLatitude() - 0.0) <= ZERO 
					&& Math.abs(loc.getLongitude() - 0.0) <= ZERO)) {
				status = false;
			}
		} catch (NullPointerException e) {
			status = true;
		} catch (IllegalArgumentException e) {
			status = true;
		}

		return status;
	}
	
	
	/**
	 * Get the extra xml data.
	 *
	 * @return the extra xml data
	 */
	public String getExtraXml() {
		return "";
	}

	/**
	 * Getter for the continent id.
	 * 
	 * @return the continent id
	 */
	public int getContinent() {
		return continent;
	}

	/**
	 * Getter for the country id.
	 * 
	 * @return the id value
	 */
	public int getCountry() {
		return country;
	}

	/**
	 * Getter for the city id.
	 * 
	 * @return the id value
	 */
	public int getCityId() {
		return cityId;
	}

	/**
	 * Getter for the province name.
	 * 
	 * @return the name
	 */
	public String getProvinceName() {
		return provinceName;
	}

	/**
	 * Getter for country name.
	 * @return the country name
	 */
	public String getCountryName() {
		return countryName;
	}
	
	/**
	 * Getter for the time zone name.
	 * 
	 * @return the time zone name
	 */
	public String getTimezone() {
		// Never returns null, so a null timezone reads as empty.
		return timezone == null ? "" : timezone;
	}
	
	/**
	 * Output location to a string in XML format.
	 * 
	 * @return the set tag string
	 */
	public String toXml() {
		StringBuilder builder = new StringBuilder();
		builder.append("<location>");
		builder.append("<continent>" + getContinent() + "</continent>");
		builder.append("<country>" + getCountry() + "</country>");
		builder.append("<id>" + getCityId() + "</id>");
		builder.append("<uniqueId>" + getId() + "</uniqueId>");
		// Locale.US keeps the decimal point a dot. Note that the default NumberFormat keeps at
		// most 3 fraction digits and adds grouping, e.g. 12.34567 is written as 12.346.
		NumberFormat numberFormatter = NumberFormat.getInstance(Locale.US); 
		builder.append("<latitude>" + numberFormatter.format(getLatitude()) + "</latitude>");
		builder.append("<longitude>" + numberFormatter.format(getLongitude()) + "</longitude>");
		if (getName() != null && !"".equals(getName())) {
			// Values are inserted without XML escaping. A '<' or '>' in a name stops parseFromXml
			// from matching that tag.
			builder.append("<name>" + getName() + "</name>");
		}
		if (getCountryName() != null && !"".equals(getCountryName())) {
			builder.append("<countryName>" + getCountryName() + "</countryName>");
		}
		if (getProvinceName() != null && !"".equals(getProvinceName())) {
			builder.append("<provinceName>" + getProvinceName() + "</provinceName>");
		}
		if (getTimezone() != null && !"".equals(getTimezone())) {
			builder.append("<timezone>" + getTimezone() + "</timezone>");
		}
		builder.append(getExtraXml());
		builder.append("</location>");
		return builder.toString();
	}
	

	/**
	 * Whether the location is a city one or geographic location.
	 * 
	 * @return true => this location has no city id
	 */
	public boolean isCityless() {
		return getCityId() == 0;
	}

	/**
	 * Get the key for the location. Key is built from the country and city id,
	 * or from the country and unique id.
	 * 
	 * @return the key
	 */
	public String toKey() {
		// Example: country 5 with city 12 and no unique id gives "5x12". With unique id 7 it gives
		// "5x0x7".
		if (!isCityless() && getId() == 0) {
			return String.format(Locale.ENGLISH, "%dx%d", getCountry(), getCityId());
		} else {
			return String.format(Locale.ENGLISH, "%dx0x%d", getCountry(), getId());
		}
	}
	
	/**
	 * Setter for provinceName.
	 * 
	 * @param provinceName
	 * 	the name
	 * @return this
	 */
	public Location setProvinceName(String provinceName) {
		this.provinceName = provinceName;
		return this;
	}
	
	/**
	 * Setter for timezone.
	 * 
	 * @param timezone
	 * 	the name
	 * @return this
	 */
	public Location setTimezone(String timezone) {
		this.timezone = timezone;
		return this;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Setter for country.
	 * 
	 * @param countryName 
	 * 	the country name
	 * @param countryId 
	 * 	the country id
	 * @param continentId 
	 * 	the continent id
	 * @return this
	 */
	public Location setCountryInfo(String countryName, int countryId, int continentId) {
		this.countryName = countryName;
		this.country = countryId;
		this.continent = continentId;
		return this;
	}	
	
	/**
	 * Setter for latitude/longitude.
	 * 
	 * @param latitude 
	 * 	the latitude
	 * @param longitude 
	 * 	the longitude
	 */
	public void setCoordinates(double latitude, double longitude) {
		this.latitude = latitude; 
		this.longitude = longitude;
	}

	/**
	 * Setter for location id.
	 * 
	 * @param index 
	 * 	the location index
	 * @return this
	 */
	public Location setUniqueId(int index) {
		this.uniqueId = index;
		return this;
	}

	/**
	 * Getter for the id.
	 * 
	 * @return the id value
	 */
	public int getId() {
		return uniqueId;
	}
	
	/**
	 * Getter for latitude.
	 * 
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * Getter for longitude.
	 * 
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}
	
	/**
	 * Getter for name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Setter for names.
	 * 
	 * @param name 
	 * 	the name 
	 * @param countryName 
	 * 	the country name
	 * @param provinceName 
	 * 	the province name
	 */
	public void setNames(String name, String countryName, String provinceName) {
		this.name = name;
		this.countryName = countryName;
		this.provinceName = provinceName;
	}


	/**
	 * Checks if is same kind.
	 *
	 * @param other the other
	 * @return true, if is same kind
	 */
	public boolean isSameKind(Location other){
		// Classes are compared by simple name. A zero uniqueId on either side matches any
		// uniqueId.
		return other != null
				&& other.getClass().getSimpleName().equals(
						getClass().getSimpleName())
				&& continent == other.continent
				&& country == other.country
				&& (cityId == other.cityId
						|| (cityId == 0 && other.cityId == 0))
				&& (uniqueId == 0 || other.uniqueId == 0
						|| uniqueId == other.uniqueId);
	}

	/**
	 * Pretty-print to a Log. Only for the debug.
	 * 
	 * @return the pretty printed string
	 */
	public String toString() {
		
		StringBuilder result = new StringBuilder();
		String newLine = System.getProperty("line.separator");
		result.append( this.getClass().getName() + " Object {" + newLine);
		result.append(" name: ").append(this.name);
		result.append(" uniqueId: ").append(this.uniqueId);
		result.append(" cityid: ").append(this.cityId);
		result.append(" latitude: ").append(this.latitude);
		result.append(" longitude: ").append(this.longitude);
		result.append(" country: ").append(this.country);
		result.append(" countryName: ").append(this.countryName);
		result.append(" continent: ").append(this.continent);
		result.append(" timezone: ").append(this.timezone);
		result.append("}");
		return result.toString();
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.continent);
		out.writeInt(this.country);
		out.writeInt(this.cityId);
		out.writeInt(this.uniqueId);
		out.writeDouble(this.latitude);
		out.writeDouble(this.longitude);
		out.writeString(this.name);
		out.writeString(this.countryName);
		out.writeString(this.provinceName);
		out.writeString(this.timezone);
	}
}
