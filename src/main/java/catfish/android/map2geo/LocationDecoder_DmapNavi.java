/*
 * Builds a GeoInfo from shared text arguments when one of them starts with either map-link URL
 * prefix. The public decode runs parse, which picks a title and snippet from the arguments before
 * the link and creates mGeo. The private decode then reads the link's an and ae query parameters
 * into a LatLng and posts the callback. getGeoInfo and getUrl return the stored mGeo and mUrl.
 */
package catfish.android.map2geo;

import android.net.Uri;

public class LocationDecoder_DmapNavi extends LocationDecoder {
    private static final String TAG = "LocationDecoder_DmapNavi";
    private GeoInfo mGeo;
    private String mUrl;
    private final String PREFIX = "http://i.its-mo.net/api/maplink.cgi";
    private final String PREFIX2 = "http://mobile.its-mo.com/MapToLink/ma";
    /**
     * If the text after the first argument's prefix character equals this value, no title is taken
     * from it, so the second argument becomes the title.
     */
    private final String NULLTITLE = "ココ";

    public LocationDecoder_DmapNavi() {
    }

    @Override
    public GeoInfo getGeoInfo() {
        return this.mGeo;
    }

    @Override
    public String getUrl() {
        return this.mUrl;
    }

    @Override
    public boolean decode(String[] args, LocationDecoder.OnResultCallback callback) {
        if (!parse(args)) {
            return false;
        }
        return decode(callback);
    }

    private boolean parse(String[] args) {
        // Cleared first, so a parse that finds no link leaves mGeo null and the private decode
        // rejects it.
        this.mGeo = null;
        if (args == null || args.length < 1) {
            return false;
        }
        String title = null;
        String snippet = null;
        int cnt = 0;
        for (String arg : args) {
            if (arg.startsWith(PREFIX) || arg.startsWith(PREFIX2)) {
                this.mUrl = arg;
                // Only arguments before the link are used; any after it are ignored.
                this.mGeo = new GeoInfo(title).setSnippet(snippet).setUrl(this.mUrl);
                return true;
            }
            // leading empty arguments are skipped
            if (cnt != 0 || arg.length() != 0) {
                // cnt2 is this argument's position among those kept: 1 is the title, 2 sets the
                // title if still unset or else the snippet, and later ones are ignored. Example:
                // {"Xabc", "def", link} gives title abc and snippet def.
                int cnt2 = cnt + 1;
                if (cnt2 != 1) {
                    if (cnt2 == 2) {
                        if (title == null) {
                            title = arg;
                        } else {
                            snippet = arg;
                        }
                    }
                    cnt = cnt2;
                } else {
                    // first argument carries a one-character prefix before the title
                    title = arg.length() > 1 ? arg.substring(1) : arg;
                    if (title.equals(NULLTITLE)) {
                        title = null;
                    }
                    cnt = cnt2;
                }
            }
        }
        return false;
    }

    private boolean decode(LocationDecoder.OnResultCallback callback) {
        if (this.mGeo == null) {
            return false;
        }
        // Reset before the checks, so a failed decode leaves no coordinates from an earlier run.
        this.mGeo.setLatLng(null);
        if (this.mUrl == null || callback == null) {
            return false;
        }
        if (!this.mUrl.startsWith(PREFIX) && !this.mUrl.startsWith(PREFIX2)) {
            return false;
        }
        Uri uri = Uri.parse(this.mUrl);
        LatLng latlng = LocationDecoderUtils.latLngFromMsString(uri.getQueryParameter("an"), uri.getQueryParameter("ae"));
        if (latlng == null) {
            return false;
        }
        // Converted before the validity test, so the test applies to the converted value.
        latlng.jpToWorld();
        if (!latlng.isValid()) {
            return false;
        }
        this.mGeo.setLatLng(latlng);
        // The callback is posted only here; every false return skips it.
        LocationDecoderUtils.postCallback(callback, this);
        return true;
    }
}
