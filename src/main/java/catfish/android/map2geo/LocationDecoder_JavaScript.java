/*
 * Delegates decoding to a script file loaded into a hidden WebView, with a bridge named
 * locationDecoder for results and HTTP helpers. The constructor loads the file. When the page
 * finishes, the WebViewClient asks the script whether a decode function exists, and the answer
 * arrives in JsInterface.validate. decode(src, callback) escapes and joins the input lines into
 * one script call and hands it to queueScript, which holds it until validate(true) has been seen.
 * The script reports back through a setResult overload, which builds mGeo and posts the stored
 * callback.
 */
package catfish.android.map2geo;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import catfish.android.map2geo.utils.HttpUtils;
import catfish.android.map2geo.utils.StrUtils;

import java.io.File;

public class LocationDecoder_JavaScript extends LocationDecoder {
    private final static String TAG = "LocationDecoder_JavaScript";

    private boolean mScriptReady = false;
    private Handler mHandler = new Handler( Looper.getMainLooper() );

    private String mScriptQueue;

    /**
     * The WebView and its Context are static, so all instances share one WebView.
     * initializeWebView keeps that WebView when it gets the same Context, but each constructor
     * still adds a bridge and loads its own file into it.
     */
    private static WebView mWv;
    private static Context mContext;

    private LocationDecoder.GeoInfo mGeo;
    private String mUrl;

    private LocationDecoder.OnResultCallback mDecodeResultCallback;

    public LocationDecoder_JavaScript(final Context context, File file) {
        // When the file is missing or unreadable nothing is set up. decode then fails only if no
        // other instance has created the static WebView.
        if (file.exists() && file.canRead()) {
            initializeWebView(context);
            mWv.addJavascriptInterface(new JsInterface(), "locationDecoder");
            mWv.loadUrl("file://" + file.getAbsolutePath());
        }
    }

