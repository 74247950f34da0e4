/*
 * Activity that acts as a custom app chooser for an Intent. It lists every activity in installed
 * packages that resolves the target, shows them in a bottom drawer and remembers the picked app
 * per tag in the preference file "<tag>_intentchooser". Callers configure a Builder and call
 * start, which packs the target and options into extras. onCreate reads them in setupParams,
 * collects receivers with queryReceiverList, then runs setup. setup either launches an app
 * straight away and finishes, or shows the remembered app as a header above the others. The static
 * clear and has helpers read and write the same preference file, and a null tag shares the file of
 * "".
 */
package catfish.android.map2geo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import catfish.android.lib.CFBottomDrawerLayout.CFBottomDrawerLayout;
import catfish.android.map2geo.R;

import java.util.ArrayList;
import java.util.List;

public class IntentChooser extends Activity{

	/**
	 * Largest drawer width in dp; wider screens get equal side margins.
	 */
	private final int MAXWIDTH = 480;

	/**
	 * Same value as PackageManager.MATCH_ALL, passed as the flags of queryIntentActivities.
	 */
	private static final int MATCH_ALL = 0x00020000;

	private Intent mTargetIntent;
	private SharedPreferences mPref;
	/**
	 * Stored default package and activity; set to "" rather than null by setupParams when nothing
	 * is stored.
	 */
	private String mDefaultPackage;
	private String mDefaultActivity;
	/**
	 * When true and the stored app is among the targets, setup launches it without showing the
	 * list.
	 */
	private boolean mUseDefault;
	private String mTitle;
	/**
	 * Filled by queryReceiverList with one entry per resolved activity.
	 */
	private ArrayList<AppInfo> mAppList = new ArrayList<IntentChooser.AppInfo>();
	private boolean mShowButtons = false;
	private boolean mAutoStartSingleTarget = false;

	/**
	 * A null or empty className means startIntent targets the package alone.
	 */
	public static class AppInfo{
		public String packageName;
		public String className;
		public String title;
		public Drawable icon;

		public AppInfo(String packageName_, String className_, String title_, Drawable icon_){
			packageName = packageName_;
			className = className_;
			title = title_;
			icon = icon_;
		}
	}
	
	/**
	 * Both flags default to false here, and start always sends them. The activity's fallback of
	 * true applies only when the extras are absent.
	 */
	public static class Builder {
		
		private boolean showButtons = false;
		private boolean autoStartSingleTarget = false;
		private Intent intent;
		private String tag;
		private String title;
		
		public Builder(Intent intent) {
			this.intent = intent;
		}

		public void start(Context context) {
			IntentChooser.start(context, this);
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}
		
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}
		
		public Builder showButtons(boolean showButtons) {
			this.showButtons = showButtons;
			return this;
		}
		
