/*
 * Finds a shared line holding a shortened link or a direct map link for one host, and reads the
 * position from that link's query string. parse picks the first qualifying line and records the
 * URL, its type and the text before it as the title. decode calls startAsyncDecode, and the
 * asyncDecode override follows the redirect for short links before reading lat, lon, z and c into
 * mGeo. mType carries the link type from parse to asyncDecode.
 */
package catfish.android.map2geo;

import android.net.Uri;

import catfish.android.map2geo.utils.HttpUtils;
import catfish.android.map2geo.utils.StrUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class LocationDecoder_LocSma extends LocationDecoder {
    private final static String TAG              = "LocationDecoder_LocSma";
    private final static int    TYPE_INVALID     = 0;
    private final static int    TYPE_SHORTEN     = 1;
    private final static int    TYPE_NORMAL      = 2;

    private final static String DATASUFFIX = "from ロケスマ";

    private LocationDecoder.GeoInfo mGeo;
    private String           mUrl;
    private int              mType = TYPE_INVALID;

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

        for (String s : src) {
            String[] urls = HttpUtils.extractUrl(s);

            String url = null;
            int type = TYPE_INVALID;
            // Only the first URL in each line is tested. A line whose first URL has another host
            // is skipped even if a later URL would match.
            if (urls != null && urls.length > 0) {
                type = matchUrl(urls[0]);
                if (type == TYPE_INVALID) continue;
                url = urls[0];
            }
            if (url == null) continue;

            String title = s.substring(0, s.indexOf(url));
            // shortened URLs are only accepted with the data suffix and a title
            if (type == TYPE_SHORTEN && (s.lastIndexOf(DATASUFFIX) < 0 || title.length() <= 0)) continue;

            title = title.trim();

            mUrl = url;

            mGeo = new GeoInfo(title).setUrl(mUrl);

            mType = type;
            return true;
        }
        return false;
    }

    private int matchUrl(String sUrl) {
        URL url;
        try {
            url = new URL(sUrl);
        } catch (MalformedURLException e) {
            return TYPE_INVALID;
        }
        final String protocol = url.getProtocol();
        if ((protocol != null) &&
            (protocol.equals("http") || protocol.equals("https"))) {
            final String host = url.getHost();
            if (host.equals("goo.gl")) {
                return TYPE_SHORTEN;
            }
            if (host.equals("www.locationsmart.org")) {
                return TYPE_NORMAL;
            }
        }
        return TYPE_INVALID;
    }

    private boolean decode(LocationDecoder.OnResultCallback callback) {
        if (mGeo == null) return false;
        mGeo.setLatLng(null);

        if (mUrl != null && callback != null) {
            if (mType == TYPE_INVALID) return false;

            startAsyncDecode(callback);
            return true;
        }
        return false;
    }

    protected int asyncDecode() {
        String url = mUrl;
        if (mType == TYPE_SHORTEN) {
            url = HttpUtils.getRedirectTo(url);
        }
        if (url == null) return FAILED;

        URL requestUrl;
        try {
            requestUrl = new URL(url);
        } catch (MalformedURLException e) {
            return FAILED;
        }
        final HttpUtils.QueryMap params = HttpUtils.createQueryMap(requestUrl.getQuery());
        final String lat = params.get("lat");
        final String lng = params.get("lon");
        final String zoomStr = params.get("z");
        final String center = params.get("c");

        LatLng latlng = LocationDecoderUtils.latLngFromString(lat, lng);
        if ((latlng == null) || !latlng.isValid()) {
            return FAILED;
        }

        // Zoom stays -1.0 when z is missing or not a number, and a negative zoom is never stored.
        double zoom = -1.0;
        try {
            zoom = Double.parseDouble(zoomStr);
        } catch (Throwable e) {}

        mGeo.setLatLng(latlng);
        // The c value is percent-decoded and used only when the GeoInfo has no label yet. For
        // example, c=Main%20St gives Main St.
        if (!StrUtils.isEmpty(center) && StrUtils.isEmpty(mGeo.getLabel())) {
            mGeo.setLabel(Uri.decode(center));
        }
        if (zoom >= 0.0) {
            mGeo.setZoom(zoom);
        }
        return SUCCEEDED;
    }
}