    private void initializeWebView(Context context) {
        if (mWv != null && context == mContext) {
            return;
        }
        mContext = context;
        mWv = new WebView(context);
        mWv.setWebChromeClient(new WebChromeClient());

        mWv.setWebViewClient(new WebViewClient() {
            // ask the loaded script whether it provides a decode() function
            @Override public void onPageFinished(WebView view, String url) {
                mWv.loadUrl("javascript:locationDecoder.validate(typeof decode==\"function\");");
            }
        });

        WebSettings settings;

        settings = mWv.getSettings();
        settings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWv.getSettings().setAllowUniversalAccessFromFileURLs(true);
            mWv.getSettings().setAllowFileAccessFromFileURLs(true);
        }
    }

    public GeoInfo getGeoInfo() {
        return mGeo;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean decode(String[] src, LocationDecoder.OnResultCallback callback) {
        mGeo = null;
        if (src == null || src.length == 0) return false;
        if (mWv == null) return false;
        if (callback == null) return false;

        StringBuilder joinedArgs = new StringBuilder();
        {
            String delim = "";
            for (String s : src) {
                joinedArgs.append(delim);
                // escape for a single-quoted JavaScript string literal
                joinedArgs.append(String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'"));
                // The delimiter is a backslash followed by n, which the JavaScript literal turns
                // into a newline. For example, lines a and it's reach the script as a, a newline,
                // then it's, with the quote escaped in the literal. A null entry becomes the text
                // null through String.valueOf.
                delim = "\\n";
            }
        }
        String arg = joinedArgs.toString();

        // Only one callback is stored. If a decode starts before the previous result arrives, that
        // result goes to the newer callback.
        mDecodeResultCallback = callback;
        queueScript("javascript:decode('" + arg + "');");

        return true;
    }

    // runs the script now if the page is ready, otherwise keeps it until validate() is called;
    // decode (main thread) and validate (bridge thread) share the flag and queue under this lock
    private synchronized void queueScript(final String script) {
        if (script == null) {
            return;
        }

        // A single script consumes the ready state: the flag is cleared and the queue emptied
        // before posting, so the next script waits for another validate(true). A pending script
        // that is still waiting is replaced by a later one. The loadUrl call is posted to the main
        // looper because this method is also reached from the bridge thread.
        if (mScriptReady) {
            mScriptReady = false;
            mScriptQueue = null;
            mHandler.post(new Runnable() {
                @Override public void run() {
                    mWv.loadUrl(script);
                }
            });
        } else {
            mScriptQueue = script;
        }
    }

    public class JsInterface {
        @JavascriptInterface public void validate(boolean isValid) {
            if (isValid) {
                // Holding the outer lock makes setting the flag and flushing the queue one step
                // against a concurrent decode; queueScript re-enters the same monitor.
                synchronized (LocationDecoder_JavaScript.this) {
                    mScriptReady = true;
                    queueScript(mScriptQueue);
                }
                return;
            } else {
                mScriptReady = false;
                // A page without a decode function reports UNMATCHED to whatever callback was
                // stored last.
                LocationDecoderUtils.postCallback(mDecodeResultCallback, LocationDecoder_JavaScript.this, UNMATCHED);
            }
        }
        @JavascriptInterface public void setResult(int success, String latlng, double zoom, String title, String url) {
            LatLng latLng = null;
            // A SUCCEEDED report whose coordinate string does not decode to a valid LatLng is
            // downgraded to FAILED. Any code other than SUCCEEDED or UNMATCHED is also reported as
            // FAILED.
            if (success == SUCCEEDED) {
                latLng = LocationDecoderUtils.decodeLatLngString(latlng);
                if (latLng == null || !latLng.isValid()) {
                    success = FAILED;
                }
            }
            int result = FAILED;
            switch (success) {
                case SUCCEEDED:
                    mGeo = new GeoInfo(title)
                            .setLatLng(latLng)
                            .setZoom(zoom)
                            .setUrl(url);
                    result = success;
                    break;
                case UNMATCHED:
                    result = success;
                    break;
                default:
                    break;
            }
            LocationDecoderUtils.postCallback(mDecodeResultCallback, LocationDecoder_JavaScript.this, result);
        }
        @JavascriptInterface public void setResult(int success, String[] wayPoints, String title, String url) {
            WayPoint[] _way = null;
            if (success == SUCCEEDED) {
                if (wayPoints == null || wayPoints.length == 0) {
                    success = FAILED;
                } else {
                    _way = new WayPoint[wayPoints.length];
                    for (int i = 0, n = wayPoints.length; i < n; ++i) {
                        _way[i] = decodeWayPointString(wayPoints[i]);
                    }
                }
            }
            int result = FAILED;
            switch (success) {
                case SUCCEEDED:
                    // A single waypoint is routed through the point overload with zoom -1.0. Its
                    // label replaces the title when it is not empty, and its coordinates are
                    // validated again from their string form.
                    if (_way.length == 1) {
                        final WayPoint way = _way[0];
                        title = StrUtils.isEmpty(way.label) ? title : way.label;
                        setResult(success, way.latlng != null ? way.latlng.toString() : null, -1.0, title, url);
                        return;
                    }
                    mGeo = new GeoInfo(title).setUrl(url);
                    // With several waypoints, each entry is added as decoded, including those
                    // whose coordinates were dropped as invalid.
                    for (WayPoint way : _way) {
                        mGeo.addWayPoint(way);
                    }
                    result = success;
                    break;
                case UNMATCHED:
                    result = success;
                    break;
                default:
                    break;
            }
            LocationDecoderUtils.postCallback(mDecodeResultCallback, LocationDecoder_JavaScript.this, result);
        }
        @JavascriptInterface public String getContent(String url) {
            return HttpUtils.getContent(url);
        }
        @JavascriptInterface public String getContent(String url, String userAgent) {
            return HttpUtils.getContent(url, userAgent);
        }
        @JavascriptInterface public String getRedirect(String url) {
            return HttpUtils.getRedirectTo(url);
        }
        @JavascriptInterface public String getRedirect(String url, String userAgent) {
            return HttpUtils.getRedirectTo(url, false, userAgent);
        }
        @JavascriptInterface public String getRedirect(String url, String userAgent, boolean useGet) {
            return HttpUtils.getRedirectTo(url, useGet, userAgent);
        }

        // "lat,lng[,label]"
        private WayPoint decodeWayPointString(String src) {
            if (src == null) return new WayPoint((String)null);
            // The limit of 3 keeps commas inside the label: "35.1,139.2,A, B" yields the label "A,
            // B". Fewer than two fields gives a WayPoint built from a null string.
            String[] arg = src.split(",", 3);
            if (arg.length < 2) return new WayPoint((String)null);
            LatLng latlng = LocationDecoderUtils.latLngFromString(arg[0], arg[1]);
            if (latlng != null && !latlng.isValid()) {
                latlng = null;
            }
            String title = null;
            if (arg.length >= 3) {
                title = arg[2];
            }
            return new WayPoint(latlng, title);
        }
    }
}
