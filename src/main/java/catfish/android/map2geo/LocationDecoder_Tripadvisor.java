/*
 * Turns a location page link on any of the listed hosts into a request for a location-data address
 * built from the page id, then reads latitude, longitude and name from the response. parse finds
 * the first matching link, and matchUrl, as a side effect, builds mLocationUrl from the id that
 * follows "-d" in the path. decode runs matchUrl again on the stored link so that mLocationUrl
 * belongs to mUrl, then starts asyncDecode, which downloads that address and parses it. mGeo, mUrl
 * and mLocationUrl are shared across these steps, so parse has to succeed before decode.
 */
package catfish.android.map2geo;

import catfish.android.map2geo.utils.HttpUtils;
import catfish.android.map2geo.utils.StrUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tripadvisor
 * "http://www.tripadvisor.com/LocationPhoto-d664286-Ninko_No_Sato.html"
 * --> location data url: "http://www.tripadvisor.com/data/1.0/location/664286"
 */
public class LocationDecoder_Tripadvisor extends LocationDecoder
{
    private static final String TAG = "LocationDecoder_Tripadvisor";

    private static final int TYPE_INVALID = 0;
    private static final int TYPE_LOCATION = 1;

    /**
     * Hosts are compared exactly, which is why both the www and bare forms are listed; any host
     * not in this array is rejected.
     */
    private static final String[] HOSTS = {
            "pl.tripadvisor.com",
            "no.tripadvisor.com",
            "www.tripadvisor.com.sg",
            "www.tripadvisor.ru",
            "www.tripadvisor.nl",
            "www.tripadvisor.co.uk",
            "www.tripadvisor.dk",
            "www.tripadvisor.ca",
            "www.tripadvisor.com",
            "www.tripadvisor.fr",
            "www.tripadvisor.com.eg",
            "th.tripadvisor.com",
            "www.tripadvisor.com.gr",
            "www.tripadvisor.de",
            "www.tripadvisor.co.id",
            "www.tripadvisor.com.my",
            "www.tripadvisor.jp",
            "www.tripadvisor.com.tw",
            "www.tripadvisor.com.br",
            "www.tripadvisor.ie",
            "www.tripadvisor.in",
            "www.tripadvisor.com.ar",
            "www.tripadvisor.es",
            "www.tripadvisor.co.kr",
            "www.tripadvisor.com.mx",
            "www.tripadvisor.com.au",
            "www.tripadvisor.se",
            "www.tripadvisor.com.tr",
            "www.tripadvisor.it",
            "ar.tripadvisor.com",
            "cn.tripadvisor.com",
            "en.tripadvisor.com.hk",
            "fr.tripadvisor.be",
            "fr.tripadvisor.ca",
            "fr.tripadvisor.ch",
            "it.tripadvisor.ch",
            "www.tripadvisor.at",
            "www.tripadvisor.be",
            "www.tripadvisor.ch",
            "www.tripadvisor.cl",
            "www.tripadvisor.co",
            "www.tripadvisor.co.hu",
            "www.tripadvisor.co.il",
            "www.tripadvisor.co.nz",
            "www.tripadvisor.co.za",
            "www.tripadvisor.com.hk",
            "www.tripadvisor.com.pe",
            "www.tripadvisor.com.ph",
            "www.tripadvisor.com.ve",
            "www.tripadvisor.com.vn",
            "www.tripadvisor.cz",
            "www.tripadvisor.fi",
            "www.tripadvisor.rs",
            "www.tripadvisor.sk",
            "www.tripadvisor.pt",
            "tripadvisor.com.sg",
            "tripadvisor.ru",
            "tripadvisor.nl",
            "tripadvisor.co.uk",
            "tripadvisor.dk",
            "tripadvisor.ca",
            "tripadvisor.com",
            "tripadvisor.fr",
            "tripadvisor.com.eg",
            "tripadvisor.com.gr",
            "tripadvisor.de",
            "tripadvisor.co.id",
            "tripadvisor.com.my",
            "tripadvisor.jp",
            "tripadvisor.com.tw",
            "tripadvisor.com.br",
            "tripadvisor.ie",
            "tripadvisor.in",
            "tripadvisor.com.ar",
            "tripadvisor.es",
            "tripadvisor.co.kr",
            "tripadvisor.com.mx",
            "tripadvisor.com.au",
            "tripadvisor.se",
            "tripadvisor.com.tr",
            "tripadvisor.it",
            "tripadvisor.at",
            "tripadvisor.be",
            "tripadvisor.ch",
            "tripadvisor.cl",
            "tripadvisor.co",
            "tripadvisor.co.hu",
            "tripadvisor.co.il",
            "tripadvisor.co.nz",
            "tripadvisor.co.za",
            "tripadvisor.com.hk",
            "tripadvisor.com.pe",
            "tripadvisor.com.ph",
            "tripadvisor.com.ve",
            "tripadvisor.com.vn",
            "tripadvisor.cz",
            "tripadvisor.fi",
            "tripadvisor.rs",
            "tripadvisor.sk",
            "tripadvisor.pt",
    };

