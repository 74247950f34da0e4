/*
 * Writes user files into the map2geo folder on external storage and checks their effect:
 * intents.ini templates, appfilter.ini rules, and JavaScript decoder pages loaded in the order
 * that order.cfg gives. The decoder tests act as the page's script themselves by calling the
 * JsInterface that the WebView holds, idling the main looper after each step so that the next load
 * or result runs. The last test feeds readers and writers that fail partway and checks the false
 * result.
 */
package catfish.android.map2geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import catfish.android.lib.CFIniFile.CFIniFile;
import catfish.android.lib.CFTextFileReader.CFTextFileReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The user's files under <external storage>/map2geo/. */
@RunWith(RobolectricTestRunner.class)
public class UserFilesTest {

	private static final String PLACE = "Tokyo Station\n35.681236,139.767125";

	@Before
	public void setUp() {
		AppHarness.forgetRecentApps();
		AppHarness.installMapApps();
		// The user files are read only with this permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		AppHarness.forgetRecentApps();
	}

	@Test
	public void userTemplatesAreListedBeforeAssetOnes() throws IOException {
		// A template section named after an app adds a {lat}/{lng} data URI; the installed app it
		// targets is listed first, before the assets' apps.
		write("intents.ini", "[waze]\ndata=waze://?ll={lat},{lng}&navigate=yes\n");
		IntentActivity activity = AppHarness.start(AppHarness.shareIntent(PLACE)).get();
		AlertDialog chooser = AppHarness.waitForChooser(activity);
		assertEquals("com.waze", AppHarness.listedApps(chooser).get(0).packageName);
		assertEquals("com.google.android.apps.maps", AppHarness.listedApps(chooser).get(1).packageName);

		AppHarness.pick(chooser, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("waze://?ll=35.681236,139.767125&navigate=yes", started.getDataString());
		assertEquals("com.waze", started.getPackage());
	}

	@Test
	public void appFilterKeepsOrHidesByFirstMatchPerSectionAndCommon() throws IOException {
		AppHarness.installApp("com.example.atlas", null, "Atlas", "geo");
		// The reject before any section applies to both places and routes; within a section, the
		// first matching line decides.
		write("appfilter.ini", "reject=com.sygic.*\n[place]\naccept=com.google.*\nreject=com.*\n[route]\nreject=com.waze\nreject=*navi*local*\n");
		IntentActivity activity = AppHarness.start(AppHarness.shareIntent(PLACE)).get();
		AlertDialog chooser = AppHarness.waitForChooser(activity);
		int places = AppHarness.grids(chooser).get(0).getCount();
		List<String> listed = new ArrayList<>();
		for (IntentReceiverList.AppInfo app : AppHarness.listedApps(chooser))
			listed.add(app.packageName);

		// com.google.* is accepted before reject=com.* is reached, while com.example.atlas only
		// matches reject=com.*, so one place app is left.
		assertEquals("com.google.android.apps.maps", listed.get(0));
		assertEquals(1, places);
		List<String> routes = listed.subList(places, listed.size());
		// No rule matches jp.co.sjnk.psr, so it stays; both com.navitime.local names match
		// *navi*local*, and com.sygic.aura is removed by the shared rule.
		assertTrue(routes.contains("jp.co.sjnk.psr"));
		assertFalse(routes.contains("com.waze"));
		assertFalse(routes.contains("com.sygic.aura"));
		assertFalse(routes.contains("com.navitime.local.carnavitime"));
		assertFalse(routes.contains("com.navitime.local.navitimedrive"));
	}

	@Test
	public void javaScriptDecodersRunFirstInOrderCfgThenNameOrder() throws Exception {
		for (String name : new String[] { "b.html", "a.html", "c.html" })
			write("decoder/" + name, "<script>function decode(text) {}</script>");
		// order.cfg names c.html first; the pages it leaves out follow in name order, a.html then
		// b.html.
		write("decoder/order.cfg", "c.html\n");
		IntentActivity activity = AppHarness.start(AppHarness.shareIntent(PLACE)).get();
		idle();

		WebView webView = webView();
		ShadowWebView page = shadowOf(webView);
		assertTrue(page.getLastLoadedUrl().endsWith("/map2geo/decoder/c.html"));
		// validate(false) rejects the page, and after the looper runs, the next page in order is
		// loaded.
		script(page).validate(false);
		idle();
		assertTrue(page.getLastLoadedUrl().endsWith("/map2geo/decoder/a.html"));

		// The finished page is asked whether it defines a decode function, through a javascript:
		// URL.
		page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
		assertEquals("javascript:locationDecoder.validate(typeof decode==\"function\");", page.getLastLoadedUrl());
		script(page).validate(true);
		idle();
		// Once validated, decode is called with the shared text; its newline is escaped as \n
		// inside the quoted string.
		assertEquals("javascript:decode('Tokyo Station\\n35.681236,139.767125');", page.getLastLoadedUrl());
		// The result goes back through the interface, and the chooser shows its label; the 17
		// becomes z=17 in the geo: URI.
		script(page).setResult(0, "35.6586,139.7454", 17, "Tokyo Tower", null);

		AlertDialog chooser = AppHarness.waitForChooser(activity);
		assertEquals("Tokyo Tower", ((TextView) chooser.findViewById(R.id.label)).getText().toString());
		AppHarness.pick(chooser, 0);
		assertEquals("geo:35.6586,139.7454?q=35.6586,139.7454(Tokyo%20Tower)&z=17",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void javaScriptWaypointWithoutCoordinatesFails() throws Exception {
		write("decoder/a.html", "<script>function decode(text) {}</script>");
		IntentActivity activity = AppHarness.start(AppHarness.shareIntent(PLACE)).get();
		idle();
		ShadowWebView page = shadowOf(webView());
		page.getWebViewClient().onPageFinished(webView(), page.getLastLoadedUrl());
		script(page).validate(true);
		idle();
		// The waypoint's first two fields are not numbers, so no coordinates can be read, and the
		// decode fails.
		script(page).setResult(0, new String[] { "north,east,Nowhere" }, "Nowhere", null);
		idle();
		assertEquals(activity.getString(R.string.locationNotAcquire), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	/** A disk error while a user file is read or written ends the call with false. */
	@Test
	public void userFileReadAndWriteErrorsGiveFalse() {
		CFIniFile ini = new CFIniFile((File) null);
		assertFalse(ini.read(new BufferedReader(failingAfter("x=1\n"))));
		// The line read before the error is kept, even though read gives false.
		assertEquals("1", ini.getString("x"));
		assertFalse(new CFTextFileReader((File) null) {
			@Override
			public boolean onReadLine(String line) {
				return true;
			}
		}.read(new BufferedReader(failingAfter("c.html\n"))));

		// A writer that fails on every write makes the INI write give false.
		assertFalse(ini.write(new BufferedWriter(new Writer() {
			@Override
			public void write(char[] buffer, int offset, int length) throws IOException {
				throw new IOException("disk full");
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		})));
	}

	/** Gives the text, fails once, then reports the end. */
	private static Reader failingAfter(String text) {
		return new Reader() {
			private int mReads = 0;

			@Override
			public int read(char[] buffer, int offset, int length) throws IOException {
				// The first call returns the whole text, the second throws, and each later call
				// returns -1 for end of stream.
				if (mReads++ == 1)
					throw new IOException("disk error");
				if (mReads > 1)
					return -1;
				text.getChars(0, text.length(), buffer, offset);
				return text.length();
			}

			@Override
			public void close() {
			}
		};
	}

	private static void write(String path, String text) throws IOException {
		// The path is relative to the map2geo folder on external storage; parent folders are made
		// so that decoder/ paths work.
		File file = new File(new File(Environment.getExternalStorageDirectory(), "map2geo"), path);
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
	}

	/** The decoders' page: Robolectric's WebView stands in and runs no script, so the test is the script. */
	private static WebView webView() throws Exception {
		// mWv is a static field, so it is read with a null target.
		Field field = LocationDecoder_JavaScript.class.getDeclaredField("mWv");
		field.setAccessible(true);
		return (WebView) field.get(null);
	}

	private static LocationDecoder_JavaScript.JsInterface script(ShadowWebView page) {
		// The object registered under the name locationDecoder, through which the test gives
		// validate and setResult answers.
		return (LocationDecoder_JavaScript.JsInterface) page.getJavascriptInterface("locationDecoder");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
