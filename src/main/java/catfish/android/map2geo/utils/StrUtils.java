/*
 * Helpers for cutting text between markers, pulling a leading number, URL coding in UTF-8 and
 * parsing doubles, each falling back to null, the input or a default instead of throwing.
 */
package catfish.android.map2geo.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class StrUtils {

    /**
     * 字符串截取
     */
    public static String substring(String src, String from, String to) {
        // For example, substring("a=12&b", "a=", "&") gives "12", and with "x" as the end marker
        // it gives "12&b".
        if (src == null) {
            return null;
        }
        if (from == null && to == null) {
            return src;
        }
        if (from != null) {
            int start = src.indexOf(from);
            if (start < 0) {
                return null;
            }
            start += from.length();
            // A start marker that ends the string leaves nothing after it, which counts as not
            // found.
            if (start >= src.length()) {
                return null;
            }
            src = src.substring(start);
        }
        if (to != null) {
            // A missing end marker keeps everything after the start marker.
            int end = src.indexOf(to);
            if (end >= 0) {
                src = src.substring(0, end);
            }
        }
        return src;
    }
    /**
     * 字符串截取，保留数字
     */
    public static String numericalSubstring(String src, String from) {
        if (src == null) {
            return null;
        }
        if (from != null) {
            int start = src.indexOf(from);
            if (start < 0) {
                return null;
            }
            start += from.length();
            if (start >= src.length()) {
                return null;
            }
            src = src.substring(start);
        }
        StringBuffer sb = new StringBuffer();
        // Copies only the leading run of sign, dot and digit characters, so "-3.5,x" gives "-3.5";
        // a string starting with a letter gives null.
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == '+' || c == '-' || c == '.' || c >= '0' && c<= '9') {
                sb.append(c);
            } else {
                break;
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

	/**
	 * URL解码
	 */
	public static String UrlDecode(String src) {
		try {
			return URLDecoder.decode(src, "UTF-8");
		} catch (Throwable e) {
			return src;
		}
	}

	/**
	 * 编码URL
	 */
	public static String UrlEncode(String src) {
		try {
			return URLEncoder.encode(src, "UTF-8");
		} catch (Throwable e) {
			return src;
		}
	}


	public static double valueOfDouble(String s, double defval) {
		try {
			// A null or unparsable string throws here and is caught, giving defval.
			return Double.valueOf(s);
		} catch (Throwable e) {
			return defval;
		}
	}

	public static final boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

}
