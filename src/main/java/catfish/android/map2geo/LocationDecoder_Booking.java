/*
 * Finds a booking.com share link in the arguments, downloads the page in the background through
 * startAsyncDecode and reads the hotel's position and name from the HTML. parse and decode run on
 * the calling thread and only check and store the URL. asyncDecode does the fetch, fills mGeo and
 * returns the result code that is posted to the callback.
 */
package catfish.android.map2geo;

import catfish.android.map2geo.utils.HttpUtils;
import catfish.android.map2geo.utils.StrUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class LocationDecoder_Booking extends LocationDecoder {
	private static final String TAG = "LocationDecoder_Booking";

	private static final int TYPE_INVALID = 0;
	private static final int TYPE_HOTEL = 1;

	private String mUrl;
	private GeoInfo mGeo;

	@Override
	public GeoInfo getGeoInfo() {
		return mGeo;
	}

	@Override
	public String getUrl() {
		return mUrl;
	}

	@Override
	public boolean decode(String[] args, OnResultCallback cb) {
		if(!parse(args))
			return false;
		return decode(cb);
	}

	/**
	 * From each argument only the first URL that HttpUtils.extractUrl finds is tried; the loop
	 * stops at the first one that matches, and null arguments are skipped.
	 */
	private boolean parse(String[] args) {
		mGeo = null;
		if(args == null)
			return false;
		int len = args.length;
		String lurl = null;
		for(int i=0; i<len; i++) {
			if(lurl != null) break;
			if(args[i] == null) continue;
			String[] str = HttpUtils.extractUrl(args[i]);
			if(str == null || str.length <= 0) continue;
			if(matchUrl(str[0]) == TYPE_INVALID) continue;
			lurl = str[0].trim();
		}
		if(lurl == null) return false;
		mUrl = lurl;
		mGeo = new GeoInfo(null)
				.setSnippet(null)
				.setUrl(mUrl)
		;
		return true;
	}

	private int matchUrl(String lurl) {
		URL url;
		try {
			url = new URL(lurl);
		} catch (MalformedURLException e) {
			return TYPE_INVALID;
		}
		String protocol = url.getProtocol();
		if(protocol == null || (!protocol.equals("http") && !protocol.equals("https")))
			return TYPE_INVALID;
		String host = url.getHost();
		String path = url.getPath();
		if(host == null) return TYPE_INVALID;
		if(host.equals("www.booking.com") && path.startsWith("/Share-"))
			return TYPE_HOTEL;
		return TYPE_INVALID;
	}

	private boolean decode(OnResultCallback cb) {
		if(mGeo == null)
			return false;
		mGeo.setLatLng(null);
		if(mUrl == null || cb == null)
			return false;
		if(matchUrl(mUrl) == TYPE_INVALID) return false;

		startAsyncDecode(cb);
		return true;
	}
	@Override
	protected int asyncDecode() {
		String contents = HttpUtils.getContent(mUrl, HttpUtils.UA_CHROME_PC);
		LatLng glatlong = parsePage(contents);
		if(glatlong == null || !glatlong.isValid()) return FAILED;
		mGeo.setLatLng(glatlong);
		return SUCCEEDED;
	}

	/**
	 * Looks for a data-atlas-latlng attribute holding "lat,lng" and a b_hotel_name value in single
	 * quotes, each taken up to the next matching quote. Without a valid position it returns null,
	 * and the name becomes the label only when it is non-empty.
	 */
	private LatLng parsePage(String contents) {
		String[] gprefix = new String[] { "data-atlas-latlng=\"", "b_hotel_name: '" };
		String[] gsuffix = new String[] { "\"", "'" };

		int len = gprefix.length;
		String[] latlngland = new String[len];
		for(int i=0; i<len; i++)
			latlngland[i] = null;

		for(int i=0; i<len; i++) {
			int start = contents.indexOf(gprefix[i]);
			if(start < 0) continue;
			start += gprefix[i].length();
			int end = contents.indexOf(gsuffix[i], start);
			if(end < 0) continue;
			latlngland[i] = contents.substring(start, end);
		}

		LatLng glatlong = LocationDecoderUtils.decodeLatLngString(latlngland[0]);
		if(glatlong == null || !glatlong.isValid())
			return null;
		if(!StrUtils.isEmpty(latlngland[1]))
			mGeo.setLabel(latlngland[1]);
		return glatlong;
	}}
