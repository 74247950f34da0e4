/*
 * Reads a position and a label directly from the query string of a spot link on one host, with no
 * network request. parse only finds and stores the link. decode builds a fresh GeoInfo, takes lat
 * and lng from the query, and uses the first non-empty of several name fields as the label before
 * posting the callback.
 */
package catfish.android.map2geo;

import catfish.android.map2geo.utils.HttpUtils;
import catfish.android.map2geo.utils.StrUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * トラベルコ
 * https://mapapp.tour.ne.jp/spot?lat=26.3399722222&lng=127.794805556&name_main=...&address=...&spot_id=...
 */
public class LocationDecoder_Travelko extends LocationDecoder
{
    private static final String TAG = "LocationDecoder_Travelko";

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
        if (array == null)
            return false;

        // Unlike the other parsers, no URL extraction is done here, so each whole string must
        // itself parse as the link.
        for (String text : array)
        {
            if (matchUrl(text))
            {
                mUrl = text;
                // mGeo is left null at this point; it is created in decode.
                return true;
            }
        }

        return false;
    }

    private boolean matchUrl(String url1)
    {
        URL url;
        try
        {
            url = new URL(url1);
        }
        catch (MalformedURLException e)
        {
            return false;
        }

        String proto = url.getProtocol();
        if (proto == null || (!proto.equals("http") && !proto.equals("https")))
            return false;

        String host = url.getHost();
        String path = url.getPath();
        if (host == null)
            return false;

        if (host.equals("mapapp.tour.ne.jp"))
        {
            // Any path beginning with /spot is accepted.
            if (path.startsWith("/spot"))
                return true;
        }

        return false;
    }

    //
    // decode
    //
    private boolean decode(OnResultCallback callback)
    {
        // A new GeoInfo is created on each decode, so nothing from an earlier call carries over,
        // and no URL is set on it.
        mGeo = new GeoInfo();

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
        LatLng latlng = LocationDecoderUtils.latLngFromString(qm.get("lat"), qm.get("lng"));
        if (latlng != null && latlng.isValid())
        {
            mGeo.setLatLng(latlng);

            String label;
            // Fallback order is name_main, name_sub, address, genre, each URL-decoded; for
            // example, an empty name_main with name_sub "Cafe" gives the label "Cafe".
            label = StrUtils.UrlDecode(qm.get("name_main"));
            if (StrUtils.isEmpty(label)) label = StrUtils.UrlDecode(qm.get("name_sub"));
            if (StrUtils.isEmpty(label)) label = StrUtils.UrlDecode(qm.get("address"));
            if (StrUtils.isEmpty(label)) label = StrUtils.UrlDecode(qm.get("genre"));

            mGeo.setLabel(label);

            LocationDecoderUtils.postCallback(callback, this);
            return true;
        }

        // Without a valid position no callback is posted, even though mGeo has already been
        // replaced.
        return false;
    }
}
