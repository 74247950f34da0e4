/*
 * Resolves a go.mapstr.com share link to a place by fetching the linked page and reading its Open
 * Graph meta tags. decode first runs parse, which finds the link in the shared strings, keeps the
 * text before it as the title and seeds mGeo. The private decode then starts an
 * HttpUtils.ParseContentTask whose parseContent hook calls parsePage on the fetched page.
 * parsePage writes the label and zoom into mGeo directly and returns the coordinates, or null.
 */
package catfish.android.map2geo;

import catfish.android.map2geo.utils.HttpUtils;

public class LocationDecoder_MapStr extends LocationDecoder {

    private static final String TAG = "LocationDecoder_MapStr";
    private GeoInfo mGeo;
    private String mUrl;

    private final String PREFIX = "https://go.mapstr.com/";
    private final String PREFIX_HTTP = "http://go.mapstr.com/";

    public LocationDecoder_MapStr() {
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
        // Cleared first so that a failed parse leaves getGeoInfo returning null instead of the
        // previous result.
        mGeo = null;
        if ((substrs == null) || (substrs.length < 1)) return false;
        for (String s : substrs) {
            // Only the https form is searched for, but it may sit anywhere inside a string; the
            // text before it, trimmed, becomes the title, so "Cafe " followed by the link yields
            // the title "Cafe".
            int i = s.indexOf(PREFIX);
            if (i >= 0) {
                mUrl = s.substring(i);
                String title = s.substring(0, i).trim();
                mGeo = new GeoInfo(title).setUrl(mUrl);
                // The stored GeoInfo keeps the https URL, while mUrl is rewritten to http, which
                // is the form the private decode checks for and fetches.
                mUrl = mUrl.replace("https://", "http://");
                return true;
            }
        }
        return false;
    }

    private boolean decode(OnResultCallback callback) {
        if (mGeo == null) return false;
        mGeo.setLatLng(null);
        if (mUrl == null) return false;
        if (callback == null) return false;
        if (!mUrl.startsWith(PREFIX_HTTP)) return false;
        HttpUtils.ParseContentTask t = new HttpUtils.ParseContentTask(this, callback, HttpUtils.UA_LIBWWW) {
            @Override
            protected LatLng parseContent(String content) {
                return LocationDecoder_MapStr.this.parsePage(content);
            }
        };
        t.execute(mUrl);
        return true;
    }

    private LatLng parsePage(String content) {
        LatLng latlng = null;
        XmlTagSplitter ts = new XmlTagSplitter();
        ts.setDocument(content);
        XmlTagSplitter.Tag tag = ts.get();
        // These are bit flags: REQGEO is 3 and REQTITLE is 4, so once both have been ORed into
        // stat_og it equals 7, the same as the sum tested below.
        final int REQGEO = 3;
        final int REQTITLE = 4;
        int stat_og = 0;
        while (tag != null) {
            if ((tag.name != null) && (tag.name.equals("meta"))) {
                String propval = tag.arg("property");
                String contval = tag.arg("content");
                if ((propval != null) && (contval != null)) {
                    if (propval.equals("og:image")) {
                        // The coordinates come from the center= parameter of the og:image URL.
                        // zoom= is read only when those coordinates are valid, and a missing or
                        // unparseable zoom is swallowed, leaving mGeo.zoom as it was.
                        String tc = LocationDecoderUtils.getParameterFromUrl(contval, "center=");
                        latlng = LocationDecoderUtils.decodeLatLngString(tc);
                        if ((latlng != null) && (latlng.isValid())) {
                            stat_og |= REQGEO;
                            String tz = LocationDecoderUtils.getParameterFromUrl(contval, "zoom=");
                            try {
                                mGeo.zoom = Double.parseDouble(tz);
                            } catch (Exception ee) {
                            }
                        }
                    }
                    if (propval.equals("og:title")) {
                        mGeo.setLabel(HttpUtils.NcrDecode(contval));
                        stat_og |= REQTITLE;
                    }
                    // Scanning stops once both a valid position and a title have been seen;
                    // otherwise every tag in the page is read.
                    if (stat_og == (REQGEO + REQTITLE)) {
                        break;
                    }
                }
            }
            tag = ts.get();
        }
        // An invalid pair left by the last og:image tag is turned into null, so the task reports
        // no position.
        if ((latlng == null) || (!latlng.isValid())) {
            latlng = null;
        }
        return latlng;
    }

}
