/*
 * Decodes shared text holding a 4sq.com short link by fetching the page and reading latitude and
 * longitude from its meta tags. decode first parses the arguments, keeping the link as the URL and
 * the text before it as the label. It then hands the fetch to HttpUtils.ParseContentTask, with
 * parsePage as the content parser.
 */
package catfish.android.map2geo;

import catfish.android.map2geo.utils.HttpUtils;

public class LocationDecoder_4sq extends LocationDecoder {
	private static final String TAG = "LocationDecoder_4sq";

	final private String PREFIX0 = "http://4sq.com/";
	final private String PROP_LAT = "playfoursquare:location:latitude";
	final private String PROP_LNG = "playfoursquare:location:longitude";

	private GeoInfo mGeo;
	private String mUrl;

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
	 * The first argument containing the prefix wins; the URL runs from the prefix to the end of
	 * that argument.
	 */
	private boolean parse(String[] args) {
		mGeo = null;
		if(args == null || args.length < 1)
			return false;
		for(String arg: args) {
			int first;
			if((first = arg.indexOf(PREFIX0)) < 0)
				continue;
			mUrl = arg.substring(first);
			mGeo = new GeoInfo(arg.substring(0, first)).setUrl(mUrl);
			return true;
		}
		return false;
	}

	private boolean decode(OnResultCallback cb) {
		if(mGeo == null)
			return false;
		mGeo.setLatLng(null);
		// ここではできない
		if(mUrl == null || cb == null) return false;
		if(!mUrl.startsWith(PREFIX0)) return false;

		new HttpUtils.ParseContentTask(this, cb) {
			@Override
			protected LatLng parseContent(String content) {
				return parsePage(content);
			}
		}.execute(mUrl);

		return true;
	}

	/**
	 * Scans the meta tags in order, filling whichever axis each property names, and stops as soon
	 * as both axes are nonzero. If the tags run out first it returns null, even when one axis was
	 * found.
	 */
	private LatLng parsePage(String contents) {
		LatLng glatlng = new LatLng();
		XmlTagSplitter splitter = new XmlTagSplitter();
		splitter.setDocument(contents);

		for(;;) {
			XmlTagSplitter.Tag tag = splitter.get();
			if(tag == null) return null;
			if(!tag.name.equalsIgnoreCase("meta")) continue;
			String content = tag.arg("content");
			if(content == null) continue;
			String property = tag.arg("property");
			if(property == null) continue;

			if(property.equals(PROP_LAT))
				glatlng.latitude = Double.valueOf(content);
			else if(property.equals(PROP_LNG))
				glatlng.longitude = Double.valueOf(content);

			if(glatlng.isValid())
				break;
		}

		return glatlng;
	}



}
