/*
 * Decodes a Mapion map URL synchronously, reading latitude, longitude and an optional zoom
 * straight from the path with no network access. parse accepts exactly one shared string and
 * splits it into title and URL. decode parses the path and reports through
 * LocationDecoderUtils.postCallback.
 */
package catfish.android.map2geo;

import catfish.android.map2geo.utils.StrUtils;

/*
 *
 * Mapion の
 * http://www.mapion.co.jp/m2/35.47118,136.83968,12/
 *
 * のような URL をデコードする。
 *
 */

public class LocationDecoder_Mapion extends LocationDecoder {

    private static final String TAG = "LocationDecoder_Mapion";
    private GeoInfo mGeo;
    private String mUrl;

    public static final String URLPREFIX = "http://www.mapion.co.jp/m2/";
    public static final String TITLESUFFIX = "付近の地図URLです。";

    public LocationDecoder_Mapion() {
    }

    @Override
    public GeoInfo getGeoInfo() {
        return mGeo;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean decode(String[] substrs, OnResultCallback callback) {
        if (!parse(substrs)) {
            return false;
        }
        return decode(callback);
    }

    private boolean parse(String[] substrs) {
        mGeo = null;
        // More or fewer than one string is rejected, so the title must arrive in the same string
        // as the URL.
        if ((substrs == null) || (substrs.length != 1)) return false;
        int i = substrs[0].indexOf(URLPREFIX);
        if (i < 0) return false;
        String s = substrs[0].substring(i);
        String title = substrs[0].substring(0, i);
        int j = title.indexOf(TITLESUFFIX);
        // The fixed suffix and everything after it are cut from the title; the j > 0 test keeps
        // the title whole when the suffix is at its very start.
        if (j > 0) {
            title = title.substring(0, j);
        }
        if (s == null) {
            return false;
        }
        mUrl = s;
        mGeo = new GeoInfo(title).setSnippet(null).setUrl(mUrl);
        return true;
    }

    private boolean decode(OnResultCallback callback) {
        if (mGeo == null) return false;
        mGeo.setLatLng(null);
        if (mUrl == null) return false;
        if (callback == null) return false;
        double zoom = -1;
        {
            int i = mUrl.indexOf(URLPREFIX);
            if (i < 0) return false;
            // For a path ending "35.47118,136.83968,12/" the trailing slash is dropped and the
            // split gives lat 35.47118, lon 136.83968 and zoom 12.
            String s = mUrl.substring(i + URLPREFIX.length());
            if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
            String[] fs = s.split(",");
            if (fs.length < 2) return false;
            LatLng latlng = LocationDecoderUtils.latLngFromString(fs[0], fs[1]);
            if (latlng == null) return false;
            mGeo.setLatLng(latlng);
            if (fs.length >= 3) {
                // Zoom stays -1 when there is no third field, and -1 is also the fallback passed
                // in for an unparseable one.
                zoom = StrUtils.valueOfDouble(fs[2], -1);
            }
            mGeo.setZoom(zoom);
        }
        LocationDecoderUtils.postCallback(callback, this);
        return true;
    }
}
