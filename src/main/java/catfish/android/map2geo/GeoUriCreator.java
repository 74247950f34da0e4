/*
 * Builds the URI string that is handed to an external map or navigation app, choosing the form
 * from the target app's package name and a GeoInfo that holds either one point or a route of
 * waypoints. create and createRoute try app-specific builders in a fixed order. Each builder
 * returns null unless the package matches, so the first non-null result is used, and for points
 * create_Generic fills the app's own template otherwise. For the PACKAGE_TCSPNAVI app the URI is
 * empty and the location travels in Intent extras written by setExtras. create_Map2Geo and
 * createRoute_map2geo instead pack the location and the target app into a map2geo: URI.
 */
package catfish.android.map2geo;

import android.content.Intent;

import catfish.android.map2geo.IntentReceiverList.AppInfo;
import catfish.android.map2geo.LocationDecoder.GeoInfo;
import catfish.android.map2geo.LocationDecoder.LatLng;
import catfish.android.map2geo.LocationDecoder.WayPoint;
import catfish.android.map2geo.utils.StrUtils;

public class GeoUriCreator {

    /**
     * Read once from the system property when the class loads.
     */
    public final static String LF = System.getProperty("line.separator");

    /**
     * Single-point template for create_Map2Geo, which expands it through TemplateParser and then
     * swaps the geo: scheme for map2geo:.
     */
    private static String TEMPLATE_GEO_NORMAL = "geo:{lat},{lng}[label:?q={lat},{lng}({label})[zoom:&z={zoom}]][label![zoom:?z={zoom}]]";

    // google maps 等
    public final static String PACKAGE_GOOGLEMAP_PREVIEW = "com.google.android.apps.gmm.qp";
    /**
     * Package constants are compared with String.equals against AppInfo.packageName, so a builder
     * only matches an exact, case-sensitive name.
     */
    public final static String PACKAGE_GOOGLEMAP =         "com.google.android.apps.maps";
    public final static String PACKAGE_SYGIC =             "com.sygic.aura";
    public final static String PACKAGE_WAZE =              "com.waze";
    public final static String PACKAGE_NESHAN =            "org.rajman.neshan.traffic.tehran.navigator";

    // yahoo 対応 .

    public final static String PACKAGE_YAHOOJPNAVI =       "jp.co.yahoo.android.apps.navi";

    // psr 対応
    public final static String PACKAGE_PSRNAVI =           "jp.co.sjnk.psr";

    // navitime 対応
    public final static String PACKAGE_NAVITIMECAR =       "com.navitime.local.carnavitime";
    public final static String PACKAGE_NAVITIMEDRIVE =     "com.navitime.local.navitimedrive";
    public final static String PACKAGE_AUDRIVE =           "com.navitime.local.audrive.gl";

    // geo2place
    public final static String PACKAGE_GEO2PLACE =         "catfish.android.geo2place";

    // toyota tcnavi対応
    public final static String PACKAGE_TCSPNAVI =         "jp.co.toyota_ms.TcSpNavi";

    // googleearth
    public final static String PACKAGE_GOOGLEEARTH =         "com.google.earth";

    /**
     * Pairs a package name with a template that create_ExceptionalGeo uses in place of that app's
     * own template.
     */
    private static class GeoUriExceptionInfo {
        public String packageName;
        public String template;
        GeoUriExceptionInfo(String packageName, String template) {
            this.packageName = packageName;
            this.template = template;
        }
    };
    // 特殊処理が必要な Geo URL
    static final GeoUriExceptionInfo[] sGeoUrlTable = {
    };

    /** GEO URL を作成します。
     *  @return 生成された GEO URL
     */
    public static String create(AppInfo subApp, GeoInfo geoInfo) {
        // A route goes only through createRoute, which returns null when no route builder accepts
        // the app, so create gives null for such a route rather than falling back to the template.
        if (geoInfo.isRoute())
            return createRoute(subApp, geoInfo);

        // Route 以外の場合
        String uri;
        // The override table is checked before the PACKAGE_TCSPNAVI case, so a table entry for
        // that package would give a template URI instead of the empty one.
        uri = create_ExceptionalGeo(subApp, geoInfo);
        if (uri != null) return uri;

        // Returns "" for PACKAGE_TCSPNAVI; because that is non-null the generic template is
        // skipped, and the location has to come from setExtras.
        uri = create_TcSpNavi(subApp, geoInfo);//tcsp
        if (uri != null) return uri;

        // Reads subApp.template.template, so subApp and its template must both be non-null here.
        return create_Generic(subApp, geoInfo);
    }

