/*
 * Resolves a shortened link by following its redirect and reading coordinates from the q parameter
 * of the target map URL. parse picks the first string that starts with the short-link prefix and
 * uses the first string as the label. decode then starts the background step, and asyncDecode
 * fetches the redirect target and fills mGeo. parse must succeed first, because asyncDecode reads
 * mUrl and writes into mGeo.
 */
package catfish.android.map2geo;

import android.net.Uri;

import catfish.android.map2geo.utils.HttpUtils;

/**
 * 旅Jam
 * short url: https://goo.gl/...
 * --> redirected to: https://maps.google.com/maps?q=33.57329,130.450618
 */
public class LocationDecoder_TJamInfo extends LocationDecoder
{
    private static final String TAG = "LocationDecoder_TJamInfo";

    private static final String PREFIX = "https://goo.gl/";
    private static final String PREFIXREDIRECT = "https://maps.google.com/maps?";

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
        if (!parse(array))
            return false;

        return decode(callback);
    }

    //
    // parse
    //
    private boolean parse(String[] array)
    {
        mGeo = null;
        // At least two strings are required, so a lone link is rejected.
        if (array == null || array.length < 2)
            return false;

        String text_sentence = null;
        int index = 0;
        for (String text: array)
        {
            int i = index++;

            // Only strings that begin exactly with the prefix match, so a link embedded inside
            // longer text is not picked up.
            if (text.startsWith(PREFIX))
            {
                mUrl = text;
                mGeo = new GeoInfo(text_sentence).setUrl(mUrl);
                return true;
            }

            // The first string becomes the label, provided it is not itself the link.
            if (i == 0)
                text_sentence = text;
        }

        return false;
    }

    //
    // decode
    //
    private boolean decode(OnResultCallback callback)
    {
        if (mGeo == null)
            return false;
        mGeo.setLatLng(null);

        if (mUrl == null || callback == null)
            return false;

        if (!mUrl.startsWith(PREFIX))
            return false;

        // The network request runs in asyncDecode through startAsyncDecode, so true only means the
        // work has started.
        startAsyncDecode(callback);
        return true;
    }

    @Override
    protected int asyncDecode()
    {
        // A null here means no redirect target was obtained.
        String redirectTo = HttpUtils.getRedirectTo(mUrl);
        if (redirectTo == null)
            return FAILED;

        LatLng latlng = parseRedirectTo(redirectTo);
        if (latlng != null && latlng.isValid())
        {
            mGeo.setLatLng(latlng);
            return SUCCEEDED;
        }

        return FAILED;
    }

    private LatLng parseRedirectTo(String redirectTo)
    {
        //https://maps.google.com/maps?q=33.57329,130.450618
        if (!redirectTo.startsWith(PREFIXREDIRECT))
            return null;

        Uri uri = Uri.parse(redirectTo);
        String q = uri.getQueryParameter("q");
        if (q == null)
            return null;

        // Spaces are turned into commas before decoding, so "33.57329 130.450618" is read the same
        // as "33.57329,130.450618".
        return LocationDecoderUtils.decodeLatLngString(q.replace(" ", ","));
    }
}
