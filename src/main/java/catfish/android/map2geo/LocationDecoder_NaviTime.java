/*
 * Decodes NAVITIME map links and reads degree-minute-second coordinates from their lat and lon
 * query parameters; navi.tm short links are first followed by redirect. parse finds the link and
 * takes the title from the first string. decode hands off to startAsyncDecode, and asyncDecode
 * does the resolving and parsing and stores the position in mGeo.
 */
package catfish.android.map2geo;

import android.net.Uri;

import catfish.android.map2geo.utils.HttpUtils;

/*
ナビタイムのURLをデコードする。
  lat= と lon= に度分秒表記の座標を持つ地図URL、または navi.tm の短縮URLを扱う。
*/

public class LocationDecoder_NaviTime extends LocationDecoder {
    private GeoInfo mGeo;
    private String mUrl;

    private final String PREFIX1 = "http://www.navitime.co.jp/map/";
    private final String PREFIX2 = "http://walk.eznavi.jp/map/";
    private final String PREFIX3 = "http://navi.tm/";

    private final String TITLEPREFIX = "NAVITIME-";
    private final String TITLESUFFIX = "の地図";

    public LocationDecoder_NaviTime() {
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
        int stat_title = 0;
        for (String s : substrs) {
            // A long map URL counts only when both lat= and lon= appear after its start. A short
            // link is taken without checks, because its target is known only after the redirect.
            if ((s.startsWith(PREFIX1) || s.startsWith(PREFIX2))
                    && (s.indexOf("lat=") > 0) && (s.indexOf("lon=") > 0)) {
                mUrl = s;
                mGeo = new GeoInfo(title).setUrl(mUrl);
                return true;
            }
            if (s.startsWith(PREFIX3)) {
                mUrl = s;
                mGeo = new GeoInfo(title).setUrl(mUrl);
                return true;
            }
            // Only the first string becomes the title, with the NAVITIME- prefix and the trailing
            // suffix removed; when the link itself comes first, the title stays null.
            if (stat_title == 0) {
                if (s.startsWith(TITLEPREFIX)) {
                    s = s.substring(TITLEPREFIX.length());
                }
                if (s.endsWith(TITLESUFFIX)) {
                    title = s.substring(0, s.lastIndexOf(TITLESUFFIX));
                } else {
                    title = s;
                }
            }
            stat_title++;
        }
        return false;
    }

    private boolean decode(OnResultCallback callback) {
        if (mGeo == null) return false;
        mGeo.setLatLng(null);
        if (mUrl == null) return false;
        if (callback == null) return false;
        startAsyncDecode(callback);
        return true;
    }

    @Override
    protected int asyncDecode() {
        if (mUrl.startsWith(PREFIX3)) {
            // The short link is replaced by its redirect target, which must itself be one of the
            // two long map forms or the decode fails.
            mUrl = HttpUtils.getRedirectTo(mUrl);
        }
        if (mUrl == null) return FAILED;
        if ((mUrl.startsWith(PREFIX1) || mUrl.startsWith(PREFIX2))) {
            Uri resultUri = Uri.parse(mUrl);
            String dmslat = resultUri.getQueryParameter("lat");
            String dmslon = resultUri.getQueryParameter("lon");
            LatLng latLng = LocationDecoderUtils.latLngFromDmsString(dmslat, dmslon);
            if ((latLng!=null)&&(latLng.isValid())) {
                mGeo.setLatLng(latLng);

                return SUCCEEDED;
            }
        }
        return FAILED;
    }
}
