/*
 * Decodes a location from shared text or a view URI, then either hands the coordinates back to the
 * caller or lets the user pick an app to open the place in. onCreate starts decoding through
 * processIntent, and one result callback dismisses the progress dialog and passes the GeoInfo to
 * sendGeoIntent or reports failure and finishes. sendGeoIntent builds app templates from an
 * optional external ini followed by the bundled asset ini and shows IntentReceiverList's selector;
 * a tap launches the chosen app, optionally after a pre-launch intent and delay, and a long press
 * starts shortcut creation through a title dialog. Both paths may first fill empty route waypoints
 * with the device's current location, which can need a permission round trip whose arguments wait
 * in mRequestPermissionArg.
 */
package catfish.android.map2geo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import catfish.android.lib.CFIniFile.CFIniFile;
import catfish.android.map2geo.utils.ClipboardUtils;
import catfish.android.map2geo.utils.HttpUtils;
import catfish.android.map2geo.utils.IntentChooser;
import catfish.android.map2geo.utils.StrUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IntentActivity extends Activity implements IntentReceiverList.OnSelectListener {
	private static final String TAG = "IntentActivity";

	/**
	 * Platform line separator; processIntent splits shared text on it so the decoder gets one
	 * entry per line.
	 */
	public static final String LF = System.getProperty("line.separator");

	/**
	 * Optional string extra of the incoming intent; REVERSEGEOCODING returns the coordinates as
	 * the activity result instead of showing the app list, and URLINJECTION is passed to
	 * IntentReceiverList and, on decode failure, opens the first URL of the shared text.
	 */
	private static final String REQUEST_KEY = "request";
	private static final String REQUEST_REVERSEGEOCODING = "REVERSEGEOCODING";
	private static final String REQUEST_URLINJECTION = "URLINJECTION";

	private DecoderExecutor mDecoder;
	private LocationDecoder.OnResultCallback mOnResultCallback;
	private boolean mReverseGeoCoding = false;
	private boolean mUrlInjection = false;
	/**
	 * Raw shared text, kept only so openSourceUrl can extract a URL from it after a failed decode.
	 */
	private String mSourceText = null;
	/**
	 * Read by setRequestResult(0), so it must hold the decoded location before a success result is
	 * set; sendGeoIntent assigns it.
	 */
	private LocationDecoder.GeoInfo mGeoInfo = null;
	private ProgressDialog mProgress = null;
	private CFIniFile mIniFile = new CFIniFile("intents.ini");
	/**
	 * Stays null unless setupExternalIni finds a readable external file; its sections are listed
	 * before the bundled ones.
	 */
	private CFIniFile mIniFileExt = null;
	private HomeButtonReceiver mHomeButtonReceiver = null;
	/**
	 * True only when the input came as ACTION_VIEW; HomeButtonReceiver then closes the activity
	 * when system dialogs are dismissed.
	 */
	private boolean mDirectActivate = false;

	/**
	 * Request codes let onRequestPermissionsResult tell which flow asked for permission.
	 */
	private static final int REQUEST_CODE_PERMISSION_LOCATION = 1;
	private static final int REQUEST_CODE_PERMISSION_STORAGE = 2;

	/**
	 * Milliseconds before the progress dialog's cancel button appears (5000 ms, so five seconds).
	 */
	private static final long PROGRESSCANCELABLETIME = 5000;

	/**
	 * Arguments of a location request waiting on the permission dialog; onRequestPermissionsResult
	 * consumes and clears them.
	 */
	RequestPermissionArg mRequestPermissionArg = null;

	/**
	 * The current time in milliseconds is appended, so each pinned shortcut gets a fresh ID.
	 */
	private static final String SHORTCUT_ID_PREFIX = "MAP2GEO_SC_";
	/**
	 * Shortcut state held from the long press until the title dialog closes; a null app means the
	 * shortcut targets this app itself.
	 */
	private IntentReceiverList.AppInfo mShortcutAppInfo = null;
	private LocationDecoder.GeoInfo mShortcutGeoInfo = null;
	private String mShortcutTitle = null;

	/**
	 * Receives true only after every empty waypoint has been filled with the current location,
	 * false after denial, no provider or timeout.
	 */
	private interface CurrentLocationCallback
	{
		public void onCurrentLocationAcquired(boolean accuired);
	}

	/**
	 * Bundles the arguments of startAcquireCurrentLocation so they can be replayed once the
	 * location permission is granted.
	 */
	private class RequestPermissionArg
	{
		public RequestPermissionArg(LocationDecoder.GeoInfo _geo, int _type, CurrentLocationCallback _callback)
		{
			geo=_geo;
			type=_type;
			callback = _callback;
		}

		public LocationDecoder.GeoInfo geo;
		public int type;
		public CurrentLocationCallback callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Zero animations make the activity appear without a transition; finish does the same on
		// exit.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			overridePendingTransition(0,0);
		}

		// The callback must exist before processIntent runs, because both decode paths report
		// through it.
		mOnResultCallback = createResultCallback();
		mDecoder = new DecoderExecutor(this);
		mDecoder.setCallback(mOnResultCallback);

		HttpUtils.initialize();

		// Listens for the close-system-dialogs broadcast, which arrives for example when the home
		// button is pressed.
		mHomeButtonReceiver = new HomeButtonReceiver();
		{
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			registerReceiver(mHomeButtonReceiver, iFilter);
		}

		mGeoInfo = null;
		boolean requestSuccess = processIntent();
		// Unrecognised or empty input fails before any dialog is shown: toast, result code 1,
		// close.
		if (!requestSuccess) {
			showFailure();

			setRequestResult(1);

			finish();
			return;
		}

		showProgress();

		// May trigger a storage permission request; if granted, onRequestPermissionsResult calls
		// it again.
		setupExternalIni();

		mIniFile.readFromAsset(this);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver once and nulls the field so a second destroy pass does nothing.
		if(mHomeButtonReceiver != null) {
			unregisterReceiver(mHomeButtonReceiver);
			mHomeButtonReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();

		// Applied after super.finish so the exit transition is suppressed too.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Shows a non-cancelable progress dialog whose cancel button stays hidden for the first
	 * PROGRESSCANCELABLETIME ms, then appears only if decoding is still running.
	 */
	private void showProgress() {
		Resources res = getResources();

		mProgress = new ProgressDialog(this);
		mProgress.setMessage(res.getString(R.string.acqiringLocation));
		mProgress.setCancelable(false);
		mProgress.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					// Goes through the shared callback, whose mDone flag then discards the real
					// decoder result if it arrives later.
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling ends like a failed decode.
						LocationDecoderUtils.postCallback(mOnResultCallback, null, LocationDecoder.FAILED);
					}
				}
		);
		mProgress.show();

		View buttonPanel = mProgress.getButton(DialogInterface.BUTTON_NEGATIVE);
		// Before Lollipop the button's grandparent, the whole button panel, is hidden instead of
		// the button alone.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			ViewParent p = buttonPanel.getParent().getParent();
			buttonPanel = (View) p;
		}
		final View buttonPanel_ = buttonPanel;
		buttonPanel_.setVisibility(View.GONE);

		new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mProgress.isShowing()) {
						buttonPanel_.setVisibility(View.VISIBLE);
					}
				}
			},PROGRESSCANCELABLETIME);
	}

	/**
	 * Loads <external storage>/map2geo/intents.ini into mIniFileExt; returns true only when the
	 * file exists, is a regular file and is readable, and false if permission first has to be
	 * requested.
	 */
	private boolean setupExternalIni() {
		if(!checkPermission(REQUEST_CODE_PERMISSION_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE)) {
			return false;
		}

		File extDir = Environment.getExternalStorageDirectory();
		if (extDir == null || !extDir.isDirectory()) {
			return false;
		}

		final String IntentDatabaseFolderName = "map2geo";
		File intentDatabaseDir = new File(extDir, IntentDatabaseFolderName);
		if (!intentDatabaseDir.exists()) {
			return false;
		}
		if (!intentDatabaseDir.isDirectory() || !intentDatabaseDir.canRead()) {
			return false;
		}

		final String datafile = "intents.ini";
		File f = new File(intentDatabaseDir, datafile);
		if(!f.exists() || !f.isFile() || !f.canRead()) {
			return false;
		}

		mIniFileExt = new CFIniFile(f);
		mIniFileExt.read();

		return true;
	}

	private void showFailure() {
		Toast.makeText(this, R.string.locationNotAcquire, Toast.LENGTH_SHORT).show();
	}

	/**
	 * In this class 0 means success: only then are lat, lng, zoom and label from mGeoInfo
	 * attached; any other value is set as the bare result code.
	 */
	private void setRequestResult(int result) {
		if(result != 0) {
			setResult(result);
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("lat", mGeoInfo.latlng.latitude);
		intent.putExtra("lng", mGeoInfo.latlng.longitude);
		intent.putExtra("zoom", mGeoInfo.getZoom());
		intent.putExtra("label", mGeoInfo.label);
		setResult(result, intent);
	}

	/**
	 * Below Android M permissions are granted at install, so this returns true at once. On the
	 * first missing permission it requests the whole list and returns false; the answer arrives in
	 * onRequestPermissionsResult with the same request code.
	 */
	private boolean checkPermission(int request_code, String... permissions) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		if (permissions == null) {
			return true;
		}

		for(String permission: permissions) {
			int permissionCheck = checkSelfPermission(permission);
			if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(permissions, request_code);
				return false;
			}
		}
		return true;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Result counts as granted only if every entry in grantResults is PERMISSION_GRANTED.
		if(permissions == null || grantResults == null) {
			return;
		}
		if(permissions.length < grantResults.length) {
			return;
		}
		boolean result = true;
		for(int i=0,size=permissions.length; i<size; i++) {
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				result = false;
			}
		}
		switch(requestCode) {
		case REQUEST_CODE_PERMISSION_LOCATION:
			// On grant the stashed request is replayed; otherwise the callback still gets false so
			// a waiting caller can close.
			if(result && mRequestPermissionArg != null) {
				startAcquireCurrentLocation(mRequestPermissionArg.geo, mRequestPermissionArg.type, mRequestPermissionArg.callback);
			} else {
				Toast.makeText(this,R.string.currentLocationNotAcquire,Toast.LENGTH_SHORT).show();
				if(mRequestPermissionArg != null && mRequestPermissionArg.callback != null) {
					mRequestPermissionArg.callback.onCurrentLocationAcquired(false);
				}
			}
			// Cleared in both branches so a later result cannot replay a stale request.
			mRequestPermissionArg = null;
			break;
		case REQUEST_CODE_PERMISSION_STORAGE:
			if(result) {
				setupExternalIni();
			}
			break;
		}
	}

	/**
	 * ACTION_SEND carries the generated URL as plain text, other actions carry it as the data URI,
	 * and an empty URL leaves only the extras set by GeoUriCreator. A template class name pins the
	 * exact component; otherwise the intent is only limited to the package.
	 */
	private Intent createGeoIntent(IntentReceiverList.AppInfo app, LocationDecoder.GeoInfo geo, String title) {
		String url = GeoUriCreator.create(app, geo);
		String action = app.template.getAction();

		Intent intent = new Intent(action);

		GeoUriCreator.setExtras(app, geo, intent);
		if(!StrUtils.isEmpty(url)) {
			if(Intent.ACTION_SEND.equals(action)) {
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, url);
			} else {
				intent.setData(Uri.parse(url));
			}
		}

		final String className = app.template.className;
		if(!StrUtils.isEmpty(className)) {
			intent.setClassName(app.packageName, className);
		} else {
			intent.setPackage(app.packageName);
		}

		return intent;
	}

	/**
	 * Returns null when the template has no pre-launch package, which makes activateActivity start
	 * the target directly; otherwise preData is attached the same way as in createGeoIntent.
	 */
	private Intent createPreexecuteIntent(IntentReceiverList.AppInfo app) {
		final String packageName = app.template.prePackageName;
		if (StrUtils.isEmpty(packageName)) {
			return null;
		}

		final String preData = app.template.preData;
		final String action = app.template.getPreAction();

		Intent intent = new Intent(action);
		if(!StrUtils.isEmpty(preData)) {
			if(Intent.ACTION_SEND.equals(action)) {
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, preData);
			} else {
				intent.setData(Uri.parse(preData));
			}
		}

		final String className = app.template.preClassName;
		if(!StrUtils.isEmpty(className)) {
			intent.setClassName(packageName, className);
		} else {
			intent.setPackage(packageName);
		}

		return intent;
	}

	/**
	 * Builds a VIEW intent with a URI from GeoUriCreator.create_Map2Geo, used for shortcuts whose
	 * template sets shortcutviam2g; processIntent decodes ACTION_VIEW data with
	 * LocationDecoder_map2geo.
	 */
	private Intent createMap2GeoIntent(IntentReceiverList.AppInfo app, LocationDecoder.GeoInfo geo, String title) {
		String url = GeoUriCreator.create_Map2Geo(app, geo, title);

		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setData(Uri.parse(url));

		return intent;
	}

	private void sendGeoIntent(LocationDecoder.GeoInfo geo) {

		mGeoInfo = geo;

		// Reverse geocoding never shows the selector: it sets the result and closes.
		if (mReverseGeoCoding) {
			// A route, or a place without coordinates, has no single location to hand back.
			setRequestResult(geo.hasLatLng() ? 0 : 1);
			finish();
			return;
		}

		IntentReceiverList.TemplateInfo[] templateList;
		// Setup the template list.
		{
			ArrayList<IntentReceiverList.TemplateInfo> list = new ArrayList<IntentReceiverList.TemplateInfo>();

			// Pass 0 reads the external ini, pass 1 the bundled one, so external templates come
			// first and a missing external file is skipped.
			for (int n=0; n<2; n++)
			{
				CFIniFile iniFile=null;
				switch(n) {
					case 0:
						iniFile = mIniFileExt;
						break;
					case 1:
						iniFile = mIniFile;
						break;
				}
				if(iniFile == null) {
					continue;
				}
				final String sections[] = iniFile.getSectionList();
				// Every ini section becomes one template; predelay is read as a long and cast to
				// int milliseconds.
				for (final String section : sections) {
					iniFile.selectSection(section);
					list.add(new IntentReceiverList.TemplateInfo(
							iniFile.getString("data"),
							iniFile.getString("identifier"),
							iniFile.getString("action"),
							iniFile.getString("package"),
							iniFile.getString("class"),
							iniFile.getString("iconactivity"),
							iniFile.getString("label"),
							iniFile.getBoolean("shortcutviam2g",false),
							iniFile.getString("predata"),
							iniFile.getString("preaction"),
							iniFile.getString("prepackage"),
							iniFile.getString("preclass"),
							(int)iniFile.getLong("predelay")
					));
				}
			}

			templateList = list.toArray(new IntentReceiverList.TemplateInfo[list.size()]);
		}

		IntentReceiverList irl = new IntentReceiverList(this, mUrlInjection);
		irl.setOnSelectListener(this);
		irl.showSelectorDialog(templateList, geo);
	}

	@Override
	public void onSelect(IntentReceiverList.AppInfo app, LocationDecoder.GeoInfo geo) {
		// A null app means the selector closed without a choice.
		if (app == null) {
			finish();
			return;
		}

		// The pre-launch intent and delay are taken once and reused if the location callback
		// launches later.
		final Intent pre = createPreexecuteIntent(app);
		final Intent intent = createGeoIntent(app, geo, null);
		final int delay = app.template.preDelay;
		// setCurrentLocation returns false when no current location is needed, and the app is then
		// launched at once. Otherwise the callback launches it only on success, with the intent
		// built again from the filled waypoints, and finishes either way.
		if(!setCurrentLocation(app, geo,
				new CurrentLocationCallback() {
					@Override
					public void onCurrentLocationAcquired(boolean accuired) {
						if(accuired) {
							activateActivity(createGeoIntent(app, geo, null), pre, delay);
						}
						finish();
					}
				})) {
			activateActivity(intent, pre, delay);
			finish();
		}
	}

	/**
	 * With a pre-launch intent, that app starts first and the target follows after preDelay ms on
	 * a main-thread Handler. The try only covers the immediate calls; a failure inside the delayed
	 * runnable happens later, outside it.
	 */
	private void activateActivity(final Intent intent, final Intent preIntent, int preDelay) {
		try {
			if(preIntent != null) {
				startActivity(preIntent);

				new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							startActivity(intent);
						}
					},preDelay);

			} else {
				startActivity(intent);
			}
		} catch(Throwable t) {
		}
	}

	@Override
	public void onLongClick(IntentReceiverList.AppInfo app, final LocationDecoder.GeoInfo geo) {
		startCreateShortcut(app, geo);
	}

	/**
	 * The stored title falls back to "" when the location has no label, so OK with an unchanged
	 * field still gives a non-null title.
	 */
	private void startCreateShortcut(IntentReceiverList.AppInfo app, final LocationDecoder.GeoInfo geo) {
		mShortcutAppInfo = app;
		mShortcutGeoInfo = geo;
		mShortcutTitle = geo.hasLabel() ? geo.label : "";

		editTitle(geo.label);
	}

	/**
	 * Uses the chosen app's icon, or this app's launcher icon (the navigation variant for routes)
	 * when the shortcut targets this app.
	 */
	private Drawable getShortcutIcon() {
		if(mShortcutAppInfo != null) {
			return mShortcutAppInfo.icon;
		} else {
			return getResources().getDrawable(mShortcutGeoInfo.isRoute() ? R.drawable.ic_launcher_navi : R.drawable.ic_launcher);
		}
	}

	/**
	 * Does nothing after doEditCancel has cleared the state. If waypoints need the current
	 * location, the shortcut is created only inside the callback and only on success.
	 */
	private void finishCreateShortcut() {
		if(mShortcutGeoInfo == null) {
			return;
		}
		CurrentLocationCallback callback = new CurrentLocationCallback() {
			@Override
			public void onCurrentLocationAcquired(boolean accuired) {
				if(accuired) {
					createShortcut(mShortcutAppInfo, mShortcutGeoInfo, mShortcutTitle);
				}
			}
		};
		if(!setCurrentLocation(mShortcutAppInfo, mShortcutGeoInfo, callback)) {
			createShortcut(mShortcutAppInfo, mShortcutGeoInfo, mShortcutTitle);
		}
	}

	/**
	 * With a null app, a template and AppInfo for this package are built; the intent then stays
	 * null unless shortcutViaM2g replaces it with the map2geo VIEW intent. Returns false only for
	 * a null location.
	 */
	private boolean createShortcut(IntentReceiverList.AppInfo app, LocationDecoder.GeoInfo geo, String title) {
		if(geo == null) {
			return false;
		}
		if (title == null) {
			title = "";
		}
		Intent intent = null;
		if (app != null) {
			intent = createGeoIntent(app, geo, title);
		} else {
			IntentReceiverList.TemplateInfo template = new IntentReceiverList.TemplateInfo(null,getPackageName(),null, true);
			app = new IntentReceiverList.AppInfo(template, getPackageName(),(String)this.getText(R.string.launcher_label),getShortcutIcon(), 0);
		}
		if (app.template.shortcutViaM2g) {
			intent = createMap2GeoIntent(app, geo, title);
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createShortcut_Oreo(intent, app.icon, title);
		} else {
			createShortcut_LtOreo(intent, app.icon, title);
		}
		return true;
	}

	/**
	 * Broadcasts the launcher's install-shortcut action; only a BitmapDrawable icon is sent as a
	 * bitmap, any other falls back to this app's launcher resource. The toast shows regardless of
	 * what the launcher does.
	 */
	private boolean createShortcut_LtOreo(Intent intent, Drawable ico, String title) {
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);

		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		if (ico != null && (ico instanceof BitmapDrawable)) {
			Bitmap b = ((BitmapDrawable)ico).getBitmap();
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, b);
		} else {
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		}

		sendBroadcast(shortcut);

		Toast.makeText(this, R.string.shortcutcreated, Toast.LENGTH_SHORT).show();

		return true;
	}

	/**
	 * Asks the launcher to pin the shortcut; ShortcutReceiver in this package gets
	 * ACTION_SHORTCUTADDED if pinning succeeds.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private boolean createShortcut_Oreo(Intent intent, Drawable ico, String title) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return false;
		}

		Icon icon = getShortcutIcon(ico);

		// An empty title becomes "lat,lng" of the shortcut location, e.g. 35.68 and 139.76 give
		// "35.68,139.76".
		if(StrUtils.isEmpty(title)) {
			title = Double.toString(mShortcutGeoInfo.getLat()) + "," + Double.toString(mShortcutGeoInfo.getLng());
		}

		ShortcutInfo shortcut = new ShortcutInfo.Builder(getApplicationContext(), SHORTCUT_ID_PREFIX + Long.toString(System.currentTimeMillis()))
				.setShortLabel(title)
				.setLongLabel(title)
				.setIcon(icon)
				.setIntent(intent)
				.build();

		ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

		Intent pinnedShortcutCallbackIntent = new Intent(ShortcutReceiver.ACTION_SHORTCUTADDED);
		pinnedShortcutCallbackIntent.setPackage(getPackageName());
		PendingIntent successCallback = PendingIntent.getBroadcast(this, 0,
				pinnedShortcutCallbackIntent, 0);

		shortcutManager.requestPinShortcut(shortcut,
				successCallback.getIntentSender());

		return true;
	}

	/**
	 * A null drawable falls back to the launcher resource; an adaptive drawable keeps its adaptive
	 * form after being flattened to a bitmap.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private Icon getShortcutIcon(Drawable ico) {
		Icon icon = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(ico == null) {
				icon = Icon.createWithResource(getApplicationContext(), R.drawable.ic_launcher);
			} else {
				Bitmap b = getBitmapFromDrawable(ico);
				if(ico instanceof AdaptiveIconDrawable) {
					icon = Icon.createWithAdaptiveBitmap(b);
				} else {
					icon = Icon.createWithBitmap(b);
				}
			}
		}
		return icon;
	}

	/**
	 * Bitmap drawables are returned as is; an adaptive icon is drawn as background plus foreground
	 * into an ARGB_8888 bitmap of the layers' intrinsic size. Any other type yields null.
	 */
	@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
	private Bitmap getBitmapFromDrawable(Drawable ico) {
		if(ico instanceof BitmapDrawable) {
			return ((BitmapDrawable)ico).getBitmap();
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return null;
		}
		if(ico instanceof AdaptiveIconDrawable) {
			AdaptiveIconDrawable drawable = (AdaptiveIconDrawable)ico;
			LayerDrawable layer = new LayerDrawable(new Drawable[] { drawable.getBackground(), drawable.getForeground() });
			Bitmap b = Bitmap.createBitmap(layer.getIntrinsicWidth(), layer.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);
			layer.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			layer.draw(canvas);
			return b;
		}
		return null;
	}

	/**
	 * Title dialog for a new shortcut: OK stores the text and continues, Cancel drops the
	 * shortcut, and tapping the header icon shows the target package.
	 */
	private void editTitle(final String initialTitle) {
		final EditText edit;
		final View editView;
		{
			editView = getLayoutInflater().inflate(R.layout.edittext, null, false);
			edit = (EditText) editView.findViewById(R.id.edittext);

			edit.setText(initialTitle);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		{
			final View header = getLayoutInflater().inflate(R.layout.header, null, false);
			final TextView label = (TextView) header.findViewById(R.id.text1);
			label.setText(R.string.edittitle);
			final View subtext = header.findViewById(R.id.text2);
			subtext.setVisibility(View.GONE);
			final ImageView icon = (ImageView) header.findViewById(R.id.icon);
			icon.setImageDrawable(getShortcutIcon());
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showShortcutAppPackage();
				}
			});
			builder.setView(editView);
			builder.setCustomTitle(header);
			builder.setCancelable(false);
		}
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						doEditCancel();
						dialog.dismiss();
					}
				}
		);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doEditFinish(edit.getText().toString());
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doEditCancel();
			}
		});
		// The revert listener is set on the button after show() rather than through the builder,
		// so tapping it resets the text without closing the dialog.
		builder.setNeutralButton(R.string.revert, null);

		AlertDialog dialog = builder.show();
		View revertButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		revertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				edit.setText(initialTitle);
			}
		});
	}

	/**
	 * Clearing mShortcutGeoInfo makes finishCreateShortcut return without creating anything.
	 */
	private void doEditCancel() {
		mShortcutAppInfo = null;
		mShortcutGeoInfo = null;
		mShortcutTitle = null;
		finishCreateShortcut();
	}

	private void doEditFinish(String s) {
		mShortcutTitle = s;
		finishCreateShortcut();
	}

	/**
	 * Shows the shortcut target's package name and label, with a button that copies the package
	 * name to the clipboard.
	 */
	private void showShortcutAppPackage() {
		final String packageName = (mShortcutAppInfo != null) ? mShortcutAppInfo.packageName : getPackageName();
		final String label = (mShortcutAppInfo != null) ? mShortcutAppInfo.title : getResources().getString(R.string.launcher_label);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(packageName);
		builder.setTitle(label);
		builder.setIcon(getShortcutIcon());
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNeutralButton(android.R.string.copy, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClipboardUtils.setText(packageName);
				String s = getString(R.string.copied,packageName);
				Toast.makeText(IntentActivity.this, s, Toast.LENGTH_SHORT).show();
			}
		});
		builder.show();
	}

	/**
	 * Returns true only when it has started acquiring the current location, and the callback
	 * reports later; false means the caller proceeds at once. For the packages that set type 1 the
	 * first waypoint is exempt from filling, and the packages that return early never get
	 * waypoints filled. Example: route [null, B] gives false for type 1 but starts acquisition for
	 * type 0.
	 */
	private boolean setCurrentLocation(IntentReceiverList.AppInfo app, final LocationDecoder.GeoInfo geo, CurrentLocationCallback callback) {
		if(app == null) {
			return false;
		}
		int type = 0;
		if(app.packageName.equals("com.google.android.apps.maps")
			|| app.packageName.equals("com.google.android.apps.gmm.qp")) {
			type = 1;
		} else if(app.packageName.equals("jp.co.yahoo.android.apps.navi")) {
			return false;
		} else if(app.packageName.equals("jp.co.sjnk.psr")
				|| app.packageName.equals("com.navitime.local.carnavitime")
				|| app.packageName.equals("com.navitime.local.navitimedrive")
				|| app.packageName.equals("com.navitime.local.audrive.gl")) {
			type = 1;
		} else if(app.packageName.equals("org.rajman.neshan.traffic.tehran.navigator")) {
			return false;
		}
		boolean hasUndefinedLatLng = false;
		if(geo.route == null) {
			return false;
		}
		int i = 0;
		for(LocationDecoder.WayPoint p: geo.route) {
			if(!(i==0 && type==1) && p.latlng==null) {
				hasUndefinedLatLng = true;
				break;
			}
			i++;
		}
		if(!hasUndefinedLatLng) {
			return false;
		}
		startAcquireCurrentLocation(geo, type, callback);
		return true;
	}

	/**
	 * Without location permission the arguments are stashed and replayed from
	 * onRequestPermissionsResult. Otherwise every enabled provider is registered (updates at most
	 * every 1000 ms or 1 m); the first fix wins, and a 30 s timeout reports failure.
	 */
	private void startAcquireCurrentLocation(final LocationDecoder.GeoInfo geo, final int type, final CurrentLocationCallback callback) {
		if(!checkPermission(REQUEST_CODE_PERMISSION_LOCATION,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION})) {
			mRequestPermissionArg = new RequestPermissionArg(geo, type, callback);
			return;
		}
		final Handler handler = new Handler();
		final LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		List<String> providers = null;
		if(locationManager != null) {
			providers = locationManager.getProviders(true);
		}
		if(providers == null || providers.size()==0) {
			// Posted rather than called directly, so the callback runs after setCurrentLocation
			// has returned true to its caller.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(IntentActivity.this,R.string.currentLocationNotAcquire,Toast.LENGTH_SHORT).show();
					callback.onCurrentLocationAcquired(false);
				}
			});
			return;
		}

		final ProgressDialog dlg = new ProgressDialog(this);
		dlg.setMessage(getString(R.string.acqiringCurrentLocation));
		dlg.setCancelable(false);
		dlg.show();

		final LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Removes the pending timeout, since it is the only message posted on this
				// handler, and unregisters the listener from all providers.
				handler.removeCallbacksAndMessages(null);
				locationManager.removeUpdates(this);
				dlg.dismiss();
				LocationDecoder.LatLng ll = new LocationDecoder.LatLng(location.getLatitude(),location.getLongitude());
				int i = 0;
				// Every empty waypoint (except the first when type is 1) gets the same fix,
				// mirroring the check in setCurrentLocation.
				for(LocationDecoder.WayPoint p: geo.route) {
					if(!(i==0 && type==1) && p.latlng==null) {
						p.latlng = ll;
					}
					i++;
				}
				callback.onCurrentLocationAcquired(true);
			}
			@Override
			public void onProviderDisabled(String provider) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
		final Runnable timeout = new Runnable() {
			@Override
			public void run() {
				locationManager.removeUpdates(listener);
				dlg.dismiss();
				Toast.makeText(IntentActivity.this,R.string.currentLocationNotAcquire,Toast.LENGTH_SHORT).show();
				callback.onCurrentLocationAcquired(false);
			}
		};

		final long minTime = 1000;
		final float minDistance = 1;

		for(String provider: providers) {
			locationManager.requestLocationUpdates(provider,minTime,minDistance,listener);
		}

		final long timeoutmsec = 30000;
		handler.postDelayed(timeout,timeoutmsec);
	}

	/**
	 * Shared text is split into lines and decoded by DecoderExecutor; a view URI is decoded by
	 * LocationDecoder_map2geo. Both report through mOnResultCallback. Returns false for other
	 * actions or a send without text.
	 */
	private boolean processIntent() {
		final Intent intent = getIntent();
		String request = intent.getStringExtra(REQUEST_KEY);
		mReverseGeoCoding = REQUEST_REVERSEGEOCODING.equals(request);
		mUrlInjection = REQUEST_URLINJECTION.equals(request);
		mSourceText = null;
		final String action = intent.getAction();

		if (Intent.ACTION_SEND.equals(action)) {
			Bundle extras = intent.getExtras();
			if (null != extras) {
				CharSequence text = extras.getCharSequence(Intent.EXTRA_TEXT);
				if (null != text) {
					mSourceText = text.toString();
					return mDecoder.decode(mSourceText.split(LF));
				}
			}
		} else if(Intent.ACTION_VIEW.equals(action)) {
			LocationDecoder d = new LocationDecoder_map2geo();
			mDirectActivate = true;
			return d.decode(new String[]{intent.getDataString()},mOnResultCallback);
		}

		return false;
	}

	private LocationDecoder.OnResultCallback createResultCallback() {
		return new LocationDecoder.OnResultCallback() {
			// Only the first result counts, so a cancel-button FAILED and the real decoder result
			// cannot both run.
			private boolean mDone = false;

			@Override
			public void onResult(LocationDecoder decoder, int result) {
				if (mDone) {
					return;
				}
				mDone = true;

				if (mProgress != null) {
					mProgress.dismiss();
				}

				// On failure: toast, result code 1, optionally open the source URL, then close.
				if (result == LocationDecoder.SUCCEEDED) {
					sendGeoIntent(decoder.getGeoInfo());
				} else {
					showFailure();
					setRequestResult(1);

					openSourceUrl();

					finish();
				}
			}
		};
	}

	/**
	 * Only in URL-injection mode: opens the first URL found in the shared text through a chooser
	 * that shows no buttons and does not auto-start a single target.
	 */
	private void openSourceUrl() {

		if (mUrlInjection) {
			String text = mSourceText;
			if (text != null) {
				String[] tokens = HttpUtils.extractUrl(text);
				if(tokens != null && tokens.length != 0 && tokens[0] != null) {
					Uri uri = Uri.parse(tokens[0]);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					new IntentChooser.Builder(intent).setTag("openlink").showButtons(false).autoStartSingleTarget(false).start(this);
				}
			}

		}
	}

	private class HomeButtonReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes only runs started from a view URI that are not reverse geocoding; other runs
			// ignore the broadcast.
			if(mDirectActivate && !mReverseGeoCoding) {
				finish();
				return;
			}
		}
	}
}
