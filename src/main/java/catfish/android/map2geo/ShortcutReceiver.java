/*
 * Shows a short toast with the shortcut-created string when a broadcast with the shortcut-added
 * action arrives; broadcasts carrying any other action are ignored.
 */
package catfish.android.map2geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

// ショートカット広報ブロードキャストレシーバ
public class ShortcutReceiver extends BroadcastReceiver {

	public static final String ACTION_SHORTCUTADDED = "general.intent.action.SHORTCUT_ADDED";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_SHORTCUTADDED.equals(intent.getAction())) {
			Toast.makeText(context, R.string.shortcutcreated,	Toast.LENGTH_SHORT)
			.show();
		}
	}

}
