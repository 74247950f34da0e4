/*
 * Recognises a share link on one fixed host and path, and turns its lat, lon and z query
 * parameters into a GeoInfo. The public decode first runs parse, which scans the shared strings
 * for the first matching URL and stores it in mUrl along with a GeoInfo in mGeo. The private
 * decode then reads the coordinates back out of that stored URL. Both steps share mGeo and mUrl,
 * so the private decode only does anything after a successful parse, and the result reaches the
 * caller through LocationDecoderUtils.postCallback rather than as a return value.
 */
package catfish.android.map2geo;

import catfish.android.map2geo.utils.HttpUtils;
import catfish.android.map2geo.utils.StrUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * OsmAnd
 * https://osmand.net/go?lat=51.4615&lon=-2.5139&z=14
 */
public class LocationDecoder_OsmAnd extends LocationDecoder
{
    private static final String TAG = "LocationDecoder_OsmAnd";

    private static final int TYPE_INVALID = 0;
    private static final int TYPE_NORMAL = 1;

    private GeoInfo mGeo;
    private String mUrl;

    @Override
    public GeoInfo getGeoInfo()
    {
        return mGeo;
    }

    @Override
    public String getUrl()
    {
        return mUrl;
    }

    @Override
    public boolean decode(String[] array, OnResultCallback callback)
    {
        // A false from parse means no usable URL was found, so no callback is ever posted.
        if (!parse(array))
            return false;

        return decode(callback);
    }

    //
    // parse
    //
    private boolean parse(String[] array)
    {
        // Cleared first so that a failed parse leaves getGeoInfo returning null instead of an
        // earlier result.
        mGeo = null;
        if (array == null)
            return false;

        String text_sentence = null;
        String text_snippet = null;
        String url = null;

        // The loop stops at the first string whose first extracted URL matches, and later strings
        // are never examined.
        for (int i = 0, length = array.length; i < length && url == null; i++)
        {
            String str = array[i];
            if (str == null)
                continue;

            String[] urls = HttpUtils.extractUrl(str);
            //urls: [http://osmand.net/go?lat=51.4615&lon=-2.5139&z=14]
            if (urls != null && urls.length > 0)
            {
                // Only the first URL of each string is tested, so a string whose second URL would
                // match is still passed over.
                int type = matchUrl(urls[0]);
                if (type != TYPE_INVALID)
                    url = urls[0];
            }
            else
            {
                // Strings with no URL supply the label and snippet only when they sit at index 0
                // or 1; for example, ["Bristol", "Harbourside", link] gives label "Bristol" and
                // snippet "Harbourside".
                if (i == 0)
                    text_sentence = str.trim();
                if (i == 1)
                    text_snippet = str.trim();
            }
        }

        if (url == null)
            return false;

        mUrl = url;
        mGeo = new GeoInfo(text_sentence).setSnippet(text_snippet).setUrl(mUrl);

        return true;
    }

    private int matchUrl(String url1)
    {
        URL url;
        try
        {
            url = new URL(url1);
        }
        catch (MalformedURLException e)
        {
            return TYPE_INVALID;
        }

        String proto = url.getProtocol();
        // Any other scheme is rejected, even when the host and path match.
        if (proto == null || (!proto.equals("http") && !proto.equals("https")))
            return TYPE_INVALID;

        String host = url.getHost();
        String path = url.getPath();
        if (host == null)
            return TYPE_INVALID;

        int matched = TYPE_INVALID;
        if (host.equals("osmand.net"))
        {
            // Both /go and /go.html are accepted, and any other path on this host gives
            // TYPE_INVALID.
            if (path.equals("/go") || path.equals("/go.html"))
                matched = TYPE_NORMAL;
        }

        return matched;
    }

    //
    // decode
    //
    private boolean decode(OnResultCallback callback)
    {
        if (mGeo == null)
            return false;
        // The position is reset so that a failure below leaves no stale coordinates from an
        // earlier decode.
        mGeo.setLatLng(null);

        if (mUrl == null || callback == null)
            return false;

        URL url;
        try
        {
            url = new URL(mUrl);
        }
        catch (MalformedURLException e)
        {
            return false;
        }

        HttpUtils.QueryMap qm = HttpUtils.createQueryMap(url.getQuery());

        //parse qm
        LatLng latlng = LocationDecoderUtils.latLngFromString(qm.get("lat"), qm.get("lon"));
        // A missing or unparsable z gives -1.0, and that value is still stored alongside a valid
        // position.
        double zoom = StrUtils.valueOfDouble(qm.get("z"), -1.0);

        if (latlng != null && latlng.isValid())
        {
            mGeo.setLatLng(latlng);
            mGeo.setZoom(zoom);

            // Success is reported through postCallback; the true return only tells the caller that
            // the callback was handed over.
            LocationDecoderUtils.postCallback(callback, this);
            return true;
        }

        return false;
    }
}
