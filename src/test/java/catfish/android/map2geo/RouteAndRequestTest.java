/*
 * Covers what happens after a route or a place is decoded: the URI or explicit intent that each
 * navigation app receives, routes that start from the current location, VIEW intents with geo: or
 * map2geo: URIs, and the REVERSEGEOCODING and URLINJECTION requests. The helpers start
 * IntentActivity, find a package in one of the chooser's two grids, click it through its position
 * in the combined list, and read the intent that the activity started. The location tests drive
 * the permission result, the provider state and the main looper by hand, so their steps must run
 * in the order shown.
 */
package catfish.android.map2geo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import catfish.android.map2geo.utils.IntentChooser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Routes, the current location, VIEW URIs, and the reverse geocoding and URL injection requests. */
@RunWith(RobolectricTestRunner.class)
public class RouteAndRequestTest {

	/**
	 * Origin, destination and one waypoint; the decoded order is origin, waypoint, destination.
	 */
	private static final String ROUTE = "https://www.google.com/maps/dir/?api=1&origin=35.681,139.767&destination=34.702,135.495&waypoints=35.17,136.88";
	/**
	 * Its first point has no coordinates, so picking a navigation app needs the current location.
	 */
	private static final String ROUTE_FROM_CURRENT = "https://carnavi.yahoo.co.jp/promo/route_share.html?point=current&point=35.6748388888889%2C139.792880555556%2C%E6%9D%B1%E4%BA%AC%E9%A7%85";
	private static final String TCSPNAVI = "jp.co.toyota_ms.TcSpNavi";
	/**
	 * Both permissions are requested together and answered in this order in the tests.
	 */
	private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	@Before
	public void setUp() {
		AppHarness.installMapApps();
	}

	@Test
	public void routeStartsEachNavigationAppWithItsRouteUri() {
		IntentActivity activity = AppHarness.start(AppHarness.shareIntent(ROUTE)).get();
		AlertDialog chooser = AppHarness.waitForChooser(activity);
		// The navigation apps of sTmpRoute, in the order of the most recently used.
		List<String> navigators = packages(chooser, 0);
		// Sorted because the shown order follows recent use, so only the set of navigation apps is
		// compared.
		navigators.sort(null);
		assertEquals(Arrays.asList("com.google.android.apps.maps", "com.navitime.local.carnavitime", "com.navitime.local.navitimedrive",
				"com.sygic.aura", "com.waze", "jp.co.sjnk.psr", TCSPNAVI, "jp.co.yahoo.android.apps.navi",
				"org.rajman.neshan.traffic.tehran.navigator"), navigators);
		// The second grid offers the place apps for the destination.
		assertEquals(Arrays.asList("com.google.android.apps.maps"), packages(chooser, 1));

		// The start goes in sll, and each later point in its own ll/q/title/token group in route
		// order; the empty s and title values are the missing labels.
		Intent google = startAndPick(AppHarness.shareIntent(ROUTE), 0, "com.google.android.apps.maps");
		assertEquals("google.navigation:/?target=c&sll=35.681,139.767&s=&ll=35.17,136.88&q=&title=&token="
				+ "&ll=34.702,135.495&q=&title=&token=&entry=dw", google.getDataString());
		assertEquals("com.google.android.apps.maps", google.getPackage());
		assertEquals("yjcarnavi://navi/select?point=35.681,139.767&point=35.17,136.88&point=34.702,135.495",
				startAndPick(AppHarness.shareIntent(ROUTE), 0, "jp.co.yahoo.android.apps.navi").getDataString());

		// This app gets no URI, but an explicit component plus extras: s* for the start, v1* for
		// the first via point and d* for the destination.
		Intent tcsp = startAndPick(AppHarness.shareIntent(ROUTE), 0, TCSPNAVI);
		assertNull(tcsp.getData());
		assertEquals(TCSPNAVI + ".activity.LoginSplashActivity", tcsp.getComponent().getClassName());
		assertEquals("navigate", tcsp.getStringExtra("mode"));
		assertEquals("35.681", tcsp.getStringExtra("slat"));
		assertEquals("136.88", tcsp.getStringExtra("v1lon"));
		assertEquals("34.702", tcsp.getStringExtra("dlat"));
		assertEquals("135.495", tcsp.getStringExtra("dlon"));
		// With no label, the destination name is sent as the bytes of a single space.
		assertArrayEquals(" ".getBytes(), tcsp.getByteArrayExtra("dname"));

		// The second grid's place apps get only the destination as a geo: URI.
		assertEquals("geo:34.702,135.495", startAndPick(AppHarness.shareIntent(ROUTE), 1, "com.google.android.apps.maps").getDataString());
		// For a place, the second grid offers the route apps from the current position.
		assertEquals("yjcarnavi://navi/select?point=current&point=35.681236,139.767125,Tokyo%20Station",
				startAndPick(AppHarness.shareIntent("Tokyo Station\n35.681236,139.767125"), 1, "jp.co.yahoo.android.apps.navi").getDataString());
	}

