/*
 * Decodes namaa.ir place links, either directly or through the l.namaa.ir shortener; the ll query
 * parameter holds the position and text holds the label. parse picks the URL and an optional title
 * from the shared strings and seeds mGeo, and decode then calls startAsyncDecode. The asyncDecode
 * override chooses by host: a short link is first resolved by a GET redirect lookup, and then the
 * same decodePlace is applied. decodePlace writes the position and label straight into mGeo and
 * returns SUCCEEDED or FAILED.
 */
package catfish.android.map2geo;

import catfish.android.map2geo.utils.HttpUtils;
import catfish.android.map2geo.utils.StrUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class LocationDecoder_Namaa extends LocationDecoder {
    private static final String TAG = "LocationDecoder_Namaa";

    private static final int TYPE_INVALID = 0;
    private static final int TYPE_SHORTEN = 1;
    private static final int TYPE_PLACE = 2;

    private GeoInfo mGeo;
    private String mUrl;

    public LocationDecoder_Namaa() {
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
        String url = null;
        String title = null;

        if (substrs == null) {
            return false;
        }

        // The loop stops at the first string whose first extracted URL is a Namaa link; only the
        // first URL of each string is tested.
        for (int i = 0, size = substrs.length; (i < size) && (url == null); i++) {
            String substr = substrs[i];

            if (substr != null) {
                String[] urls = HttpUtils.extractUrl(substr);

                if (urls != null && urls.length > 0) {
                    int urlType = matchUrl(urls[0]);

                    if (urlType != TYPE_INVALID) {
                        url = urls[0];
                    }
                } else if (i == 1) {
                    String[] parts = substr.trim().split(",");

                    if (parts.length > 1) {
                        title = parts[1].trim();
                    }
                }
            }
        }
        if (url == null) {
            // 本Decoderで扱うURLが見つからなかった場合は失敗で抜ける
            return false;
        }
        mUrl = url;
        mGeo = new GeoInfo(title).setSnippet(null).setUrl(mUrl);
        return true;
    }

    private int matchUrl(String url) {
        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            return TYPE_INVALID;
        }
        String protocol = u.getProtocol();
        if (protocol == null) {
            return TYPE_INVALID;
        }
        if ((!protocol.equals("http")) && (!protocol.equals("https"))) {
            return TYPE_INVALID;
        }

        String authority = u.getHost();
        String path = u.getPath();
        if (authority == null) return TYPE_INVALID;
        if (authority.equals("l.namaa.ir")) return TYPE_SHORTEN;
        if (authority.equals("namaa.ir")) return TYPE_PLACE;

        return TYPE_INVALID;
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
        // The host is classified again from mUrl, and TYPE_SHORTEN or TYPE_PLACE picks the path;
        // any other result fails.
        int urlType = matchUrl(mUrl);

        switch (urlType) {
            case TYPE_SHORTEN:
                return decodeShorten();
            case TYPE_PLACE:
                return decodePlace(mUrl);
        }

        return FAILED;
    }

    private int decodeShorten() {
        // Only the redirect target is parsed, so mUrl and the stored GeoInfo URL keep the short
        // link.
        String url = HttpUtils.getRedirectToByGet(mUrl);

        if (url == null) return FAILED;

        int stat = decodePlace(url);

        if (stat == SUCCEEDED) {
            return SUCCEEDED;
        }

        return FAILED;
    }

    private int decodePlace(String url) {
        // クエリの ll に緯度経度、text にラベルがある
        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            return FAILED;
        }
        HttpUtils.QueryMap qmap = HttpUtils.createQueryMap(u.getQuery());
        String latlon = qmap.get("ll");
        // The label is optional: when it is null, the title from parse is kept. A missing or
        // invalid ll, however, fails the decode.
        String label = StrUtils.UrlDecode(qmap.get("text"));
        LatLng latLng = null;

        latLng = LocationDecoderUtils.decodeLatLngString(latlon);
        if ((latLng != null) && latLng.isValid()) {
            mGeo.setLatLng(latLng);

            if (label != null) {
                mGeo.setLabel(label);
            }
            return SUCCEEDED;
        }
        return FAILED;
    }
}
