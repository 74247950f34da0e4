/*
 * Web stand-in (not part of the app): answers in place of the web services that the fetching
 * decoders call (see README, Stand-ins), on the JDK's com.sun.net.httpserver: HTTP on
 * 127.0.0.1:80 and HTTPS on 127.0.0.1:443. Every answer is made from the table stubs/places.txt:
 * a short-link host answers 302 with an absolute long URL built from the place, a page host
 * answers 200 with a page carrying the place where the decoder reads it (UTF-8, no
 * Content-Encoding), anything else answers 404.
 * The tests and the start command start it themselves (StandIn under src/test); by hand, from the
 * project folder once mvn has made target/stand-in.p12: java stubs/WebStandIn.java
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Reads stubs/places.txt into the shared static table before either server starts, so request
 * threads only read it afterwards. Both servers send every path to answer, which strips the port
 * from Host, URL-decodes path and query, and passes them to find. find tries ROUTES in list order
 * and skips a route when its host, its path or its table key does not match; the goo.gl routes
 * (google, locsma, tjaminfo) are therefore told apart only by which service's rows hold the key.
 * The first matching row's delay is slept on the handler thread, and its maker then builds the
 * Answer from that row and every row with the same key; google-route lists all of those rows as
 * waypoints.
 */
public class WebStandIn {

	/** One row of the table. */
	record Place(String service, String key, String name, String lat, String lng, String zoom, long delay) {}

	record Answer(int status, String location, String type, String body) {}

	interface Maker {
		Answer make(Place p, List<Place> rows);
	}

	/** A kind of request: hosts and path (regexes; the path's group 1 is the key), the table's service, the answer. */
	record Route(String hosts, String path, String service, Maker maker) {}

	static final List<Route> ROUTES = List.of(
		new Route("maps\\.app\\.goo\\.gl|goo\\.gl", "/(?:maps/)?(\\w+)", "google", (p, r) -> redirect("https://www.google.com/maps/place/"
				+ enc(p.name) + "/@" + p.lat + "," + p.lng + "," + p.zoom + "z/data=!4m5!3m4!1s0x0:0x0!8m2!3d" + p.lat + "!4d" + p.lng)),
		new Route("goo\\.gl", "/(\\w+)", "locsma", (p, r) -> redirect("http://www.locationsmart.org/map.html?lat=" + p.lat + "&lon=" + p.lng
				+ "&z=" + p.zoom + "&c=" + enc(p.name))),
		new Route("goo\\.gl", "/(\\w+)", "tjaminfo", (p, r) -> redirect("https://maps.google.com/maps?q=" + p.lat + "," + p.lng)),
		new Route("(maps|www)\\.google\\.com", "/maps\\?cid=(\\d+)", "google-cid", (p, r) -> html(p,
				"<script>cacheResponse([[[1000," + p.lng + "," + p.lat + "],[0,0,0]]]);</script>")),
		new Route("(maps|www)\\.google\\.com", "/maps\\?saddr=(.+)", "google-route", (p, r) -> html(p,
				"<script>window.APP_INITIALIZATION_STATE=[null,null,null,null,null,[null,null,null,[null,null,null,[["
				+ r.stream().map(w -> "[[null,\"" + w.name + "\"],[" + w.lng + "," + w.lat + "]]").collect(Collectors.joining(","))
				+ "]]]]];window.APP_FLAGS=[];</script>")),
		new Route("www\\.google\\.com", "/maps/photometa/v1\\?.*!2s([^!]+)!.*", "streetview", (p, r) -> page("application/json",
				")]}'\n[null,[[null,null,null,null,null,[[null,[[null,null," + p.lat + "," + p.lng + "]]]]]]]\n")),
		new Route("yahoo\\.jp", "/(\\w+)", "yahoojp", (p, r) -> redirect("https://map.yahoo.co.jp/maps?lat=" + p.lat + "&lon=" + p.lng
				+ "&zoom=" + p.zoom + "&p=" + enc(p.name))),
		new Route("loco\\.yahoo\\.co\\.jp", "/place/([\\w-]+)/", "yahoojp-loco", (p, r) -> html(p,
				"<div data-place=\"{&quot;Name&quot;:&quot;" + p.name + "&quot;,&quot;Coordinates&quot;:&quot;" + p.lng + "," + p.lat + "&quot;}\"></div>")),
		new Route("mapfan\\.to", "/(\\w+)", "mapfan", (p, r) -> redirect("https://mapfan.com/map?c=" + p.zoom + "," + p.lat + "," + p.lng)),
		new Route("go\\.mapstr\\.com", "/p/(\\w+)", "mapstr", (p, r) -> html(p,
				"<meta property=\"og:image\" content=\"https://maps.googleapis.com/maps/api/staticmap?center=" + p.lat + "," + p.lng
				+ "&amp;zoom=" + p.zoom + "\">\n<meta property=\"og:title\" content=\"" + p.name + "\">")),
		new Route("navi\\.tm", "/(\\w+)", "navitime", (p, r) -> redirect("http://www.navitime.co.jp/map/?lat=" + dms(p.lat) + "&lon=" + dms(p.lng))),
		new Route("yandex\\.com", "/maps/org/(\\w+)/", "yandex", (p, r) -> html(p,
				"<a href=\"https://maps.yandex.com/?pt=" + p.lng + "," + p.lat + "&amp;z=" + p.zoom + "\">" + p.name + "</a>")),
		new Route("www\\.yelp\\.com", "/biz/([\\w-]+)", "yelp", (p, r) -> html(p,
				"<img src=\"https://maps.googleapis.com/maps/api/staticmap?center=" + p.lat + "%2C" + p.lng + "&amp;zoom=" + p.zoom + "\">")),
		new Route("4sq\\.com", "/(\\w+)", "foursquare", (p, r) -> redirect("https://foursquare.com/v/" + p.key)),
		new Route("foursquare\\.com", "/v/(\\w+)", "foursquare", (p, r) -> html(p,
				"<meta property=\"playfoursquare:location:latitude\" content=\"" + p.lat + "\">\n"
				+ "<meta property=\"playfoursquare:location:longitude\" content=\"" + p.lng + "\">")),
		new Route("svc\\.navicon\\.com", "/navicon/webapi/sp\\?t=(\\w+)", "navicon", (p, r) -> redirect("https://navicon.com/map?ll=" + p.lat + "," + p.lng)),
		new Route("l\\.namaa\\.ir", "/(\\w+)", "namaa", (p, r) -> redirect("https://namaa.ir/?ll=" + p.lat + "," + p.lng + "&text=" + enc(p.name))),
		new Route("travel\\.rakuten\\.co\\.jp", "/HOTEL/(\\d+)/rtmap\\.html", "rakuten", (p, r) -> html(p,
				"<input type=\"hidden\" name=\"latitude\" value=\"" + p.lat + "\">\n<input type=\"hidden\" name=\"longitude\" value=\""
				+ p.lng + "\">\n<input type=\"hidden\" name=\"hotelName\" value=\"" + p.name + "\">")),
		new Route("www\\.jalan\\.net", "/yad(\\d+)/access/", "jalan", (p, r) -> html(p, "<script>var py = " + p.lat + ";var px = " + p.lng + ";</script>")),
		new Route("www\\.booking\\.com", "/Share-(\\w+)", "booking", (p, r) -> redirect("https://www.booking.com/hotel/jp/" + p.key + ".html")),
		new Route("www\\.booking\\.com", "/hotel/jp/(\\w+)\\.html", "booking", (p, r) -> html(p,
				"<div data-atlas-latlng=\"" + p.lat + "," + p.lng + "\"></div>\n<script>var b = {b_hotel_name: '" + p.name + "'};</script>")),
		new Route("www\\.tripadvisor\\.com", "/data/1\\.0/location/(\\d+)", "tripadvisor", (p, r) -> page("application/json",
				"{\"location_id\":\"" + p.key + "\",\"name\":\"" + p.name + "\",\"latitude\":\"" + p.lat + "\",\"longitude\":\"" + p.lng + "\"}"))
	);

