package catfish.android.map2geo;

import android.net.Uri;

import catfish.android.map2geo.utils.HttpUtils;
import catfish.android.map2geo.utils.StrUtils;

public class LocationDecoder_map2geo extends LocationDecoder {
	private static final String INTENTPREFIX = "map2geo:"; //$NON-NLS-1$
	private static final String INTENTPREFIX2 = "geo:"; //$NON-NLS-1$
	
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
	
	/**
	 * Only the first line is read. Coordinates come from the text between the first colon and "?".
	 * A valid "q" overrides them, and its "(label)" overrides "title".
	 */
	private boolean parse(String lines[]) {
		mGeo = null;
		if (lines == null || lines.length < 1) return false;

	    int zoom = -1;

		// treat single line data
		String urlLine = lines[0];
		String query = ""; //$NON-NLS-1$
		int idx = urlLine.indexOf("?"); //$NON-NLS-1$
		String url = (idx < 0) ? urlLine : urlLine.substring(0, idx);
		// The query stays empty when "?" is the last character.
		if (idx >= 0 && idx < urlLine.length() - 1) {
			query = urlLine.substring(idx + 1);
		}
		if (url.startsWith(INTENTPREFIX) || url.startsWith(INTENTPREFIX2)) {
			LatLng latlng = LocationDecoderUtils.decodeLatLngString(url.substring(url.indexOf(':') + 1));
			// get new query param
	        HttpUtils.QueryMap map = HttpUtils.createQueryMap(query);
			if (map != null) {
				if (mGeo == null) mGeo = new GeoInfo();
                // new parameter: package - name of package name 
                mGeo.packageName = map.get("package"); //$NON-NLS-1$
                // new parameter: class -full name fo class
                mGeo.className = map.get("class"); //$NON-NLS-1$
                // new paramter: intentaction to start
                mGeo.intentAction = map.get("intentaction"); //$NON-NLS-1$
				mGeo.setLabel(StrUtils.UrlDecode(map.get("title"))); //$NON-NLS-1$
			}
			
			boolean bIsRoute = url.endsWith("route/");
			if (!bIsRoute) bIsRoute = url.endsWith("route");
			// A route needs at least one "p" parameter; otherwise the URL is read as a single
			// point. Zoom is not applied to routes.
			if (bIsRoute && parseRoute(map)) {
				return true;
			} else {
				if (map != null) {
                    // old parameter: z - zoom level 
                    String sz = map.get("z"); //$NON-NLS-1$
					if (sz != null) {
						sz = Uri.decode(sz);
						try {
						    zoom = (int)Double.parseDouble(sz);
						} catch (Exception e) {}
						// Truncated and clamped to 0..23: "15.7" gives 15 and "30" gives 23. An
						// unparsable value stays -1 and is then clamped to 0.
						if (zoom > 23) zoom = 23;
						if (zoom < 0) zoom = 0;
					}
				}
			}
			
			if (map != null) {
	            // old parameter: q - location as latlng or text 
	            String s = map.get("q"); //$NON-NLS-1$
				if (s != null) {
					s = Uri.decode(s);
					// remove title '(xxx)'
					int p = s.indexOf('(');
					int p2 = s.lastIndexOf(')');
					int length = s.length();
					if (p >= 0 && length > 1) {
						if (p2 < 0) p2 = length;
						if (mGeo == null) mGeo = new GeoInfo();
						mGeo.setLabel(s.substring(p + 1, p2));
						s = s.substring(0, p);
					}
					LatLng qLatlng = LocationDecoderUtils.decodeLatLngString(s);
					if (qLatlng != null && qLatlng.isValid()) {
						latlng = qLatlng;
					}
				}
			}
			
			if (latlng != null && latlng.isValid()) {
				if (mGeo == null) mGeo = new GeoInfo();
				mGeo.setLatLng(latlng);
				mGeo.setZoom(zoom);
				return true;
			}
		}
        return false;
	}
	
	/**
	 * parse query parameter. As query parameter can occur more than once, a list of parameter is 
	 * used 
	 * @param qmap query parameter decemposed into list
	 * @return	true if parsing was okay.
	 */
	private boolean parseRoute(HttpUtils.QueryMap qmap) {
		if (qmap == null) return false;
        int nPoint = qmap.size("p"); //$NON-NLS-1$
        if (nPoint == 0) return false;
        if (mGeo == null) mGeo = new GeoInfo();
        
        for (int iPoint = 0; iPoint < nPoint; iPoint++) {
        	String parameter = qmap.get("p", iPoint); //$NON-NLS-1$
        	WayPoint wp = parseWayPoint(parameter);
        	if (null != wp) {
        		mGeo.addWayPoint(wp);
        	}
        }
        return true;
	}
	
	/**
	 * Never returns null. With fewer than two fields the waypoint has no coordinate. "+" becomes
	 * %20, so "Tokyo+Tower" decodes to "Tokyo Tower".
	 */
	private WayPoint parseWayPoint(String parameter) {
		WayPoint wp = new WayPoint();
		if (parameter == null) return wp;
		String data[] = parameter.trim().split(","); //$NON-NLS-1$
		if (data.length == 0) return wp;
		if (data.length < 2) return wp;   // no latitude/longitude pair
		wp.latlng = LocationDecoderUtils.latLngFromString(data[0], data[1]);
		if (data.length >= 3) {
			wp.label = Uri.decode(data[2].replaceAll("\\+", "%20")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return wp;
	}
	
	/**
	 * Everything was resolved in parse(), so no network access is needed. Either a coordinate or a
	 * route is enough to succeed.
	 */
	private boolean decode(OnResultCallback callback) {
		if (mGeo == null) return false;
		boolean isRoute = mGeo.isRoute(); 
		if (!mGeo.hasLatLng() && !isRoute) return false;
		if (callback == null) return false;
		LocationDecoderUtils.postCallback(callback, this);
		return true;
	}
}
