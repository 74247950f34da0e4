/*
 * Decodes NaviCon web API links by following their redirect and reading the ll query parameter of
 * the target. parse takes the first string that starts with the API prefix and uses the string
 * just before it as the title. decode hands off to startAsyncDecode, and the asyncDecode override
 * performs the network step.
 */
package catfish.android.map2geo;

import android.net.Uri;

import catfish.android.map2geo.utils.HttpUtils;

/**
 * NaviConのURLをデコードする
 */

public class LocationDecoder_NaviCon extends LocationDecoder {
    private GeoInfo mGeo;
    private String mUrl;

    private final String PREFIX = "https://svc.navicon.com/navicon/webapi/sp?t=";


    public LocationDecoder_NaviCon() {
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
        if ((substrs == null) || (substrs.length < 1)) return false;
        String title = null;
        for (String s : substrs) {
            // The prefix must start the raw string, but the stored URL is trimmed. The title is
            // whichever string came right before, or null when the link is first.
            if (s.startsWith(PREFIX)) {
                mUrl = s.trim();
                mGeo = new GeoInfo(title).setUrl(mUrl);
                return true;
            }
            title = s;
        }
        return false;
    }

    private boolean decode(final OnResultCallback callback) {
        if (mGeo == null) return false;
        mGeo.setLatLng(null);
        if (mUrl == null) return false;
        if (callback == null) return false;
        startAsyncDecode(callback);
        return true;
    }

    @Override
    protected int asyncDecode() {
        if (mUrl.startsWith(PREFIX)) {
            // mUrl is replaced by the redirect target, so afterwards getUrl returns the resolved
            // URL; a failed lookup leaves it null.
            mUrl = HttpUtils.getRedirectToByGet(mUrl);
            if (mUrl == null) {
                return FAILED;
            }
            Uri resultUri = Uri.parse(mUrl);
            String latlon = resultUri.getQueryParameter("ll");
            LatLng latLng = LocationDecoderUtils.decodeLatLngString(latlon);
            if ((latLng != null) && (latLng.isValid())) {
                mGeo.setLatLng(latLng);

                return SUCCEEDED;
            }
        }

        return FAILED;
    }
}
