/*
 * Reads a coordinate from a GSI map link, meaning a string that starts with PREFIX and contains
 * "ll=". parse picks the first such string, with the first string as title, and decode stores the
 * ll position and posts the callback directly rather than starting an asynchronous step.
 */
package catfish.android.map2geo;

public class LocationDecoder_Gsi extends LocationDecoder {

	private final String PREFIX = "http://maps.gsi.go.jp/";
	
	public LocationDecoder_Gsi(){}
	
	private GeoInfo mGeo;
	private String  mUrl;
	
	@Override
	public GeoInfo getGeoInfo() {
		return mGeo;
	}

	@Override
	public String getUrl() {
		return mUrl;
	}

	@Override
	public boolean decode(String[] strings, OnResultCallback cb) {

		if(!parse(strings)){
			return false;
		}
		
		return decode(cb);
	}
	
	private boolean parse(String[] strings){
		
		mGeo = null;
		
		if(strings == null || strings.length < 1){
			return false;
		}

		int i = 0;
		String title = null;
		for(String s : strings){
			if(s.startsWith(PREFIX) && s.indexOf("ll=") >= 0){
				mUrl = s;
				mGeo = new GeoInfo(title).setUrl(mUrl);
				return true;
			}
			// When the first string is itself the map link, parse returns before this runs, so the
			// title stays null.
			if(i++ == 0){
				title = s;
			}
		}
		
		return false;
	}
	
	private boolean decode(OnResultCallback cb){
		
		if(mGeo == null){
			return false;
		}

		// 先に0/0を入れておく
		mGeo.setLatLng(null);
		
		if(mUrl == null || cb == null){
			return false;
		}
		
		if(!mUrl.startsWith(PREFIX)){
			return false;
		}
		
		// An ll value that does not decode returns false, and no callback is posted.
		String ll = LocationDecoderUtils.getParameterFromUrl(mUrl, "ll=");
		
		LatLng l = LocationDecoderUtils.decodeLatLngString(ll);
		if((l == null) || !l.isValid()){
			return false;
		}

		mGeo.setLatLng(l);
		LocationDecoderUtils.postCallback(cb, this);
		return true;
	}
}
