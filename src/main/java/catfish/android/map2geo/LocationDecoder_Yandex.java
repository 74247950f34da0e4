/*
 * Handles two kinds of links. Organization pages are fetched in the background and scanned for the
 * first usable "pt=" value, while map links are decoded at once from their "ll" query parameter.
 * Both sources list longitude first, so each decoded pair is swapped before the range check.
 */
package catfish.android.map2geo;

import android.net.Uri;

import catfish.android.map2geo.utils.HttpUtils;

public class LocationDecoder_Yandex extends LocationDecoder {
    private static final String TAG = "LocationDecoder_Yandex";
    
    /**
     * Together these bracket a "pt" value in fetched page text.
     */
    private static final String PREFIX = "pt="; //$NON-NLS-1$
    private static final String SUFFIX = "&"; //$NON-NLS-1$
    
    /**
     * Every organization URL also starts with PREFIX_MAPS, so decode must test this prefix first.
     */
    private final String PREFIX_ORG = "https://yandex.com/maps/org/"; //$NON-NLS-1$
    private final String PREFIX_MAPS = "https://yandex.com/maps"; //$NON-NLS-1$
    private final String PREFIX_MAPS_YANDEX = "https://maps.yandex.com/"; //$NON-NLS-1$
    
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
            // Lines are not trimmed, so leading spaces stop a match.
            if (line.startsWith(PREFIX_ORG)
                || line.startsWith(PREFIX_MAPS)
                || line.startsWith(PREFIX_MAPS_YANDEX)) {
				// The whole line is kept, including any text after the URL.
				mUrl = line;
				mGeo = new GeoInfo(title).setUrl(mUrl);
				return true;
			}
			if (idx == 0) {
			    // Only the first line can become the title, and only when it is not itself the
			    // link.
			    title = line;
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
		
		/**
		 * https://yandex.com/maps/org/212744/
		 * <a target="_blank" href="http://maps.yandex.com/?pt=29.306192,59.677493&amp;spn=0.02,0.015&amp;l=sat">
		 */
		if (mUrl.startsWith(PREFIX_ORG)) {
			// The page is requested with the UA_LIBWWW user agent; returning true only means the
			// fetch was started.
			new HttpUtils.ParseContentTask(this, callback, HttpUtils.UA_LIBWWW) {
    			@Override
    			protected LatLng parseContent(String content) {
    				return parsePage(content);
    			}
			}.execute(mUrl);
			return true;
		}
		
		if (!mUrl.startsWith(PREFIX_MAPS) && !mUrl.startsWith(PREFIX_MAPS_YANDEX)) return false;
		
        /**
         * https://yandex.com/maps/?ll=42.971052%2C43.051153&mode=routes&rtext=43.075949%2C42.955116~43.075949%2C42.955116&rtt=auto&ull=44.136913%2C42.744014&utm_campaign=autobuild_to_companies&utm_source=tg&z=12
         * https://maps.yandex.com/?ll=44.139593%2C42.738821&spn=0.021015%2C0.029642&z=14&l=map,trf&pt=44.136915,42.744039,airport&text=airport
         * https://maps.yandex.com/org/viva_park/222373540145/?ll=44.133251%2C42.732269&z=16
         */
		Uri uri = Uri.parse(mUrl);
		// getQueryParameter undoes percent-encoding, so "ll=44.139593%2C42.738821" gives
		// "44.139593,42.738821".
		String llStr = uri.getQueryParameter("ll"); //$NON-NLS-1$
		
		LatLng latlng = LocationDecoderUtils.decodeLatLngString(llStr);
		if (latlng == null) return false;
        // That pair is longitude first, so after the swap the latitude is 42.738821.
        latlng.swap();
		if (!latlng.isValid()) return false;
		mGeo.setLatLng(latlng);
		LocationDecoderUtils.postCallback(callback, this);
		return true;
	}
	
	/**
	 * Tries every "pt=" value up to the next "&" and returns the first one that is valid after
	 * swapping. A "pt=" with no "&" after it ends the search. "pt=29.306192,59.677493&amp;" gives
	 * latitude 59.677493.
	 */
	private LatLng parsePage(String txt) {
		int pos = 0;
		for (;;) {
			pos = txt.indexOf(PREFIX, pos);
			if (pos < 0) break;
			pos += PREFIX.length();
			int pos2 = txt.indexOf(SUFFIX, pos);
			if (pos2 < 0) break;
			String str = Uri.decode(txt.substring(pos, pos2));
			// Searching resumes just past the "&", so a bad value moves on to the next "pt=".
			pos = pos2 + 1;
			LatLng l = LocationDecoderUtils.decodeLatLngString(str);
            if (l != null) {
            	l.swap();
    			if (l.isValid()) {
	                return l;
    			}
            }
		}
		return null;
	}
}
