/*
 * Drives the two ways to pin a shortcut from the chooser of a decoded place: a long press on an
 * app, and a long press on the header icon. Both open a title dialog with an edit field. In it,
 * the neutral button resets the text, the icon opens a dialog that can copy the package name, the
 * negative button cancels, and the positive button pins. The pinned shortcut's label and intent
 * are then read from ShortcutManager, after idling the main looper so that the pin has run.
 */
package catfish.android.map2geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

	/**
	 * Shared by both tests; setUp shares one place and waits for its chooser.
	 */
	private IntentActivity activity;
	private AlertDialog chooser;

	@Before
	public void setUp() {
		AppHarness.installMapApps();
		activity = AppHarness.start(AppHarness.shareIntent("Tokyo Station\n35.681236,139.767125")).get();
		chooser = AppHarness.waitForChooser(activity);
	}

	@Test
	public void longPressOnAppPinsShortcutToItsGeoIntent() {
		GridView grid = AppHarness.grids(chooser).get(0);
		// Simulates the long press on the first app, the same listener call a real long press
		// makes.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
		AlertDialog title = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText edit = title.findViewById(R.id.edittext);
		assertEquals("Tokyo Station", edit.getText().toString());
		edit.setText("Somewhere");
		// The neutral button restores the decoded label, and the dialog stays open.
		title.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals("Tokyo Station", edit.getText().toString());
		assertTrue(title.isShowing());

		title.getWindow().getDecorView().findViewById(R.id.icon).performClick();
		AlertDialog packageDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The package dialog's neutral button copies the package name to the clipboard and
		// confirms with a toast.
		packageDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("com.google.android.apps.maps", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(activity.getString(R.string.copied, "com.google.android.apps.maps"), ShadowToast.getTextOfLatestToast());

		edit.setText("Station");
		// The positive button pins with the edited label; the looper is idled so that the pin is
		// done.
		title.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, pinned.size());
		assertEquals("Station", pinned.get(0).getShortLabel().toString());
		// The shortcut opens the app's geo: intent directly, with the decoded label in q and the
		// package set.
		assertEquals("geo:35.681236,139.767125?q=35.681236,139.767125(Tokyo%20Station)", pinned.get(0).getIntent().getDataString());
		assertEquals("com.google.android.apps.maps", pinned.get(0).getIntent().getPackage());
		assertEquals(activity.getString(R.string.shortcutcreated), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void headerIconShortcutGoesThroughMap2GeoAndCancelCreatesNothing() {
		View icon = AppHarness.headerIcon(chooser);
		icon.performLongClick();
		AlertDialog title = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button closes the dialog, and no shortcut is pinned.
		title.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
		assertEquals(0, manager.getPinnedShortcuts().size());

		icon.performLongClick();
		title = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) title.findViewById(R.id.edittext)).setText("");
		title.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		List<ShortcutInfo> pinned = manager.getPinnedShortcuts();
		assertEquals(1, pinned.size());
		assertEquals("35.681236,139.767125", pinned.get(0).getShortLabel().toString());
		// The header shortcut uses a map2geo: URI with package set to this app, so opening it goes
		// through map2geo again.
		assertEquals("map2geo:35.681236,139.767125?q=35.681236,139.767125(Tokyo%20Station)&package=catfish.android.map2geo",
				pinned.get(0).getIntent().getDataString());
	}
}