    /** route の URI を作成します。
     *  @return 生成された URI、対応するアプリでない場合は null
     */
    public static String createRoute(AppInfo subApp, GeoInfo geoInfo) {

        String uri;

        // The builders test different package names, so only the builder for the app's own package
        // can return non-null. For its own package, createRoute_Neshan and createRoute_Sygic still
        // return null when there are no waypoints or the last one has no coordinates, and
        // createRoute_Waze returns null when there are no waypoints.
        uri = createRoute_GoogleMaps(subApp, geoInfo);
        if (uri != null) return uri;

        uri = createRoute_YahooJpNavi(subApp, geoInfo);
        if (uri != null) return uri;

        uri = create_TcSpNavi(subApp, geoInfo);//tcsp
        if (uri != null) return uri;

        uri = createRoute_PsrNavi(subApp, geoInfo);
        if (uri != null) return uri;

        uri = createRoute_Navitime(subApp, geoInfo);
        if (uri != null) return uri;

        uri = createRoute_Neshan(subApp, geoInfo);
        if (uri != null) return uri;

        uri = createRoute_Sygic(subApp, geoInfo);
        if (uri != null) return uri;

        uri = createRoute_Waze(subApp, geoInfo);
        if (uri != null) return uri;

        // uri is null here: either no builder matched the package, or the matching one declined.
        return uri;
    }

    /** create で生成された GEO URL について Intent に追加の情報を設定します。
     */
    public static void setExtras(AppInfo subApp, GeoInfo geoInfo, Intent intent) {
        // Only the PACKAGE_TCSPNAVI app gets extras; for any other package extra_TcSpNavi changes
        // nothing, and its boolean result is dropped.
        extra_TcSpNavi(subApp, geoInfo, intent);
    }

    /** テンプレートに従った GEO URL を作ります。
     *  @param geoInfo GeoInfo (Lat/Lng, Zoom, 道順穴埋め文字列)
     *  @return 生成された GEO URL
     */
    public static String create_FromTemplate(String template, AppInfo subApp, GeoInfo geoInfo) {
        return TemplateParser.parse(template, subApp, geoInfo);
    }

    /** 標準で定義されたテンプレートに従った GEO URL を作ります。
     *  @param geoInfo GeoInfo (Lat/Lng, Zoom, 道順穴埋め文字列)
     *  @return 生成された GEO URL
     */
    public static String create_Generic(AppInfo subApp, GeoInfo geoInfo) {
        return TemplateParser.parse(subApp.template.template, subApp, geoInfo);
    }

    /** 特定アプリ用にカスタマイズされた GEO URL を作ります。
     *  @param geoInfo GeoInfo (Lat/Lng, Zoom, 道順穴埋め文字列)
     *  @return 生成された GEO URL、null の場合はカスタマイズの必要なし。
     */
    public static String create_ExceptionalGeo(AppInfo subApp, GeoInfo geoInfo) {
        // Linear search of sGeoUrlTable; the first entry whose package equals subApp.packageName
        // supplies the template, and null means the app keeps its own template.
        for (GeoUriExceptionInfo info : sGeoUrlTable) {
            if (subApp.packageName.equals(info.packageName))
                return create_FromTemplate(info.template, subApp, geoInfo);
        }
        return null;
    }


