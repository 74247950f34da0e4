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
	public boolean decode(String[] splitedark, OnResultCallback cb) {
		if(!parse(splitedark))
			return false;
		return decode(cb);
	}

	/**
	 * The URL must start with PREFIX and contain "cp=". The first element becomes the label only
	 * when it comes before the URL; otherwise the label stays null.
	 */
	private boolean parse(String[] splitedark) {
		mGeo = null;
		if(splitedark == null || splitedark.length < 1)
			return false;
		int count = 0;
		String ltabel = null;
		for(String unk: splitedark) {
			if(unk.startsWith(PREFIX) && unk.indexOf("cp=") > 0) {
				mUrl = unk;
				mGeo = new GeoInfo(ltabel).setUrl(mUrl);
				return true;
			}
			if(count++ == 0)
				ltabel = unk;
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
			// cp has the form "lat~lng", possibly followed by ",..." which is cut off. For
			// example, "35.5~139.7" gives 35.5, 139.7. No fetch is needed, so the callback is
			// posted directly.
			String cp = LocationDecoderUtils.getParameterFromUrl(mUrl, "cp=");
			int colon = cp.indexOf(',');
			if(colon >= 0)
				cp = cp.substring(0, colon);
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
