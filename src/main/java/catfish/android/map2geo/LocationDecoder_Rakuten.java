/*
 * Finds a hotel link on either of two hosts, extracts the numeric hotel id from its path, and
 * fetches that hotel's map page to read the coordinates and hotel name from hidden form fields.
 * parse picks the URL, plus an optional label from the first string. decode builds the map page
 * address from the id and hands it to an HttpUtils.ParseContentTask, whose parseContent calls
 * parsePage on the downloaded text. parse must succeed first, because decode relies on mGeo and
 * mUrl, and parsePage also writes into mGeo, replacing the label with the page's hotel name.
 */
package catfish.android.map2geo;

import catfish.android.map2geo.utils.HttpUtils;
import catfish.android.map2geo.utils.StrUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * https://travel.rakuten.co.jp/HOTEL/20880/rtmap.html
 * https://travel.rakuten.co.jp/HOTEL/26056/information.html
 * https://travel.rakuten.co.jp/HOTEL/2247/20221014.html
 * https://hotel.travel.rakuten.co.jp/hotelinfo/plan/2247?f_teiban=0&f_hizuke=20221014&f_hk_kbn=0&f_syu=1&f_tel=1&f_heya_su=1&f_otona_su=2&units=12&f_nen1=2022&f_tuki1=10&f_hi1=14&f_nen2=2022&f_tuki2=10&f_hi2=15
 *
 * 最初の文字列に"【楽天トラベル】"が含まれていれば，その後ろをラベルとする．
 */
public class LocationDecoder_Rakuten extends LocationDecoder
{
    private static final String TAG = "LocationDecoder_Rakuten";

    /**
     * Text after this prefix in the first string becomes the label; for example, prefix followed
     * by " Hotel X " gives "Hotel X".
     */
    static final String PREFIX_TITLE = "【楽天トラベル】";

    private static final int TYPE_INVALID   = 0;
    private static final int TYPE_HOTELTOP  = 1;
    private static final int TYPE_HOTELPLAN = 2;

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

        String label = null;
        String url = null;

        for (int i = 0, length = array.length; i < length && url == null; i++)
        {
            String str = array[i];
            if (str == null)
                continue;

            String[] urls = HttpUtils.extractUrl(str);
            if (urls != null && urls.length > 0)
            {
                int type = matchUrl(urls[0]);
                if (type != TYPE_INVALID)
                    url = urls[0].trim();
            }
            else
            {
                // Only index 0 is considered for the label, and only when it contains no URL;
                // without the prefix the label stays null.
                if (i == 0)
                {
                    String title = str.trim();
                    int index = title.indexOf(PREFIX_TITLE);
                    if (index >= 0)
                    {
                        index += PREFIX_TITLE.length();
                        // The label is whatever follows the first occurrence of the prefix,
                        // trimmed.
                        label = title.substring(index).trim();
                    }
                }
            }
        }

        if (url == null)
            return false;

        mUrl = url;
        // The label set here may later be replaced by the hotel name that parsePage reads from the
        // page.
        mGeo = new GeoInfo(label).setSnippet(null).setUrl(mUrl);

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

        if (host.equals("travel.rakuten.co.jp"))
        {
            // Any path under /HOTEL/ counts, so /HOTEL/2247/20221014.html is a TYPE_HOTELTOP just
            // like /HOTEL/20880/rtmap.html.
            if (path.startsWith("/HOTEL/"))
                return TYPE_HOTELTOP;
        }
        else if (host.equals("hotel.travel.rakuten.co.jp"))
        {
            // Plan links carry the hotel id right before the query string.
            if (path.startsWith("/hotelinfo/plan/"))
                return TYPE_HOTELPLAN;
        }

        return TYPE_INVALID;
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

        //travel.rakuten.co.jp/HOTEL/20880/rtmap.html
        //travel.rakuten.co.jp/HOTEL/2247/20221014.html
        //hotel.travel.rakuten.co.jp/hotelinfo/plan/2247?f_teiban=0&f_hizuke=20221014&f_hk_kbn=0&f_syu=1&f_tel=1&f_heya_su=1&f_otona_su=2&units=12&f_nen1=2022&f_tuki1=10&f_hi1=14&f_nen2=2022&f_tuki2=10&f_hi2=15
        int type = matchUrl(mUrl);
        String hotel;
        switch (type)
        {
            case TYPE_HOTELTOP:
                // The id is taken between "/HOTEL/" and the following "/", e.g. 20880 from
                // /HOTEL/20880/rtmap.html.
                hotel = StrUtils.substring(mUrl, "/HOTEL/", "/");
                break;
            case TYPE_HOTELPLAN:
                // For plan links the id ends at "?", e.g. 2247 from
                // /hotelinfo/plan/2247?f_teiban=0...
                hotel = StrUtils.substring(mUrl, "/hotelinfo/plan/", "?");
                break;
            default:
                return false;
        }

        // An empty or missing id stops here, before any network request is made.
        if (StrUtils.isEmpty(hotel))
            return false;

        //https://travel.rakuten.co.jp/HOTEL/26056/rtmap.html
        String url = "https://travel.rakuten.co.jp/HOTEL/" + hotel + "/rtmap.html";

        // The task receives this decoder and the callback; the true return only means the fetch
        // has started, and the outcome arrives through the callback.
        new HttpUtils.ParseContentTask(this, callback) {
            @Override
            protected LatLng parseContent(String content)
            {
                return LocationDecoder_Rakuten.this.parsePage(content);
            }
        }.execute(url);
        return true;
    }

    //
    // parse page
    //
    //<input type="hidden" name="latitude" value="34.160336">
    //<input type="hidden" name="longitude" value="133.456917">
    //<input type="hidden" name="hotelName" value="みとよ海月荘">
    private LatLng parsePage(String contents)
    {
        // Each key ends with the opening quote of the value attribute, so a value runs from the
        // end of its key to the next double quote.
        String[] keys = {
                "name=\"latitude\" value=\"",
                "name=\"longitude\" value=\"",
                "name=\"hotelName\" value=\"",
        };
        // Slots for latitude, longitude and hotel name, in that order, stay null for any key that
        // is not found.
        String[] array = {null, null, null};

        for (int i = 0, length = keys.length; i < length; i++)
        {
            // Only the first occurrence of each key in the page is used.
            int start = contents.indexOf(keys[i]);
            if (start >= 0)
            {
                start += keys[i].length();
                int end = contents.indexOf("\"", start);
                if (end >= 0)
                    array[i] = contents.substring(start, end);
            }
        }

        LatLng latlng = LocationDecoderUtils.latLngFromString(array[0], array[1]);
        if (latlng.isValid())
        {
            // The page's hotel name replaces the label from parse only when that field is present.
            if (array[2] != null)
                mGeo.setLabel(array[2]);
            return latlng;
        }

        // Returning null tells the task that no position was found.
        return null;
    }
}
