/*
 * Checks that the chooser lists the last picked app first the next time, with separate recent
 * lists for places and routes, each kept in its own file under the app's files directory. Every
 * test starts and ends by forgetting the recent apps, so the order seen never depends on an
 * earlier test. The share helper records the first grid's order before it picks or cancels, so one
 * call shows the effect of the previous pick.
 */
package catfish.android.map2geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MruTest {

	private static final String PLACE = "Tokyo Station\n35.681236,139.767125";
	private static final String ROUTE = "https://www.google.com/maps/dir/?api=1&origin=35.681,139.767&destination=34.702,135.495";

	@Before
	public void setUp() {
		// Cleared before the apps are installed, so the first share shows the default order.
		AppHarness.forgetRecentApps();
		AppHarness.installMapApps();
		AppHarness.installApp("org.example.osm", null, "OSM", "geo");
	}

	@After
	public void tearDown() {
		// Cleared again so that later tests are not affected by picks made here.
		AppHarness.forgetRecentApps();
	}

	@Test
	public void pickedAppIsListedFirstNextTimeForPlacesAndRoutesApart() {
		// On the first share, the default first app is listed, and the pick updates only the place
		// list.
		assertEquals("com.google.android.apps.maps", share(PLACE, "org.example.osm").get(0));
		assertEquals("com.google.android.apps.maps", share(ROUTE, "com.waze").get(0));

		// Cancelling records nothing new, so the earlier picks decide the order.
		assertEquals("org.example.osm", share(PLACE, null).get(0));
		List<String> route = share(ROUTE, null);
		assertEquals("com.waze", route.get(0));
		// The route pick moves waze ahead and pushes the former first app to second place, while
		// the place pick leaves this order alone.
		assertEquals("com.google.android.apps.maps", route.get(1));
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// One file for each list shows that the two orders are stored apart.
		assertTrue(new File(files, "mru1.txt").isFile() && new File(files, "mru2.txt").isFile());
	}

	/** Shares the text, notes the first grid's packages in order, and picks the given one (or cancels). */
	private static List<String> share(String text, String pick) {
		IntentActivity activity = AppHarness.start(AppHarness.shareIntent(text)).get();
		AlertDialog chooser = AppHarness.waitForChooser(activity);
		List<String> listed = new ArrayList<>();
		// Only the first grid is read, because it is the one that the recent order sorts.
		for (int i = 0; i < AppHarness.grids(chooser).get(0).getCount(); i++)
			listed.add(AppHarness.listedApps(chooser).get(i).packageName);
		if (pick != null)
			AppHarness.pick(chooser, listed.indexOf(pick));
		else
			chooser.cancel();
		return listed;
	}
}
