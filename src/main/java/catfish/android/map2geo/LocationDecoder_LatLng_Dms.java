/*
 * Follows the same title-plus-coordinates flow as the plain latitude/longitude decoder, but each
 * comma-separated half is written as degrees, minutes and seconds. parse and decode both convert
 * the halves with parseDMS: parse only to validate them, decode to set mGeo's coordinates before
 * posting the callback.
 */
package catfish.android.map2geo;

public class LocationDecoder_LatLng_Dms extends LocationDecoder {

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
        if (src == null || src.length != 2) return false;

        String[] latlng = src[1].split(",");
        if (latlng.length < 2) return false;

        double lat = parseDMS(latlng[0]);
        double lng = parseDMS(latlng[1]);

        // 0.0 is parseDMS's failure value, so a coordinate of exactly zero is rejected too.
        if (lat == 0.0 || lng == 0.0) return false;

        mGeo = new GeoInfo(src[0]);
        mUrl = src[1];
        return true;
    }

    private boolean decode(LocationDecoder.OnResultCallback callback) {
        if (mGeo == null) return false;
        mGeo.setLatLng(null);

        if (mUrl != null && callback != null) {
            if (mUrl.startsWith("http")) return false;

            String[] latlng = mUrl.split(",");
            if (latlng.length < 2) return false;

            double lat = parseDMS(latlng[0]);
            double lng = parseDMS(latlng[1]);

            if (lat == 0.0 || lng == 0.0) return false;

            mGeo.setLatLng(new LatLng(lat, lng));

            LocationDecoderUtils.postCallback(callback, this);
            return true;
        }

        return false;
    }

    // degrees°minutes'seconds to decimal degrees; 0.0 when unparsable
    private double parseDMS(String dms) {
        if (dms == null) return 0.0;

        String[] d = dms.split("°");
        if (d.length != 2) return 0.0;

        String[] ms = d[1].split("'");
        if (ms.length != 2) return 0.0;

        Double degree = null;
        Double minute = null;
        Double second = null;
        try {degree = Double.parseDouble(d[0]);}  catch(Exception e) {};
        try {minute = Double.parseDouble(ms[0]);} catch(Exception e) {};
        try {second = Double.parseDouble(ms[1]);} catch(Exception e) {};

        if (degree == null || minute == null || second == null) return 0.0;

        // Minutes and seconds take the sign of the degrees. For example, 35°30'36 gives 35 + 0.5 +
        // 0.01 = 35.51, and -35°30'36 gives -35 - 0.51 = -35.51. A trailing seconds mark makes
        // ms[1] unparsable, so the result is 0.0.
        return degree + Math.copySign(minute / 60 + second / 3600, degree);
    }
}
