/*
 * Extracts a position, label, zoom or route waypoints from a shared Google Maps or Earth link
 * found among a set of strings. The public decode runs parse first, which picks the first string
 * whose URL matchUrl accepts and builds mGeo from it, then starts the asynchronous step.
 * asyncDecode then classifies mUrl again and resolves short links, which rewrites mUrl. It tries
 * the route, place, Street View, q=, pano and @lat,lng forms in that order, and as a last resort
 * fetches the map page and scrapes it. mGeo and mUrl are shared by every step, so they must be set
 * by decode(strings, cb) before asyncDecode runs.
 */
package catfish.android.map2geo;

import catfish.android.lib.GoogleParameterBlock.GoogleParameterBlock;
import catfish.android.map2geo.utils.HttpUtils;
import catfish.android.map2geo.utils.JSONArrayUtils;
import catfish.android.map2geo.utils.StrUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;

public class LocationDecoder_Google extends LocationDecoder{

	private static final String TAG = "LocationDecoder_Google";
	/**
	 * matchUrl returns one of these values, and callers treat TYPE_INVALID (zero) as "not a usable
	 * link".
	 */
	private static final int TYPE_INVALID = 0;
	private static final int TYPE_SHORTEN = 1;
	private static final int TYPE_SHORTEN2= 2;
	private static final int TYPE_NORMAL  = 3;
	private static final int TYPE_ROUTE1  = 4;
	private static final int TYPE_ROUTE2  = 5;
	private static final int TYPE_PLACE   = 6;

	/**
	 * Null until parse accepts a URL; decode(cb) will not start while it is null, and every decode
	 * helper writes its result here.
	 */
	private GeoInfo mGeo;
	/**
	 * asyncDecode may replace this with a redirect target or a link parameter, so after decoding
	 * getUrl returns the resolved URL rather than the one shared.
	 */
	private String  mUrl;
	
	public LocationDecoder_Google(){}

	@Override
	public GeoInfo getGeoInfo() {
		return mGeo;
	}

	@Override
	public String getUrl() {
		return mUrl;
	}

	@Override
	public boolean decode(String[] strings, OnResultCallback cb) {
		
		// parse must run first because it resets mGeo and sets mUrl, which decode(cb) reads.
		if(!parse(strings)){
			return false;
		}
		
		return decode(cb);
	}
	
	private boolean parse(String[] strings){
		
		// Cleared up front so that a failed parse leaves getGeoInfo returning null.
		mGeo = null;

		if(strings == null){
			return false;
		}

		String url = null;
		String title = null;
		String snippet = null;

		int len = strings.length;
		// The loop stops at the first accepted URL. A title is taken only from index 0 and a
		// snippet only from index 1, and only when that string holds no URL; for {"Tower",
		// "Paris", "<map link>"} the title is "Tower" and the snippet is "Paris".
		for(int i=0;i<len&&url==null;i++){
			if(strings[i] == null){
				continue;
			}

			String[] urls = HttpUtils.extractUrl(strings[i]);
			if((urls != null) && (urls.length > 0)){
				// Only the first URL extracted from each string is considered; later URLs in the
				// same string are ignored.
				if((matchUrl(urls[0]) != TYPE_INVALID)){
					url = urls[0];
				}
			} else {
				if(i == 0){
					title = strings[i].trim();
				}
				if(i == 1){
					snippet = strings[i].trim();
				}
			}

			if(url != null){
				// For Street View shares, the trimmed text after the URL in the same string
				// becomes the title, replacing any title taken from index 0.
				if(strings[i].contains("#StreetView")){
					title = strings[i].substring(
							strings[i].indexOf(url) + url.length()).trim();
				}
			}
		}

		if(url == null){
			return false;
		}

		mUrl = url;
		mGeo = new GeoInfo(title).setSnippet(snippet).setUrl(url);
		return true;
	}

	/**
	 * Sorts a URL into one of the TYPE_ constants. Anything unparsable, not http or https, or on
	 * an unlisted host gives TYPE_INVALID. The goo.gl hosts return before the query is looked at,
	 * except maps.app.goo.gl with a link parameter.
	 */
	private int matchUrl(String url){

		URL u = null;

		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			return TYPE_INVALID;
		}

		String protocol = u.getProtocol();

