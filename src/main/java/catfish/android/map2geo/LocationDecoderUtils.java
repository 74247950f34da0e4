/*
 * Helpers shared by the decoders: posting a result to a callback through an Android Handler, and
 * turning strings in decimal degrees, dot-separated degrees-minutes-seconds, milliseconds of arc
 * or geohash form into LatLng values. The comma-based parsers return null when the text has fewer
 * than two comma-separated parts or when either coordinate comes out as 0.0, matching
 * LatLng.isValid. The geohash decoder returns null for an empty hash or a character outside its
 * alphabet.
 */
package catfish.android.map2geo;

import android.os.Handler;

public class LocationDecoderUtils {

	static public void postCallback(final LocationDecoder.OnResultCallback fcb, final LocationDecoder deco) {
		postCallback(fcb, deco, LocationDecoder.SUCCEEDED);
	}
	/**
	 * new Handler() binds to the calling thread's Looper, so the caller's thread must have one;
	 * onResult then runs later on that thread rather than inside this call.
	 */
	static public void postCallback(final LocationDecoder.OnResultCallback fcb, final LocationDecoder deco, final int result) {
		if(fcb == null) return;
		Handler han = new Handler();
		han.post(new Runnable() {
			@Override
			public void run() {
				fcb.onResult(deco, result);
			}
		});
	}

	/**
	 * Null, blank or unparsable text yields 0.0, which the callers treat as missing.
	 */
	static public double parseDouble(String sdec) {
		if(sdec == null) return 0.0;
		double d = 0.0;
		try {
			d = Double.parseDouble(sdec.trim());
		}
		catch(Exception e) {
		}
		return d;
	}
	static public LocationDecoder.LatLng decodeLatLngString(String latlng) {
		if(latlng == null) return null;
		String[] str = latlng.split(",");
		if(str.length < 2) return null;
		return latLngFromString(str[0], str[1]);
	}
	static public LocationDecoder.LatLng latLngFromString(String lat, String lng) {
		double dlat = parseDouble(lat);
		double dlng = parseDouble(lng);
		if(dlat == 0.0 || dlng == 0.0) return null;
		return new LocationDecoder.LatLng(dlat, dlng);
	}
	static public double parseDms(String sdms) {
		if(sdms == null) return 0.0;
		String[] str = sdms.trim().split("\\.");
		int len = str.length;
		if(len == 0) return 0.0;
		double deg = 0.0;
		String smin = "0";
		String ssec = "0";
		if(len > 1) smin = str[1].trim();
		if(len > 2) ssec = str[2].trim();
		if(len > 3) ssec += "." + str[3].trim();
		try {
			deg = Integer.parseInt(str[0]);
		} catch(Exception e) {}
		double min = 0.0;
		try {
			min = Integer.parseInt(smin);
		} catch(Exception e) {}
		// Minutes and seconds take the sign of the degrees, "-0" included.
		double sign = str[0].trim().startsWith("-") ? -1.0 : 1.0;
		deg += sign * min/60.0;
		try {
			double sec = Double.parseDouble(ssec);
			deg += sign * sec/3600.0;
		} catch(Exception e) {}

		return deg;
	}

	static public LocationDecoder.LatLng decodeLatLngDmsString(String latlng) {
		if(latlng == null) return null;
		String[] str = latlng.split(",");
		if(str.length < 2) return null;
		return latLngFromDmsString(str[0], str[1]);
	}

	static public LocationDecoder.LatLng latLngFromDmsString(String lat, String lng) {
		double dlat = parseDms(lat);
		double dlng = parseDms(lng);
		if(dlat == 0.0 || dlng == 0.0) return null;
		return new LocationDecoder.LatLng(dlat, dlng);
	}

	static public LocationDecoder.LatLng decodeLatLngMsString(String latlong) {
		if(latlong == null) return null;
		String[] str = latlong.split(",");
		if(str.length < 2) return null;
		return latLngFromMsString(str[0], str[1]);
	}
	static public LocationDecoder.LatLng latLngFromMsString(String lat, String lng) {
		// Input is in milliseconds of arc, so 128,484,000 / 3,600,000 gives 35.69.
		double dlat = parseDouble(lat)/3600000.0;
		double dlng = parseDouble(lng)/3600000.0;
		if(dlat == 0.0 || dlng == 0.0) return null;
		return new LocationDecoder.LatLng(dlat, dlng);
	}
	/**
	 * Finds the first place where param occurs anywhere in url and returns the raw text up to the
	 * next '&' or the end; for "...?cp=35.6~139.7&lvl=15" and "cp=" it returns "35.6~139.7".
	 */
	static public String getParameterFromUrl(final String url, final String param) {
		if(url == null || param == null)
			return null;
		int first = url.indexOf(param);
		if(first < 0)
			return null;
		first += param.length();
		int last = url.indexOf("&", first);
		if(last < 0)
			last = url.length();
		return url.substring(first, last);
	}

	/**
	 * Geohash alphabet; a character's index in this string is its 5-bit value.
	 */
	static private final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
	static public LocationDecoder.LatLng decodeGeohash(String hash) {

		int hashlen = hash.length();
		if(hashlen == 0) return null;
		char[] charray = hash.toCharArray();
		int[] arrayint = new int[hashlen];
		for(int i=0; i<hashlen; i++) {
			int idx = BASE32.indexOf(charray[i]);
			if(idx < 0) return null;
			arrayint[i] = idx;
		}
		long lat = 0;
		long lng = 0;
		int latlen = 0;
		int lnglen = 0;
		int islat = 0;
		// Each character gives five bits, most significant first, and the bits alternate between
		// the axes starting with longitude; for "u" (26 = 11010), longitude gets 1,0,0 and
		// latitude gets 1,1.
		for(int i=0; i<hashlen; i++) {
			int mask = 1 << 4;
			for(int j=0; j<5; j++) {
				int b = (arrayint[i] & mask) != 0 ? 1 : 0;
				if(islat != 0) {
					lat = (lat << 1) | b;
					latlen++;
				}
				else {
					lng = (lng << 1) | b;
					lnglen++;
				}
				mask >>= 1;
				islat ^= 1;
			}
		}

		double decodeLat = calcDegree(lat, latlen, 90.0, -90.0);
		double decodeLng = calcDegree(lng, lnglen, 180.0, -180.0);
		return new LocationDecoder.LatLng(decodeLat, decodeLng);
	}
	/**
	 * Halves the range once per bit, where a 1 keeps the upper half, and returns the midpoint of
	 * the last range. Continuing "u": longitude goes -180..180 to 0..180, 0..90, 0..45, giving
	 * 22.5, and latitude goes to 0..90, then 45..90, giving 67.5.
	 */
	static private double calcDegree(long geo, int len, double top, double btm) {
		if(len < 1) return 0.0;
		long mask = 1L << (len - 1);
		for(int i=0; i<len; i++) {
			double c = (top + btm)/2;
			if((geo & mask) != 0) {
				btm = c;
			}
			else {
				top = c;
			}
			mask >>= 1;
		}
		return (top + btm)/2;
	}

}
