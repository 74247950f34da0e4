/*
 * Expands a text template for one location in two passes: parseCondition resolves bracketed
 * sections written as [cond:text] or [cond!text], keeping or dropping the text by testing the
 * GeoInfo and the app's version code, then parseVariable swaps brace placeholders such as {lat}
 * for values from the GeoInfo. Kept text is itself run through parseCondition, so sections can
 * nest. A condition is recognised by prefix against the sConds table, and its table position picks
 * the test.
 */
package catfish.android.map2geo;

import catfish.android.map2geo.IntentReceiverList.AppInfo;
import catfish.android.map2geo.LocationDecoder.GeoInfo;
import catfish.android.map2geo.LocationDecoder.LatLng;

// テンプレートパーサ
public class TemplateParser {

	// 条件句
	private final static String sConds[] = {
		"zoom",
		"label",
		"latlng",
		"latlon",
		"version=",
		"version<",
		"version>"
	};

	// 改行文字
	public static final String LF = System.getProperty("line.separator");

	/**
	 * テンプレート解析と変数置き換えを実施
	 *
	 * @param template
	 *            テンプレート
	 * @param appInfo
	 *            アプリ
	 * @param geoInfo
	 *            位置情報
	 * @return 置き換え後の文字列
	 */
	public static String parse(String template, AppInfo appInfo, GeoInfo geoInfo) {
		// A null appInfo is allowed and makes every version test compare against 0.
		if (template == null || geoInfo == null) {
			return "";
		}

		return parseVariable(parseCondition(template, geoInfo, appInfo), geoInfo);
	}

	/**
	 * テンプレート解析
	 *
	 * @param template
	 *            テンプレート
	 * @param appInfo
	 *            アプリ
	 * @param geoInfo
	 *            位置情報
	 * @return 置き換えなどした後の文字列
	 */
	private static String parseCondition(String template, GeoInfo geoInfo, AppInfo appInfo) {
		String cond;
		String text;
		int nest;
		int count;
		int index;
		int startColon;
		int startExclamation;
		int start;
		int end;
		int versionCode;
		boolean valid;
		boolean inverted = false;
		int argInt;
		char ch;
		StringBuffer result;

		if (template == null || geoInfo == null) {
			return "";
		}

		if (appInfo == null) {
			versionCode = 0;
		} else {
			versionCode = appInfo.versionCode;
		}

		text = template;
		result = new StringBuffer();

		while (true) {
			// [条件句:テキスト]を取得
			start = text.indexOf('[');
			if (start < 0) {
				break;
			}

			// "["より前を移動
			result.append(text.substring(0, start));
			text = text.substring(start + 1);
			valid = true;

			// 条件句を調査
			for (index = 0; index < sConds.length; index++) {
				// Prefix match only: any text between the prefix and the separator becomes the
				// argument, so "version<5:x" yields the argument "5".
				if (text.startsWith(sConds[index])) {
					break;
				}
			}
			if (index >= sConds.length) {
				// 未定義
				result.append('[');
				// An unknown condition keeps the '[' as literal text, and scanning resumes just
				// after it.
				continue;
			}
			argInt = 0;

			// 真偽を調査
			startColon = text.indexOf(':');
			startExclamation = text.indexOf('!');
			if (startColon >= 0 || startExclamation >= 0) {
				// Whichever of ':' and '!' comes first is the separator; '!' inverts the test, so
				// "[label!none]" keeps "none" only when there is no label.
				if (startExclamation >= 0 && (startColon < 0 || startColon >= startExclamation)) {
					start = startExclamation;
					inverted = true;
				} else {
					start = startColon;
					inverted = false;
				}
			} else {
				// With no separator anywhere in the remaining text, the '[' is emitted literally,
				// as for an unknown condition.
				valid = false;
			}

			if (valid) {
				cond = text.substring(sConds[index].length(), start);

				// ネスト数を数えて対応する"]"を探す
				nest = 1;
				count = text.length();
				// Counts bracket depth from after the separator to find the matching ']'; if none
				// matches, end equals count and the whole rest of the text becomes the body.
				for (end = start + 1; end < count; end++) {
					ch = text.charAt(end);
					if (ch == '[') {
						nest++;
					} else if (ch == ']') {
						nest--;
					}

					if (nest == 0) {
						break;
					}
				}

				try {
					// A non-numeric argument leaves argInt at 0; only the version tests read it.
					argInt = Integer.valueOf(cond);
				} catch (Throwable e) {
				}

				switch (index) {
				case 0: // zoom
					// A zoom of exactly -1.0 counts as absent.
					valid = (geoInfo.zoom != -1.0);
					break;
				case 1: // label
					valid = (geoInfo.label != null && geoInfo.label.length() > 0);
					break;
				case 2: // latlng
				case 3: // latlon
					valid = (geoInfo.latlng != null && geoInfo.latlng.isValid());
					break;
				case 4: // version=
					valid = (versionCode == argInt);
					break;
				case 5: // version<
					valid = (versionCode < argInt);
					break;
				case 6: // version>
					valid = (versionCode > argInt);
					break;
				default: // 未定義
					valid = false;
					break;
				}

				// 反転
				if (inverted) {
					valid = !valid;
				}

				// 真なら内容を展開して挿入
				if (valid) {
					// The body is expanded recursively, e.g. "[version>10:A[zoom:Z]]" with version
					// code 12 gives "A" plus "Z" when a zoom is set.
					result.append(parseCondition(text.substring(start + 1, end), geoInfo, appInfo));
				}

				// An unmatched '[' therefore consumes everything after it.
				if (end >= count) {
					text = "";
				} else {
					text = text.substring(end + 1);
				}
			} else {
				result.append('[');
			}
		}

		// Appends whatever follows the last bracketed section.
		result.append(text);

		return result.toString();
	}