		if(protocol == null ||
				!(protocol.equals("http") || protocol.equals("https"))){
			return TYPE_INVALID;
		}

		String host = u.getHost();
		String path = u.getPath();

		if(host == null){
			return TYPE_INVALID;
		}

		boolean bIsMap = path.startsWith("/maps");
		// 短縮URL
		if(host.equals("goo.gl") && bIsMap)
			return TYPE_SHORTEN;

		// 他のパターン
		if(host.equals("earth.app.goo.gl")){
			return TYPE_SHORTEN;
		}
		
		// 他のパターン2 (with a link parameter it is TYPE_SHORTEN2, below)
		if(host.equals("maps.app.goo.gl") && !HttpUtils.createQueryMap(u.getQuery()).containsKey("link")){
			return TYPE_SHORTEN;
		}
		
		int type = TYPE_INVALID;

		// pcのgoogleマップサービス
		// https://www.google.com.qa/maps/
		if(host.startsWith("maps.google")
			|| host.startsWith("ditu.google")
			|| host.startsWith("mapy.google")
			|| (host.startsWith("www.google") && bIsMap)){
			type = TYPE_NORMAL;
		}
		
		// Android側短縮URL
		if(host.equals("maps.app.goo.gl")){
			// A maps.app.goo.gl host that reaches this line has a link parameter, because the
			// branch above returned earlier for the others.
			type = TYPE_SHORTEN2;
		}

		// Google Earthのweb版
		if (host.startsWith("earth.google.com") && path.startsWith("/web/@")) {
			type = TYPE_NORMAL;
		}

		if(type == TYPE_NORMAL ||
				type == TYPE_SHORTEN2){
			
			// daddrがあればパターン4にする
			
			HttpUtils.QueryMap q = HttpUtils.createQueryMap(u.getQuery());
			if(type == TYPE_SHORTEN2){
				if(!q.containsKey("link"))
					type = TYPE_INVALID;
			} else {
				if(q.containsKey("daddr")){
					type = TYPE_ROUTE1;
				} else if(path.startsWith("/maps/dir")){
					type = TYPE_ROUTE2;
				} else if(path.startsWith("/maps/place")){
					type = TYPE_PLACE;
				}
			}
		}

