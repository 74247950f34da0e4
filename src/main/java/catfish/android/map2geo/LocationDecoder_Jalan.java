/*
 * Recognises a hotel or plan page link on one host in shared text, then fetches the hotel's access
 * page in the background and reads coordinates from its script variables. decode(src, callback)
 * runs parse first, which fills mUrl and mGeo. The private decode then takes the hotel id from the
 * URL according to matchUrl's type and hands the access-page address to
 * HttpUtils.ParseContentTask, with parsePage as its parser. parsePage writes into the mGeo that
 * parse created, so parse must succeed before any fetch starts.
 */
package catfish.android.map2geo;

import catfish.android.map2geo.utils.HttpUtils;
import catfish.android.map2geo.utils.StrUtils;

import java.net.MalformedURLException;
import java.net.URL;




public class LocationDecoder_Jalan extends LocationDecoder {
    private final static String TAG = "LocationDecoder_Jalan";
    private final static int TYPE_INVALID = 0;
    private final static int TYPE_HOTEL   = 1;
    private final static int TYPE_PLAN    = 2;

    static final String PREFIX_TITLE = "■";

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
        for (int i = 0, n = src.length; i < n; ++i) {
            if (src[i] == null) continue;
            String[] urls = HttpUtils.extractUrl(src[i]);
            if ((urls != null) && (urls.length > 0)) {
                if (matchUrl(urls[0]) != TYPE_INVALID) {
                    url = urls[0].trim();
                    break;
                }
            } else if (i == 0) {
                // the first line may carry the title after the prefix mark
                String line = src[i].trim();
                int pos = line.indexOf(PREFIX_TITLE);
                if (pos >= 0) {
                    title = line.substring(pos + PREFIX_TITLE.length()).trim();
                }
            }
        }

        if (url == null) return false;

        mUrl = url;

        mGeo = new GeoInfo(title).setSnippet(null).setUrl(mUrl);

        return true;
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
            final String path = url.getPath();
            if (host == null) return TYPE_INVALID;
            // Hotel pages are recognised by a path starting with /yad and plan pages by one
            // starting with /uw/. Any other path or host, or a scheme other than http or https,
            // yields TYPE_INVALID.
            if (host.equals("www.jalan.net") && path.startsWith("/yad")) {
                return TYPE_HOTEL;
            }
            if (host.equals("www.jalan.net") && path.startsWith("/uw/")) {
                return TYPE_PLAN;
            }
        }
        return TYPE_INVALID;
    }

    private boolean decode(LocationDecoder.OnResultCallback callback) {
        if (mGeo == null) return false;
        mGeo.setLatLng(null);

        if (mUrl != null && callback != null) {
            String api = null;
            // matchUrl runs again to choose where the hotel id sits: after /yad in the path for
            // hotel pages, after the yadNo= query key for plan pages.
            switch (matchUrl(mUrl)) {
                case TYPE_HOTEL:
                    api = StrUtils.numericalSubstring(mUrl, "/yad");
                    break;
                case TYPE_PLAN:
                    api = StrUtils.numericalSubstring(mUrl, "yadNo=");
                    break;
                default:
                    return false;
            }
            if (StrUtils.isEmpty(api)) return false;
            // Whatever numericalSubstring returns is placed between the /yad prefix and the
            // /access/ suffix. For example, an id of 123 gives the path /yad123/access/ on the
            // same host.
            api = "https://www.jalan.net/yad" + api + "/access/";

            new HttpUtils.ParseContentTask(this, callback) {
                @Override
                protected LatLng parseContent(String response) {
                    return parsePage(response);
                }
            }.execute(api);
            return true;
        }
        return false;
    }

    private LatLng parsePage(String response) {
        final String[] START  = { "var py = ",          "var px = " };
        String[]       result = { null,          null,                  null };
        // Only the first two START markers are searched: py fills result[0] and px fills
        // result[1]. Each value runs from just after its marker to the next semicolon and is cut
        // at any '<'. For example, "var py = 35.5;" gives "35.5".
        for (int i = 0; i < 2; ++i) {
            int start = response.indexOf(START[i]);
            if (start >= 0) {
                start = start + START[i].length();
                int end = response.indexOf(";", start);
                if (end >= 0) {
                    result[i] = response.substring(start, end);
                    int index = result[i].indexOf("<");
                    if (index >= 0) {
                        result[i] = result[i].substring(0, index);
                    }
                }
            }
        }

        // py is passed as the latitude argument and px as the longitude. When the resulting LatLng
        // is not valid, null is returned instead.
        LatLng latlng = LocationDecoderUtils.latLngFromString(result[0], result[1]);
        if (!latlng.isValid()) {
            return null;
        }
        if (result[2] != null) {
            mGeo.setLabel(result[2]);
        }
        return latlng;
    }
}
