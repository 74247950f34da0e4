/*
 * Finds the first line holding a live-route or universal short link and takes a title from the
 * first line. It then decodes the geohash in the link to coordinates, which are posted to the
 * callback. parse sets mUrl and mGeo, and decode(callback) works from them.
 */
package catfish.android.map2geo;

public class LocationDecoder_Waze extends LocationDecoder {
    private static final String TAG = "LocationDecoder_Waze";
    
    /**
     * The trailing "h" is part of each prefix, so the geohash starts right after it.
     */
    private final String PREFIX_LIVE = "https://waze.to/lr/h"; //$NON-NLS-1$
    private final String PREFIX_UL = "https://waze.com/ul/h"; //$NON-NLS-1$
    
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
		if (lines == null || lines.length < 1) return false;
		String title = null;
		int idx = 0;
		for (String line:lines) {
		    int urlIdx = line.indexOf(PREFIX_LIVE);
		    if (urlIdx < 0) urlIdx = line.indexOf(PREFIX_UL);
			if (urlIdx >= 0) {
				// Text before the link on the same line is dropped.
				mUrl = line.substring(urlIdx).trim();
				// When the link is on the first line, title is still null, because the title step
				// comes after this check.
				mGeo = new GeoInfo(title).setUrl(mUrl);
				return true;
			}
			// assume 1st line is place info
			if (idx == 0) {
			    title = line;
			    int p = title.indexOf(":"); //$NON-NLS-1$
			    // Only text after the first colon is kept, so "Place: Park" gives "Park"; a colon
			    // at index 0 leaves the line unchanged.
			    if (p > 0) {
			        title = title.substring(p + 1).trim();
			    }
			}
			idx++;
		}
		return false;
	}

	private boolean decode(OnResultCallback callback) {
		if (mGeo == null) return false;
		mGeo.setLatLng(null);
		if (mUrl == null) return false;
		if (callback == null) return false;
		
		String validPrefix = null;
		if (mUrl.startsWith(PREFIX_LIVE)) {
		    validPrefix = PREFIX_LIVE;
		} else if (mUrl.startsWith(PREFIX_UL)) {
		    validPrefix = PREFIX_UL;
		}
		if (validPrefix == null) return false;
		
		String geohash = mUrl.substring(validPrefix.length());
		int p = geohash.indexOf(',');
		if (p >= 0) {
		    geohash = geohash.substring(0, p); // cut off terms after a comma
		}
		// A link that ends right after the prefix, or has a comma there, leaves nothing to decode.
		if (geohash.length() == 0) return false;
		LatLng latlng = LocationDecoderUtils.decodeGeohash(geohash);
		if (latlng == null) return false;
		if (!latlng.isValid()) return false;
		
		mGeo.setLatLng(latlng);
		LocationDecoderUtils.postCallback(callback, this);
		return true;
	}
}
