/*
 * Encodes a shared map location as a chat message and decodes it back, and turns coordinates into
 * an address text and a static-map URL. toMessage writes lat, lgn, zoom and whichever address
 * parts are known as tags, Base64-encodes them through AppUtils and adds a fixed bracketed prefix.
 * fromMessage reverses this with ValueParser. resolveAddress fills the address parts by reverse
 * geocoding, and getAddressText renders them as HTML. A static current instance is shared through
 * setCurrent and getCurrent.
 */
package com.pelvino.triton.apputils;

import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.pelvino.triton.MainActivity;

import java.util.List;

public class ShareLocation {

	private static final String tag = "ad";
	/**
	 * Built once from MainActivity.getString2 when the class loads; encoding and detection both
	 * depend on this exact text.
	 */
	private static final String locationPrefix = "["+MainActivity.getString2(1)+"_app_location]";

	/**
	 * Created lazily from MainActivity's instance on the first resolveAddress call and reused for
	 * all later lookups.
	 */
	private static Geocoder geocoder = null;
	private static ShareLocation current = null;

	public double latitude;
	public double longitude;
	/**
	 * Default zoom of 15; fromMessage and getStaticMapUrl use the same value when no zoom is
	 * given.
	 */
	public int zoom = 15;

	private String subLocality;
	private String locality;
	private String adminArea;
	private String countryName;
	
	/**
	 * Decoded tag text from fromMessage, kept for toString.
	 */
	private String locationMsg = null;
	
	public ShareLocation(double latitude, double longitude) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public static void setCurrent(ShareLocation location) {
		current = location;
	}
	
	public static boolean isLocationMessage(String msg){
		if(msg != null) {
			return msg.startsWith(locationPrefix);
		}
		return false;
	}
	
	/**
	 * Missing or unparsable coordinates become -1, which getStaticMapUrl treats as no location,
	 * and a missing zoom becomes 15. Errors while reading zoom and the address parts are
	 * swallowed, so a location with its coordinates is still returned.
	 */
	public static ShareLocation fromMessage(String msg) {
		ShareLocation location = null;
		if(msg != null) {
			// Extract location information
			try {
				if(msg.startsWith(locationPrefix)) {
					msg = AppUtils.base64Decode(msg.replace(locationPrefix, ""));
					
					double latitude = ValueParser.parseDouble(ValueParser.extractTagValue(msg, "lat"), -1);
					double longitude = ValueParser.parseDouble(ValueParser.extractTagValue(msg,
							"lgn"), -1);
					int zoom = ValueParser.parseInt(ValueParser.extractTagValue(msg, "zoom"), 15);
					
					location = new ShareLocation(latitude, longitude);
					
					try {
						location.locationMsg = msg;
						location.zoom = zoom;
						location.subLocality = ValueParser.extractTagValue(msg, "local");
						location.locality = ValueParser.extractTagValue(msg, "city");
						location.adminArea = ValueParser.extractTagValue(msg, "state");
						location.countryName = ValueParser.extractTagValue(msg, "country");
					} catch(Exception ex) {}
				}
			} catch(Exception ex) {}
		}
		return location;
	}

	public static ShareLocation getCurrent() {
		return current;
	}
	
	/**
	 * Works from its arguments, not this instance's fields. Returns null when either coordinate is
	 * exactly -1. A configured session URL wins and gets only latitude and longitude parameters.
	 * Otherwise a fixed public static-map URL gets the center, zoom and a 200x200 size. Example:
	 * (12.5, 77.6, 0) with no session URL gives center=12.5,77.6 and zoom=15.
	 */
	public String getStaticMapUrl(double latitude, double longitude, int zoom) {
		if(latitude == -1 || longitude == -1) {
			return null;
		}
		if(zoom<=0) {
			zoom = 15;
		}
		if(!TextUtils.isEmpty(MainActivity.session.staticMapUrl)) {
			return MainActivity.session.staticMapUrl + "?latitude=" + latitude + "&longitude=" + longitude;
		}
		return "http://maps.google.com/maps/api/staticmap?center=" +
				latitude + "," + longitude + "&zoom=" + zoom + "&size=200x200&sensor=false";
	}
	
