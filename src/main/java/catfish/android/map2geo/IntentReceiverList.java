/*
 * Builds and shows a dialog of installed apps that can open a place or route. For each template it
 * sends a probe intent through PackageManager and collects the matching activities into two lists.
 * It drops duplicates and apps rejected by appfilter.ini, then orders each list by
 * most-recently-used records. The first list serves the GeoInfo as given; the second serves the
 * opposite kind: a route's last point, or a route from the current position to a place. A tap or
 * long tap reports the chosen AppInfo to the OnSelectListener, and a tap also records it in the
 * MRU store.
 */
package catfish.android.map2geo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import catfish.android.lib.CFIniFile.CFIniFile;
import catfish.android.lib.CFIniFile.CFIniFile.Entry;
import catfish.android.lib.CFWildcard.CFWildcard;
import catfish.android.map2geo.LocationDecoder.GeoInfo;
import catfish.android.map2geo.LocationDecoder.LatLng;
import catfish.android.map2geo.LocationDecoder.WayPoint;
import catfish.android.map2geo.utils.ClipboardUtils;
import catfish.android.map2geo.utils.IntentChooser;
import catfish.android.map2geo.utils.StrUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IntentReceiverList
{
	@SuppressWarnings("unused")
	private static final String TAG = "IntentReceiverList";
	/**
	 * Passed as the flags argument of every queryIntentActivities call in queryIntentReceivers.
	 */
	private static final int MATCH_ALL = 0x00020000;

	/**
	 * Callbacks for the dialog's outcome; selectedApp is null when the dialog is cancelled, the
	 * link opener is used or a header icon is long-tapped.
	 */
	public interface OnSelectListener
	{
		public void onSelect(AppInfo selectedApp, GeoInfo geoInfo);
		public void onLongClick(AppInfo selectedApp, GeoInfo geoInfo);
	};

	/**
	 * Used for every PackageManager query, layout inflation and dialog built here.
	 */
	private Context mContext;
	private OnSelectListener mListener = null;
	/**
	 * Apps for the GeoInfo as given; doSelect and doLongClick map type 0 to this list, and grid
	 * positions index straight into it, so it must not change while the dialog is up.
	 */
	private ArrayList<AppInfo> mAppList1 = new ArrayList<AppInfo>();
	/**
	 * Apps for the opposite kind of target (destination of a route, or a route to the place);
	 * every type other than 0 maps to this list.
	 */
	private ArrayList<AppInfo> mAppList2 = new ArrayList<AppInfo>();
	/**
	 * When false, the link opener row is never added, whatever the GeoInfo's url.
	 */
	private boolean mLinkOpenerEnabled = false;

	// =============================================================================================================
	// template, package, class, shortcutViaM2g
	// -------------------------------------------------------------------------------------------------------------
	TemplateInfo sTmpRoute[] =
	{
		new TemplateInfo("google.navigation:/"                         , "com.google.android.apps.maps"       , null                                                    , false),
		new TemplateInfo("google.navigation:/"                         , "com.google.android.apps.gmm.qp"     , null                                                    , false),
		new TemplateInfo("google.navigation:/"                         , "org.rajman.neshan.traffic.tehran.navigator"     , null                                                    , false),
		new TemplateInfo("yjcarnavi://navi/select?point="              , "jp.co.yahoo.android.apps.navi"      , null                                                    , false),
		new TemplateInfo(""                                            , "jp.co.toyota_ms.TcSpNavi"           , "jp.co.toyota_ms.TcSpNavi.activity.LoginSplashActivity" , true ),
		new TemplateInfo(""                                            , "jp.co.sjnk.psr"                     , "jp.co.sjnk.psr.NTMainNavitime"                         , false),
		new TemplateInfo("carnavitime://"                              , "com.navitime.local.carnavitime"     , null                                                    , false),
		new TemplateInfo("drivesupporter://"                           , null                                 , null                                                    , false),
		new TemplateInfo("com.sygic.aura://"                           , "com.sygic.aura"                     , null                                                    , false),  // Sygic
		new TemplateInfo("waze://"                                     , "com.waze"                           , null                                                    , false),
	};

	/**
	 * Which of the two stacked title headers is currently shown; the scroll listener only animates
	 * when the computed visibility differs from this, so each threshold crossing fades once rather
	 * than on every scroll pixel.
	 */
	private boolean mHeader1Visible = true;

	// =============================================================================================================
	private class LabelAndIcon
	{
		/**
		 * Null when the activity named by iconClassName was not found, and listupApps then falls
		 * back to the resolved activity's own label.
		 */
		public String label;
		public Drawable icon;
	};

	// -------------------------------------------------------------------------------------------------------------
	private class NonScrollableGridView extends GridView
	{
		/**
		 * Needed so a grid can sit inside the dialog's ScrollView and show every row instead of
		 * scrolling on its own.
		 */
		public NonScrollableGridView(Context context)
		{
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// The largest size a MeasureSpec can carry is shifted right by two because the spec
			// keeps its mode in the top two bits; AT_MOST with that size lets the grid report the
			// full height of all its rows.
			int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
			// Fixing the layout height to the measured height makes the parent lay the grid out at
			// full size, so the outer ScrollView does all the scrolling.
			this.getLayoutParams().height = getMeasuredHeight();
		}
	}

	// =============================================================================================================
	public interface OnScrollChangedListener
	{
		public void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt);
	};

	// -------------------------------------------------------------------------------------------------------------
	private class ObservableScrollView extends ScrollView
	{
		private OnScrollChangedListener mListener = null;

		public ObservableScrollView(Context context)
		{
			super(context);
		}

		public void setOnScrollChangeListener(OnScrollChangedListener listener)
		{
			mListener = listener;
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt)
		{
			// The superclass call comes first so the view's own scroll handling runs before the
			// listener reads positions.
			super.onScrollChanged(l, t, oldl, oldt);

			if (mListener != null)
				mListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	};

	// =============================================================================================================
	public static class AppInfo
	{
		/**
		 * The template that produced this entry; sortAppList and doSelect read its identifier as
		 * the MRU key.
		 */
		public TemplateInfo template;
		public String packageName;
		public String title;
		public Drawable icon;
		/**
		 * Zero when the package info lookup in listupApps throws.
		 */
		public int versionCode;

		public AppInfo(TemplateInfo template, String packageName, String title, Drawable icon, int versionCode)
		{
			this.template = template;
			this.packageName = packageName;
			this.title = title;
			this.icon = icon;
			this.versionCode = versionCode;
		}
	};

	// -------------------------------------------------------------------------------------------------------------
	// template      : template for intent.data
	// identifier    : unique value, can be same as android:name of activity-alias. Used to store most used apps by tap.
	// action        : intent.action (Null or empty means ACTION_VIEW.)
	// packageName   : if not null, will be treated as fixed package name for template.
	// className     : if not null, will be treated as fixed class name. if className is null and packageName is not null, then setPackage(packageName).
	// iconClassName : if not null, the label and icon of this activity are used for the application.
	// label         : if not null, will be treated as application name for title.
	// shortcutViaM2g: whether the shortcut goes through map2geo.
	// preData       : "initial data" sent to the application before navigation starts
	// preAction     : action for the preData intent, "android.intent.action.VIEW" if omitted.
	// prePackageName: package name of receiver for above intent.
	// preClassName  : class name of receiver for above intent.
	// preDelay      : delay between the above intent and the main (navigation) intent.
	// -------------------------------------------------------------------------------------------------------------
	public static class TemplateInfo
	{
		public String template;
		public String identifier;
		public String action;
		public String packageName;
		public String className;
		public String iconClassName;
		public String label;
		public boolean shortcutViaM2g;
		public String preData;
		public String preAction;
		public String prePackageName;
		public String preClassName;
		public int preDelay;

		/**
		 * Full form, covering every field including the pre-navigation intent settings.
		 */
		public TemplateInfo(String tmp, String id, String act, String pkg, String cls, String icon, String lbl, boolean sc, String pData, String pAct, String pPkg, String pCls, int pDly)
		{
			template = tmp;
			identifier = id;
			action = act;
			packageName = pkg;
			className = cls;
			iconClassName = icon;
			label = lbl;
			shortcutViaM2g = sc;
			preData = pData;
			preAction = pAct;
			prePackageName = pPkg;
			preClassName = pCls;
			preDelay = pDly;
		}

		/**
		 * Short form used by sTmpRoute; identifier, action, label, iconClassName and all pre*
		 * fields stay null or zero, so getIdentifier returns the template and getAction returns
		 * ACTION_VIEW.
		 */
		public TemplateInfo(String tmp, String pkg, String cls, boolean sc)
		{
			template = tmp;
			packageName = pkg;
			className = cls;
			shortcutViaM2g = sc;
		}

		/**
		 * The key stored in and looked up from the MRU records; falls back to the template, so two
		 * templates without identifiers are told apart by their template strings.
		 */
		public String getIdentifier()
		{
			return StrUtils.isEmpty(identifier) ? template : identifier;
		}

		public String getAction()
		{
			return StrUtils.isEmpty(action) ? Intent.ACTION_VIEW : action;
		}

		public String getPreAction()
		{
			return StrUtils.isEmpty(preAction) ? Intent.ACTION_VIEW : preAction;
		}

		/**
		 * True only when identifier-or-template, package and class are all empty;
		 * queryIntentReceivers skips such templates, as they would give an intent with no data and
		 * no target.
		 */
		public boolean isEmpty()
		{
			return StrUtils.isEmpty(getIdentifier()) && StrUtils.isEmpty(packageName) && StrUtils.isEmpty(className);
		}
	};

	// =============================================================================================================
	// Hides applications specified in appfilter.ini from the list of map applications.
	// -------------------------------------------------------------------------------------------------------------
	private static class AppFilter
	{
		/**
		 * Sections "route", "place" and the unnamed "" section each hold ordered accept/reject
		 * entries whose values are package patterns.
		 */
		private CFIniFile mFilter;

		// -------------------------------------------------------------------------------------------------------------
		public AppFilter()
		{
			// The file sits in a map2geo folder on external storage and is read once per
			// AppFilter, so edits take effect the next time showSelectorDialog runs.
			mFilter = CFIniFile.createDuplicatable(new File(new File(Environment.getExternalStorageDirectory(), "map2geo"), "appfilter.ini"));
			mFilter.read();
		}

		// -------------------------------------------------------------------------------------------------------------
		public void execute(ArrayList<AppInfo> list, boolean isRoute)
		{
			// filtering with specified sections
			filter(list, isRoute ? "route" : "place");

			// filtering with common items
			filter(list, "");
		}

		// -------------------------------------------------------------------------------------------------------------
		private void filter(ArrayList<AppInfo> list, String section)
		{
			// A null list is left alone, so callers may pass either list without checking.
			if (list == null)
				return;

			// An empty or missing section means nothing is filtered in this pass.
			mFilter.selectSection(section);
			ArrayList<Entry> filters = mFilter.getSection();
			if ((filters == null) || (filters.size() == 0))
				return;

			// Entries are tried in file order and the first matching accept or reject decides:
			// with accept=X followed by reject=Y, a package matching both is kept, because the
			// accept is met first. A package matching no entry is kept. The iterator is used so
			// matches can be removed during the scan.
			for (Iterator<AppInfo> iterator = list.iterator() ; iterator.hasNext() ; )
			{
				AppInfo info = iterator.next();
				for (Entry filter : filters)
				{
					if (filter.key == null)
						continue;

					if (filter.key.equals("accept"))
					{
						if (CFWildcard.match(filter.value, info.packageName))
							break;  // if accepted, do nothing.
					}
					else if (filter.key.equals("reject"))
					{
						if (CFWildcard.match(filter.value, info.packageName))
						{
							iterator.remove();
							break;
						}
					}
				}
			}
		}
	};

	// -------------------------------------------------------------------------------------------------------------
	public IntentReceiverList(Context context, boolean linkOpenerEnabled)
	{
		// Only the context and the link-opener switch are stored here; the lists stay empty until
		// showSelectorDialog runs.
		mContext = context;
		mLinkOpenerEnabled = linkOpenerEnabled;

		// Prepares the clipboard helper that GeoInfoAdapter's long-press copy relies on.
		ClipboardUtils.initialize(context);
	}

	// -------------------------------------------------------------------------------------------------------------
	public void setOnSelectListener(OnSelectListener listener)
	{
		// May be null; doSelect and doLongClick then only skip the callback.
		mListener = listener;
	}

	// -------------------------------------------------------------------------------------------------------------
	private Intent createDummyGeoIntent(TemplateInfo template, GeoInfo geoInfo, AppInfo appInfo)
	{
		// Builds a probe intent used only to ask PackageManager which activities accept this
		// template's data. The URI text comes from TemplateParser filled in from geoInfo; appInfo
		// is null when called from queryIntentReceivers.
		if (template == null)
			return null;

		String uri = TemplateParser.parse(template.getIdentifier(), appInfo, geoInfo);

		// Only a SEND template without its own identifier is sent as plain text. Every other
		// template, whatever its action field, is probed as a VIEW intent carrying the parsed URI
		// as data.
		boolean sendText = Intent.ACTION_SEND.equals(template.action) & StrUtils.isEmpty(template.identifier);

		Intent intent = new Intent(sendText ? Intent.ACTION_SEND : Intent.ACTION_VIEW);
		if (sendText)
		{
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, uri);
		}
		else
		{
			intent.setData(Uri.parse(uri));
		}

		return intent;
	}

	// -------------------------------------------------------------------------------------------------------------
	private boolean existAppInList(ArrayList<AppInfo> list, AppInfo app)
	{
		// A null list counts as already containing the app; listupApps never reaches this with
		// null because it returns early on a null list.
		if (list == null)
			return true;

		// Two entries count as duplicates when package, template class and template label all
		// agree, where empty-versus-empty is equal. Example: the same package reached by two
		// templates without className or label is listed once, under whichever template was
		// queried first.
		for (AppInfo info : list)
		{
			boolean flagPkg0, flagPkg1, flagPkg;
			boolean flagCls0, flagCls1, flagCls;
			boolean flagActIcon0, flagActIcon1, flagActIcon;
			boolean flagActLabel0, flagActLabel1, flagActLabel;

			flagPkg0 = StrUtils.isEmpty(info.packageName);
			flagPkg1 = StrUtils.isEmpty(app.packageName);
			flagPkg = flagPkg0 ? flagPkg1 : info.packageName.equals(app.packageName);
			if (!flagPkg)
				continue;

			flagCls0 = (info.template == null) || StrUtils.isEmpty(info.template.className);
			flagCls1 = (app.template == null) || StrUtils.isEmpty(app.template.className);
			// When info has a class and app has none, the comparison is against null and so fails;
			// the entries then differ.
			flagCls = flagCls0 ? flagCls1 : info.template.className.equals(flagCls1 ? null : app.template.className);
			if (!flagCls)
				continue;

			// The icon class is compared but does not decide the match.
			flagActIcon0 = (info.template == null) || StrUtils.isEmpty(info.template.iconClassName);
			flagActIcon1 = (app.template == null) || StrUtils.isEmpty(app.template.iconClassName);
			flagActIcon = flagActIcon0 ? flagActIcon1 : info.template.iconClassName.equals(flagActIcon1 ? null : app.template.iconClassName);

			flagActLabel0 = (info.template == null) || StrUtils.isEmpty(info.template.label);
			flagActLabel1 = (app.template == null) || StrUtils.isEmpty(app.template.label);
			flagActLabel = flagActLabel0 ? flagActLabel1 : info.template.label.equals(flagActLabel1 ? null : app.template.label);
			if (!flagActLabel)
				continue;

			return true;
		}

		return false;
	}

	// -------------------------------------------------------------------------------------------------------------
	private void listupApps(PackageManager pm, List<ResolveInfo> resolveInfoList, ArrayList<AppInfo> list, String self, TemplateInfo tmp)
	{
		// Adds one AppInfo per resolved activity to list. The label and icon come from the
		// iconClassName activity when one is set and found, otherwise from the resolved activity.
		// A template label overrides both.
		if ((resolveInfoList == null) || (list == null))
			return;

		LabelAndIcon labelAndIcon;
		Drawable icon;
		String label, packageName;
		int versionCode;

		for (ResolveInfo resolveInfo : resolveInfoList)
		{
			// Each ResolveInfo here comes from queryIntentActivities, so activityInfo is filled
			// in.
			packageName = resolveInfo.activityInfo.packageName;

			// Skip this application itself, unless self is null.
			if ((self != null) && self.equals(packageName))
				continue;

			labelAndIcon = null;
			// Only templates naming an icon activity pay for the extra package scan in
			// queryActivityLabel.
			if (!StrUtils.isEmpty(tmp.iconClassName))
				labelAndIcon = queryActivityLabel(resolveInfo.activityInfo.packageName, tmp.iconClassName);

			if ((labelAndIcon != null) && (labelAndIcon.label != null))
				label = labelAndIcon.label;
			else
				label = resolveInfo.loadLabel(pm).toString();

			if ((labelAndIcon != null) && (labelAndIcon.icon != null))
				icon = labelAndIcon.icon;
			else
				icon = resolveInfo.loadIcon(pm);

			// Applied after the icon lookup so a template label always wins over any activity
			// label.
			if (!StrUtils.isEmpty(tmp.label))
				label = tmp.label;

			versionCode = 0;
			// Any failure, including a package that vanished between query and lookup, leaves
			// versionCode at 0 instead of dropping the app.
			try
			{
				versionCode = pm.getPackageInfo(packageName, 0).versionCode;
			}
			catch (Throwable t)
			{
			}

			// exclude duplications.
			if (!existAppInList(list, new AppInfo(tmp, packageName, label, icon, versionCode)))
				list.add(new AppInfo(tmp, packageName, label, icon, versionCode));
		}
	}

	// -------------------------------------------------------------------------------------------------------------
	private void queryIntentReceivers(TemplateInfo tmp, GeoInfo geoInfo, ArrayList<AppInfo> list)
	{
		// Runs one template: builds the probe intent, optionally pins it to a package or class,
		// queries matching activities and appends the new ones to list.
		if (tmp == null)
			return;
		if (tmp.isEmpty())
			return;

		Intent intent = createDummyGeoIntent(tmp, geoInfo, null);
		if (intent == null)
			return;

		// A className without a packageName is ignored here, since setClassName needs both; a
		// package alone narrows the query to that package's activities.
		if (!StrUtils.isEmpty(tmp.packageName))
		{
			if (!StrUtils.isEmpty(tmp.className))
				intent.setClassName(tmp.packageName, tmp.className);
			else
				intent.setPackage(tmp.packageName);
		}

		// Passed to listupApps so this app never lists itself as a handler.
		String self = mContext.getPackageName();
		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, MATCH_ALL);
		listupApps(pm, resolveInfoList, list, self, tmp);
	}

	// -------------------------------------------------------------------------------------------------------------
	private LabelAndIcon queryActivityLabel(String packageName, String className)
	{
		// Looks up the label and icon of one activity by its exact class name in the package's
		// manifest. Fields stay null when either name is empty or no activity matches.
		LabelAndIcon result = new LabelAndIcon();

		if (StrUtils.isEmpty(packageName) || StrUtils.isEmpty(className))
			return result;

		PackageManager pm = mContext.getPackageManager();
		ActivityInfo activities[] = null;
		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			activities = packageInfo.activities;
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}

		ActivityInfo info;
		for (int i = 0, iz = activities.length ; i < iz ; i++)
		{
			info = activities[i];
			// ActivityInfo.name is the fully qualified class name, so className must be given in
			// full to match.
			if (info.name.equals(className))
			{
				result.label = info.loadLabel(pm).toString();

				result.icon = info.loadIcon(pm);

				break;
			}
		}

		return result;
	}

	// -------------------------------------------------------------------------------------------------------------
	public void showSelectorDialog(TemplateInfo[] dst_templates, final GeoInfo originGeo)
	{
		// Both lists are rebuilt on every call; callbacks from an earlier dialog would index into
		// the new contents.
		mAppList1.clear();
		mAppList2.clear();

		// A route is first offered to route-capable apps; a place goes to the caller's destination
		// templates.
		TemplateInfo[] param_template = originGeo.isRoute() ? sTmpRoute : dst_templates;

		// List apps for the given GeoInfo.
		for (TemplateInfo tmp : param_template)
			queryIntentReceivers(tmp, originGeo, mAppList1);

		// Have a default application preferred directly.
		// If the package name is set.
		// (if different class name is designated. cancel direct starting.)
		// (if different action is designated. cancel direct starting.)
		if ((originGeo.packageName != null) && (0 < originGeo.packageName.length()))
		{
			// index counts every entry of mAppList1, matched or not, so it is the position
			// doSelect will read back. Filtering and sorting have not run yet, so a directly
			// requested app is started even if appfilter.ini would hide it.
			int index = 0;
			for (AppInfo app : mAppList1)
			{
				if (app.packageName.equals(originGeo.packageName))
				{
					// An empty className or intentAction on the GeoInfo matches any template. A
					// set value must equal the template's exactly, so an intentAction never
					// matches an sTmpRoute template, whose action field is null.
					if ((StrUtils.isEmpty(originGeo.className) || originGeo.className.equals(app.template.className)) && (StrUtils.isEmpty(originGeo.intentAction) || originGeo.intentAction.equals(app.template.action)))
					{
						// The dialog is never built in this case; the listener gets the app at
						// once and the MRU is updated.
						doSelect(0, index, originGeo);  // start with application specified in parameter.
						return;
					}
				}
				index++;
			}
		}

		// Destinations by ROUTE.
		GeoInfo routeGeo = new GeoInfo();
		// routeGeo becomes the target for list 2. For a route it is a plain place at the last
		// waypoint, offered to the destination templates. For a place it is a two-point route from
		// the current position to that place, offered to sTmpRoute.
		if (originGeo.isRoute())
		{
			// Add last point of route to the dummy GeoInfo
			int wayPointCount = originGeo.getWayPointCount();
			if (0 < wayPointCount)
			{
				WayPoint wayPoint = originGeo.getWayPoint(wayPointCount - 1);
				if (wayPoint != null)
				{
					routeGeo.setLatLng(wayPoint.latlng);
					routeGeo.setLabel(wayPoint.label);
					for (TemplateInfo tmp : dst_templates)
						queryIntentReceivers(tmp, routeGeo, mAppList2);
				}
			}
		}
		else
		{
			// Add current position to the dummy GeoInfo
			routeGeo.setLabel(originGeo.label);
			// A waypoint with no coordinates stands for the current location; GeoInfoAdapter shows
			// it with the currentLocation label.
			routeGeo.addWayPoint(null, null);  // current position
			routeGeo.addWayPoint(originGeo.latlng, originGeo.label);
			for (TemplateInfo tmp : sTmpRoute)
				queryIntentReceivers(tmp, routeGeo, mAppList2);
		}

		// Exclude unwanted apps.
		AppFilter filter = new AppFilter();
		// Each list is filtered with the section that matches what it offers: list 1 by the
		// GeoInfo's own kind, list 2 by the opposite kind.
		filter.execute(mAppList1, originGeo.isRoute());
		filter.execute(mAppList2, !originGeo.isRoute());  // Reverse filtering than list1.

		// Sort apps (MRU index: 1 = place, 2 = route).
		Mru.initialize(mContext.getApplicationContext());
		// The MRU index chosen here mirrors the one doSelect picks from the GeoInfo passed with
		// each list, so taps and ordering share one store per kind.
		sortAppList(originGeo.isRoute() ? 2 : 1, mAppList1);
		sortAppList(originGeo.isRoute() ? 1 : 2, mAppList2);  // Reverse List1.

		ObservableScrollView scrollView = new ObservableScrollView(mContext);
		scrollView.setVerticalFadingEdgeEnabled(true);

		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		GridView gridView1 = createGridView(originGeo.isRoute(), 0);
		GridView gridView2 = createGridView(originGeo.isRoute(), 1);
		View headerRoute = createHeader(1, routeGeo);
		layout.addView(gridView1);
		// The second header and grid are only added when list 2 has entries; gridView2 still gets
		// listeners later but is then not on screen.
		if (0 < mAppList2.size())
		{
			layout.addView(headerRoute);
			layout.addView(gridView2);
		}

		View linkOpener = null;
		// The link row appears only when enabled and at least one app can VIEW the url.
		if (mLinkOpenerEnabled && existLinkTarget(originGeo.url))
		{
			linkOpener = createLinkOpener();
			layout.addView(linkOpener);
		}

		scrollView.addView(layout);

		View titleframe= LayoutInflater.from(mContext).inflate(R.layout.titleframe, null, false);
		FrameLayout layoutFrame = (FrameLayout)titleframe.findViewById(R.id.frame);

		TextView tvTitle = (TextView)titleframe.findViewById(R.id.label);
		if ((originGeo.label != null) && (0 < originGeo.label.length()))
			tvTitle.setText(originGeo.label);
		else
			tvTitle.setVisibility(View.GONE);

		// Created after the scroll content so headerRoute, the in-list header, already exists for
		// the scroll listener to measure.
		View headerPlace  = createHeader(0, originGeo);
		View headerHidden = createHeader(2, routeGeo);
		// The second header stays hidden until the list is scrolled past the route header.
		headerHidden.setVisibility(View.GONE);

		// In a FrameLayout later children draw on top, so headerPlace covers headerHidden while
		// both are visible during the cross-fade.
		layoutFrame.addView(headerHidden);
		layoutFrame.addView(headerPlace);

		// Without the second list there is no route header to scroll past.
		if (0 < mAppList2.size())
			setupScrollListener(scrollView, headerPlace, headerHidden, headerRoute);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(scrollView);
		builder.setCustomTitle(titleframe);
		// Cancelling reports a null selection so the listener always hears back once per dialog.
		builder.setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				doSelect(0, -1, null);
				dialog.dismiss();
			}
		});
		// Listeners are attached after show() because they dismiss this dialog instance and need
		// its reference.
		AlertDialog dialog = builder.show();

		setGridViewListeners(gridView1, dialog, 0, originGeo);
		setGridViewListeners(gridView2, dialog, 1, routeGeo);
		setupLinkOpener(linkOpener, originGeo.url, dialog);
	}

	// -------------------------------------------------------------------------------------------------------------
	private void setupScrollListener(ObservableScrollView scrollView, final View header1, final View header1_hidden, final View header2)
	{
		// Cross-fades the two title headers as the in-list route header scrolls under the top
		// edge.
		scrollView.setOnScrollChangeListener(new OnScrollChangedListener()
		{
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt)
			{
				float alpha;

				// alpha is the share of header2 still below the scroll offset, clamped to 0..1.
				// Example: header2 top 600, height 100; t=620 gives (700-620)/100 = 0.8, which
				// keeps header1; t=660 gives 0.4, which swaps to the hidden header.
				alpha = (float)(header2.getTop() + header2.getHeight() - t) / header2.getHeight();
				if (alpha < 0)
					alpha = 0;
				if (1 < alpha)
					alpha = 1;

				boolean header1Visible = 0.5f < alpha;
				if (mHeader1Visible != header1Visible)
				{
					animateShowHide(header1, header1Visible);  // header of the original GeoInfo
					animateShowHide(header1_hidden, !header1Visible);  // header of the destination list
					mHeader1Visible = header1Visible;
				}
			}
		});
	}

	/**
	 * Fades v in or out over 200 ms.
	 */
	private void animateShowHide(final View v, final boolean show)
	{
		float from, to;
		from = show ? 0 : 1;
		to = show ? 1 : 0;
		AlphaAnimation animation = new AlphaAnimation(from, to);
		animation.setDuration(200);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (!show)
					v.setVisibility(View.GONE);
			}
		});
		// For a show, VISIBLE is set right after the fade starts so the fade-in can be seen. For a
		// hide, GONE is set only when the animation ends so the fade-out plays first.
		v.startAnimation(animation);

		if (show)
			v.setVisibility(View.VISIBLE);
	}

	private GridView createGridView(boolean bRoute, final int type)
	{
		// type 1 selects list 2; any other value selects list 1, matching doSelect's mapping for 0
		// and 1.
		ArrayList<AppInfo> appList = (type == 1) ? mAppList2 : mAppList1;

		GridView gridView = new NonScrollableGridView(mContext);
		gridView.setAdapter(new AppInfoAdapter(mContext, R.layout.griditem, appList));
		// Three fixed columns; with NonScrollableGridView, the height grows by one row per three
		// apps.
		gridView.setNumColumns(3);
		gridView.setGravity(Gravity.CENTER_HORIZONTAL);

		return gridView;
	}

	private void setGridViewListeners(GridView gridView, final DialogInterface dialog, final int type, final GeoInfo originGeo)
	{
		// position is passed unchanged to doSelect, so it must be the index in the list this
		// grid's adapter was built on.
		gridView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				doSelect(type, position, originGeo);
				dialog.dismiss();
			}
		});

		gridView.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				doLongClick(type, position, originGeo);
				// Returning true stops the long press from also firing the item click.
				return true;  // consume event
			}
		});
	}

	// type: 0 = header of the original GeoInfo, 1 = header of the destination list, 2 = hidden title header
	private View createHeader(final int type, final GeoInfo originGeo)
	{
		// bRoute follows the GeoInfo passed in, so the destination headers take their route or
		// place wording from routeGeo, not from the original.
		boolean bRoute = (originGeo != null) && originGeo.isRoute();
		View result = LayoutInflater.from(mContext).inflate(R.layout.header, null, false);

		int headerResId1, headerResId2;

		headerResId1 = 0;
		// Type 0 and type 2 show the shortcut notice as a second line; type 1 clears it.
		headerResId2 = R.string.shortcutnotice;

		switch (type)
		{
		case 1:
			headerResId2 = 0;
			headerResId1 = bRoute ? R.string.selectapp_routetoplace : R.string.selectapp_destination;
			break;
		case 2:
			headerResId1 = bRoute ? R.string.selectapp_routetoplace : R.string.selectapp_destination;
			break;
		default:
			headerResId1 = bRoute ? R.string.selectapp_route : R.string.selectapp_place;
			break;
		}

		TextView tv;
		tv = (TextView)result.findViewById(R.id.text1);
		if (tv != null)
		{
			if (headerResId1 != 0)
				tv.setText(headerResId1);
			tv.setVisibility(headerResId1 != 0 ? View.VISIBLE : View.GONE);
		}

		tv = (TextView)result.findViewById(R.id.text2);
		if (tv != null)
		{
			if (headerResId2 != 0)
				tv.setText(headerResId2);
			tv.setVisibility(headerResId2 != 0 ? View.VISIBLE : View.GONE);
		}

		ImageView imageView = (ImageView)result.findViewById(R.id.icon);
		imageView.setImageResource(bRoute ? R.drawable.ic_launcher_navi : R.drawable.ic_launcher);
		// The long press passes position -1, so the listener gets a null app plus this header's
		// GeoInfo.
		imageView.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				doLongClick(type, -1, originGeo);
				return true;
			}
		});
		imageView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A tap opens the read-only waypoint dialog for this header's GeoInfo.
				showGeoInfo(originGeo);
			}
		});

		return result;
	}

	private View createLinkOpener()
	{
		return LayoutInflater.from(mContext).inflate(R.layout.linkopener, null, false);
	}

	private void setupLinkOpener(View linkOpener, final String url, final DialogInterface dialog)
	{
		// Does nothing when no link row was added, so showSelectorDialog can call this without
		// checking.
		if ((linkOpener == null) || (url == null) || (dialog == null))
			return;

		linkOpener.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// The listener is told of a null selection before the dialog closes, the same as a
				// cancel, then the chooser opens on top.
				doSelect(0, -1, null);
				dialog.dismiss();

				IntentChooser.Builder builder = new IntentChooser.Builder(intent);
				builder.setTag("openlink")
					.showButtons(false)
					.autoStartSingleTarget(false)
					.start(mContext);
			}
		});
	}

	private boolean existLinkTarget(String url)
	{
		if (url == null)
			return false;

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// True when at least one app can VIEW the url; decides whether the link row is added.
		return 0 < IntentChooser.getTargetCount(mContext, intent);
	}

	// =============================================================================================================
	private void doSelect(int type, int position, GeoInfo originGeo)
	{
		// type 0 reads list 1; any other type reads list 2. A negative position means nothing was
		// chosen.
		ArrayList<AppInfo> appList = (type == 0) ? mAppList1 : mAppList2;
		AppInfo selectedApp = (position >= 0) ? appList.get(position) : null;

		if (mListener != null)
			mListener.onSelect(selectedApp, originGeo);

		// MRU is written only for a real choice; cancel and link-open calls pass a null GeoInfo
		// and a null app.
		if ((originGeo != null) && (selectedApp != null))
		{
			Mru.initialize(mContext);
			// Index 2 for a route and 1 for a place, taken from the GeoInfo the grid was given, so
			// a choice from list 2 is recorded under routeGeo's kind.
			Mru mru = Mru.getInstance(originGeo.isRoute() ? 2 : 1);
			// Keyed by package and template identifier, the same pair sortAppList compares.
			mru.set(selectedApp.packageName, selectedApp.template.getIdentifier());
			mru.save();
		}
	}

	// -------------------------------------------------------------------------------------------------------------
	private void doLongClick(int type, int position, GeoInfo originGeo)
	{
		// Same mapping as doSelect, but nothing is saved; the listener alone decides what a long
		// press does.
		ArrayList<AppInfo> appList = (type == 0) ? mAppList1 : mAppList2;
		AppInfo selectedApp = (position >= 0) ? appList.get(position) : null;

		if (mListener != null)
			mListener.onLongClick(selectedApp, originGeo);
	}

	// -------------------------------------------------------------------------------------------------------------
	private void sortAppList(int index, ArrayList<AppInfo> apps)
	{
		// Moves apps found in MRU store index to the front in MRU order and keeps the rest in
		// their original order. Example: MRU [B, A], apps [A, B, C] gives [B, A, C].
		int i, total;

		if (apps == null)
			return;

		// Load most recently used apps.
		Mru mru = Mru.getInstance(index);
		mru.load();

		ArrayList<AppInfo> sortedApps = new ArrayList<AppInfo>();
		Mru.MruItem item;
		String package_name, class_name;
		String item_package, item_class;

		// Each MRU item pulls out at most one app, the first with matching package and identifier.
		// An item whose app is no longer listed is skipped.
		for (i = 0, total = mru.size() ; i < total ; i++)
		{
			item = mru.get(i);
			for (AppInfo app : apps)
			{
				package_name = (app.packageName != null) ? app.packageName : "";
				class_name = (app.template.getIdentifier() != null) ? app.template.getIdentifier() : "";

				item_package = item.packageName;
				item_class = item.className;

				if (item_package.equals(package_name) && item_class.equals(class_name))
				{
					sortedApps.add(app);
					// Removing inside the for-each is only safe because the loop breaks right
					// after.
					apps.remove(app);
					break;
				}
			}
		}
		sortedApps.addAll(apps);

		// Refilled in place, not replaced, because the grid adapters are built on these same list
		// objects.
		apps.clear();
		apps.addAll(sortedApps);
	}

	// -------------------------------------------------------------------------------------------------------------
	public class AppInfoAdapter extends ArrayAdapter<AppInfo>
	{
		public AppInfoAdapter(Context context, int resource, List<AppInfo> objects)
		{
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			AppInfo item = getItem(position);
			View v;

			// Reuses a recycled row when the grid offers one and inflates griditem otherwise.
			if (convertView == null)
				v = LayoutInflater.from(getContext()).inflate(R.layout.griditem, parent, false);
			else
				v = convertView;

			setContents(v, item);

			return v;
		}

		private void setContents(View v, AppInfo item)
		{
			// A missing view or item leaves the row as it was.
			if (v == null)
				return;

			if (item == null)
				return;

			TextView tvTitle = (TextView)v.findViewById(R.id.text1);
			tvTitle.setText(item.title);

			ImageView ivIcon= (ImageView)v.findViewById(R.id.image);
			ivIcon.setImageDrawable(item.icon);
		}
	};

	// -------------------------------------------------------------------------------------------------------------
	private void showGeoInfo(GeoInfo geoInfo)
	{
		// Lists one row per waypoint, or one row for a plain place.
		GeoInfoAdapter adapter = new GeoInfoAdapter(mContext);
		adapter.setGeoInfo(geoInfo);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

		dialogBuilder.setIcon(geoInfo.isRoute() ? R.drawable.ic_launcher_navi : R.drawable.ic_launcher);
		dialogBuilder.setTitle(geoInfo.isRoute() ? R.string.infoRoute : R.string.infoPlace);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setPositiveButton(android.R.string.ok, null);
		// A null click listener is passed because each row sets its own tap and long-press
		// handlers in GeoInfoAdapter.getView.
		dialogBuilder.setAdapter(adapter, null);

		dialogBuilder.show();
	}

	// -------------------------------------------------------------------------------------------------------------
	public class GeoInfoAdapter extends BaseAdapter
	{
		/**
		 * Set by setGeoInfo, which must run before the adapter is used; for a route this is the
		 * GeoInfo's own route list.
		 */
		private ArrayList<WayPoint> mList;
		private Context mContext;
		private LayoutInflater mLayoutInflater = null;
		private Resources mResources = null;
		/**
		 * Shared by all rows; a tap on any row flips every row between decimal and
		 * degree-minute-second text.
		 */
		private boolean mDmsLatLng = false;

		public GeoInfoAdapter(Context context)
		{
			mContext = context;
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mResources = mContext.getResources();
		}

		/**
		 * A place is wrapped as a one-element list so getView handles both kinds the same way.
		 */
		public void setGeoInfo(GeoInfo geoInfo)
		{
			if (geoInfo.isRoute())
				mList = geoInfo.route;
			else
			{
				mList = new ArrayList<>();
				mList.add(new WayPoint(geoInfo.latlng, geoInfo.label));
			}
		}

		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mList.get(position);
		}

		// -------------------------------------------------------------------------------------------------------------
		private class ViewHolder
		{
			public TextView tvIndex;
			public TextView tvLabel;
			public TextView tvLatLng;
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;

			// Holder pattern: the three text views are looked up once per inflated row and kept in
			// its tag.
			if (convertView == null)
			{
				convertView = mLayoutInflater.inflate(R.layout.geoinfo_listitem, parent, false);

				viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);

				viewHolder.tvIndex = (TextView)convertView.findViewById(R.id.index);
				viewHolder.tvLabel = (TextView)convertView.findViewById(R.id.label);
				viewHolder.tvLatLng = (TextView)convertView.findViewById(R.id.latlng);
			}
			else
				viewHolder = (ViewHolder)convertView.getTag();

			final WayPoint wp = new WayPoint(mList.get(position));
			final LatLng latlng = wp.latlng;
			// No coordinates, or invalid ones, mark the current-location waypoint.
			final boolean noLatLng = (latlng == null) || !latlng.isValid();

			// Numbers "1", "2", ... appear only when there is more than one row.
			String indexStr = (mList.size() > 1) ? Integer.toString(position + 1) : "";
			viewHolder.tvIndex.setText(indexStr);

			String labelStr = wp.getLabel();
			// An unnamed point reads as the current location when it has no coordinates, and as
			// having no name otherwise.
			if ((labelStr == null) || (labelStr.length() == 0))
				labelStr = mResources.getString(noLatLng ?  R.string.currentLocation : R.string.noName);
			viewHolder.tvLabel.setText(labelStr);

			String latlngStr = noLatLng ? "" : (mDmsLatLng ? latlng.toDmsString() : latlng.toString());
			viewHolder.tvLatLng.setText(latlngStr);

			convertView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mDmsLatLng = !mDmsLatLng;
					// Redraws every row in the newly chosen format.
					notifyDataSetChanged();
				}
			});

			convertView.setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					// Consumed without action when there is nothing to copy.
					if (noLatLng)
						return true;

					String latlngStr = mDmsLatLng ? wp.latlng.toDmsString() : wp.latlng.toString();
					// Spaces are removed before copying; the toast appears only if the clipboard
					// write reports success.
					if (ClipboardUtils.setText(latlngStr.replaceAll(" ", "")))
					{
						String msg;
						if (wp.hasLabel())
							msg = mContext.getResources().getString(R.string.copiedCoordinatesOf, wp.label);
						else
							msg = mContext.getResources().getString(R.string.copiedCoordinates);
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
					}

					return true;
				}
			});

			return convertView;
		}

		@Override
		public long getItemId(int position)
		{
			// Positions are the only stable id, since waypoints carry no id of their own.
			return position;
		}
	}
}
