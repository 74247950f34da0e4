/*
 * Decodes MAPS.ME and Organic Maps share links without network access by unpacking the coordinates
 * and zoom packed into a short hash. parse scans every URL found in each shared string and keeps
 * the first one that matchUrl accepts and from which parseHashAndTitle gets a hash. It stores that
 * URL, the title and the hash. decode then runs decodeHash and posts the result through
 * LocationDecoderUtils.postCallback. The lookup table that decodeHash uses is built lazily on
 * first use and kept in the instance.
 */
package catfish.android.map2geo;

import android.net.Uri;

import catfish.android.map2geo.utils.HttpUtils;
import catfish.android.map2geo.utils.StrUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class LocationDecoder_MapsMe extends LocationDecoder {
    private static final String TAG = "LocationDecoder_MapsMe";

    private static final int TYPE_INVALID = 0;
    private static final int TYPE_MAPSME = 1;
    private static final int TYPE_MAPSME_WEB = 2;
    private static final int TYPE_ORGANICMAPS = 3;

    private GeoInfo mGeo;
    private String mHash;
    private String mUrl;

    public LocationDecoder_MapsMe() {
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
        if ((substrs == null) || (substrs.length == 0)) {
            return false;
        }
        for (String substr : substrs) {
            String[] urls = HttpUtils.extractUrl(substr);
            if (urls.length == 0) continue;
            for (String url : urls) {
                int urlType = matchUrl(url);
                if (urlType == TYPE_INVALID) continue;
                // A URL with a known host but no usable hash does not end the search; the loop
                // moves on to the next URL.
                HashAndTitle hatPair = parseHashAndTitle(url);
                if (null != hatPair) {
                    mUrl = url;
                    mGeo = new GeoInfo(hatPair.title).setSnippet(null).setUrl(mUrl);
                    mHash = hatPair.hash;
                    return true;
                }
            }
        }
        return false;
    }

    // ハッシュとタイトルの分離。
    // ハッシュがとれない場合は null を返す。タイトルはとれない場合は null。
    private HashAndTitle parseHashAndTitle(String url) {
        int urlType = matchUrl(url);
        String hash = null;
        String title = null;

        if (urlType == TYPE_INVALID) {
            return null;
        }
        // The maps.me web form carries the hash in the latlonzoom query parameter and the title in
        // the name parameter.
        if (urlType == TYPE_MAPSME_WEB) {
            int i = url.indexOf("?");
            if (i >= 0) {
                HttpUtils.QueryMap qmap = HttpUtils.createQueryMap(url.substring(i + 1));
                hash = qmap.get("latlonzoom");
                title = Uri.decode(qmap.get("name"));
            }
        } else {
            // The other forms split on '/' into "https:", "", host, hash and title, so es[3] is
            // the hash and the optional es[4] is the URL-decoded title.
            String [] es = url.split("/");
            if (es.length < 4) {
                return null;
            }
            hash = es[3];
            title = null;
            if (es.length > 4) {
                title = Uri.decode(es[4]);
            }
        }
        if (StrUtils.isEmpty(hash)) return null;
        return new HashAndTitle(hash, title);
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

        if (authority.equals("ge0.me")) return TYPE_MAPSME;
        // maps.me counts only when its path starts with /ge0, while the other hosts are matched on
        // the host alone.
        if (authority.equals("maps.me") && path.startsWith("/ge0")) return TYPE_MAPSME_WEB;
        if (authority.equals("omaps.app")) return TYPE_ORGANICMAPS;
        return TYPE_INVALID;
    }

    private boolean decode(OnResultCallback callback) {
        if (mGeo == null) return false;
        mGeo.setLatLng(null);
        LatLngZoom latlngzoom = decodeHash(mHash);
        if (latlngzoom == null) return false;
        mGeo.setLatLng(latlngzoom.ll);
        mGeo.setZoom(latlngzoom.z);
        LocationDecoderUtils.postCallback(callback, this);
        return true;
    }

    private static class LatLngZoom {
        public LatLng ll;
        public double z;

        public LatLngZoom(LatLng ll, double z) {
            this.ll = ll;
            this.z = z;
        }
    }

    private static class HashAndTitle {
        public String hash;
        public String title;

        public HashAndTitle(String hash, String title) {
            this.hash = hash;
            this.title = title;
        }
    }

    // mapsme のハッシュ文字列から緯度経度とズームへのデコード

    private static final String base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final int MAX_COORD_BITS = 30;
    private static final int MAX_COORD_CHARS = 10;
    private char[] base64Table = null;

    private char base64Char(int c) {
        // Codes above 0xff and characters outside the alphabet both map to 0xff, which callers
        // reject with their >= 64 check.
        if (c > 0xff) return (char) 0xff;
        if (base64Table == null) {
            base64Table = new char[256];
            for (int i = 0; i < 256; i++) {
                base64Table[i] = (char) 0xff;
            }
            for (int i = 0; i < 64; i++) {
                char ch = base64Alphabet.charAt(i);
                base64Table[ch] = (char) i;
            }
        }
        return base64Table[c];
    }

    private LatLngZoom decodeHash(String hash) {
        // A hash holds one zoom character plus at most MAX_COORD_CHARS coordinate characters; an
        // empty hash has already been refused by parseHashAndTitle.
        if ((hash == null) || (hash.length() > MAX_COORD_CHARS + 1)) {
            return null;
        }
        char fc = base64Char(hash.charAt(0));
        if (fc >= 64) {
            return null;
        }
        // The first character sets the zoom in quarter steps, so index 0 gives 4 and index 63
        // gives 19.75.
        double z = 4 + (fc / 4.);
        char c;
        int lastIndex = hash.length() - 1;
        long latBits = 0, lonBits = 0;
        int shift = MAX_COORD_BITS - 3;
        for (int i = 1; i < hash.length(); i++) {
            c = base64Char(hash.charAt(i));
            if (c >= 64) return null;
            // Each later character gives three bits to each axis: its bits 5, 3 and 1 go to
            // latitude and bits 4, 2 and 0 go to longitude. They are placed from the top of the
            // 30-bit value downward, so ten characters fill shifts 27 down to 0.
            latBits |= (long) (((c >> 5) & 1) << 2 | ((c >> 3) & 1) << 1 | ((c >> 1) & 1) << 0) << shift;
            lonBits |= (long) (((c >> 4) & 1) << 2 | ((c >> 2) & 1) << 1 | ((c >> 0) & 1) << 0) << shift;
            shift -= 3;
        }
        if (MAX_COORD_CHARS > lastIndex) {
            // A short hash leaves the low bits unknown, so half of that range is added to land in
            // the middle of the cell. For a one-character hash, lastIndex is 0 and half is 1 <<
            // 29.
            long half = 1l << (MAX_COORD_CHARS - lastIndex) * 3 - 1;
            latBits += half;
            lonBits += half;
        }

        LatLng latlng = null;
        double div1 = (1l << MAX_COORD_BITS) - 1;
        // Each 30-bit value is scaled over 2^30 - 1 onto the full range. A lone "A" hash therefore
        // gives about 0, 0 at zoom 4, and all-zero bits would give -90, -180.
        latlng = new LatLng(latBits / div1 * 180. - 90, lonBits / div1 * 360. - 180);
        latlng.normalize();
        if (!latlng.isValid()) {
            return null;
        }
        return new LatLngZoom(latlng, z);
    }
}