    private GeoInfo mGeo;
    private String mUrl;
    /**
     * Derived from mUrl by createLocationUrl, and null when the path holds no id.
     */
    private String mLocationUrl; //internalUrl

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

        String url = null;

        for (int i = 0, length = array.length; i < length && url == null; i++)
        {
            String str = array[i];
            if (str == null)
                continue;

            String[] urls = HttpUtils.extractUrl(str);
            if (urls != null && urls.length > 0)
            {
                // This call also rewrites mLocationUrl for every URL tested, so after a successful
                // parse it belongs to the matched link.
                int type = matchUrl(urls[0]);
                if (type != TYPE_INVALID)
                    url = urls[0].trim();
            }
        }

        if (url == null)
            return false;

        mUrl = url;
        // No label is known yet; it comes from the name in the data response.
        mGeo = new GeoInfo(null)
                .setSnippet(null)
                .setUrl(mUrl);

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
        if (proto == null || (!proto.equals("http") && !proto.equals("https")))
            return TYPE_INVALID;

        String host = url.getHost();
        String path = url.getPath();
        if (host == null)
            return TYPE_INVALID;

        int matched = TYPE_INVALID;
        for (String host0: HOSTS)
        {
            if (host.equals(host0))
            {
                // Matching also records the data address for this link in mLocationUrl.
                createLocationUrl(proto, host, path);
                // A host match counts even when no id can be found, in which case mLocationUrl is
                // left null.
                matched = TYPE_LOCATION;
                break;
            }
        }

        return matched;
    }

    private String createLocationUrl(String proto, String host, String path)
    {
        // Reset first so that a link without an id never keeps the data address of an earlier
        // link.
        mLocationUrl = null;

        if (host == null || path == null)
            return null;

        if (proto == null)
            proto = "https";

        // For /LocationPhoto-d664286-Ninko_No_Sato.html, the text between "-d" and the next "-" is
        // "664286".
        String id = StrUtils.substring(path, "-d", "-");
        if (StrUtils.isEmpty(id))
            return null;

        // Keeps the link's scheme and host and appends the id, e.g. .../data/1.0/location/664286.
        mLocationUrl = proto + "://" + host + "/data/1.0/location/" + id;
        return mLocationUrl;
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

        // Matching again rebuilds mLocationUrl from mUrl, keeping the two paired.
        if (matchUrl(mUrl) != TYPE_LOCATION)
            return false;

        startAsyncDecode(callback);
        return true;
    }

    @Override
    protected int asyncDecode()
    {
        // A matched host whose path has no id ends here as FAILED.
        if (mLocationUrl == null)
            return FAILED;

        String content = HttpUtils.getContent(mLocationUrl);
        LatLng latlng = parsePage(content);
        if (latlng != null && latlng.isValid())
        {
            mGeo.setLatLng(latlng);
            return SUCCEEDED;
        }

        return FAILED;
    }

    //
    // parse page
    //
    //"latitude":"34.672213",
    //"longitude":"135.411326",
    //"name":"...",
    private LatLng parsePage(String contents)
    {
        // Each value runs from the first occurrence of its key to the next double quote, so
        // "latitude":"34.672213" gives lat "34.672213".
        String lat = StrUtils.substring(contents, "\"latitude\":\"", "\"");
        String lng = StrUtils.substring(contents, "\"longitude\":\"", "\"");
        // The first "name" key in the response supplies the label.
        String name = StrUtils.substring(contents, "\"name\":\"", "\"");

        LatLng latlng = LocationDecoderUtils.latLngFromString(lat, lng);
        if (latlng != null && latlng.isValid())
        {
            mGeo.setLatLng(latlng);
            if (!StrUtils.isEmpty(name))
                mGeo.setLabel(name);

            // A fixed zoom of 18.0 is set whenever a valid position is found.
            mGeo.setZoom(18.0);
            return latlng;
        }

        // Returning null makes asyncDecode report FAILED.
        return null;
    }
}
