/*
 * Opens the info dialog behind the chooser's header icon for two shared routes, then checks its
 * rows: each waypoint's number, label and coordinates, a tap switching a row to degrees, minutes
 * and seconds, and a long press that copies the coordinates with a toast. openInfo shares the
 * text, waits for the chooser, taps the icon and returns the new dialog's list. It also stores the
 * activity, which clipboard reads afterwards. row joins a row's three text views with spaces.
 */
package catfish.android.map2geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoDialogTest {

	/**
	 * Set by openInfo, so openInfo must run before clipboard or getString in each test.
	 */
	private IntentActivity activity;

	@Before
	public void setUp() {
		AppHarness.installMapApps();
	}

	@Test
	public void routeWaypointsAreNumberedToggleToDmsAndCopyWithLabel() {
		ListView rows = openInfo("https://carnavi.yahoo.co.jp/promo/route_share.html?point=current"
				+ "&point=35.6748388888889%2C139.792880555556%2C%E6%9D%B1%E4%BA%AC%E9%A7%85");
		// "point=current" becomes a waypoint labelled with the current-location string and with
		// empty coordinates, hence the trailing space.
		assertEquals("1 " + activity.getString(R.string.currentLocation) + " ", row(rows, 0));
		assertEquals("2 東京駅 35.6748388888889, 139.792880555556", row(rows, 1));

		rows.getChildAt(1).performClick();
		idle();
		// 35.6748388888889 gives 0.67484 × 60 = 40.490′ and then 0.490 × 60 = 29.4″;
		// 139.792880555556 gives 47.573′ and then 34.4″.
		assertEquals("2 東京駅 35°40′29.4, 139°47′34.4", row(rows, 1));

		rows.getChildAt(1).performLongClick();
		// The copy has no space after the comma, unlike the row shown.
		assertEquals("35°40′29.4,139°47′34.4", clipboard());
		assertEquals(activity.getString(R.string.copiedCoordinatesOf, "東京駅"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unlabelledWaypointCopiesDecimalCoordinates() {
		ListView rows = openInfo("https://www.google.com/maps/dir/?api=1&origin=35.681,139.767&destination=34.702,135.495");
		// A waypoint with no name shows "(no name)", and its coordinates keep exactly the digits
		// in the URL.
		assertEquals("2 (no name) 34.702, 135.495", row(rows, 1));

		rows.getChildAt(1).performLongClick();
		assertEquals("34.702,135.495", clipboard());
		// Without a label, the plain copiedCoordinates message is shown instead of
		// copiedCoordinatesOf.
		assertEquals(activity.getString(R.string.copiedCoordinates), ShadowToast.getTextOfLatestToast());
	}

	/** Shares the text and taps the chooser's header icon. */
	private ListView openInfo(String text) {
		activity = AppHarness.start(AppHarness.shareIntent(text)).get();
		AlertDialog chooser = AppHarness.waitForChooser(activity);
		AppHarness.headerIcon(chooser).performClick();
		idle();
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		// Makes sure the tap opened a new dialog, rather than leaving the chooser as the latest
		// dialog.
		assertNotSame(chooser, info);
		return info.getListView();
	}

	private static String row(ListView rows, int index) {
		View row = rows.getChildAt(index);
		return text(row, R.id.index) + " " + text(row, R.id.label) + " " + text(row, R.id.latlng);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String clipboard() {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	}

	private static void idle() {
		// Runs the main-thread work posted by a tap, such as redrawing the row.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
