/*
 * Runs IntentActivity end to end on shared links whose place has to be fetched. Each test starts
 * the activity, waits for the chooser or the finish, then checks the intent started, the toast
 * shown, or the progress dialog's cancel button. Before every test, setUp calls StandIn.start()
 * and installs the map apps, so the chooser has apps to list.
 */
package catfish.android.map2geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Shares whose place IntentActivity fetches from the web stand-in (rows of stubs/places.txt). */
@RunWith(RobolectricTestRunner.class)
public class FetchingShareTest {

	@Before
	public void setUp() {
		StandIn.start();
		AppHarness.installMapApps();
	}

	@Test
	public void sharedShortLinkOpensPickedAppWithFetchedPlace() {
		IntentActivity activity = AppHarness.start(AppHarness.shareIntent("https://maps.app.goo.gl/TkyTwr17")).get();
		AlertDialog chooser = AppHarness.waitForChooser(activity);
		assertNotNull(chooser);
		AppHarness.pick(chooser, 0);

		Intent started = shadowOf(activity).getNextStartedActivity();
		// The fetched name is percent-encoded in the q label, and the link's zoom of 17 is added
		// as z.
		assertEquals("geo:35.658581,139.745433?q=35.658581,139.745433(Tokyo%20Tower)&z=17", started.getDataString());
		assertEquals("com.google.android.apps.maps", started.getPackage());
	}

	@Test
	public void linkTheStandInDoesNotKnowFailsWithToast() {
		IntentActivity activity = AppHarness.start(AppHarness.shareIntent("https://maps.app.goo.gl/NoSuchPlace")).get();
		// An unknown link ends in a finish with the failure toast, without any chooser.
		AppHarness.idleUntil(activity::isFinishing, 20000);

		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.locationNotAcquire), ShadowToast.getTextOfLatestToast());
	}

	/** The stand-in answers this hotel only after 3 s (its delay in the table). */
	@Test
	public void cancelEndsPendingFetchAsFailureAndIgnoresLateAnswer() {
		IntentActivity activity = AppHarness.start(AppHarness.shareIntent("https://travel.rakuten.co.jp/HOTEL/99999/99999.html")).get();
		Button cancel = ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
		// The cancel button starts hidden. It appears only once 5 s of main-looper time have
		// passed, which is before the 3 s answer would be handled here.
		assertEquals(View.GONE, cancel.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, cancel.getVisibility());

		cancel.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.locationNotAcquire), ShadowToast.getTextOfLatestToast());

		// Waits 4 s of real time, so the late answer arrives after the cancel. The checks that
		// follow show that it opens no chooser and adds no second toast.
		AppHarness.idleUntil(() -> false, 4000);
		assertNull(AppHarness.waitForChooser(activity));
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
