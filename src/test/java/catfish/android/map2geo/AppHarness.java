package catfish.android.map2geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests and the start command: map and navigation apps "installed" in
 * the shadow package manager, IntentActivity started as Android starts it, and its dialogs driven
 * as a user would.
 */
public class AppHarness {

	/** Installs an app whose activity views the given URI schemes (none: reached by its class only). */
	public static void installApp(String packageName, String className, String label, String... schemes) {
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = packageName;
		app.nonLocalizedLabel = label;
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = packageName;
		activity.name = className != null ? className : packageName + ".MainActivity";
		activity.nonLocalizedLabel = label;
		activity.applicationInfo = app;
		activity.exported = true;
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = app;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(activity);

		ComponentName component = new ComponentName(packageName, activity.name);
		if (schemes.length > 0) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			for (String scheme : schemes)
				filter.addDataScheme(scheme);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
		}
	}

	/**
	 * A map app for places, and the navigation apps of IntentReceiverList.sTmpRoute. Robolectric
	 * matches even an explicit intent against the filters, so the apps that the app reaches by
	 * class alone take the empty scheme of its empty URI.
	 */
	public static void installMapApps() {
		installApp("com.google.android.apps.maps", null, "Maps", "geo", "google.navigation", "http", "https");
		installApp("jp.co.yahoo.android.apps.navi", null, "Yahoo! Car Navi", "yjcarnavi");
		installApp("jp.co.toyota_ms.TcSpNavi", "jp.co.toyota_ms.TcSpNavi.activity.LoginSplashActivity", "TCsmart", "");
		installApp("jp.co.sjnk.psr", "jp.co.sjnk.psr.NTMainNavitime", "PSR Navi", "", "sjnk.psr");
		installApp("com.navitime.local.carnavitime", null, "Car Navitime", "carnavitime");
		installApp("com.navitime.local.navitimedrive", null, "Drive Supporter", "drivesupporter");
		installApp("org.rajman.neshan.traffic.tehran.navigator", null, "Neshan", "google.navigation");
		installApp("com.sygic.aura", null, "Sygic", "com.sygic.aura");
		installApp("com.waze", null, "Waze", "waze");
	}

	public static Intent shareIntent(String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	public static Intent viewIntent(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	/** Starts IntentActivity with the intent, as Android does. */
	public static ActivityController<IntentActivity> start(Intent intent) {
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), IntentActivity.class));
		return Robolectric.buildActivity(IntentActivity.class, intent).setup();
	}

	/** Runs the main looper, and lets background fetches end, until the condition holds. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Decodes the text through DecoderExecutor as IntentActivity does, and returns the place of the decoder that succeeded. */
	public static LocationDecoder.GeoInfo decode(String text) {
		LocationDecoder[] decoder = new LocationDecoder[1];
		int[] result = {Integer.MIN_VALUE};
		DecoderExecutor executor = new DecoderExecutor(RuntimeEnvironment.getApplication());
		executor.setCallback((d, r) -> {
			decoder[0] = d;
			result[0] = r;
		});
		assertTrue(executor.decode(text.split(IntentActivity.LF)));
		assertTrue(idleUntil(() -> result[0] != Integer.MIN_VALUE, 20000));
		assertEquals(LocationDecoder.SUCCEEDED, result[0]);
		return decoder[0].getGeoInfo();
	}

	/** The app chooser once the decoding has ended, or null when the activity finished without one. */
	public static AlertDialog waitForChooser(Activity activity) {
		idleUntil(() -> activity.isFinishing() || chooser() != null, 20000);
		return chooser();
	}

	private static AlertDialog chooser() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
				&& !findAll(dialog.getWindow().getDecorView(), GridView.class).isEmpty())
			return (AlertDialog) dialog;
		return null;
	}

	/** The grids of the chooser: the apps for the shared place or route, then the second grid. */
	public static List<GridView> grids(AlertDialog chooser) {
		return findAll(chooser.getWindow().getDecorView(), GridView.class);
	}

	/** Every app listed, in the order shown: first grid, then second grid. */
	public static List<IntentReceiverList.AppInfo> listedApps(AlertDialog chooser) {
		List<IntentReceiverList.AppInfo> apps = new ArrayList<>();
		for (GridView grid : grids(chooser)) {
			if (grid.getParent() == null)
				continue;
			ListAdapter adapter = grid.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++)
				apps.add((IntentReceiverList.AppInfo) adapter.getItem(i));
		}
		return apps;
	}

	/** Taps the app at the index of listedApps. */
	public static void pick(AlertDialog chooser, int index) {
		for (GridView grid : grids(chooser)) {
			if (grid.getParent() == null)
				continue;
			int count = grid.getAdapter().getCount();
			if (index < count) {
				View item = grid.getAdapter().getView(index, null, grid);
				grid.performItemClick(item, index, index);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			index -= count;
		}
		throw new IndexOutOfBoundsException("no app at that index");
	}

	/** The icon of the chooser's top header (the place or route shared). */
	public static View headerIcon(AlertDialog chooser) {
		ViewGroup frame = chooser.getWindow().getDecorView().findViewById(R.id.frame);
		return frame.getChildAt(frame.getChildCount() - 1).findViewById(R.id.icon);
	}

	public static <T extends View> List<T> findAll(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++)
				found.addAll(findAll(group.getChildAt(i), type));
		}
		return found;
	}

	/**
	 * Mru keeps its instances in a static, each bound to the files dir of the test that made it,
	 * so picks would leak into later tests of the same JVM; a new process starts without them.
	 */
	public static void forgetRecentApps() {
		try {
			java.lang.reflect.Field instances = Mru.class.getDeclaredField("sInstances");
			instances.setAccessible(true);
			((android.util.SparseArray<?>) instances.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