    /** Map2Geo URL を作成します。
     *  @param subApp サブアプリ情報
     *  @param geoInfo GeoInfo (Lat/Lng, Zoom, 道順穴埋め文字列)
     *  @param title タイトル 任意
     *  @return 生成された Map2Geo URL
     */
    public static String create_Map2Geo(AppInfo subApp,
                                        GeoInfo geoInfo, String title)
    {
        if (geoInfo.isRoute())
            return createRoute_map2geo(subApp, geoInfo, title);

        // The template is expanded with the normal geo: scheme first, then every "geo:" in the
        // result is replaced with "map2geo:".
        String uri = create_FromTemplate(TEMPLATE_GEO_NORMAL, subApp, geoInfo);
        uri = uri.replace("geo:", "map2geo:");

        // The first added parameter uses "?" unless the expanded URI already contains one. For
        // example, "map2geo:35.0,139.0" with package p and action a becomes
        // "map2geo:35.0,139.0?package=p&intentaction=a". The class is written only after a
        // non-empty package. Only the title is URL-encoded, and the title is dropped entirely when
        // subApp is null.
        if (subApp != null) {
            String packageName = subApp.packageName;
            String className = subApp.template.className;
            String action = subApp.template.action;
            String delimiter = "?";
            if (uri.indexOf('?') >= 0) delimiter = "&";
            if (packageName != null && packageName.length() > 0) {
                uri += delimiter + "package=" + packageName;
                if (className != null && className.length() > 0) {
                    uri += "&class=" + className;
                }
                delimiter = "&";
            }
            if (action != null && action.length() > 0) {
                uri += delimiter + "intentaction=" + subApp.template.action;
                delimiter = "&";
            }
            if (title != null && title.length() > 0) {
                uri += delimiter + "title="+ StrUtils.UrlEncode(title);
            }
        }
        return uri;
    }

    /** TcSpNavi 用に Intent に追加の情報を設定します。
     *  @return TcSpNavi の場合は true
     */
    public static boolean extra_TcSpNavi(AppInfo subApp, GeoInfo geoInfo, Intent intent) {
        // subApp.packageName must be non-null, because equals is called on it.
        if (!subApp.packageName.equals(PACKAGE_TCSPNAVI))
            return false;

        if (geoInfo.isRoute())
            return extraRoute_TcSpNavi(subApp, geoInfo, intent);

        // Only a null label is replaced with "-"; an empty label is sent as an empty byte array.
        String name = geoInfo.label;
        if (name == null) name = "-";

        intent.putExtra("mode", "navigate");
        intent.putExtra("model", "car");
        // The name goes as a byte array in the platform default charset, while the coordinates go
        // as decimal strings.
        intent.putExtra("dname", name.getBytes());
        intent.putExtra("dlat", Double.toString(geoInfo.getLat()));
        intent.putExtra("dlon", Double.toString(geoInfo.getLng()));
        return true;
    }

    /** TcSpNavi 用に route の情報を Intent に設定します。
     *  @return TcSpNavi の場合は true
     */
    public static boolean extraRoute_TcSpNavi(AppInfo subApp, GeoInfo geoInfo, Intent intent) {
        if (!subApp.packageName.equals(PACKAGE_TCSPNAVI))
            return false;

        WayPoint wayPoint;

        intent.putExtra("mode", "navigate");
        intent.putExtra("model", "car");

        // The last waypoint is the destination. With a single waypoint nrToPt is 0, so that
        // waypoint is used as both destination and start and no via entries are written.
        int nrToPt = geoInfo.getWayPointCount() - 1;
        wayPoint = geoInfo.getWayPoint(nrToPt);
        String toname = wayPoint.label;
        // Unlike the single-point case, a null or empty label becomes one space.
        if (toname == null || toname.length() == 0) toname = " ";
        intent.putExtra("dname", toname.getBytes());
        intent.putExtra("dlat", Double.toString(wayPoint.getLat()));
        intent.putExtra("dlon", Double.toString(wayPoint.getLng()));

        wayPoint = geoInfo.getWayPoint(0);
        String fromname = wayPoint.label;
        if (fromname == null || fromname.length() == 0) fromname = " ";
        intent.putExtra("sname", fromname.getBytes());
        intent.putExtra("slat", Double.toString(wayPoint.getLat()));
        intent.putExtra("slon", Double.toString(wayPoint.getLng()));

        // Waypoints strictly between start and destination become numbered vias. For 4 waypoints
        // nrToPt is 3, so waypoints 1 and 2 produce v1name/v1lat/v1lon and v2name/v2lat/v2lon.
        for (int nr = 1; nr < nrToPt; nr++) {
            wayPoint = geoInfo.getWayPoint(nr);
            String vianame = wayPoint.label;
            if (vianame == null || vianame.length() == 0) vianame = " ";
            intent.putExtra("v"+nr+"name", vianame.getBytes());
            intent.putExtra("v"+nr+"lat", Double.toString(wayPoint.getLat()));
            intent.putExtra("v"+nr+"lon", Double.toString(wayPoint.getLng()));
        }

        return true;
    }