	/**
	 * Uses only the first match; when there is no match or any exception, the address fields keep
	 * their previous values.
	 */
	public void resolveAddress() {
		try {
			// Try to find a proper localization name
			if(geocoder == null) {
				geocoder = new Geocoder(MainActivity.getInstance());
			}
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if (addresses != null && addresses.size() !=0) {
			    Address address = addresses.get(0);

			    subLocality = address.getSubLocality();
				locality = address.getLocality();
				adminArea = address.getAdminArea();
				countryName = address.getCountryName();
			    
			}
		} catch(Exception ex) {}
	}
	
	/**
	 * Builds HTML: sub-locality and locality in bold on the first line, then state and country
	 * after a <br/>. Example: all four set as A, B, C, D gives "<b>A, </b><b>B</b><br/>C, D". With
	 * only a country D it gives "<br/>D", so the second line still starts with <br/>.
	 */
	public String getAddressText(){
		StringBuffer buffer = new StringBuffer();
		
		if(!TextUtils.isEmpty(subLocality)) {
			buffer.append("<b>");
			buffer.append(subLocality);
			buffer.append(", ");
			buffer.append("</b>");
		}
		if(!TextUtils.isEmpty(locality)) {
			buffer.append("<b>");
			buffer.append(locality);
			buffer.append("</b>");
		}
		if(!TextUtils.isEmpty(adminArea)) {
			buffer.append("<br/>");
			buffer.append(adminArea);
			buffer.append(", ");
		}
		if(!TextUtils.isEmpty(countryName)) {
			if(TextUtils.isEmpty(adminArea)) {
				buffer.append("<br/>");
			}
			buffer.append(countryName);
		}
		return buffer.toString();
	}


	/**
	 * The zoom tag is written only when positive and empty address parts are left out; fromMessage
	 * then falls back to zoom 15 for a missing zoom tag.
	 */
	public String toMessage() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("<location>");
		
		buffer.append("<lat>");
		buffer.append(latitude);
		buffer.append("</lat>");
		
		buffer.append("<lgn>");
		buffer.append(longitude);
		buffer.append("</lgn>");

		if(zoom>0) {
			buffer.append("<zoom>");
			buffer.append(zoom);
			buffer.append("</zoom>");
		}
		
		if(!TextUtils.isEmpty(subLocality)) {
			buffer.append("<local>");
			buffer.append(subLocality);
			buffer.append("</local>");
		}
		if(!TextUtils.isEmpty(locality)) {
			buffer.append("<city>");
			buffer.append(locality);
			buffer.append("</city>");
		}
		if(!TextUtils.isEmpty(adminArea)) {
			buffer.append("<state>");
			buffer.append(adminArea);
			buffer.append("</state>");
		}
		if(!TextUtils.isEmpty(countryName)) {
			buffer.append("<country>");
			buffer.append(countryName);
			buffer.append("</country>");
		}
		
		buffer.append("</location>");
		
		return locationPrefix + AppUtils.base64Encode(buffer.toString(), true);
	}
	
	/**
	 * True when at least one coordinate is neither -1 nor 0. So (0, 0) and (-1, -1) count as no
	 * coordinates, while (0, 5) counts.
	 */
	public boolean hasCoordinates(){
		return ((latitude != -1 && latitude != 0) || 
				(longitude != -1 && longitude != 0));
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("ShareLocation{");
		buffer.append("lat=");
		buffer.append(latitude);
		buffer.append(", lgn=");
		buffer.append(longitude);
		if(zoom>0) {
			buffer.append(", zoom=");
			buffer.append(zoom);
		}
		if(!TextUtils.isEmpty(subLocality)) {
			buffer.append(", local=");
			buffer.append(subLocality);
		}
		if(!TextUtils.isEmpty(locality)) {
			buffer.append(", city=");
			buffer.append(locality);
		}
		if(!TextUtils.isEmpty(adminArea)) {
			buffer.append(", state=");
			buffer.append(adminArea);
		}
		if(!TextUtils.isEmpty(countryName)) {
			buffer.append(", country=");
			buffer.append(countryName);
		}
		buffer.append(", locationMsg='");
		buffer.append(locationMsg);
		buffer.append('\'');
		buffer.append('}');
		return buffer.toString();
	}
}
