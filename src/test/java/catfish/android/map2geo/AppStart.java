/*
 * Runs one JUnit test that reads system properties, installs the map apps and sets up the shadow
 * location manager, then starts IntentActivity with a share or view intent and prints each stage a
 * user would see. Control goes from the start, to answering any permission request, to waiting for
 * the chooser or the finish, then to printing the header's info dialog and the listed apps. After
 * that it taps the picked app and keeps idling, answering requests and feeding the fix, until the
 * activity finishes. sAnswered is shared by every allowPermissions call, and printEnd empties the
 * started-intent queues of both the activity and the application.
 */
package catfish.android.map2geo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The start command (see README): runs the app under Robolectric on a shared text (-Dshare, "\n"
 * separates lines) or a VIEW URI (-Dview), optionally with -Drequest, and prints what a user
 * sees: the place or route, the apps listed, and the intent started for the app picked (-Dpick).
 * The user allows what the app asks; the device's location is -Dlocation=lat,lng, or off.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/**
	 * The request most recently answered. It is compared by identity with the latest request, so a
	 * request seen again on a later poll is not answered a second time.
	 */
	private static ShadowActivity.PermissionsRequest sAnswered;

	@Test
	public void run() {
		String share = System.getProperty("share");
		String view = System.getProperty("view");
		String pick = System.getProperty("pick");
		// With neither property set, the test prints its usage and returns early, and it still
		// passes.
		if (share == null && view == null) {
			System.out.println("Give -Dshare='text' or -Dview='geo:...' (and -Dpick=N to pick an app).");
			return;
		}
		StandIn.start();
		AppHarness.installMapApps();
		String location = System.getProperty("location");
		ShadowLocationManager device = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// Only the GPS provider is enabled, and only when -Dlocation is given. Otherwise all three
		// providers are off, so the app finds location switched off.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER})
			device.setProviderEnabled(provider, location != null && provider.equals(LocationManager.GPS_PROVIDER));
		// The fix is built once. Without -Dlocation it keeps no coordinates or time, but it is
		// never simulated, because of the check in the polling loop.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		if (location != null) {
			// "-Dlocation=35.68,139.76" splits at the comma into latitude 35.68 and longitude
			// 139.76. A value with no comma throws ArrayIndexOutOfBoundsException at the next
			// line.
			fix.setLatitude(Double.parseDouble(location.split(",")[0]));
			fix.setLongitude(Double.parseDouble(location.split(",")[1]));
			fix.setTime(System.currentTimeMillis());
		}

		// The shell passes "\n" as a backslash and an n. replace turns each such pair into a real
		// line feed, so "Tokyo\n35.68,139.76" becomes two lines.
		Intent intent = share != null ? AppHarness.shareIntent(share.replace("\\n", "\n")) : AppHarness.viewIntent(view);
		if (System.getProperty("request") != null)
			intent.putExtra("request", System.getProperty("request"));
		System.out.println(share != null ? "Shared: " + share : "Viewed: " + view);

		IntentActivity activity = AppHarness.start(intent).get();
		// Answered right after setup, since the activity may ask for a permission before any
		// decoding result arrives.
		allowPermissions(activity);
		AlertDialog chooser = AppHarness.waitForChooser(activity);
		// null means the activity finished without showing an app grid, for example after a failed
		// decode, so only the end state is printed.
		if (chooser == null) {
			printEnd(activity);
			return;
		}

		TextView title = chooser.getWindow().getDecorView().findViewById(R.id.label);
		if (title != null && title.getVisibility() == View.VISIBLE)
			System.out.println("Chooser title: " + title.getText());
		printGeoInfo(chooser);

		List<IntentReceiverList.AppInfo> apps = AppHarness.listedApps(chooser);
		System.out.println("Apps listed:");
		// The marker goes on the first entry past the first grid's count. With 3 apps in the first
		// grid, index 3 (printed as "4.") is marked; if the second grid adds nothing, no line is
		// marked.
		for (int i = 0; i < apps.size(); i++)
			System.out.println("  " + (i + 1) + ". " + apps.get(i).title + " (" + apps.get(i).packageName + ")"
					+ (i == AppHarness.grids(chooser).get(0).getCount() ? "   <- second grid" : ""));

		if (pick == null) {
			System.out.println("Pick one with -Dpick=N.");
			return;
		}
		// -Dpick is 1-based, as printed, while AppHarness.pick counts from 0 and throws
		// IndexOutOfBoundsException past the last app.
		AppHarness.pick(chooser, Integer.parseInt(pick) - 1);
		// Each poll answers any new permission request and sends the fix again, because the app
		// may ask and start listening only after the pick. Polling stops at the finish or after 35
		// s.
		AppHarness.idleUntil(() -> {
			allowPermissions(activity);
			if (location != null)
				device.simulateLocation(fix);
			return activity.isFinishing();
		}, 35000);
		printEnd(activity);
	}

	/** Answers the app's open permission request, if any, as a user who allows it. */
	private static void allowPermissions(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null || request == sAnswered)
			return;
		sAnswered = request;
		System.out.println("Asked for " + Arrays.toString(request.requestedPermissions) + ": allowed");
		// Granting on the application shadow first means a permission check made inside the result
		// callback already sees the grant.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		// A new int array holds only zeros, which equal PackageManager.PERMISSION_GRANTED, so
		// every requested permission reads as granted.
		Intent answer = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[request.requestedPermissions.length]);
		// Dispatched under the prefix Activity uses for permission requests, with the request's
		// own code, so the activity's onRequestPermissionsResult receives the answer.
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
	}

	/** Taps the header icon, as a user would, and prints the info dialog's rows. */
	private static void printGeoInfo(AlertDialog chooser) {
		AppHarness.headerIcon(chooser).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		// If the tap opened no new AlertDialog, the latest dialog is still the chooser, and
		// nothing is printed.
		if (!(info instanceof AlertDialog) || info == chooser)
			return;
		ListAdapter rows = ((AlertDialog) info).getListView().getAdapter();
		// More than one row is printed as a route; a single row is printed as a place.
		System.out.println(((AlertDialog) info).getListView().getCount() > 0 && rows.getCount() > 1 ? "Route:" : "Place:");
		for (int i = 0; i < rows.getCount(); i++) {
			// getView with a null convertView builds a fresh row for each index straight from the
			// adapter.
			View row = rows.getView(i, null, ((AlertDialog) info).getListView());
			System.out.println("  " + text(row, R.id.index) + " " + text(row, R.id.label) + "  " + text(row, R.id.latlng));
		}
		info.dismiss();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void printEnd(IntentActivity activity) {
		if (ShadowToast.getLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		Intent started;
		// Empties the activity's queue first, then the application's, since intents can be started
		// through either. Permission requests are skipped because allowPermissions has already
		// reported them.
		while ((started = shadowOf(activity).getNextStartedActivity()) != null
				|| (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction()))
				printIntent("Started", started);
		if (activity.isFinishing()) {
			System.out.println("Finished, result code " + shadowOf(activity).getResultCode());
			if (shadowOf(activity).getResultIntent() != null)
				printIntent("Result", shadowOf(activity).getResultIntent());
		}
	}

	private static String show(Object value) {
		// A byte[] extra is printed as text in the default charset, and an object array element by
		// element. Anything else goes through String.valueOf, so a null extra prints "null".
		if (value instanceof byte[])
			return new String((byte[]) value);
		if (value instanceof Object[])
			return java.util.Arrays.toString((Object[]) value);
		return String.valueOf(value);
	}

	private static void printIntent(String what, Intent intent) {
		// The component is printed in short form, for example "com.waze/.MainActivity" for class
		// com.waze.MainActivity.
		System.out.println(what + ": action=" + intent.getAction() + " data=" + intent.getDataString()
				+ " type=" + intent.getType() + " package=" + intent.getPackage()
				+ " component=" + (intent.getComponent() != null ? intent.getComponent().flattenToShortString() : null));
		Bundle extras = intent.getExtras();
		if (extras != null)
			for (String key : extras.keySet())
				System.out.println("  extra " + key + " = " + show(extras.get(key)));
	}
}
