/*
 * Recognizes business-page and short links and fetches the linked page in the background. It
 * returns the first static-map image whose "center" parameter decodes to valid coordinates. The
 * first line, when it is not the link, becomes the title.
 */
package catfish.android.map2geo;

import android.net.Uri;

import catfish.android.map2geo.utils.HttpUtils;

public class LocationDecoder_Yelp extends LocationDecoder {
    private static final String TAG = "LocationDecoder_Yelp";
    
    /**
     * Ending at "yelp." lets any top-level domain match.
     */
    private final String PREFIX_WWW = "https://www.yelp."; //$NON-NLS-1$
    private final String PREFIX_SHORT = "https://yelp.to/"; //$NON-NLS-1$
    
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
            // Lines are not trimmed; the first matching line wins and is stored whole.
            if (line.startsWith(PREFIX_WWW) || line.startsWith(PREFIX_SHORT)) {
				mUrl = line;
				mGeo = new GeoInfo(title).setUrl(mUrl);
				return true;
			}
			if (idx == 0) {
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
		
		if (!mUrl.startsWith(PREFIX_WWW) && !mUrl.startsWith(PREFIX_SHORT)) return false;

		// Built with the two-argument constructor, so no user-agent constant is passed; true only
		// means the fetch was started.
		new HttpUtils.ParseContentTask(this, callback) {
    			@Override
    			protected LatLng parseContent(String content) {
    				return parsePage(content);
    			}
		}.execute(mUrl);
        return true;
	}
	
	private LatLng parsePage(String contents) {
    	LatLng latlng = null;
    	XmlTagSplitter parser = new XmlTagSplitter();
    	parser.setDocument(contents);
        for (;;) {
        	XmlTagSplitter.Tag tag = parser.get();
        	if (tag == null) break;
        	// Tag names are compared ignoring case, and every other tag is skipped.
        	if (!tag.name.equalsIgnoreCase("img")) continue; //$NON-NLS-1$
        	String url = tag.arg("src"); //$NON-NLS-1$
        	if (url == null) continue;
        	if (!url.startsWith("https://maps.googleapis.com/maps/api/staticmap?")) continue; //$NON-NLS-1$
        	// Entities are undone after decoding, so "&amp;" separators become real "&" and
        	// "center" can be read as its own parameter.
        	String u = Uri.decode(url).replace("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$
        	// E.g. src "...staticmap?center=40.7%2C-74.0&amp;zoom=15" becomes
        	// "...?center=40.7,-74.0&zoom=15", giving center "40.7,-74.0".
        	String center = Uri.parse(u).getQueryParameter("center"); //$NON-NLS-1$
        	if (center == null) continue;
        	latlng = LocationDecoderUtils.decodeLatLngString(center);
        	if (latlng == null) continue;
        	if (!latlng.isValid()) continue;
        	// Later images are not examined, and null comes back when none qualifies.
        	return latlng;
        }
        return null;
	}
}
