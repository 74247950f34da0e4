/*
 * Splits an HTML or XML string into tags one at a time: setDocument resets the state, then each
 * get() returns the next Tag or null once the document is used up, advancing mPoint past what it
 * read. Text between tags is never returned. Comments come back as a tag named "!--", and after an
 * opening script or style tag the next get() jumps straight to its closing tag without parsing the
 * content. Bracket searches ignore characters inside double quotes.
 */
package catfish.android.map2geo;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

// XML／HTMLのタグ分割
public class XmlTagSplitter {

	public class Tag {
		private final String TAG = Tag.class.getSimpleName();
		public String name = ""; // タグ名
		/**
		 * Attributes without a value are stored with a null value; a repeated name overwrites the
		 * earlier entry.
		 */
		public HashMap<String, String> args = new HashMap<String, String>(); // 属性
		/**
		 * True for closing tags like "</a>" and for self-closing ones like "<br/>".
		 */
		public boolean end = false; // 終了タグかどうか

		// 属性を取得
		public String arg(String name) {
			return args.get(name);
		}

		// デバッグ出力
		public void dump() {
			Log.d(TAG, "[" + name + "]");
			for (Map.Entry<String, String> entry : args.entrySet()) {
				Log.d(TAG, " " + entry.getKey() + "=" + entry.getValue() );
			}
		}
	}

	private String mDocument; // HTML文書
	/**
	 * Index where the next search starts; -1 marks the document as finished.
	 */
	private int mPoint; // 位置
	private Tag mTag; // 現在のタグ
	/**
	 * Set by get() after an opening script or style tag, and cleared by the next get() whether or
	 * not the end tag is found.
	 */
	private String mSkipUntilEndTag = null; // 特定の要素の内容をパースせずに次までスキップするためのタグ

	private static final String TAG = XmlTagSplitter.class.getSimpleName();

	/**
	 * コンストラクタ
	 */
	public XmlTagSplitter() {
		clear();
	}

	/**
	 * 解析依頼をクリア
	 */
	public void clear() {
		mPoint = 0;
		mDocument = null;
		mTag = null;
		mSkipUntilEndTag = null;
	}

	/**
	 * 解析依頼をセット
	 *
	 * @param document
	 *            文書
	 */
	public void setDocument(String document) {
		clear();
		mDocument = document;
	}

	/**
	 * 現在のタグを返す
	 *
	 * @return タグクラス
	 */
	public Tag getCurrent() {
		return mTag;
	}

	/**
	 * 次のタグを返す
	 *
	 * @return タグクラス
	 */
	public Tag get() {
		int start;
		int end;
		String data;

		mTag = null;
		if (mPoint == -1) {
			return null;
		}

		if (mDocument == null) {
			return null;
		}

		// script／style要素の内容をスキップするか
		if (mSkipUntilEndTag != null) {
			mTag = findEndTag(mPoint, mSkipUntilEndTag);
			mSkipUntilEndTag = null;
			return mTag;
		}

		// 開始"<"を取得
		start = findTagBracket(mPoint, '<');
		if (start < 0) {
			mPoint = -1;
			return null;
		}

		// コメントか調べる
		mTag = parseComment(start);
		if (mTag != null) {
			return mTag;
		}

		// 終端">"を取得
		end = findTagBracket(start + 1, '>');
		if (end < 0) {
			// 読み込んだデータに完全な">"が無い
			end = mDocument.length();
		}

		mPoint = end + 1;
		// E.g. for "<a>x", end is 2 and mPoint becomes 3; for "<a>", 3 reaches the length and
		// parsing ends.
		if (mPoint >= mDocument.length()) {
			mPoint = -1;
		}

		// 解析
		data = mDocument.substring(start + 1, end);
		mTag = parse(data);
		// A self-closing "<script/>" has end set, so no skipping follows it.
		if (!mTag.end) {
			if (mTag.name.equalsIgnoreCase("script")) {
				mSkipUntilEndTag = "script";
			}
			if (mTag.name.equalsIgnoreCase("style")) {
				mSkipUntilEndTag = "style";
			}
		}

		return mTag;
	}

	/**
	 * "<" ">"を探す
	 *
	 * @param point
	 *            位置
	 * @param bracket
	 *            括弧文字
	 * @return 見つかったらその位置、見つからなければ負の値
	 */
	private int findTagBracket(int point, char bracket) {
		int len = mDocument.length();
		boolean quotation = false;
		char ch;

		if (point < 0 || point >= len) {
			return -1;
		}

		while (point < len) {
			ch = mDocument.charAt(point);

			// "判定
			if (ch == '"') {
				// Inside quotes, a doubled quote counts as an escaped quote and is stepped over
				// without ending the quoted run.
				if (quotation && point < len - 1 && mDocument.charAt(point + 1) == '"') {
					// ダブルクォーテーション
					point++;
				} else {
					// クォーテーションのオンオフ
					quotation = !quotation;
				}
			}

			if (!quotation && ch == bracket) {
				return point;
			}

			point++;
		}

		return -1;
	}

