/*
 * Reads a geohash link from shared text arguments and decodes it into a GeoInfo. decode first runs
 * parse, which takes the first non-null argument before the link as the title and stores the link.
 * The private decode then extracts the hash and posts the callback on success.
 */
package catfish.android.map2geo;

/**
 * geohash解読
 *
 * 書式
 * * <url>
 * 例:
 *      http://geohash.org/xn7pqv8tz2j7
 *      http://geohash.org/xn7pqv8tz2j7,my-point
 *
 */
public class LocationDecoder_Geohash extends LocationDecoder {
    private static final String TAG = "LocationDecoder_Geohash";

    private final String PREFIX = "http://geohash.org/";

    private GeoInfo mGeo;
    private String mUrl;

    public LocationDecoder_Geohash() {
    }

    /** 変換結果を得る */
    @Override
    public GeoInfo getGeoInfo() {
        return mGeo;
    }

    /** URLを得る */
    @Override
    public String getUrl() {
        return mUrl;
    }

    /** パースしデコードする */
    @Override
    public boolean decode(String[] args, OnResultCallback callback) {
        if (!parse(args)) {
            return false;
        }
        return decode(callback);
    }

    /** パースする(private) */
    private boolean parse(String[] args) {
        // Cleared so a failed parse leaves nothing for decode to reuse.
        mGeo = null;
        if (args == null || args.length < 1) {
            return false;
        }
        String title = null;
        int cnt = 0;
        for (String s : args) {
            if (s == null) {
                continue;
            }
            if (s.startsWith(PREFIX)) {
                mUrl = s;
                mGeo = new GeoInfo(title).setUrl(mUrl);
                return true;
            }
            // Only the first non-null argument before the link becomes the title; later ones only
            // advance cnt.
            if ((cnt++) == 0) {
                title = s;
            }
        }
        return false;
    }

    private boolean decode(OnResultCallback callback) {
        if (mGeo == null) {
            return false;
        }
        mGeo.setLatLng(null);
        if (mUrl == null || callback == null) {
            return false;
        }
        if (!mUrl.startsWith(PREFIX)) {
            return false;
        }
        String hash = mUrl.substring(PREFIX.length());
        // Text after a comma is a label, so for geohash.org/xn7pqv8tz2j7,my-point the hash is
        // xn7pqv8tz2j7.
        int idx = hash.indexOf(',');
        if (idx >= 0) {
            hash = hash.substring(0, idx);
        }
        // A link that is PREFIX alone, or has a comma right after it, leaves an empty hash.
        if (hash.length() == 0) {
            return false;
        }
        LatLng ll = LocationDecoderUtils.decodeGeohash(hash);
        if (ll == null || !ll.isValid()) {
            return false;
        }
        mGeo.setLatLng(ll);
        LocationDecoderUtils.postCallback(callback, this);
        return true;
    }
}