    /** TcSpNavi の場合は空の URI を返します (情報は Intent の Extra で渡す)。
     *  @return TcSpNavi の場合は ""、それ以外は null
     */
    public static String create_TcSpNavi(AppInfo subApp, GeoInfo geoInfo) {
        if (!subApp.packageName.equals(PACKAGE_TCSPNAVI))
            return null;

        return "";
    }


    /**
     * Accepts both PACKAGE_GOOGLEMAP and PACKAGE_GOOGLEMAP_PREVIEW. The result always starts with
     * the fixed prefix and ends with &entry=dw.
     */
    public static String createRoute_GoogleMaps(AppInfo subApp, GeoInfo geoInfo) {
        if (!subApp.packageName.equals(PACKAGE_GOOGLEMAP)
            && !subApp.packageName.equals(PACKAGE_GOOGLEMAP_PREVIEW))
            return null;

        StringBuffer sb = new StringBuffer("google.navigation:/?target=c");
        int wpCount = geoInfo.getWayPointCount();
        WayPoint wayPoint = geoInfo.getWayPoint(0);
        // Waypoint 0 is sent as the start (sll/s) only when there are two or more waypoints and it
        // has coordinates. It is never an &ll= target then; a one-point route sends it as the target.
        int startNr = (wpCount > 1) ? 1 : 0;
        if (wpCount > 1 && wayPoint != null && wayPoint.latlng != null) {
            startNr = 1;

            sb.append("&sll=");
            sb.append(Double.toString(wayPoint.getLat()));
            sb.append(",");
            sb.append(Double.toString(wayPoint.getLng()));

            sb.append("&s=");
            String route_name = wayPoint.getEncodedLabel();
            // When getEncodedLabel returns null, the s parameter is left with an empty value.
            if(route_name != null)
                sb.append(route_name);
        }

        // Each remaining waypoint adds its own group "&ll=lat,lng&q=&title=label&token=". For 3
        // waypoints with coordinates, waypoint 0 becomes sll/s and waypoints 1 and 2 each become
        // an ll group, in order.
        for (int nr = startNr; nr < wpCount; nr++) {
            wayPoint = geoInfo.getWayPoint(nr);

            sb.append("&ll=");
            sb.append(Double.toString(wayPoint.getLat()));
            sb.append(",");
            sb.append(Double.toString(wayPoint.getLng()));

            sb.append("&q=");
            sb.append("&title=");

            // Google Navigation Title
            String route_name = wayPoint.getEncodedLabel();
            if(route_name != null)
                sb.append(route_name);
            sb.append("&token=");
        }
        sb.append("&entry=dw");

        return sb.toString();
    }

    /**
     * Uses the same navigation URI form as createRoute_GoogleMaps, but with only the final
     * waypoint as the single ll target and no start.
     */
    public static String createRoute_Neshan(AppInfo subApp, GeoInfo geoInfo) {
        if (!subApp.packageName.equals(PACKAGE_NESHAN))
            return null;

        StringBuffer sb = new StringBuffer("google.navigation:/?target=c");
        int wpCount = geoInfo.getWayPointCount();
        if (wpCount == 0) return null;
        WayPoint wayPoint = geoInfo.getWayPoint(wpCount - 1);
        if (! wayPoint.hasLatLng()) return null;

        sb.append("&ll=");
        sb.append(Double.toString(wayPoint.getLat()));
        sb.append(",");
        sb.append(Double.toString(wayPoint.getLng()));

        sb.append("&q=");
        sb.append("&title=");

        // Google Navigation Title
        String route_name = wayPoint.getEncodedLabel();
        if(route_name != null)
            sb.append(route_name);
        sb.append("&token=");
        sb.append("&entry=dw");

        return sb.toString();
    }

    // com.sygic.aura://coordinate|<longitude>|<latitude>|<action>

    public static String createRoute_Sygic(AppInfo subApp, GeoInfo geoInfo) {
        if (!subApp.packageName.equals(PACKAGE_SYGIC))
            return null;

        int wpCount = geoInfo.getWayPointCount();
        if (wpCount == 0) return null;
        WayPoint wayPoint = geoInfo.getWayPoint(wpCount - 1);
        if (! wayPoint.hasLatLng()) return null;

        return "com.sygic.aura://coordinate|"
                + Double.toString(wayPoint.getLng()) + "|"
                + Double.toString(wayPoint.getLat()) + "|"
                + "drive";
    }
    // yjcarnavi://navi/select
    // ?point=current
    // &point=<lat>,<lng>[,<name>]
    // &point=<lat>,<lng>[,<name>]

