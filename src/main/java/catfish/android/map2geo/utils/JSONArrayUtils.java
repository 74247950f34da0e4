/*
 * Reads values out of nested JSON arrays by following a path of integer indexes, each step
 * descending into a sub-array. parse builds an array from text and hands it to dig, while
 * getString, getDouble and getInt walk every index but the last the same way and then read the
 * last element as a scalar. A JSONException is printed and turns into null or the caller's
 * default.
 */
package catfish.android.map2geo.utils;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONArrayUtils {

	public static JSONArray parse(String src, int... index) {
		if (src == null) {
			return null;
		}
		JSONArray js = null;
		try {
			js = new JSONArray(src);
			js = dig(js, index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js;
	}

	/**
	 * With no indexes the array itself comes back; for [[1,2],[3]], index 1 gives [3], and 0,0
	 * fails because 1 is not an array, so null is returned.
	 */
	public static JSONArray dig(JSONArray js, int... index) {
		if (js == null) {
			return null;
		}
		if (index == null) {
			return js;
		}
		try {
			for (int i = 0; i < index.length; i++) {
				// In org.json, isNull is also true for an index past the end, so a too-short array
				// yields null rather than an exception.
				if (js.isNull(index[i])) {
					return null;
				}
				js = js.getJSONArray(index[i]);
			}
			return js;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

    public static String getString(JSONArray js, int... index) {
		if (js == null) {
			return null;
		}
		try {
			for (int i = 0; i < index.length - 1; i++) {
				if (js.isNull(index[i])) {
					return null;
				}
				js = js.getJSONArray(index[i]);
			}
			if (!js.isNull(index[index.length - 1])) {
				return js.getString(index[index.length - 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static double getDouble(JSONArray js, double defValue, int... index) {
		if (js == null) {
			return defValue;
		}
		try {
			for (int i = 0; i < index.length - 1; i++) {
				if (js.isNull(index[i])) {
					return defValue;
				}
				js = js.getJSONArray(index[i]);
			}
			// Reading a JSON null here throws inside getDouble, which lands in the catch and
			// returns defValue.
			return js.getDouble(index[index.length - 1]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defValue;
	}

	public static int getInt(JSONArray js, int defValue, int... index) {
		if (js == null) {
			return defValue;
		}
		try {
			for (int i = 0; i < index.length - 1; i++) {
				if (js.isNull(index[i])) {
					return defValue;
				}
				js = js.getJSONArray(index[i]);
			}
			return js.getInt(index[index.length - 1]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defValue;
	}

}
