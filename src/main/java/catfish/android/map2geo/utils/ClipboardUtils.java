/*
 * Keeps one shared instance that remembers the Context passed to initialize, and uses it to put
 * plain text on the system clipboard through the older android.text ClipboardManager.
 */
package catfish.android.map2geo.utils;

import android.content.Context;
import android.text.ClipboardManager;

public class ClipboardUtils {

	private static ClipboardUtils sInstance = new ClipboardUtils();

	private Context mContext = null;

	static final ClipboardUtils getInstance() {
		return sInstance;
	}

	private ClipboardUtils() {
	}

	public static ClipboardUtils initialize(Context context) {
		getInstance().mContext = context;
		return getInstance();
	}

	public static boolean setText(String text) {
		return getInstance()._setText(text);
	}


	private boolean _setText(String text) {
		// Returns false until initialize has supplied a Context, and also for null text; otherwise
		// the clipboard is overwritten and true is returned.
		if(mContext == null) {
			return false;
		}

		if(text == null) {
			return false;
		}

		ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
		return true;
	}
}