	static List<Place> table = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Path.of("stubs/places.txt"))) {
			String[] c = line.split("\\|");
			if (line.isBlank() || line.startsWith("#"))
				continue;
			for (int i = 0; i < c.length; i++)
				c[i] = c[i].trim();
			table.add(new Place(c[0], c[1], c[2], c[3], c[4], c[5], c.length > 6 ? Long.parseLong(c[6]) : 0));
		}

		char[] password = "changeit".toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File("target/stand-in.p12"), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));

		for (HttpServer server : List.of(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https)) {
			server.createContext("/", WebStandIn::answer);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.out.println("Web stand-in: " + table.size() + " rows, listening on 127.0.0.1:80 and :443");
	}

	static void answer(HttpExchange ex) {
		try (ex) {
			String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String query = ex.getRequestURI().getRawQuery();
			String uri = URLDecoder.decode(ex.getRequestURI().getRawPath() + (query != null ? "?" + query : ""), StandardCharsets.UTF_8);
			Answer a = find(host, uri);
			System.out.println(ex.getRequestMethod() + " " + host + uri + " -> " + a.status + (a.location != null ? " " + a.location : ""));

			if (a.location != null)
				ex.getResponseHeaders().set("Location", a.location);
			if (a.type != null)
				ex.getResponseHeaders().set("Content-Type", a.type + "; charset=UTF-8");
			byte[] body = a.body == null || ex.getRequestMethod().equals("HEAD") ? null : a.body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(a.status, body == null ? -1 : body.length);
			if (body != null)
				ex.getResponseBody().write(body);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The first route whose host, path and key are known answers; a row's delay is waited first. */
	static Answer find(String host, String uri) throws InterruptedException {
		for (Route route : ROUTES) {
			Matcher m = java.util.regex.Pattern.compile(route.path).matcher(uri);
			if (!host.matches(route.hosts) || !m.matches())
				continue;
			List<Place> rows = table.stream().filter(p -> p.service.equals(route.service) && p.key.equals(m.group(1))).toList();
			if (rows.isEmpty())
				continue;
			Thread.sleep(rows.get(0).delay);
			return route.maker.make(rows.get(0), rows);
		}
		return new Answer(404, null, "text/plain", "Not in the web stand-in's table\n");
	}

	static Answer redirect(String url) {
		return new Answer(302, url, null, null);
	}

	static Answer page(String type, String body) {
		return new Answer(200, null, type, body);
	}

	/** A page with the place's tags right after an HTML comment, as real pages often have. */
	static Answer html(Place p, String tags) {
		return page("text/html", "<!DOCTYPE html>\n<html><head><title>" + p.name + "</title>\n<!-- " + p.service + " " + p.key + " -->\n"
				+ tags + "\n</head><body></body></html>\n");
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** Degrees as NaviTime writes them: degrees.minutes.seconds.milliseconds. */
	static String dms(String degrees) {
		long ms = Math.round(Double.parseDouble(degrees) * 3600000);
		return ms / 3600000 + "." + ms / 60000 % 60 + "." + ms / 1000 % 60 + "." + String.format("%03d", ms % 1000);
	}
}