		return type;
	}

	/**
	 * The URL from the link parameter becomes mUrl even when it then classifies as invalid. A link
	 * that is itself a maps.app.goo.gl link with a link parameter is rejected, so nested links are
	 * not followed.
	 */
	private int parseShorten2(){
		
    	URL u = null;
    	try {
			u = new URL(mUrl);
		} catch (MalformedURLException e) {
			return TYPE_INVALID;
		}
		
		HttpUtils.QueryMap q = HttpUtils.createQueryMap(u.getQuery());
		
		String link = q.get("link");
		if(link == null || link.length() == 0){
			return TYPE_INVALID;
		}
		int type = matchUrl(link);
		if(type == TYPE_SHORTEN2)
			type = TYPE_INVALID;
		
		mUrl = link;
		return type;
	}
	
	/**
	 * A true return only means the asynchronous step was started; the decoded result reaches the
	 * caller through cb.
	 */
	private boolean decode(OnResultCallback cb){
		
		if(mGeo == null){
			return false;
		}

		// 先に0/0を入れておく
		mGeo.setLatLng(null);
		
		if(mUrl == null || cb == null){
			return false;
		}
		
		startAsyncDecode(cb);
		return true;
	}

	@Override
	protected int asyncDecode() {

		int type = matchUrl(mUrl);

		// Android側短縮URLの解決
		if(type == TYPE_SHORTEN2)
			type = parseShorten2();
		
		// 短縮URL解決
		if(type == TYPE_SHORTEN){
			// A network call follows the redirect, and the target is classified again. If the
			// target is itself TYPE_SHORTEN it is not resolved a second time and falls through to
			// the generic extraction below.
			mUrl = HttpUtils.getRedirectTo(mUrl, true, HttpUtils.UA_LIBWWW);
			if(mUrl == null){
				return FAILED;
			}
			type = matchUrl(mUrl);
		}
	
		// アンマッチなら終わり
		if(type == TYPE_INVALID){
			return FAILED;
		}
	
		final String target = mUrl.substring(mUrl.indexOf("://") + 3);
		if(type == TYPE_ROUTE1){
			return decodeRoute();
		}
		if(type == TYPE_ROUTE2){
			return decodeRoute2();
		}
		// Unlike the route types, a place link that fails here still falls through to the generic
		// steps.
		if(type == TYPE_PLACE){
			if(decodePlace(target) == SUCCEEDED)
				return SUCCEEDED;
		}

		URL u = null;

		try {
			u = new URL(mUrl);
		} catch (MalformedURLException e) {
			return FAILED;
		}

		HttpUtils.QueryMap q = HttpUtils.createQueryMap(u.getQuery());
		// This page is fetched at the end unless a cid= value replaces it.
		String url = mUrl; // デフォルト用退避
		
		if(decodeStreetView(target) == SUCCEEDED)
			return SUCCEEDED;

		// まずq=フィールドがないか？
		
		String q_field = StrUtils.substring(target, "q=", "&");
		// For q=35.68,139.76(Tokyo+Station), label becomes the URL-decoded text in the parentheses
		// and q_field is cut to "35.68,139.76" before it is parsed.
		if(q_field != null){
			
			String label = StrUtils.substring(q_field, "(", ")");
			label = StrUtils.UrlDecode(label);
			if(label != null){
				q_field = StrUtils.substring(q_field, null, "(");
			}
			
			LatLng ll = LocationDecoderUtils.decodeLatLngString(q_field);
			if(ll != null && ll.isValid()){
				mGeo.setLatLng(ll);
				if(!StrUtils.isEmpty(label)){
					mGeo.setLabel(label);
				}
				return SUCCEEDED;
			}
		}

		// map_actionがpanoになっている奴
		if("pano".equals(q.get("map_action"))){

			LatLng ll = LocationDecoderUtils.decodeLatLngString(
					q.get("viewpoint"));
			if(ll != null && ll.isValid()){
				mGeo.setLatLng(ll);
				return SUCCEEDED;
			}
		}

		// @緯度,経度,ズーム の形式
		String latlng = StrUtils.substring(target, "@", "/");
		// For "@35.1,139.2,15z/data=..." the parts are ["35.1","139.2","15z"], giving zoom 15.0.
		// Without a part ending in "z" the zoom stays -1.0.
		if(latlng != null){
			String[] ss = latlng.split(",");
			if(ss.length >= 2){
				LatLng ll = LocationDecoderUtils.latLngFromString(ss[0], ss[1]);
				double dZoom = -1.0;
				for(String s : ss){
					if(s != null && s.endsWith("z")){
						dZoom = LocationDecoderUtils.parseDouble(s.substring(0, s.length() - 1));
						break;
					}
				}
				if(ll != null && ll.isValid()){
					mGeo.setLatLng(ll);
					mGeo.setZoom(dZoom);
					return SUCCEEDED;
				}
			}
		}

		// cid=があればcid指定のURLからページを取ってくる
		String cid = StrUtils.substring(target, "cid=", "&");
		// A cid value redirects the final page fetch to a URL built from it; otherwise the current
		// mUrl page is fetched and scraped.
		if(cid != null){
			url = new StringBuilder("https://maps.google.com/maps")
					.append("?cid=").append(cid).toString();
		}

		String content = HttpUtils.getContent(url, HttpUtils.UA_LIBWWW);
		if(parsePage(content) == SUCCEEDED){
			return SUCCEEDED;
		}
		
		return FAILED;
	}
	
	/**
	 * Requires "/maps/@" with at least one character after it. The data= segment is cut at the
	 * next "/" and "?" and parsed as a parameter block, which must hold a specific enum entry and
	 * string value. That string is sent in a request to the photometa endpoint, and the response
	 * goes to parseStreetView.
	 */
	private int decodeStreetView(String target){
		
		int pos = target.indexOf("/maps/@");
		if(pos < 0){
			return FAILED;
		}

		pos += 7;
		if(target.length() <= pos){
			return FAILED;
		}

		// dataの解析

		String data = StrUtils.substring(
				StrUtils.substring(target, "data=", "/"),
				null, "?");

		GoogleParameterBlock block = new GoogleParameterBlock();
		block.parse(data);
		if(!block.hasEnum(1, 3, 1)){
			return FAILED;
		}

		String pi = block.getString(3, 3, 1);
		if(pi == null){
			return FAILED;
		}

		// Whether the value contains an encoded slash selects one of two tokens for the request;
		// "!2e10" in the link overrides both.
		boolean noEncodedSlash = !pi.contains("%2F");

		String url = new StringBuilder()
		.append("https://www.google.com/maps/photometa/v1?")
		.append("authuser=0")
		.append("&pb=!1m4!1smaps_sv.tactile!11m2!2m1!1b1")
		.append("!3m3!1m2")
		.append(target.contains("!2e10") ? "!1e10" : noEncodedSlash ? "!1e2" : "!1e3")
		.append("!2s")
		.append(pi)
		.append("!4m7!1e1!1e2!1e3!1e4!1e5!1e6!1e8")
		.toString();

		String result = HttpUtils.getContent(url);
		if(result == null){
			return FAILED;
		}

		if(parseStreetView(result) == SUCCEEDED){
			return SUCCEEDED;
		}

		return FAILED;
	}
	
	/**
	 * Coordinates come from the data= parameter block; the @ part supplies only the zoom, and the
	 * label is the URL-decoded path segment after /maps/place/, used only when a "/" follows it.
	 */
	private int decodePlace(String target){
		
		// /maps/place/Arc+de+Triomphe/@48.8737547,2.2933662,15z/data=!4m5!3m4!1s0x47e66e323b2c9baf:0x2753d4855da1a768!8m2!3d48.873756!4d2.295132
		// /maps/place/Metro+Argentine+-+R.E.R/@48.8843817,2.2682247,17z/data=!3m1!4b1!4m5!3m4!1s0x47e6679496dea679:0x997f03c2056df09c!8m2!3d48.8843817!4d2.2704134
		
		String label = target.substring(target.indexOf("/maps/place/") + 12);
		if(label != null){
			int nFirstPos = label.indexOf('/');
			if(nFirstPos > 0){
				label = label.substring(0, nFirstPos);
				label = StrUtils.UrlDecode(label);
			}
		}
		
		String latlng = StrUtils.substring(target, "@", "/");
		double dZoom = -1.0;
		if(latlng != null){
			String[] ss = latlng.split(",");
			for(String s : ss){
				if(s != null && s.endsWith("z")){
					dZoom = StrUtils.valueOfDouble(s.substring(0, s.length() - 1), -1.0);
					break;
				}
			}
		}
		
		// data= is cut first at "?" and then at "/", so only the block itself is parsed.
		String data = StrUtils.substring(target, "data=", "?");
		data = StrUtils.substring(data, null, "/");

		if(data == null){
			return FAILED;
		}
		
		GoogleParameterBlock block = new GoogleParameterBlock();
		block.parse(data);
		Double latV = block.getDouble(4, 3, 8, 3);
		Double lngV = block.getDouble(4, 3, 8, 4);
		if(latV == null || lngV == null){
			return FAILED;
		}

		LatLng ll = new LatLng(latV.doubleValue(), lngV.doubleValue());
		if(!ll.isValid()){
			return FAILED;
		}

		mGeo.setLatLng(ll);
		mGeo.setLabel(label);
		mGeo.setZoom(dZoom);
		return SUCCEEDED;
	}

	/**
	 * Both saddr and daddr are required. daddr is decoded and split on " to:", so saddr=A&daddr=B
	 * to:C gives nodes ["A","B","C"]. These names are used only as fallbacks when the fetched page
	 * gives a waypoint no name.
	 */
	private int decodeRoute(){
		
    	URL u = null;
    	try {
			u = new URL(mUrl);
		} catch (MalformedURLException e) {
			return FAILED;
		}
		
		HttpUtils.QueryMap q = HttpUtils.createQueryMap(u.getQuery());
		
		String saddr = q.get("saddr");
		String daddr = q.get("daddr");
		if(saddr == null || daddr == null){
			return FAILED;
		}
		
		String[] vias = StrUtils.UrlDecode(daddr).split(" to:");
		String[] nodes = new String[vias.length + 1];
		nodes[0] = StrUtils.UrlDecode(saddr);
		for(int i=0;i<vias.length;i++){
			nodes[i + 1] = vias[i];
		}
		
		String content = HttpUtils.getContent(mUrl, HttpUtils.UA_LIBWWW);
		if(parseRoute(content, nodes) == SUCCEEDED){
			return SUCCEEDED;
		}
		
		return FAILED;
	}
	
	/**
	 * Without a destination parameter, the path form is decoded by decodeRoute3. Otherwise
	 * waypoints are added in the order origin, each "|"-separated waypoint, then destination, and
	 * any value that does not parse ends the decode with FAILED.
	 */
	private int decodeRoute2(){
		
    	URL u = null;
    	try {
			u = new URL(mUrl);
		} catch (MalformedURLException e) {
			return FAILED;
		}
		
		HttpUtils.QueryMap q = HttpUtils.createQueryMap(u.getQuery());
		
		String destination = q.get("destination");
		if(destination == null){
			return decodeRoute3(null);
		}

		String origin = q.get("origin");
		String waypoints = q.get("waypoints");
		String[] wps = null;
		if(waypoints != null){
			waypoints = StrUtils.UrlDecode(waypoints);
			wps = waypoints.split("\\|");
		}

		LatLng originLatLng = null;
		if(origin != null){
			origin = StrUtils.UrlDecode(origin);
			originLatLng = LocationDecoderUtils.decodeLatLngString(origin);
			if(originLatLng == null || !originLatLng.isValid()){
				return FAILED;
			}
		}
		
		// A missing origin still adds a first waypoint with a null position.
		mGeo.addWayPoint(originLatLng, null);
		if(wps != null){
			for(String wp : wps){
				LatLng ll = LocationDecoderUtils.decodeLatLngString(wp);
				if(ll == null || !ll.isValid()){
					return FAILED;
				}
				mGeo.addWayPoint(ll, null);
			}
		}
		destination = StrUtils.UrlDecode(destination);
		LatLng ll = LocationDecoderUtils.decodeLatLngString(destination);
		if(ll == null || !ll.isValid()){
			return FAILED;
		}
		
		mGeo.addWayPoint(ll, null);
		
		return SUCCEEDED;
	}
	
	private int decodeRoute3(String[] nodes){
		if(mUrl == null){
			return FAILED;
		}

		URL url = null;
		try {
			url = new URL(mUrl);
		} catch (MalformedURLException e) {
			return FAILED;
		}

		/*
		 * ルートURLからの位置情報抽出
		 * /maps/dir/<地点1>/<地点2>/.../@緯度,経度,ズーム/data=...
		 */

		String path = url.getPath();

		String[] ss = path.substring(1).split("/");
		int len = ss.length;
		if(len < 3){
			return FAILED;
		}
		if(!"maps".equals(ss[0])){
			return FAILED;
		}
		if(!"dir".equals(ss[1])){
			return FAILED;
		}
		// len now counts only the segments after "dir", which is also the size of nodeNames.
		len -= 2;

		String[] nodeNames = new String[len];

		String data = null;
		int nodeCount = 0;
		for(int i=0;i<len;i++){
			if(ss[i + 2].startsWith("@")){
				continue;
			}
			if(ss[i + 2].startsWith("data=")){
				data = ss[i + 2].substring(5);
				continue;
			}
			nodeNames[nodeCount++] = StrUtils.UrlDecode(ss[i + 2]);
		}

		GoogleParameterBlock.GMatrix[] gmNodes = null;
		if(data != null){
			GoogleParameterBlock block = new GoogleParameterBlock();
			block.parse(data);

			gmNodes = block.getMatrix(4, 4, 1);
			if((gmNodes == null) || (gmNodes.length < 1)){
				return FAILED;
			}

			nodeCount = gmNodes.length;
		}

		ArrayList<LatLngFlag> llNodes = new ArrayList<LatLngFlag>();
		for(int i=0;i<nodeCount;i++){

			// The checks run in order and later matches overwrite earlier ones. -1 remains only
			// when the matrix has entries but none of these enums, and then coordinates are read
			// from the matrix itself. Without data every node is treated as type 1, a coordinate
			// written in the path.
			int nodeType = -1;
			if(gmNodes != null){
				if(gmNodes[i].size == 0){
					nodeType = 0;
				}
				if(gmNodes[i].hasEnum(0, 4)){
					nodeType = 0;
				}
				if(gmNodes[i].hasEnum(1, 4)){
					nodeType = 1;
				}
				if(gmNodes[i].hasEnum(2, 4)){
					nodeType = 2;
				}
			} else {
				nodeType = 1;
			}

			if((nodeType == 0) || (nodeType == 1)){
				// 座標からの特定
				if(i < len){
					LatLng ll = LocationDecoderUtils.decodeLatLngString(nodeNames[i]);
					llNodes.add(new LatLngFlag(ll, true));
				}
			} else if(nodeType == 2){
				// Placeholder that later becomes a waypoint with a null position and an empty
				// name.
				llNodes.add(null);
			} else {
				GoogleParameterBlock.GMatrix[] coords = gmNodes[i].getMatrix(1, 8);
				if((coords != null) && (coords.length > 0)){
					double lat = coords[0].getDouble(3);
					double lng = coords[0].getDouble(4);
					LatLng ll = new LatLng(lat, lng);
					llNodes.add(new LatLngFlag(ll, true));
				} else {
					coords = gmNodes[i].getMatrix(2);
					if((coords != null) && (coords.length > 0)){
						double lat = coords[0].getDouble(2);
						double lng = coords[0].getDouble(1);
						LatLng ll = new LatLng(lat, lng);
						llNodes.add(new LatLngFlag(ll, true));
					}
					
				}
			}

			// dataが無ければ経由地は取れない
			if(gmNodes == null){
				continue;
			}

			// Via points are flagged false and appended right after their node, so the list runs
			// node, its vias, next node.
			GoogleParameterBlock.GMatrix[] via = gmNodes[i].getMatrix(3);
			if(via != null){
				for(GoogleParameterBlock.GMatrix u : via){
					GoogleParameterBlock.GMatrix[] viaCoords = u.getMatrix(1);
					if((viaCoords == null) || (viaCoords.length <= 0)){
						continue;
					}
					double lat = viaCoords[0].getDouble(2);
					double lng = viaCoords[0].getDouble(1);
					LatLng ll = new LatLng(lat, lng);
					llNodes.add(new LatLngFlag(ll, false));
				}
			}
		}

		// Names passed by the caller override names from the path; decodeRoute2 passes null, so
		// this is skipped on that call.
		if(nodes != null){
			// 名前があればもらう
			int namesLen = nodes.length;
			for(int i=0;i<namesLen;i++){
				if(i >= len){
					break;
				}
				if(nodes[i] == null){
					continue;
				}

				nodeNames[i] = nodes[i];
			}
		}

		// Without data there are no placeholders or matrix coordinates, so one path segment that
		// is not a coordinate fails the whole route.
		if(data == null){
			// dataが無い場合は全地点の座標が取れていなければ失敗
			boolean bFailed = false;
			for(LatLngFlag u : llNodes){
				if(u == null){
					bFailed = true;
					break;
				}
				if((u.ll == null) || !u.ll.isValid()){
					bFailed = true;
					break;
				}
			}
			if(bFailed){
				return FAILED;
			}
		}

		// idx advances only for flagged main nodes, so main nodes take path names in order, while
		// via points and placeholders get "".
		int idx = 0;
		for(LatLngFlag l : llNodes){

			String name = "";
			if(l != null && l.flag){
				if(idx < len){
					name = nodeNames[idx++];
				}
			} else {
				// viaの名前はとりあえず取らない
			}
			mGeo.addWayPoint((l != null) ? l.ll : null, name);
		}
		return SUCCEEDED;
	}
	
	/**
	 * Pairs a position with true for a main route node or false for a via point.
	 */
	private class LatLngFlag {
		public LatLng ll;
		public boolean flag;
		public LatLngFlag(LatLng ll, boolean flag){
			this.ll = ll;
			this.flag = flag;
		}
	}

	/**
	 * Looks for "cacheResponse([[[" and reads up to the next "],". Exactly three comma-separated
	 * values are expected, the third being latitude and the second longitude;
	 * "[[[1000.5,139.7,35.6]," gives 35.6, 139.7. A value of exactly -1.0 is treated the same as a
	 * parse failure.
	 */
	private int parsePage(String content){
		
		if(content == null){
			return FAILED;
		}

		String target = "cacheResponse([[[";
		int nFirstPos = content.indexOf(target);
		if(nFirstPos == -1){
			return parsePage2(content);
		}

		nFirstPos += target.length();
		int nLastPos = content.indexOf("],", nFirstPos);
		if(nLastPos == -1){
			return FAILED;
		}

		target = content.substring(nFirstPos, nLastPos);
		String[] ss = target.split(",");
		if(ss.length != 3){
			return parsePage2(content);
		}

		double lat = -1.0;
		double lng = -1.0;
		try { lat = Double.parseDouble(ss[2]); }
		catch(Exception e){}
		try { lng = Double.parseDouble(ss[1]); }
		catch(Exception e){}

		LatLng ll = null;
		if(lat != -1.0 && lng != -1.0){
			ll = new LatLng(lat, lng);
		}
		mGeo.setLatLng(ll);
		return (ll != null) ? SUCCEEDED : FAILED;
	}
	
	/**
	 * Reads the JSON assigned to APP_INITIALIZATION_STATE and digs to a fixed path. Elements 2 and
	 * 3 are latitude and longitude, defaulting to 0.0 when missing, and the isValid check decides
	 * success.
	 */
	private int parsePage2(String content){
		
		// マップのページから、データを取り出すトコ
		String win_str = StrUtils.substring(
				content, ";window.APP_INITIALIZATION_STATE=", ";window");
		
		if(StrUtils.isEmpty(win_str)){
			return FAILED;
		}
		
		// 座標の入った配列を取ってくる
		JSONArray a = JSONArrayUtils.parse(win_str, 2, 0, 0, 7, 1, 3);
		
		if(a == null){
			return FAILED;
		}
		
		double lat = JSONArrayUtils.getDouble(a, 0.0, 2);
		double lng = JSONArrayUtils.getDouble(a, 0.0, 3); 

		LatLng ll = new LatLng(lat, lng);
		if(!ll.isValid()){
			ll = null;
		}
		mGeo.setLatLng(ll);
		return (ll != null) ? SUCCEEDED : FAILED;
	}
	
	/**
	 * The four-character prefix is stripped before parsing, and a second fixed path is tried when
	 * the first holds no position.
	 */
	private int parseStreetView(String content){
		
		// )]}' に続くJSONから座標を取り出す

		if(content == null){
			return FAILED;
		}

		if(!content.startsWith(")]}'")){
			return FAILED;
		}

		JSONArray a = JSONArrayUtils.parse(content.substring(4));

		JSONArray pos = JSONArrayUtils.dig(a, 1, 0, 5, 1, 1, 0);
		if(pos == null) {
			pos = JSONArrayUtils.dig(a, 1, 0, 5, 0, 1, 0);
		}
		if(pos == null){
			return FAILED;
		}

		double lat = JSONArrayUtils.getDouble(pos, 0.0, 2);
		double lng = JSONArrayUtils.getDouble(pos, 0.0, 3); 

		LatLng ll = new LatLng(lat, lng);
		if(!ll.isValid()){
			ll = null;
		}
		mGeo.setLatLng(ll);
		return (ll != null) ? SUCCEEDED : FAILED;
	}

	/**
	 * Each element of the dug array gives a name at [0][1], longitude at [1][0] and latitude at
	 * [1][1]. A missing name falls back to nodeNames by the same index. The result is SUCCEEDED
	 * when mGeo holds any waypoint.
	 */
	private int parseRoute(String content, String[] nodeNames){
		
		if(content == null){
			return FAILED;
		}

		// マップのページから、データを取り出すトコ
		String win_str = StrUtils.substring(
				content, "window.APP_INITIALIZATION_STATE=", ";window");
		
		if(StrUtils.isEmpty(win_str)){
			return FAILED;
		}
		
		// 地点の配列を取ってくる
		JSONArray a = JSONArrayUtils.parse(win_str, 5, 3, 3, 0);
		
		if(a == null){
			return FAILED;
		}
		
		int len = a.length();
		for(int i=0;i<len;i++){
			JSONArray w = JSONArrayUtils.dig(a, i);
			if(w == null){
				continue;
			}
			String name = JSONArrayUtils.getString(w, 0, 1);

			double lng = JSONArrayUtils.getDouble(w, 0.0, 1, 0);
			double lat = JSONArrayUtils.getDouble(w, 0.0, 1, 1);
			LatLng l = new LatLng(lat, lng);
			if(name == null){
				if((nodeNames != null) && (i < nodeNames.length)){
					name = nodeNames[i];
				}
			}
			mGeo.addWayPoint(l, name);
		}
		return (mGeo.getWayPointCount() > 0) ? SUCCEEDED : FAILED;
	}
}