    public static String createRoute_YahooJpNavi(AppInfo subApp, GeoInfo geoInfo) {
        if (!subApp.packageName.equals(PACKAGE_YAHOOJPNAVI))
            return null;

        StringBuffer sb = new StringBuffer("yjcarnavi://navi/select");
        int wpCount = geoInfo.getWayPointCount();
        String sep = "?";
        for (int nr = 0; nr < wpCount; nr++) {
            WayPoint wayPoint = geoInfo.getWayPoint(nr);

            sb.append(sep);
            sep = "&";
            sb.append("point=");
            if (wayPoint.latlng != null) {
                sb.append(wayPoint.getLat());
                sb.append(",");
                sb.append(wayPoint.getLng());

                String route_name = geoInfo.getWayPoint(nr).getEncodedLabel();
                if(route_name != null){
                    sb.append(",");
                    sb.append(route_name);
                }
            } else {
                sb.append("current");
            }
        }

        return sb.toString();
    }
    // sjnk.psr://app:/searchroute/?popupSkip=true
    // &dLat=<dest-lat>&dLon=<dest-lon>&dNm=<dest-name>
    // [&vLat=<via-lat>&vLon=<via-lon>&vNm=<via-name>]
    // [&oLat=<origin-lat>&oLon=<origin-lon>&oNm=<origin-name>]

    public static String createRoute_PsrNavi(AppInfo subApp, GeoInfo geoInfo) {
        if (!subApp.packageName.equals(PACKAGE_PSRNAVI))
            return null;

        StringBuffer sb = new StringBuffer("sjnk.psr://app:/searchroute/?popupSkip=true");
        int wpCount = geoInfo.getWayPointCount();

        String[] latngKey = {
            "d", "v", "o"
        };
        // 最後の地点は d、先頭の地点は o、その間は v
        int keyNr = 0;
        // Walks from the last waypoint to the first. keyNr starts at 0, so the last waypoint gets
        // "d". After waypoint 1 is visited keyNr becomes 2, so waypoint 0 gets "o", and every
        // other waypoint gets "v". With 3 waypoints the keys are d, v, o; with 2 they are d, o;
        // with 1 only d.
        for (int nr = wpCount - 1; nr >= 0; --nr) {
            WayPoint wayPoint = geoInfo.getWayPoint(nr);
            if (wayPoint.latlng != null) {
                // worldToJp is applied to a newly built LatLng, not to the waypoint's own latlng
                // object.
                LatLng latlng = new LatLng(wayPoint.latlng);
                latlng.worldToJp();

                String name = wayPoint.getEncodedLabel();
                // A null or empty encoded label is sent as "-", so the Nm key is always present.
                if (name == null || name.length() == 0) name = "-";

                sb.append("&");
                sb.append(latngKey[keyNr]);
                sb.append("Lat=");
                sb.append(latlng.getLatMs());

                sb.append("&");
                sb.append(latngKey[keyNr]);
                sb.append("Lon=");
                sb.append(latlng.getLngMs());

                sb.append("&");
                sb.append(latngKey[keyNr]);
                sb.append("Nm=");
                sb.append(name);
            }

            // The key advances even when the waypoint was skipped for having no coordinates.
            if (nr == 1)
                keyNr = 2;
            else
                keyNr = 1;
        }

        return sb.toString();
    }


