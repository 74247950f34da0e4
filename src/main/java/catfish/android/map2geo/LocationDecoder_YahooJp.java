/*
 * Recognizes several kinds of map links on one host family and stores the first supported one,
 * with a title and snippet taken from the surrounding text. It then decodes coordinates or route
 * points in a background step. parse picks the URL, matchUrl classifies it, and asyncDecode
 * dispatches on that class. Short links are followed by one redirect, browser links give lat and
 * lon from the query, route-share links give waypoints, and place pages are fetched and scanned.
 * All decode paths write into the mGeo that parse created.
 */
package catfish.android.map2geo;

import catfish.android.map2geo.utils.HttpUtils;
import catfish.android.map2geo.utils.StrUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class LocationDecoder_YahooJp extends LocationDecoder {
    private static final String TAG = "LocationDecoder_YahooJp";
    
    /**
     * These are the classes returned by matchUrl; TYPE_INVALID marks a URL that none of the decode
     * paths handle.
     */
    private static final int TYPE_INVALID = 0;
    private static final int TYPE_SHORTEN = 1;
    private static final int TYPE_BROWSER = 2;
    private static final int TYPE_PLACE = 3;
    private static final int TYPE_ROUTE = 4;
    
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
	 * https://yahoo.jp/t9pE2SpV
	 * 
	 * http://map.yahoo.co.jp/maps?lat=35.6500&lon=139.720&zoom=8
	 * http://map.yahoo.co.jp/pl?lat=35.4824051840&lon=139.585629440&zm=10&pointer=on
	 * http://map.yahoo.co.jp/mobile/place?gid=3000016640457
	 * http://map.yahoo.co.jp/maps?lat=35.624993554033334&lon=139.7417110836889&pinlat=35.624945497158894&pinlon=139.74193888193836
     * https://map.yahoo.co.jp/maps?lat=35.682194218934164&lon=139.76668238639832&zoom=19&p=%E6%9D%B1%E4%BA%AC%E9%A7%85&z=19.95581119483405
     * https://map.yahoo.co.jp/maps?p=YYYY&pid=ugc%3A1-11325999&lat=35.20368274696524&lon=139.1514757180214&zoom=19&z=19.234762243140775
	 * https://loco.yahoo.co.jp/place/g-WFWDmbcURFo/
	 * https://carnavi.yahoo.co.jp/promo/route_share.html?point=current&point=35.6748388888889%2C139.792880555556%2C%E6%9D%B1%E4%BA%AC%E9%A7%85%2F%E4%B8%B9%E3%81%AE%E5%86%85%E5%81%B4
	 * 
	 */
	private boolean parse(String lines[]) {
		mGeo = null;
		if (lines == null) return false;
		
		int nLine = lines.length;
		String title = null;
		String snippet = null;
		String url = null;
		for (int iLine = 0; iLine < nLine; iLine++) {
        	// Checked at the top so the snippet step below still runs on the line where the URL
        	// was found; the loop then ends on the next pass.
        	if (url != null) break;
            if (lines[iLine] == null) continue;
            
	        // Only a line's first URL is classified; a later URL on the same line is not tried.
	        String[] listUrl = HttpUtils.extractUrl(lines[iLine]);
	        if (listUrl != null && listUrl.length > 0) {
	            int urlType = matchUrl(listUrl[0]);
	            if (urlType != TYPE_INVALID) { // maybe
	                url = listUrl[0];
	            }
	        } else if (iLine == 0) {
		        title = lines[iLine].trim();
	        }
	        if (url != null) {
	            String s = lines[iLine].trim();
	            if (s.endsWith(url)) {
	                s = s.substring(0, s.lastIndexOf(url));
	                if (s.endsWith(" - ")) { //$NON-NLS-1$
	                    snippet = s.substring(0, s.length() - " - ".length());
	                }
	            }
	        }
	    }
	    
	    if (url == null) return false;
	    mUrl = url;
	    // title and snippet may both be null here.
	    mGeo = new GeoInfo(title).setSnippet(snippet).setUrl(mUrl);
	    return true;
	}
	
	private int matchUrl(String url) {
	    URL urlObject;
	    try {
	        urlObject = new URL(url);
	    } catch (MalformedURLException e) {
	        return TYPE_INVALID;
	    }
	    String protocol = urlObject.getProtocol();
	    if (protocol == null) return TYPE_INVALID;
	    // Only http and https pass, so any other scheme is rejected before the host is read.
	    if (!protocol.equals("http") && !protocol.equals("https")) return TYPE_INVALID; //$NON-NLS-1$ //$NON-NLS-2$
	    
	    String host = urlObject.getHost();
	    String path = urlObject.getPath();
	    if (host == null) return TYPE_INVALID;
	    if (host.equals("yahoo.jp")) { //$NON-NLS-1$
	        return TYPE_SHORTEN;
	    } else if (host.equals("map.yahoo.co.jp") && path.equals("/maps")) { //$NON-NLS-1$ //$NON-NLS-2$
	        return TYPE_BROWSER;
	    } else if (host.equals("map.yahoo.co.jp") && path.startsWith("/pl")) { //$NON-NLS-1$ //$NON-NLS-2$
	        return TYPE_BROWSER;
        } else if (host.equals("map.yahoo.co.jp") && path.startsWith("/mobile/place")) { //$NON-NLS-1$ //$NON-NLS-2$
            return TYPE_BROWSER;
	    } else if (host.equals("loco.yahoo.co.jp") && path.startsWith("/place/")) { //$NON-NLS-1$ //$NON-NLS-2$
	        return TYPE_PLACE;
	    } else if (host.equals("carnavi.yahoo.co.jp") && path.startsWith("/promo/route_share.html")) { //$NON-NLS-1$ //$NON-NLS-2$
	        return TYPE_ROUTE;
	    }
        return TYPE_INVALID;
    }

    private boolean decode(OnResultCallback callback) {
		if (mGeo == null) return false;
		mGeo.setLatLng(null);
		if (mUrl == null) return false;
		if (callback == null) return false;
		
		// start asynchronous task
		startAsyncDecode(callback);
		// true only means the background step was started; whether coordinates were found is
		// reported later.
		return true;
	}
	
	@Override
	protected int asyncDecode() {
	    // The type is worked out again from mUrl, which parse set and nothing here changes.
	    switch (matchUrl(mUrl)) {
       	case TYPE_SHORTEN:
       	    return decodeShorten();
       	case TYPE_BROWSER:
       	    return decodeBrowser(mUrl);
       	case TYPE_PLACE:
           	return decodePlace();
       	case TYPE_ROUTE:
           	return decodeRoute(mUrl);
        default:
        	return FAILED;
        }
	}

	private int decodeShorten() {
        // Follows one redirect with a GET, then tries only the browser and route forms on its
        // target.
        String redirect = HttpUtils.getRedirectToByGet(mUrl);
        if (redirect == null) return FAILED;
        if (decodeBrowser(redirect) == SUCCEEDED) return SUCCEEDED;
        if (decodeRoute(redirect) == SUCCEEDED) return SUCCEEDED;
        return FAILED;
    }

	/**
	 * http://map.yahoo.co.jp/maps?lat=35.6500&lon=139.720&zoom=8
	 * http://map.yahoo.co.jp/pl?lat=35.4824051840&lon=139.585629440&zm=10&pointer=on
	 * http://map.yahoo.co.jp/mobile/place?gid=3000016640457
	 * http://map.yahoo.co.jp/maps?lat=35.624993554033334&lon=139.7417110836889&pinlat=35.624945497158894&pinlon=139.74193888193836
     * https://map.yahoo.co.jp/maps?lat=35.682194218934164&lon=139.76668238639832&zoom=19&p=%E6%9D%B1%E4%BA%AC%E9%A7%85&z=19.95581119483405
     * https://map.yahoo.co.jp/maps?p=YYYY&pid=ugc%3A1-11325999&lat=35.20368274696524&lon=139.1514757180214&zoom=19&z=19.234762243140775
	 */
	private int decodeBrowser(String url) {
		URL urlObject;
		try {
			urlObject = new URL(url);
		} catch (MalformedURLException e) {
			return FAILED;
		}
		// Only lat and lon are read, so pinlat and pinlon are ignored, and a URL without lat and
		// lon, such as the gid form, fails.
		HttpUtils.QueryMap query = HttpUtils.createQueryMap(urlObject.getQuery());
		String strLat = query.get("lat"); //$NON-NLS-1$
		String strLon = query.get("lon"); //$NON-NLS-1$
		String strZoom = query.get("zoom"); //$NON-NLS-1$
		String strZ = query.get("z"); //$NON-NLS-1$
		String strLabel = StrUtils.UrlDecode(query.get("p")); //$NON-NLS-1$
		LatLng latlng = LocationDecoderUtils.latLngFromString(strLat, strLon);
		if (latlng == null || !latlng.isValid()) return FAILED;
		
		double zoom = StrUtils.valueOfDouble(strZoom, -1);
		double z = StrUtils.valueOfDouble(strZ, -1);
		// "z" overrides "zoom" when it parses, so zoom=19&z=19.95581119483405 gives
		// 19.95581119483405, while zoom=8 alone gives 8.
		if (z != -1) zoom = z;
		
		mGeo.setLatLng(latlng).setZoom(zoom);
		// The label comes from the URL-decoded "p" parameter and is set only when present.
		if (strLabel != null) {
			mGeo.setLabel(strLabel);
		}
		return SUCCEEDED;
	}

	/**
	 * https://carnavi.yahoo.co.jp/promo/route_share.html?point=current&point=35.6748388888889%2C139.792880555556%2C%E6%9D%B1%E4%BA%AC%E9%A7%85%2F%E4%B8%B9%E3%81%AE%E5%86%85%E5%81%B4
	 */
	private int decodeRoute(String url) {
	    URL urlObject;
	    try {
	        urlObject = new URL(url);
	    } catch (MalformedURLException e) {
	        return FAILED;
	    }
	    HttpUtils.QueryMap query = HttpUtils.createQueryMap(urlObject.getQuery());
	    // "point" may repeat; each occurrence is one waypoint, in query order.
	    int nPoint = query.size("point"); //$NON-NLS-1$
	    if (nPoint == 0) return FAILED;
	    
	    for (int iPoint = 0; iPoint < nPoint; iPoint++) {
	        String parameter = query.get("point", iPoint); //$NON-NLS-1$
	        if (parameter != null) {
	            parameter = StrUtils.UrlDecode(parameter);
	            if (parameter.equalsIgnoreCase("current")) { //$NON-NLS-1$
	                // A "current" point keeps its place in the route but carries no coordinates.
	                mGeo.addWayPoint(null, null);
	            } else {
	                LatLng latlng = LocationDecoderUtils.decodeLatLngString(parameter);
	                String label = null;
	                if (latlng != null && latlng.isValid()) {
	                    // label follows the second comma
	                    int from = 0;
	                    // Everything after the second comma is the label, so a label with commas
	                    // stays whole: "35.67,139.79,Cafe,Ginza" gives "Cafe,Ginza". A point
	                    // without a valid position gets no label but is still added below.
	                    for (int iComma = 0; iComma < 2; iComma++) {
	                        int p = parameter.indexOf(',', from);
	                        if (p < 0) break;
	                        from = p + 1;
	                        if (iComma == 1) {
	                            label = parameter.substring(from);
	                        }
	                    }
	                }
	                mGeo.addWayPoint(latlng, label);
	            }
	        }
	    }
	    // One waypoint is enough, even a lone "current" one.
	    return mGeo.getWayPointCount() > 0 ? SUCCEEDED : FAILED;
	}

	/**
	 * https://loco.yahoo.co.jp/place/g-WFWDmbcURFo/
	 */
	private int decodePlace() {
	    // parsePage returns FAILED when the fetch yields null.
	    return parsePage(HttpUtils.getContent(mUrl));
	}
	
	/**
	 * Reads values from HTML-escaped JSON in the page. The name is optional; the coordinates are
	 * required. A name ends at the next "&quot;".
	 */
	private int parsePage(String content) {
	    int pos;
	    if (content == null) return FAILED;
	    
	    String name = null;
	    LatLng latlng = null;
	    
	    pos = content.indexOf("&quot;Name&quot;:&quot;"); //$NON-NLS-1$
	    if (pos >= 0) {
	        // 23 is the length of "&quot;Name&quot;:&quot;".
	        pos += 23;
	        int pos2 = content.indexOf("&quot;", pos); //$NON-NLS-1$
	        if (pos2 >= 0) {
	            name = content.substring(pos, pos2);
	        }
	    }
	    
	    pos = content.indexOf("&quot;Coordinates&quot;:&quot;"); //$NON-NLS-1$
	    if (pos < 0) return FAILED;
	    // 30 is the length of "&quot;Coordinates&quot;:&quot;".
	    int pos2 = content.indexOf("&quot;", pos + 30); //$NON-NLS-1$
	    if (pos2 < 0) return FAILED;
	    // Coordinates are read between the key and the next "&quot;"; a missing closing quote
	    // fails.
	    latlng = LocationDecoderUtils.decodeLatLngString(
	            content.substring(pos + 30, pos2));
	    if (latlng == null) return FAILED;
	    // coordinates are given as longitude, latitude
	    double t = latlng.latitude;
	    // E.g. "139.58,35.48" decodes with latitude 139.58, and after the swap gives latitude
	    // 35.48 and longitude 139.58.
	    latlng.latitude = latlng.longitude;
	    latlng.longitude = t;
	    // The range check runs only on the swapped values.
	    if (!latlng.isValid()) return FAILED;
	    
	    if (name != null) {
	        // A missing name leaves any label set earlier untouched.
	        mGeo.setLabel(name);
	    }
	    mGeo.setLatLng(latlng);
	    return SUCCEEDED;
	}
}
