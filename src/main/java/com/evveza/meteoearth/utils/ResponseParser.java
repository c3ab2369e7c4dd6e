/*
 * Turns a JSON response into one WeatherInfo subtype chosen by its top-level key: "popup" gives a
 * Popup, "storm" a Storm, "scene" a Scene, and other keys are skipped. Each sub-parser walks one
 * object, copying known keys into public fields and skipping the rest, with parseLocation shared
 * by popup and storm. parseStream wraps the input in a lenient UTF-8 JsonReader, turns read or
 * structure errors into a null result and closes the reader either way.
 */
package com.evveza.meteoearth.utils;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResponseParser
{

	/**
	 * Fields stay null or zero when the JSON lacks the matching key.
	 */
	public static class WeatherInfo
	{
		public String name;
		public Location2 location;
		public String title;
		public String link;
	}
	
	public static class Storm extends WeatherInfo
	{
		
	}

	public static class Popup extends WeatherInfo
	{
		public int dataType;
	}

	public static class Scene extends WeatherInfo
	{
		public int detail;
	}

	public static class Location2
	{
		public double latitude;
		public double longitude;
	}

	public static WeatherInfo parseString(String json) throws IOException
	{
		InputStream in = new ByteArrayInputStream(json.getBytes("UTF-8"));
		return parseStream(in);
	}

	public static WeatherInfo parseStream(InputStream in) throws IOException
	{
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		reader.setLenient(true);
		try
		{
			return parse(reader);
		}
		catch (IOException e)
		{
			return null;
		}
		catch (IllegalStateException ignored)
		{
			// The reader throws this when a token has the wrong type, such as a null or array
			// where an object is expected, so a mismatched payload gives null.
			return null; //that means the wrong data was returned for some reason
		}
		finally
		{
			reader.close();
		}
	}

	/**
	 * Each recognized key replaces the previous result, so {"popup":{...},"scene":{...}} returns a
	 * Scene; with no recognized key the result is null.
	 */
	public static WeatherInfo parse(JsonReader reader) throws IOException, IllegalStateException {
		  WeatherInfo f = null;
		  reader.beginObject();
		  while (reader.hasNext()) {
		    String key = reader.nextName();
		    if (key.equals("popup")) {
		    	f= parsePopup(reader);
		    }
		    else if (key.equals("storm")) {
		    	// A null storm is skipped and keeps any earlier result; a null popup or scene
		    	// reaches beginObject and fails with IllegalStateException.
		    	JsonToken next = reader.peek();
		    	if (next == JsonToken.NULL)
		    	{
		    		reader.skipValue();
		    	} else
		    		f= parseStorm(reader);
		    } 
		    else if (key.equals("scene")) {		    	
		    	f= parseScene(reader);
		    }	    
		    else {
		      reader.skipValue();
		    }
		  }
		  reader.endObject();
		  return f;
		}

	private static Popup parsePopup(JsonReader reader) throws IOException {		
		reader.beginObject();
	    Popup p = new Popup();
	    while (reader.hasNext()) {
	      String key = reader.nextName();
	      if (key.equals("name")) {
	        p.name = reader.nextString();
	      } else if (key.equals("datatype")) {
	        p.dataType = reader.nextInt();
	      } else if (key.equals("title")) {
	        p.title = reader.nextString();
	      } else if (key.equals("link")) {
	        p.link = reader.nextString();
	      } else if (key.equals("location")) {
	        p.location = parseLocation(reader);
	      } else {
	        reader.skipValue();
	      }
	    }
	    reader.endObject();
	    return p;	
	}
	
	/**
	 * Unlike popup, a storm ignores "name", so Storm.name is always null.
	 */
	private static Storm parseStorm(JsonReader reader) throws IOException {
		reader.beginObject();
	    Storm p = new Storm();
	    while (reader.hasNext()) {
	      String key = reader.nextName();
	      if (key.equals("title")) {
		        p.title = reader.nextString();
		  } else if (key.equals("link")) {
		        p.link = reader.nextString();
		  } else if (key.equals("location")) {
		        p.location = parseLocation(reader);
		  }else {
	        reader.skipValue();
	      }
	    }
	    reader.endObject();
	    return p;	
	}
	
	
	private static Scene parseScene(JsonReader reader) throws IOException {		
		reader.beginObject();
	    Scene s = new Scene();
	    while (reader.hasNext()) {
	      String key = reader.nextName();
	      if (key.equals("d")) {
		        s.detail = reader.nextInt();
		  } else if (key.equals("r")) {
		        reader.beginObject();
		        while (reader.hasNext()) {
		        	reader.skipValue();
		        }
		        reader.endObject();
		  }else {
	        reader.skipValue();
	      }
	    }
	    reader.endObject();
	    return s;	
	}
	
	private static Location2 parseLocation(JsonReader reader) throws IOException {		
		reader.beginObject();
	    Location2 p = new Location2();
	    while (reader.hasNext()) {
	      String key = reader.nextName();
	      // nextString consumes the token before Double.valueOf runs, so a bad value such as "abc"
	      // leaves the coordinate at 0.0 while the loop stays aligned on the next key; both 48.1
	      // and "48.1" arrive here as strings.
	      try{
		      if (key.equals("lat")) {
			        p.latitude = Double.valueOf(reader.nextString());
			  } else if (key.equals("lon")) {
			        p.longitude = Double.valueOf(reader.nextString());
			  }else {
		        reader.skipValue();
		      }
	      }catch(NumberFormatException e){
	    	  //ignore
	      }
	    }
	    reader.endObject();
	    return p;	
	}
}
