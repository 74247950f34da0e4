/*
 * Finds a short link starting with either URLPREFIX value, follows its redirect in the background
 * and takes coordinates from the redirect target. parse also takes a title from a line containing
 * TITLESUFFIX. decode checks the prefix again and calls startAsyncDecode, whose asyncDecode
 * override does the redirect lookup and fills mGeo.
 */
package catfish.android.map2geo;

import catfish.android.map2geo.utils.HttpUtils;

public class LocationDecoder_MapFan extends LocationDecoder {
    private final static String TAG          = "LocationDecoder_MapFan";
    private final static String URLPREFIX    = "http://mapfan.to/";
    private final static String URLPREFIX2   = "https://mapfan.to/";
    private final static String TITLESUFFIX  = "の地図";

    private LocationDecoder.GeoInfo mGeo;
    private String mUrl;

    public GeoInfo getGeoInfo() {
        return mGeo;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean decode(String[] src, LocationDecoder.OnResultCallback callback) {
        if (!parse(src)) return false;
        return decode(callback);
    }

    private boolean parse(String[] src) {
        mGeo = null;
        if (src == null) return false;

        String title = null;
        String url = null;
        for (int i = 0; i < src.length; ++i) {
            // Every line is scanned and every space-separated token tested, so the last matching
            // token in the input wins. Likewise, the title comes from the last line containing
            // TITLESUFFIX, cut before its last occurrence.
            final String[] s = src[i].split(" ");
            for (int j = 0; j < s.length; ++j) {
                if (s[j].startsWith(URLPREFIX) || s[j].startsWith(URLPREFIX2)) {
                    url = s[j];
                }
            }

            int pos = src[i].lastIndexOf(TITLESUFFIX);
            if (pos >= 0) {
                title = src[i].substring(0, pos);
            }
        }
        if (url == null) return false;

        mUrl = url;

        mGeo = new GeoInfo(title).setUrl(mUrl);

        return true;
    }

    private boolean decode(LocationDecoder.OnResultCallback callback) {
        if (mGeo == null) return false;
        mGeo.setLatLng(null);

        if (mUrl != null && callback != null) {
            if (!mUrl.startsWith(URLPREFIX) && !mUrl.startsWith(URLPREFIX2)) return false;

            startAsyncDecode(callback);
            return true;
        }
        return false;
    }

    protected int asyncDecode() {
        String result = HttpUtils.getRedirectTo(mUrl);
        if (result == null) return FAILED;

        final LocationDecoder.LatLng latlng = parseRedirectTo(result);
        if (latlng == null) return FAILED;

        mGeo.setLatLng(latlng);
        return SUCCEEDED;
    }

    // the redirect target carries latitude and longitude as its 2nd and 3rd comma-separated fields
    private LocationDecoder.LatLng parseRedirectTo(String src) {
        // For example, a target of x,35.1,139.2,16 gives latitude 35.1 and longitude 139.2. Fewer
        // than three fields gives null, which asyncDecode reports as FAILED.
        final String[] s = src.split(",");
        if (s.length < 3) return null;

        return LocationDecoderUtils.latLngFromString(s[1], s[2]);
    }
}