		public Builder autoStartSingleTarget(boolean autoStartSingleTarget) {
			this.autoStartSingleTarget = autoStartSingleTarget;
			return this;
		}
		
	}
	
	/**
	 * Does nothing if any argument is null. The application context is not an Activity, so
	 * FLAG_ACTIVITY_NEW_TASK is needed to start from it. The chooser is addressed by explicit
	 * class name in this app's own package.
	 */
	public static void start(Context context, Builder builder){
		if(builder == null || builder.intent == null || context == null) {
			return;
		}

		context = context.getApplicationContext();

		Intent intent = new Intent();
		intent.setClassName(context.getApplicationInfo().packageName, IntentChooser.class.getName());
		intent.putExtra("intent", builder.intent);
		intent.putExtra("tag", builder.tag);
		intent.putExtra("title", builder.title);
		intent.putExtra("showButtons", builder.showButtons);
		intent.putExtra("autoStartSingleTarget", builder.autoStartSingleTarget);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Counts resolving activities across installed packages without building AppInfo entries.
	 */
	public static int getTargetCount(Context context, Intent intent){
		if(context == null || intent == null) {
			return 0;
		}

		return queryReceiverList(context, intent, null);
	}

	/**
	 * Turns off only automatic launch; the stored app still appears as the header next time.
	 */
	public static void clearUseDefault(Context context, String tag) {
		context
			.getSharedPreferences((tag != null ? tag : "") + "_intentchooser", Context.MODE_PRIVATE).edit()
			.putBoolean("useDefault", false)
			.commit();
	}
	
	/**
	 * Removes every key, so the next chooser has neither a header nor automatic launch.
	 */
	public static void clearDefault(Context context, String tag) {
		context
			.getSharedPreferences((tag != null ? tag : "") + "_intentchooser", Context.MODE_PRIVATE).edit()
			.clear()
			.commit();
	}
	
	/**
	 * True once any choice has been stored, whether or not that app still handles the intent.
	 */
	public static boolean hasDefault(Context context, String tag) {
		return context
				.getSharedPreferences((tag != null ? tag : "") + "_intentchooser", Context.MODE_PRIVATE)
				.getString("defaultPackage", null)
				!= null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.intentchooser);
		// A tap on the background outside the drawer dismisses the chooser.
		findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		CFBottomDrawerLayout drawer = (CFBottomDrawerLayout)findViewById(R.id.drawer);
		float density = getResources().getDisplayMetrics().density;
		// Example: a 1600 px screen at density 2 is 800 dp wide, so padding is (800-480)*2/2 = 320
		// px per side, leaving 960 px, which is 480 dp.
		int w = (int)(getWindowManager().getDefaultDisplay().getWidth() / density);
		int padding =  w > MAXWIDTH ? ((int)((w - MAXWIDTH) * density / 2)) : 0;
		if(padding != 0) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)drawer.getLayoutParams();
			params.setMargins(padding, 0, padding, 0);
			drawer.setLayoutParams(params);
		}
		drawer.setInitialPosition(CFBottomDrawerLayout.POSITION_MIDDLE);
		drawer.setOnPositionFixedListener(new CFBottomDrawerLayout.OnPositionFixedListener() {
			public void onPositionFixed(final int position) {
				// The drawer dragged closed dismisses the chooser.
				if(position == CFBottomDrawerLayout.POSITION_BOTTOM) {
					finish();
				}
			}
		});
		drawer.setMatchParent(false);
		drawer.setShrinkHeader(false);
		drawer.setEnableHeaderClickAction(false);

		// setup returns false when there is no usable intent or no target, or after it has already
		// launched an app. The chooser then closes without showing a list.
		if(!setup()){
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Calling this after super.finish makes the fade apply to closing as well.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		}
	}
	
	/**
	 * Used when no stored app is shown. It replaces the "different app" label with openwithapp,
	 * which carries the title when there is one. With no title the whole header content is hidden;
	 * otherwise only the drawer header is hidden.
	 */
	private void hideHeader() {
		boolean hasTitle = mTitle != null && mTitle.length() != 0;
		if(!hasTitle) {
			findViewById(R.id.headercontents).setVisibility(View.GONE);
		}else{
			((CFBottomDrawerLayout)findViewById(R.id.drawer))
					.setHeaderVisibility(false);
		}
		findViewById(R.id.differentapp).setVisibility(View.GONE);
		TextView openwithapp = (TextView)findViewById(R.id.openwithapp);
		openwithapp.setVisibility(View.VISIBLE);
		if(hasTitle) {
			openwithapp.setText(mTitle);
		}
		findViewById(android.R.id.content).requestLayout();
	}

	/**
	 * Used when every target is the stored app, so the labels above the empty list are hidden.
	 */
	private void hideBody() {
		findViewById(R.id.differentapp).setVisibility(View.GONE);
		findViewById(R.id.openwithapp).setVisibility(View.GONE);
		findViewById(android.R.id.content).requestLayout();
	}
	
	/**
	 * Header rows use the openwith string formatted with the app title, plus 16 px vertical
	 * padding. A tap launches the app, which also stores it as default, and closes the chooser; a
	 * long press opens the system app-details screen.
	 */
	private View infrateItem(final AppInfo info, boolean isHeader){
		View list_item = LayoutInflater.from(this).inflate(R.layout.intentchooser_listitem, null, false);
		ImageView image = (ImageView)list_item.findViewById(R.id.image);
		TextView title = (TextView)list_item.findViewById(R.id.text);
		String title_txt = isHeader ? getResources().getString(R.string.openwith, info.title) : info.title;
		image.setImageDrawable(info.icon);
		title.setText(title_txt);
		if(isHeader) {
			list_item.setPadding(0, 16, 0, 16);
		}
		list_item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startIntent(info);
				finish();
			}
		});

		list_item.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				openAppInfo(info.packageName);
				return true;
			}
		});
		return list_item;
	}
	
	private void addList(final AppInfo info){
		View list_item = infrateItem(info, false);
		((LinearLayout)findViewById(R.id.content)).addView(list_item);
	}

	private void setHeader(final AppInfo info){
		View list_item = infrateItem(info, true);
		((LinearLayout)findViewById(R.id.headercontents)).addView(list_item, 0);
	}

	/**
	 * Changes the shared mTargetIntent in place. It records the choice as default before
	 * launching, so the next chooser shows it as the header; useDefault is left unchanged.
	 */
	private void startIntent(AppInfo info) {
		if(info.className == null || info.className.length() == 0){
			mTargetIntent.setPackage(info.packageName);
		}else{
			mTargetIntent.setClassName(info.packageName, info.className);
		}

		setDefault(info.packageName, info.className);
		startActivity(mTargetIntent);
	}
	
	/**
	 * Used by the buttons, which act on the stored app rather than a list selection. "Always" also
	 * sets useDefault, so later starts skip the chooser.
	 */
	private void startDefaultIntent(boolean useDefault) {
		startIntent(new AppInfo(mDefaultPackage, mDefaultActivity, null, null));
		if(useDefault) {
			setUseDefault(true);
		}
	}
	
	private void openAppInfo(String packageName) {
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + packageName));
		startActivity(intent);
	}

	private void setDefault(String packageName, String activityName) {
		SharedPreferences.Editor edit = mPref.edit();
		edit.putString("defaultPackage", packageName);
		edit.putString("defaultActivity", activityName);
		edit.commit();
	}
	
	private void setUseDefault(boolean useDefault) {
		SharedPreferences.Editor edit = mPref.edit();
		edit.putBoolean("useDefault", useDefault);
		edit.commit();
	}

	/**
	 * Order matters: extras, then an empty list, then auto-start of a single target (which also
	 * stores it as default), and only then UI setup.
	 */
	private boolean setup() {
		if(!setupParams()) {
			return false;
		}

		if(mAppList.size() == 0){
			return false;
		}

		if(mAutoStartSingleTarget && mAppList.size() == 1) {
			startIntent(mAppList.get(0));
			return false;
		}
		
		TextView button_once = (TextView)findViewById(R.id.button_once);
		button_once.setVisibility(mShowButtons ? View.VISIBLE: View.GONE);
        button_once.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startDefaultIntent(false);
				finish();
			}
		});
        TextView button_always = (TextView)findViewById(R.id.button_always);
        button_always.setVisibility(mShowButtons ? View.VISIBLE: View.GONE);
        button_always.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startDefaultIntent(true);
				finish();
			}
		});

        TextView headertitle = (TextView)findViewById(R.id.headertitle);
        if(mTitle != null && mTitle.length() != 0) {
        	headertitle.setText(mTitle);
        	headertitle.setVisibility(View.VISIBLE);
        }else{
        	headertitle.setVisibility(View.GONE);
        }
		boolean headerIsSet = false;
		boolean bodyIsSet = false;
		for(AppInfo info : mAppList){
			// Both stored values are "" when unset, never null, so with nothing stored no entry
			// matches and every target goes to the body. A match needs both package and class to
			// be equal.
			if(mDefaultPackage.equals(info.packageName) && mDefaultActivity.equals(info.className)) {
				// Returning here skips the rest of the list, and onCreate finishes the chooser.
				if(mUseDefault){
					startIntent(info);
					return false;
				}
				setHeader(info);
				headerIsSet = true;
			}else{
				addList(info);
				bodyIsSet = true;
			}
		}

		// No stored app is among the targets, so the header section is collapsed.
		if(!headerIsSet) {
			hideHeader();
		}
		if(!bodyIsSet) {
			hideBody();
		}

		return true;
	}

	private boolean setupParams(){
		Intent intent = getIntent();
		if(intent == null){
			return false;
		}

		Parcelable param = intent.getParcelableExtra("intent");
		// A missing extra or one that is not an Intent aborts setup.
		if(param == null || !(param instanceof Intent)){
			return false;
		}

		mTargetIntent = (Intent)param;
		String tag = intent.getStringExtra("tag");
		if(tag == null) {
			tag = "";
		}
        	
        mTitle = intent.getStringExtra("title");
        // Both options default to true when their extras are absent.
        mShowButtons = intent.getBooleanExtra("showButtons", true);
        mAutoStartSingleTarget = intent.getBooleanExtra("autoStartSingleTarget", true);
		
        mPref = getSharedPreferences(tag + "_intentchooser", Context.MODE_PRIVATE);
        mDefaultPackage = mPref.getString("defaultPackage", "");
        mDefaultActivity = mPref.getString("defaultActivity", "");
        mUseDefault = mPref.getBoolean("useDefault", false); 

		// With nothing stored the header is hidden early. setup will also call hideHeader because
		// no entry matches.
		if(mDefaultPackage.length() == 0) {
			hideHeader();
		}

		queryReceiverList(getApplicationContext(), mTargetIntent, mAppList);

		return true;
	}

	/**
	 * For each installed application it copies the target, restricts the copy to that package and
	 * queries the matching activities. It returns the total number of matches and, when infos is
	 * non-null, appends one AppInfo per match. A null target gives 0.
	 */
	private static int queryReceiverList(Context context, Intent target, ArrayList<AppInfo> infos) {
		int count = 0;
		if(target == null){
			return count;
		}
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> applist = pm.getInstalledApplications(0);
		for(ApplicationInfo appinfo : applist){
			// The copy leaves the caller's target without a package set.
			Intent intent = new Intent(target);
			intent.setPackage(appinfo.packageName);
			List<ResolveInfo> reslist = pm.queryIntentActivities(intent, MATCH_ALL);
			count += reslist.size();
			if(infos != null) {
				for(ResolveInfo info : reslist){
					String title = info.loadLabel(pm).toString();
					Drawable icon = info.loadIcon(pm);
					infos.add(new AppInfo(info.activityInfo.packageName, info.activityInfo.name, title, icon));
				}
			}
		}
		return count;
	}
}