	/**
	 * 終了タグを返す
	 *
	 * @param point
	 *            位置
	 * @param tagName
	 *            タグ名
	 * @return タグクラス
	 */
	private Tag findEndTag(int point, String tagName) {
		int len = mDocument.length();
		int start;
		Tag tag = null;
		int taglen = tagName.length();
		// Length of "</name>", e.g. 9 for script; a '<' with fewer characters left cannot start
		// the end tag.
		int elen = taglen + 3;

		if (point < 0 || point >= len) {
			mPoint = -1;
			return null;
		}

		while (tag == null) {
			start = findTagBracket(point, '<');
			if (start < 0 || start + elen > len) {
				mPoint = -1;
				return null;
			}

			// A '<' that isn't followed by '/' inside the skipped content is passed over.
			if (mDocument.charAt(start + 1) != '/') {
				point = start + 1;
				continue;
			}

			point = start + 2 + taglen;
			if (mDocument.substring(start + 2, point).equalsIgnoreCase(tagName)) {
				// Always inside the string, because start + elen <= len puts point at most one
				// before the end.
				char ch = mDocument.charAt(point);

				// 終了タグの">"を探す
				while (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t') {
					// 空白は無視; whitespace up to the end leaves the end tag unclosed
					if (++point >= len) {
						mPoint = -1;
						return null;
					}
					ch = mDocument.charAt(point);
				}
				// Only whitespace may sit between the name and '>'; otherwise the search continues
				// from after the name.
				if (ch == '>') {
					mPoint = point + 1;
					tag = new Tag();
					tag.name = tagName;
					tag.end = true;
					break;
				}
				
			}
		}

		return tag;
	}

	/**
	 * コメントか判定し、そうならばタグを返す
	 *
	 * @param point
	 *            位置
	 * @return タグクラス
	 */
	private Tag parseComment(int point) {
		// Index of the last character; a '<' there cannot start a comment.
		int def = mDocument.length() - 1;

		if (point >= def) {
			return null;
		}

		if (!mDocument.startsWith("!--", point + 1)) {
			return null;
		}

		int end = mDocument.indexOf("-->", point + 4);
		int dp;

		if (end >= 0) {
			// dp is the comment's final '>', so mPoint lands just after it; an unterminated
			// comment consumes the rest of the document.
			dp = end + 2;
		} else {
			dp = def;
		}

		mPoint = dp + 1;
		Tag tag = new Tag();
		tag.name = "!--";

		return tag;
	}

	/**
	 * 文字列を解析してタグを取得
	 *
	 * @param str
	 *            文字列
	 * @return 解析結果
	 */
	private Tag parse(String str) {
		// Tokens are split on unquoted whitespace and '='; the first token becomes the tag name
		// and is also kept in args with a null value once another token follows, e.g. `a href="x"`
		// gives name "a" and args {a=null, href="x"}.
		Tag tag = new Tag();

		// setter
		class Tool {
			private Tag tag = null;
			private boolean first = true;
			private String name = null;

			public Tool(Tag tag) {
				this.tag = tag;
			}

			// name設定
			public void putName(String aName) {
				// A pending name that never got a value is stored with null before the new one
				// replaces it.
				if (name != null) {
					tag.args.put(name, null);
				}
				name = aName;
				if (first) {
					tag.name = aName;
					first = false;
				}
			}

			// value設定
			public void putValue(String value) {
				if (name == null) {
					return;
				}
				tag.args.put(name, value);
				name = null;
			}
		}

		// 解析フェーズ定義
		final int NONE = 0;
		final int DISPLAY = 1;
		final int PARAM = 2;

		Tool tool = new Tool(tag);
		int pos = 0;
		int len = str.length();
		char ch;
		int phase = NONE;
		boolean first = true;
		boolean quotation = false;
		StringBuilder sb = null;

		// 終了要素か
		if (len > 0 && str.charAt(0) == '/') {
			tag.end = true;
			pos++;
		}

		// 要素終端
		if (len > 0 && str.charAt(len - 1) == '/') {
			tag.end = true;
			len--;
		}

		while (pos < len) {
			ch = str.charAt(pos);

			if (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t') {
				// 空白は区切り
				// クォーテーション中は全て通し
				if (!first) {
					if (!quotation) {
						if (phase == NONE) {
							// 要素名セット; an empty quoted name gives ""
							tool.putName(sb == null ? "" : sb.toString());
							phase = DISPLAY;
						} else if (phase == PARAM) {
							tool.putValue(sb == null ? "" : sb.toString());
							phase = NONE;
						}
						pos++;
						sb = null;
						first = true;
						continue;
					} else {
						// クォーテーション中は全部読み込む
						if (sb == null) {
							sb = new StringBuilder();
						}
						sb.append(ch);
					}
				}

				// 間の空白などを飛ばす
				pos++;
				continue;
			}

			// Covers both "name=value" and "name = value"; inside a value or quotes '=' is kept as
			// an ordinary character.
			if (ch == '=') {
				if (quotation) {
					if (sb == null) {
						sb = new StringBuilder();
					}
					sb.append(ch);
					pos++;
					continue;
				}
				if (phase == NONE) {
					if (!first) {
						tool.putName(sb == null ? "" : sb.toString());
						phase = PARAM;
						pos++;
						sb = null;
						first = true;
						continue;
					}
				} else if (phase == DISPLAY) {
					pos++;
					first = true;
					phase = PARAM;
					continue;
				} else if (phase == PARAM) {
					first = false;
				}
			}

			if (ch == '"') {
				// A doubled quote inside quotes stops parsing of the remaining tag text; quote
				// characters are never stored.
				if (quotation && pos < len - 1 && str.charAt(pos + 1) == '"') {
					// 連続したクォーテーションで解析を終了
					break;
				}
				// クォーテーションのオンオフ
				quotation = !quotation;
			} else {
				// A new token after a bare name stores that name as a valueless attribute.
				if (first && phase == DISPLAY) {
					tool.putValue(null);
					phase = NONE;
				}
				if (sb == null) {
					sb = new StringBuilder();
				}
				sb.append(ch);
			}

			pos++;
			first = false;
		}

		// 残りを処理
		if (!first && sb != null) {
			if (phase == NONE) {
				tool.putName(sb.toString());
				tool.putValue(null);
			} else if (phase == PARAM) {
				tool.putValue(sb.toString());
			}
		}

		return tag;
	}
}
