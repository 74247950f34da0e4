/*
 * Accepts shared text whose first line contains a degree sign and a space, and where some line
 * starts with the map query prefix. It then reads the coordinates after that prefix and posts them
 * to the callback. parse stores only the URL, and decode(callback) decodes it again from mUrl, so
 * it must run after a successful parse.
 */
package catfish.android.map2geo;

public class LocationDecoder_UsTopo extends LocationDecoder {
    private final String PREFIX = "https://maps.google.com/maps?q="; //$NON-NLS-1$

	private GeoInfo mGeo;
	private String mUrl;
	
	@Override
	public GeoInfo getGeoInfo() {
		return mGeo;
	}

	@Override
	public String getUrl() {
		return mUrl;
	}

	@Override
	public boolean decode(String[] lines, OnResultCallback callback) {
		if (!parse(lines)) return false;
		return decode(callback);
	}

    private boolean parse(String lines[]) {
		mGeo = null;
		// At least two lines are required.
		if (lines == null || lines.length < 2) return false;
		
		// first line must contain a degree sign followed by a space
		{
	        int p = lines[0].indexOf("° "); //$NON-NLS-1$
	        if (p < 0) return false;
		}
		for (String line:lines) {
			line = line.trim();
			if (line.startsWith(PREFIX)) {
				// startsWith already matched, so this index is 0 and data is everything after the
				// prefix.
				int prefixStart = line.indexOf(PREFIX);
				if (prefixStart >= 0) {
					String data = line.substring(prefixStart + PREFIX.length());
					LatLng latlng = LocationDecoderUtils.decodeLatLngString(data);
					if (latlng == null) continue;
					if (!latlng.isValid()) continue;
					// Lines whose query fails to decode or is out of range are skipped, and the
					// first good one wins.
					mUrl = line;
					mGeo = new GeoInfo().setUrl(mUrl);
					return true;
				}
			}
		}
		return false;
	}

	private boolean decode(OnResultCallback callback) {
		if (mGeo == null) return false;
		mGeo.setLatLng(null);
		if (mUrl == null) return false;
		if (callback == null) return false;
		if (!mUrl.startsWith(PREFIX)) return false;
		
		LatLng latlng = LocationDecoderUtils.decodeLatLngString(mUrl.substring(PREFIX.length()));
		if (latlng == null) return false;
		if (!latlng.isValid()) return false;
		mGeo.setLatLng(latlng);
		LocationDecoderUtils.postCallback(callback, this);
		return true;
	}
}