    public static String createRoute_Navitime(AppInfo subApp, GeoInfo geoInfo) {

        int type;

        if (subApp.packageName.equals(PACKAGE_NAVITIMECAR)) {
            // for car navitime
            type = 0;
        } else if (subApp.packageName.equals(PACKAGE_NAVITIMEDRIVE) ||
                subApp.packageName.equals(PACKAGE_AUDRIVE)) {
            // for navitime drive, audrive
            type = 1;
        } else {
            return null;
        }

        StringBuffer sb;
        if (type == 0)
            sb = new StringBuffer("carnavitime://app/route/");
        else sb = new StringBuffer("drivesupporter://app:/route/");
        int wpCount = geoInfo.getWayPointCount();

        String[] keyPrefix = {
                "g", "via", "s"
        };
        // 最後の地点は g、先頭の地点は s、その間は via + 番号
        int keyNr = 0;
        String sep = "?";
        // Uses the same backward walk and key switching as createRoute_PsrNavi, with g, via and s
        // as prefixes. For 4 waypoints the order is g (waypoint 3), via2, via1, then s (waypoint
        // 0).
        for (int nr = wpCount - 1; nr >= 0; --nr) {
            WayPoint wayPoint = geoInfo.getWayPoint(nr);
            if (wayPoint.latlng != null) {
                LatLng latlngJp = new LatLng(wayPoint.latlng);
                latlngJp.worldToJp();

                String name = wayPoint.getEncodedLabel();
                String idx = "";
                // Only via keys carry a number, and it is the waypoint's own index, for example
                // via2_lat for waypoint 2.
                if (keyNr == 1) idx = Integer.toString(nr);

                sb.append(sep);
                sb.append(keyPrefix[keyNr]);
                sb.append(idx);
                sb.append("_lat=");
                sb.append(latlngJp.getLatMs());

                sb.append("&");
                sb.append(keyPrefix[keyNr]);
                sb.append(idx);
                sb.append("_lon=");
                sb.append(latlngJp.getLngMs());

                // Unlike the PSR form, the name parameter is left out entirely when the label is
                // null.
                if (name != null) {
                    sb.append("&");
                    sb.append(keyPrefix[keyNr]);
                    sb.append(idx);
                    sb.append("_name=");
                    sb.append(name);
                }
            }

            if (nr == 1)
                keyNr = 2;
            else
                keyNr = 1;

            sep = "&";
        }

        return sb.toString();
    }

    public static String createRoute_Waze(AppInfo subApp, GeoInfo geoInfo) {
        if (!subApp.packageName.equals(PACKAGE_WAZE))
            return null;

        int wpCount = geoInfo.getWayPointCount();
        if (wpCount == 0) return null;

        // Only the final waypoint's coordinates are used; its label and any earlier waypoints are
        // not sent.
        WayPoint wayPoint = geoInfo.getWayPoint(wpCount - 1);

        return "waze://?ll=" + wayPoint.getLat()+","+wayPoint.getLng()
                + "&navigate=yes";
    }

    // map2geo:route
    // ?p=<lat>,<lng>[,<name>]
    // [&package=<package>[&class=<class>]]
    // [&intentaction=<action>]
    // [&title=<title> (URL encoded)]

    public static String createRoute_map2geo(AppInfo subApp, GeoInfo geoInfo, String title) {

        StringBuffer sb = new StringBuffer("map2geo:route");
        int wpCount = geoInfo.getWayPointCount();
        String delimiter = "?";
        // Each waypoint becomes "p=lat,lng[,label]" in route order. A waypoint without coordinates
        // still adds a bare "p=", so the positions of the points are kept. For example, two points
        // give "map2geo:route?p=35.0,139.0,A&p=36.0,140.0".
        for (int nr = 0; nr < wpCount; nr++) {

            WayPoint wayPoint = geoInfo.getWayPoint(nr);

            sb.append(delimiter);
            delimiter = "&";
            sb.append("p=");
            if (wayPoint.latlng != null) {
                sb.append(wayPoint.getLat());
                sb.append(",");
                sb.append(wayPoint.getLng());

                String route_name = geoInfo.getWayPoint(nr).getEncodedLabel();
                if(route_name != null){
                    sb.append(",");
                    sb.append(route_name);
                }
            }
        }

        // Package, class and action are appended by the same rules as in create_Map2Geo. The
        // delimiter is carried over from the waypoint loop, so with no waypoints the first
        // parameter gets "?".
        if (subApp != null) {
            String packageName = subApp.packageName;
            String className = subApp.template.className;
            String action = subApp.template.action;
            if (packageName != null && packageName.length() > 0) {
                sb.append(delimiter);
                delimiter = "&";
                sb.append("package=");
                sb.append(packageName);
                if (className != null && className.length() > 0) {
                    // The class is written only after the package, so its separator is always "&".
                    sb.append("&"); // delimiter
                    sb.append("class=");
                    sb.append(className);
                }
            }
            if (action != null && action.length() > 0) {
                sb.append(delimiter);
                delimiter = "&";
                sb.append("intentaction=");
                sb.append(action);
            }
        }

        // Unlike create_Map2Geo, the title is appended here even when subApp is null.
        if (title != null && title.length() > 0) {
            sb.append(delimiter);
            sb.append("title=");
            sb.append(StrUtils.UrlEncode(title));
        }
        return sb.toString();
    }

}