	/**
	 * 変数を置き換え
	 *
	 * @param template
	 *            テンプレート
	 * @param geoInfo
	 *            位置情報
	 * @return 置き換え後の文字列
	 */
	private static String parseVariable(String template, GeoInfo geoInfo) {
		if (template == null || geoInfo == null) {
			return "";
		}

		LatLng latlng = geoInfo.latlng;
		if (latlng == null) {
			// A missing latlng falls back to a default LatLng, so the placeholders still get
			// numbers.
			latlng = new LatLng();
		}

		// The jp placeholders read from a separate LatLng built from latlng and passed through
		// worldToJp.
		LatLng jpLatLng = new LatLng(latlng);
		jpLatLng.worldToJp();

		// リプレイス系
		template = template.replace("{lat}", Double.toString(geoInfo.getLat()));
		template = template.replace("{lng}", Double.toString(geoInfo.getLng()));
		template = template.replace("{lon}", Double.toString(geoInfo.getLng()));
		// Millisecond-of-arc values are degrees times 3,600,000 truncated to int, e.g. 35.5
		// becomes 127800000.
		template = template.replace("{latms}", Integer.toString((int) (geoInfo.getLat() * (60 * 60 * 1000))));
		template = template.replace("{lngms}", Integer.toString((int) (geoInfo.getLng() * (60 * 60 * 1000))));
		template = template.replace("{lonms}", Integer.toString((int) (geoInfo.getLng() * (60 * 60 * 1000))));
		template = template.replace("{latjp}", Double.toString(jpLatLng.latitude));
		template = template.replace("{lngjp}", Double.toString(jpLatLng.longitude));
		template = template.replace("{lonjp}", Double.toString(jpLatLng.longitude));
		template = template.replace("{latmsjp}", Integer.toString((int) (jpLatLng.latitude * (60 * 60 * 1000))));
		template = template.replace("{lngmsjp}", Integer.toString((int) (jpLatLng.longitude * (60 * 60 * 1000))));
		template = template.replace("{lonmsjp}", Integer.toString((int) (jpLatLng.longitude * (60 * 60 * 1000))));
		template = template.replace("{zoom}", Double.toString(geoInfo.getZoom()));
		// Truncates toward zero, so a zoom of 15.7 gives "15".
		template = template.replace("{zoomint}", Integer.toString((int) geoInfo.getZoom()));
		template = template.replace("{label}", geoInfo.getLabel());
		template = template.replace("{rawlabel}", geoInfo.getRawLabel());
		// The literal placeholder text {\n} (brace, backslash, n, brace) becomes the platform line
		// separator.
		template = template.replace("{\\n}", LF);

		return template;
	}

}
