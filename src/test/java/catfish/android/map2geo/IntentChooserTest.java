/*
 * Drives the IntentChooser activity directly. open starts it through its Builder, takes the intent
 * it sent from the application shadow, and builds the activity from that intent. The tests cover
 * tapping a target, the default remembered under the tag "link", the Once and Always buttons, and
 * a long press that opens app details. They also cover closing by a tap outside or a drag down,
 * the header background after the drawer is attached again, and starting a sole target at once.
 * frames and touch simulate drawing and finger input, since the drawer moves only as frames are
 * drawn. downTime is shared by the touch calls of one gesture.
 */
package catfish.android.map2geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import catfish.android.lib.CFBottomDrawerLayout.CFBottomDrawerLayout;
import catfish.android.map2geo.utils.IntentChooser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentChooserTest {

	/**
	 * Time of the last ACTION_DOWN, which every later event of the same gesture carries, so each
	 * gesture has to begin with ACTION_DOWN.
	 */
	private long downTime;

	@Before
	public void setUp() {
		AppHarness.installMapApps();
		// A second http and https handler, so the link has two targets, Maps and Browser.
		AppHarness.installApp("org.example.browser", null, "Browser", "http", "https");
	}

	@Test
	public void tapStartsTargetAndStoresDefaultThenOnceAndAlwaysStartIt() {
		IntentChooser chooser = open(new IntentChooser.Builder(link()).setTag("link").showButtons(true));
		// With no default stored, both apps are in the content grid, in this order.
		assertEquals(Arrays.asList("Maps", "Browser"), titles(chooser, R.id.content));
		tap(chooser, R.id.content, "Browser");
		assertStarted("org.example.browser");
		assertTrue(chooser.isFinishing());

		// The earlier tap stored Browser under tag "link", so it moves to the header as "Open with
		// Browser" and only Maps stays in the grid.
		chooser = open(new IntentChooser.Builder(link()).setTag("link").showButtons(true));
		assertEquals(Arrays.asList("Open with Browser"), titles(chooser, R.id.headercontents));
		assertEquals(Arrays.asList("Maps"), titles(chooser, R.id.content));
		chooser.findViewById(R.id.button_once).performClick();
		assertStarted("org.example.browser");

		// After Once, the chooser still opens instead of finishing. Always then makes the next
		// open start Browser and finish at once.
		chooser = open(new IntentChooser.Builder(link()).setTag("link").showButtons(true));
		assertFalse(chooser.isFinishing());
		chooser.findViewById(R.id.button_always).performClick();
		assertStarted("org.example.browser");

		chooser = open(new IntentChooser.Builder(link()).setTag("link").showButtons(true));
		assertTrue(chooser.isFinishing());
		assertStarted("org.example.browser");
	}

	@Test
	public void longPressOpensAppDetailsAndTapOutsideOrClosedDrawerFinishes() {
		IntentChooser chooser = open(new IntentChooser.Builder(link()));
		item(chooser, R.id.content, "Maps").performLongClick();
		Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.google.android.apps.maps", details.getDataString());
		assertFalse(chooser.isFinishing());
		// 30 frames of 16 ms let the drawer settle before a tap at y 10, outside the sheet.
		frames(chooser, 30);
		touch(chooser, MotionEvent.ACTION_DOWN, 10);
		touch(chooser, MotionEvent.ACTION_UP, 10);
		frames(chooser, 1);
		assertTrue(chooser.isFinishing());

		chooser = open(new IntentChooser.Builder(link()));
		frames(chooser, 30);
		int[] sheet = new int[2];
		((CFBottomDrawerLayout) chooser.findViewById(R.id.drawer)).getChildAt(0).getLocationInWindow(sheet);
		touch(chooser, MotionEvent.ACTION_DOWN, sheet[1] + 10);
		// Ten moves of 20 px, one frame apart, drag the finger 200 px down. The release at +210 is
		// where the last move ended.
		for (int i = 1; i <= 10; i++) {
			frames(chooser, 1);
			touch(chooser, MotionEvent.ACTION_MOVE, sheet[1] + 10 + i * 20);
		}
		// The drag alone does not finish the chooser; finishing needs the release and the frames
		// that follow.
		assertFalse(chooser.isFinishing());
		touch(chooser, MotionEvent.ACTION_UP, sheet[1] + 210);
		frames(chooser, 30);
		assertTrue(chooser.isFinishing());
		// Closing the drawer only finishes the chooser and starts no app.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void headerKeepsItsBackgroundWhenTheDrawerIsAttachedAgain() {
		// A stored default fills the header.
		tap(open(new IntentChooser.Builder(link()).setTag("link").showButtons(true)), R.id.content, "Browser");
		IntentChooser chooser = open(new IntentChooser.Builder(link()).setTag("link").showButtons(true));
		frames(chooser, 30);
		View drawer = chooser.findViewById(R.id.drawer);
		ViewGroup parent = (ViewGroup) drawer.getParent();
		// Removing the drawer and adding it again attaches it anew. After 30 more frames the
		// header's background must still span the whole header.
		parent.removeView(drawer);
		parent.addView(drawer);
		frames(chooser, 30);
		View header = chooser.findViewById(R.id.header);
		assertEquals(new Rect(0, 0, header.getWidth(), header.getHeight()), header.getBackground().getBounds());
	}

	@Test
	public void soleTargetStartsDirectly() {
		// Only Waze's filter takes the waze scheme, so with autoStartSingleTarget the chooser
		// starts Waze and finishes without showing any list.
		IntentChooser chooser = open(new IntentChooser.Builder(new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=35.68,139.76")))
				.autoStartSingleTarget(true));
		assertTrue(chooser.isFinishing());
		assertStarted("com.waze");
	}

	/** A new intent each time: Robolectric hands the very object to the activity, which sets its target. */
	private static Intent link() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page"));
	}

	/** Starts the chooser as the app does, then lets Robolectric create the activity it asked for. */
	private static IntentChooser open(IntentChooser.Builder builder) {
		builder.start(RuntimeEnvironment.getApplication());
		// Builder.start starts the activity through the application context, so its intent waits
		// in the application shadow's queue.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(IntentChooser.class, started).setup().get();
	}

	private static void assertStarted(String packageName) {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(packageName, started.getComponent().getPackageName());
		// The data is the link passed in, which starts with https: except for Waze's waze: URI. On
		// failure the message shows the actual data string.
		assertTrue(started.getDataString(), started.getDataString().startsWith(packageName.equals("com.waze") ? "waze:" : "https:"));
	}

	/** Plays the frames Android would draw: the drawer's ViewDragHelper settles in computeScroll. */
	private static void frames(IntentChooser chooser, int count) {
		View decor = chooser.getWindow().getDecorView();
		// One bitmap the size of the window is reused as the target of every frame.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < count; i++) {
			// Each frame moves the main looper on by 16 ms, about one frame at 60 Hz, then draws
			// the window so that computeScroll runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(new Canvas(bitmap));
		}
	}

	/** A finger at x 20 and the given y of the window; the gesture starts at ACTION_DOWN. */
	private void touch(IntentChooser chooser, int action, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		// x stays at 20, with no meta keys pressed.
		chooser.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, 20, y, 0));
	}

	private static List<String> titles(IntentChooser chooser, int parent) {
		List<String> titles = new ArrayList<>();
		for (TextView text : AppHarness.findAll(chooser.findViewById(parent), TextView.class))
			if (text.getId() == R.id.text && text.isShown())
				titles.add(text.getText().toString());
		return titles;
	}

	private static View item(IntentChooser chooser, int parent, String title) {
		for (TextView text : AppHarness.findAll(chooser.findViewById(parent), TextView.class))
			if (text.getId() == R.id.text && text.getText().toString().equals(title))
				return (View) text.getParent();
		throw new AssertionError("no item " + title);
	}

	private static void tap(IntentChooser chooser, int parent, String title) {
		item(chooser, parent, title).performClick();
	}
}
