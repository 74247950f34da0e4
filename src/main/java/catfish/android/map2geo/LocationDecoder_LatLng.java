/*
 * Accepts a two-element input of a title and a plain coordinate string, and reports that position.
 * parse checks that src[1] decodes with decodeLatLngString and stores it as mUrl. decode rejects
 * text starting with "http", decodes the text again into mGeo and posts the callback.
 */
package catfish.android.map2geo;

public class LocationDecoder_LatLng extends LocationDecoder {
    private final static String TAG = "LocationDecoder_LatLng";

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
        // Exactly two entries are required. Any other count, or coordinate text that does not
        // decode, leaves mGeo null and returns false.
        if (src == null || src.length != 2) return false;

        LatLng latlng = LocationDecoderUtils.decodeLatLngString(src[1]);
        if (latlng == null) return false;

        mGeo = new GeoInfo(src[0]);
        mUrl = src[1];
        return true;
    }

    private boolean decode(LocationDecoder.OnResultCallback callback) {
        if (mGeo == null) return false;
        mGeo.setLatLng(null);

        if (mUrl != null && callback != null) {
            if (mUrl.startsWith("http")) return false;

            LatLng latlng = LocationDecoderUtils.decodeLatLngString(mUrl);
            if (latlng == null) return false;
            mGeo.setLatLng(latlng);

            LocationDecoderUtils.postCallback(callback, this);
            return true;
        }
        return false;
    }
}