	@Test
	public void currentLocationFillsTheEmptyWaypointAfterThePermission() {
		// Picking an app for a route that begins at the current location first asks for location
		// permission with request code 1 and starts nothing.
		IntentActivity activity = startForPick(AppHarness.shareIntent(ROUTE_FROM_CURRENT), TCSPNAVI);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertNull(started(activity));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
		locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Once granted, the activity stays open and waits for a fix instead of finishing.
		activity.onRequestPermissionsResult(1, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertFalse(activity.isFinishing());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.6586);
		fix.setLongitude(139.7454);
		fix.setTime(System.currentTimeMillis());
		locationManager().simulateLocation(fix);
		// The simulated fix is delivered on the main looper, so the looper must be idled before
		// the start can be seen.
		shadowOf(Looper.getMainLooper()).idle();

		Intent tcsp = started(activity);
		// The fix fills the empty first waypoint; the destination keeps its decoded values and
		// label.
		assertEquals("35.6586", tcsp.getStringExtra("slat"));
		assertEquals("139.7454", tcsp.getStringExtra("slon"));
		assertEquals("35.6748388888889", tcsp.getStringExtra("dlat"));
		assertArrayEquals("東京駅".getBytes(), tcsp.getByteArrayExtra("dname"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void currentLocationFailsWithToastAndStartsNothing() {
		// Denied permission.
		IntentActivity activity = startForPick(AppHarness.shareIntent(ROUTE_FROM_CURRENT), TCSPNAVI);
		// Case one: the permission is denied, which gives the toast and ends the activity at once.
		activity.onRequestPermissionsResult(1, LOCATION, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertFailedWithoutStart(activity);

		// No enabled provider.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
		// Case two: location is off for the whole device, so no provider can give a fix;
		// permission was granted just above.
		locationManager().setLocationEnabled(false);
		activity = startForPick(AppHarness.shareIntent(ROUTE_FROM_CURRENT), TCSPNAVI);
		shadowOf(Looper.getMainLooper()).idle();
		assertFailedWithoutStart(activity);

		// No fix in 30 s.
		locationManager().setLocationEnabled(true);
		locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		activity = startForPick(AppHarness.shareIntent(ROUTE_FROM_CURRENT), TCSPNAVI);
		// Case three: the wait lasts 30 s, so after 29 s the activity is still open and one more
		// second makes it fail.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFailedWithoutStart(activity);
	}

	@Test
	public void viewUrisOpenTheChooserOrThePackageGiven() {
		assertEquals("geo:35.6586,139.7454?z=15",
				startAndPick(AppHarness.viewIntent("geo:35.6586,139.7454?z=15"), 0, "com.google.android.apps.maps").getDataString());
		// geo:0,0 with a q holding coordinates is rewritten so that those coordinates become the
		// geo point.
		assertEquals("geo:35.6586,139.7454?q=35.6586,139.7454(Tokyo%20Tower)",
				startAndPick(AppHarness.viewIntent("geo:0,0?q=35.6586,139.7454(Tokyo%20Tower)"), 0, "com.google.android.apps.maps").getDataString());
		String route = "map2geo:route?p=35.681,139.767,Tokyo&p=34.702,135.495,Osaka";
		// Each p holds latitude, longitude and label; the first p is the start (sll, s) and the
		// last is the destination.
		assertEquals("google.navigation:/?target=c&sll=35.681,139.767&s=Tokyo&ll=34.702,135.495&q=&title=Osaka&token=&entry=dw",
				startAndPick(AppHarness.viewIntent(route), 0, "com.google.android.apps.maps").getDataString());
		// With a single p there is no start, so the sll and s group is left out.
		assertEquals("google.navigation:/?target=c&ll=34.702,135.495&q=&title=Osaka&token=&entry=dw",
				startAndPick(AppHarness.viewIntent("map2geo:route?p=34.702,135.495,Osaka"), 0, "com.google.android.apps.maps").getDataString());

		// package and class name the target, so no chooser is shown and the app starts at once
		// with its route URI.
		IntentActivity activity = AppHarness.start(AppHarness.viewIntent(route + "&package=jp.co.sjnk.psr&class=jp.co.sjnk.psr.NTMainNavitime")).get();
		assertNull(AppHarness.waitForChooser(activity));
		Intent psr = started(activity);
		assertEquals("jp.co.sjnk.psr/.NTMainNavitime", psr.getComponent().flattenToShortString());
		assertTrue(psr.getDataString().startsWith("sjnk.psr://app:/searchroute/?popupSkip=true&dLat="));
		assertTrue(activity.isFinishing());

		// Another action than the app's template is no direct start.
		activity = AppHarness.start(AppHarness.viewIntent(route + "&package=com.waze&intentaction=android.intent.action.SEND")).get();
		assertNotNull(AppHarness.waitForChooser(activity));
		assertNull(started(activity));
	}

	@Test
	public void reverseGeocodingReturnsThePlaceWithoutChooser() {
		Intent request = AppHarness.shareIntent("Tokyo Tower\nhttps://www.google.com/maps/@35.6586,139.7454,17z");
		request.putExtra("request", "REVERSEGEOCODING");
		IntentActivity activity = AppHarness.start(request).get();
		assertNull(AppHarness.waitForChooser(activity));
		// A found place finishes with result code 0 and returns lat, lng, zoom and label as
		// extras; zoom 17 comes from 17z.
		assertEquals(0, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(35.6586, result.getDoubleExtra("lat", 0), 0);
		assertEquals(139.7454, result.getDoubleExtra("lng", 0), 0);
		assertEquals(17, result.getDoubleExtra("zoom", 0), 0);
		assertEquals("Tokyo Tower", result.getStringExtra("label"));
		assertNull(started(activity));

		// Text that no decoder claims, a claimed link that fails, and a route: no place to return.
		for (Intent failing : new Intent[] {AppHarness.shareIntent("nothing to see here"),
				AppHarness.shareIntent("https://www.google.com/maps/dir/?api=1&destination=nowhere"),
				AppHarness.viewIntent("map2geo:route?p=35.681,139.767,Tokyo&p=34.702,135.495,Osaka")}) {
			failing.putExtra("request", "REVERSEGEOCODING");
			activity = AppHarness.start(failing).get();
			assertNull(AppHarness.waitForChooser(activity));
			assertTrue(activity.isFinishing());
			// Each failure finishes without a chooser and with result code 1, a route included,
			// since only a place can be returned.
			assertEquals(1, shadowOf(activity).getResultCode());
		}
	}

	@Test
	public void urlInjectionOffersTheLinkToOtherApps() {
		String failing = "https://www.google.com/maps/dir/?api=1&destination=nowhere";
		// Of the two links in the text, the first is the one offered, even though its decoding
		// fails.
		Intent request = AppHarness.shareIntent("Somewhere " + failing + " and https://example.com/");
		request.putExtra("request", "URLINJECTION");
		IntentActivity activity = AppHarness.start(request).get();
		assertNull(AppHarness.waitForChooser(activity));
		// When decoding fails, the link goes straight to IntentChooser as a VIEW intent, and no
		// chooser dialog is shown.
		assertLinkOffered(failing);

		request = AppHarness.shareIntent(ROUTE);
		request.putExtra("request", "URLINJECTION");
		activity = AppHarness.start(request).get();
		AlertDialog chooser = AppHarness.waitForChooser(activity);
		TextView opener = null;
		// Finds the "open link with a different app" entry by its string resource, since it has no
		// id to look up.
		for (TextView view : AppHarness.findAll(chooser.getWindow().getDecorView(), TextView.class))
			if (activity.getString(R.string.openlinkwithdifferentapp).equals(view.getText().toString()))
				opener = view;
		assertNotNull(opener);
		// Clicking it closes the chooser, finishes the activity and offers the shared route link
		// as the first case did.
		opener.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(chooser.isShowing());
		assertTrue(activity.isFinishing());
		assertLinkOffered(ROUTE);
	}

	private static void assertLinkOffered(String url) {
		// Read from the application's list of started activities, not the activity's own, and
		// checked by class name and by the VIEW intent in the "intent" extra.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(IntentChooser.class.getName(), started.getComponent().getClassName());
		Intent link = started.getParcelableExtra("intent");
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(url, link.getDataString());
	}

	private static void assertFailedWithoutStart(Activity activity) {
		// Resets the toast afterwards so that the next failure case in the same test checks only
		// its own toast.
		assertEquals(activity.getString(R.string.currentLocationNotAcquire), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(started(activity));
		ShadowToast.reset();
	}

	private static ShadowLocationManager locationManager() {
		// The shadow of the one LocationManager, used to turn location or providers on and off and
		// to simulate fixes.
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/** The packages of a grid of the chooser, in the order shown. */
	private static List<String> packages(AlertDialog chooser, int grid) {
		List<String> packages = new ArrayList<>();
		// Each item is an IntentReceiverList.AppInfo, and the cast depends on that.
		ListAdapter adapter = AppHarness.grids(chooser).get(grid).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			packages.add(((IntentReceiverList.AppInfo) adapter.getItem(i)).packageName);
		return packages;
	}

	private static IntentActivity startForPick(Intent intent, int grid, String packageName) {
		IntentActivity activity = AppHarness.start(intent).get();
		AlertDialog chooser = AppHarness.waitForChooser(activity);
		int index = packages(chooser, grid).indexOf(packageName);
		if (index < 0)
			fail(packageName + " not listed");
		// The pick position counts across both grids, so an index in the second grid is moved past
		// the first grid's item count.
		AppHarness.pick(chooser, (grid == 0 ? 0 : AppHarness.grids(chooser).get(0).getCount()) + index);
		return activity;
	}

	private static IntentActivity startForPick(Intent intent, String packageName) {
		return startForPick(intent, 0, packageName);
	}

	/**
	 * Asserts that the activity finished and that the right app was started, by package or, for
	 * explicit intents, by component package.
	 */
	private static Intent startAndPick(Intent intent, int grid, String packageName) {
		IntentActivity activity = startForPick(intent, grid, packageName);
		assertTrue(activity.isFinishing());
		Intent started = started(activity);
		assertEquals(packageName, started.getPackage() != null ? started.getPackage() : started.getComponent().getPackageName());
		return started;
	}

	/** The next app the activity started, leaving out Robolectric's permission requests. */
	private static Intent started(Activity activity) {
		Intent intent;
		// Takes started intents one at a time, returning the first real one, or null when none is
		// left.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
			if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()))
				return intent;
		return null;
	}
}
