/*
 * Reads coordinates straight from a Bing Maps URL's cp parameter without any network access, and
 * posts SUCCEEDED through the callback once they parse.
 */
package catfish.android.map2geo;

public class LocationDecoder_Bing_LatLng extends LocationDecoder {
	private final String PREFIX = "http://www.bing.com/maps/";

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
	public boolean decode(String[] args, OnResultCallback cb) {
		if(!parse(args))
			return false;
		return decode(cb);
	}

	/**
	 * The label is the first argument only when it comes before the matching URL; if the URL is
	 * the first argument, the label stays null.
	 */
	private boolean parse(String[] args) {
		mGeo = null;
		if(args == null || args.length < 1)
			return false;
		int count = 0;
		String label = null;
		for(String arg: args) {
			if(arg.startsWith(PREFIX) && arg.indexOf("cp=") > 0) {
				mUrl = arg;
				mGeo = new GeoInfo(label).setUrl(mUrl);
				return true;
			}
			if(count++ == 0)
				label = arg;
		}
		return false;
	}

	private boolean decode(OnResultCallback cb) {
		if(mGeo == null)
			return false;
		mGeo.setLatLng(null);
		// ここではできない
		if(mUrl == null || cb == null) return false;
		if(!mUrl.startsWith(PREFIX)) return false;

		{
			// cp holds "lat~lng", possibly followed by a comma and more text that is dropped;
			// "35.68~139.76" gives (35.68, 139.76).
			String cp = LocationDecoderUtils.getParameterFromUrl(mUrl, "cp=");
			int comma = cp.indexOf(',');
			if(comma >= 0)
				cp = cp.substring(0, comma);
			String[] str = cp.split("~");
			if(str.length != 2)
				return false;
			LatLng glatlong = LocationDecoderUtils.latLngFromString(str[0], str[1]);
			if(glatlong == null || !glatlong.isValid())
				return false;
			mGeo.setLatLng(glatlong);
		}
		LocationDecoderUtils.postCallback(cb, this);
		return true;
	}
}
