/*
 * Static HTTP and text helpers for resolving map links: splitting query strings into multi-valued
 * maps, pulling URLs out of free text, reading a single redirect target, fetching a page body
 * while following redirects by hand, and decoding numeric character references. ParseContentTask
 * ties these together for background work. It fetches params[0] with getContent, which runs
 * connectWithRedirect, then hands the text to the subclass's parseContent. It stores any valid
 * coordinates in the decoder's GeoInfo, and ParseTask passes the resulting code to the callback.
 * Every network helper catches its exceptions and returns null instead of throwing.
 */
package catfish.android.map2geo.utils;

import android.os.Build;

import catfish.android.map2geo.LocationDecoder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtils {
	
	public static final String UA_LIBWWW = "libwww-perl/6.02";
	public static final String UA_CHROME_PC = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/49.0.2623.112 Safari/537.36";
	public static final String UA_EDGE_PC = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36 Edge/15.15063";
	
	private static final Pattern GREEDY_URL_MATCH_PATTERN =
		    Pattern.compile("(http|https):([^\\x00-\\x20\"<>\\x7F-\\xFF])*", Pattern.CASE_INSENSITIVE);

	    /**
	     * Each key maps to a list of its values in arrival order, so a key repeated in a query
	     * keeps every value.
	     */
	    public static class QueryMap extends HashMap<String, ArrayList<String>> {
	    	private static final long serialVersionUID = 1L;
	    	
			/**
			 * Number of values stored under key, or 0 when the key is absent.
			 */
			public int size(String key) {
	    		ArrayList<String> value = get((Object)key);
	    		if(value == null) {
	    			return 0;
	    		}else{
	    			return value.size();
	    		}
	    	}
	    	
	    	public String get(String key){
	    		return get(key, 0);
	    	}
	    	
			/**
			 * A negative or out-of-range pos gives null, and so does a value stored as null, so
			 * the two cases can't be told apart.
			 */
			public String get(String key, int pos){
	    		if(pos < 0) {
	    			return null;
	    		}
				ArrayList<String> value = get((Object)key);
				if(value != null && value.size() > pos){
					return value.get(pos);
				}else{
					return null;
				}
	    	}
	    	
			/**
			 * Appends to the key's list instead of replacing it. Returns the value just added, not
			 * the previous one as HashMap.put would.
			 */
			public String put(String key, String value){
				ArrayList<String> values = get((Object)key);
				if(values == null){
					values = new ArrayList<String>();
					put(key, values);
				}
				values.add(value);
				return value; 
			}

	    }

	/**
	 * Before Froyo this turns off HTTP keep-alive for HttpURLConnection, so it has to run before
	 * any request is made.
	 */
	public static void initialize(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}
	
	/**
	 * No URL decoding is done. "a=1&b&a=2" gives a:[1,2] and b:[null], and a null query gives an
	 * empty map.
	 */
	public static QueryMap createQueryMap(String queryText) {
		QueryMap map = new QueryMap();
		
		if(queryText == null) {
			return map;
		}
		
		String queries[] = queryText.split("&");
		for(String query : queries) {
			String value[] = query.split("=");
					
			// Only the first two "=" pieces are used, so "x=1=2" stores "1". Because split drops
			// trailing empties, "a=" stores null, while "" stores key "" with null.
			if(value != null && value.length > 0) {
				map.put(value[0], value.length > 1 ? value[1] : null);
			}
		}
		
		return map;
	}
	
	/**
	 * Returns every match in input order, or an empty array when nothing matches. A null input
	 * throws from Pattern.matcher.
	 */
	public static String[] extractUrl(String input) {
		List<String> results = new ArrayList<String>();
		
	    Matcher matcher = GREEDY_URL_MATCH_PATTERN.matcher(input);
	    
	    while (matcher.find()) {
	        results.add(matcher.group());
	    }
	    
	    return results.toArray(new String[results.size()]);
	}

    /**
     * Forces GET on KitKat and JB MR2. The delegate also forces it on API 14–18, so HEAD is used
     * only elsewhere.
     */
    public static String getRedirectTo(String urlString) {
    	return getRedirectTo(urlString, 
    			Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2, null);
    }
    
    public static String getRedirectToByGet(String urlString) {
    	return getRedirectTo(urlString, true, null);
    }
    
    /**
     * Makes one request with no redirect following. It returns the raw Location header (possibly
     * relative) only for 301, 302 and 303. Other codes, including 307, and any exception give
     * null.
     */
    public static String getRedirectTo(String urlString, boolean forceGET, String userAgent) {
        HttpURLConnection con = null;
        String location = null;
        try {
            URL url = new URL(urlString);
            con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) || forceGET ? "GET" : "HEAD");
            if(userAgent != null) {
            	con.setRequestProperty("User-Agent", userAgent);
            }
            // Disabling redirects lets getResponseCode report the 3xx itself instead of the final
            // page.
            con.setInstanceFollowRedirects(false);
            con.connect();
            int responseCode = con.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                location = con.getHeaderField("Location");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(con != null) {
				con.disconnect();
			}
        }
        return location;
    }

    // Follows redirects by hand (at most 5), allowing only http and https targets
    private static HttpURLConnection connectWithRedirect(HttpURLConnection con) throws Exception {
    	// i counts redirects already followed. The connection returned is connected and holds the
    	// final response, and the caller must disconnect it; each intermediate connection is
    	// disconnected here.
    	for(int i = 0; ; ++i) {
            con.setInstanceFollowRedirects(false);
            con.connect();
            
            int responseCode = con.getResponseCode();
            // Anything outside 300–307, and 306 or 304 below, ends the loop with that response as
            // final.
            if(responseCode < HttpURLConnection.HTTP_MULT_CHOICE || responseCode > 307) {
            	break;
            }
            if(responseCode == 306 || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            	break;
            }

            String location = con.getHeaderField("Location");
            if(location == null) {
            	break;
            }
            URL base = con.getURL();
            if(base == null) {
            	break;
            }

            URL url = new URL(base, location);
            con.disconnect();
            
            // Runs after the old connection is closed. A target such as "ftp:" throws, and a sixth
            // consecutive 3xx (i == 5) throws rather than being followed.
            if((!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) || i >= 5){
            	throw new SecurityException("illegal URL redirect");
            }

            // The next hop is sent with the same method and User-Agent as the one just closed.
            String userAgent = con.getRequestProperty("User-Agent");
            String requestMethod = con.getRequestMethod();
            con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod(requestMethod);
            if(userAgent != null) {
            	con.setRequestProperty("User-Agent", userAgent);
            }
    	}
    	
    	return con;
    }
    
    public static String getContent(String urlString) {
    	return getContent(urlString, null);
    }
	    
    /**
     * Body text is returned only when the response after all redirects is 200. Any other code, a
     * redirect rejected with SecurityException, or any I/O or charset error gives null.
     */
    public static String getContent(String urlString, String userAgent) {
        HttpURLConnection con = null;
        StringBuffer buf = null;
    	try {
            URL url = new URL(urlString);
            con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("GET");
            if(userAgent != null) {
            	con.setRequestProperty("User-Agent", userAgent);
            }
            con = connectWithRedirect(con);

            if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = con.getInputStream();
                // The charset is named in Content-Type; Content-Encoding names a compression.
                String encoding = "UTF-8";
                String type = con.getContentType();
                // "text/html; charset=\"ISO-8859-1\"; x=y" yields ISO-8859-1. An unsupported name
                // makes the InputStreamReader constructor throw, which ends in null.
                int charset = (type != null) ? type.toLowerCase(Locale.US).indexOf("charset=") : -1;
                if(charset >= 0){
                	encoding = type.substring(charset + 8).split(";")[0].replace("\"", "").trim();
                }
                InputStreamReader inReader = new InputStreamReader(in, encoding);
                BufferedReader bufReader = new BufferedReader(inReader);
                buf = new StringBuffer();
                String line = null;
                // readLine strips line terminators and lines are joined with nothing between them,
                // so "a\nb" comes back as "ab".
                while((line = bufReader.readLine()) != null){
                    buf.append(line);
                }
                bufReader.close();
                inReader.close();
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(con != null) {
				con.disconnect();
			}
        }
        return buf != null ? buf.toString() : null;
    }

    /**
     * "&#65;&#x42;" becomes "AB". A decimal reference too large for int throws
     * NumberFormatException, and one above U+10FFFF IllegalArgumentException.
     */
    public static String NcrDecode(String src) {
    	// Group 1 captures decimal digits and group 2 hex digits. The "x" must be lowercase, so
    	// "&#X41;" and malformed forms such as "&#xZZ;" are copied through unchanged.
    	Pattern ncr = Pattern.compile("&#(\\d+);|&#x([\\da-fA-F]+);");
        Matcher result = ncr.matcher(src);
        StringBuffer strBuf = new StringBuffer();        
        String conv;
        while (result.find()) {
            // A code point above U+FFFF becomes its surrogate pair.
            if(result.group(1) != null) {
            	conv = new String(Character.toChars(Integer.parseInt(result.group(1))));
            }else{
                conv = new String(Character.toChars(Integer.parseInt(result.group(2), 16)));
            }
            // quoteReplacement keeps a decoded '$' or '\' (e.g. from &#36;) from being read as a
            // group reference.
            result.appendReplacement(strBuf, Matcher.quoteReplacement(conv));
        }
        // Copies the text after the last reference, or the whole input when none matched.
        result.appendTail(strBuf);
        return strBuf.toString();
    }

    /**
     * Base background task holding the decoder, the result callback and an optional User-Agent
     * (null sends the platform default). Both the completion and cancellation hooks pass the
     * decoder and the int result code to the callback, skipping it when the callback is null.
     */
    public static abstract class ParseTask extends ThreadTask<String>{
    	protected LocationDecoder mDecoder;
    	protected LocationDecoder.OnResultCallback mCallback;
    	protected String mUa  = null;
    	
    	public ParseTask(LocationDecoder decoder, LocationDecoder.OnResultCallback callback){
    		mDecoder = decoder;
    		mCallback = callback;
    	}
    	
    	public ParseTask(LocationDecoder decoder, LocationDecoder.OnResultCallback callback, String ua){
    		mDecoder = decoder;
    		mCallback = callback;
    		mUa = ua;
    	}

		@Override
		protected void onPostExecute(int result) {
			if(mCallback != null){
				mCallback.onResult(mDecoder, result);
			}
		}

		@Override
		protected void onCancelled(int result) {
			if(mCallback != null){
				mCallback.onResult(mDecoder, result);
			}
		}
    }

    public static abstract class ParseContentTask extends ParseTask{

    	public ParseContentTask(LocationDecoder decoder, LocationDecoder.OnResultCallback callback){
    		super(decoder, callback);
    	}
    	
    	public ParseContentTask(LocationDecoder decoder, LocationDecoder.OnResultCallback callback, String ua){
    		super(decoder, callback, ua);
    	}

		@Override
		protected int doInBackground(String... params) {
			String content = HttpUtils.getContent(params[0], mUa);
			if(content == null){
				return LocationDecoder.FAILED;
			}

			LocationDecoder.LatLng latLng = parseContent(content);
			if(latLng != null && latLng.isValid()){
				LocationDecoder.GeoInfo geoInfo = mDecoder.getGeoInfo();
				if(geoInfo == null){
					return LocationDecoder.FAILED;
				}
				geoInfo.setLatLng(latLng);
			}else{
				return LocationDecoder.FAILED;
			}

			return LocationDecoder.SUCCEEDED;
		}
		
		/**
		 * Turns fetched page text into coordinates; return null when none are found.
		 */
		protected abstract LocationDecoder.LatLng parseContent(String content);
    }
}
