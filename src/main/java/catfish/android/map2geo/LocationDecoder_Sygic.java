/*
 * Reads a position written in degrees, such as "N 34.3807066° E 49.3278126°", from the shared text
 * without any network access. parse first checks whether any string mentions the keyword. It then
 * scans for the first string holding a degree pair, stores that whole string as mUrl, and builds
 * mGeo from it, after which decode only posts the callback. A label is taken from the first string
 * only when that string comes before the coordinate string and the keyword was seen.
 */
package catfish.android.map2geo;

import catfish.android.map2geo.utils.StrUtils;

import java.util.regex.Pattern;

/**
 * Sygic
 *
 * "N 34.3807066° E 49.3278126° m 717 Click here or Tap touring symbol to navigate to Sygic"
 * N 34.3807066° E 49.3278126° m 717 Click here or Tap touring symbol to navigate to other app or Sygic
 * N 27.8191427° E 86.7096935° m 8072 Click here or Tap touring symbol to navigate to Sygic
 */
public class LocationDecoder_Sygic extends LocationDecoder
{
    private static final String TAG = "LocationDecoder_Sygic";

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

        String text_sentence = null;

        boolean keyword = false;
        // Stops at the first string containing "sygic" in any letter case; the flag only controls
        // whether a label is set.
        for (int i = 0, length = array.length; !keyword && i < length; i++)
        {
            String str = array[i];
            keyword = matchSentence(str);
        }

        LatLng latlng = null;
        for (int i = 0, length = array.length; latlng == null && i < length; i++)
        {
            String str = array[i];

            latlng = parseLatLngDegree(str);
            if (latlng != null)
            {
                // The whole matched text, rather than a link, is stored as the URL.
                mUrl = str;

                mGeo = new GeoInfo();
                mGeo.setLatLng(latlng);
                // If the coordinates are in the first string, text_sentence is still null and no
                // label is set.
                if (keyword && text_sentence != null)
                    mGeo.setLabel(parseLabel(text_sentence));

                return true;
            }
            else
            {
                if (i == 0)
                    text_sentence = str; //first text is used as the label source
            }
        }

        return false;
    }

    private boolean matchSentence(String str)
    {
        // Lowercasing first makes the match case-insensitive, so "Sygic" and "SYGIC" both count.
        return str.toLowerCase().indexOf("sygic") >= 0;
    }

    /**
     * Requires the form "N <number>° E <number>°", with optional minus signs; text written with S
     * or W hemisphere letters does not match.
     */
    private Pattern sPattern = Pattern.compile("N -?\\d*\\.?\\d+° E -?\\d*\\.?\\d+°");
    private LatLng parseLatLngDegree(String str)
    {
        if (!sPattern.matcher(str).find())
            return null;

        // Each value is taken between its letter marker and the next degree sign, giving
        // "34.3807066" and "49.3278126" for the example above.
        String lat = StrUtils.substring(str, "N ", "°");
        String lng = StrUtils.substring(str, "E ", "°");

        return LocationDecoderUtils.latLngFromString(lat, lng);
    }

    private String parseLabel(String str)
    {
        if (str == null)
            return null;
        // The label is the text before the first ", ", so "Home, Main St" gives "Home"; with no
        // comma the whole string is used.
        String[] array = str.split(", ", -1);
        if (array.length == 0)
            return null;
        return array[0];
    }

    //
    // decode
    //
    private boolean decode(OnResultCallback callback)
    {
        if (mGeo == null || callback == null)
            return false;

        // All the work was done in parse, so this step only posts the result.
        LocationDecoderUtils.postCallback(callback, this);
        return true;
    }
}
