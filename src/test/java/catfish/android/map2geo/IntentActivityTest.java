/*
 * Checks IntentActivity on shares that need no fetch. A label line followed by a coordinate line
 * leads to a chooser headed by Maps, whose pick starts a geo VIEW intent and finishes the
 * activity. Text that no decoder claims finishes with the failure toast and result code 1. setUp
 * installs the map apps before each test.
 */
package catfish.android.map2geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentActivityTest {

	@Before
	public void setUp() {
		AppHarness.installMapApps();
	}

	@Test
	public void sharedPlaceOpensPickedAppWithGeoUri() {
		IntentActivity activity = AppHarness.start(AppHarness.shareIntent("Tokyo Station\n35.681236,139.767125")).get();
		AlertDialog chooser = AppHarness.waitForChooser(activity);
		assertNotNull(chooser);

		List<IntentReceiverList.AppInfo> apps = AppHarness.listedApps(chooser);
		assertEquals("com.google.android.apps.maps", apps.get(0).packageName);
		AppHarness.pick(chooser, 0);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The first line becomes the q label, with its space encoded as %20. No z appears, because
		// the text gives no zoom.
		assertEquals("geo:35.681236,139.767125?q=35.681236,139.767125(Tokyo%20Station)", started.getDataString());
		assertEquals("com.google.android.apps.maps", started.getPackage());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unclaimedTextFailsWithToast() {
		IntentActivity activity = AppHarness.start(AppHarness.shareIntent("nothing to see here")).get();
		AppHarness.idleUntil(activity::isFinishing, 5000);

		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.locationNotAcquire), ShadowToast.getTextOfLatestToast());
		// 1 is the value of Activity.RESULT_FIRST_USER, not RESULT_OK or RESULT_CANCELED.
		assertEquals(1, shadowOf(activity).getResultCode());
		assertNull(AppHarness.waitForChooser(activity));
	}
}
