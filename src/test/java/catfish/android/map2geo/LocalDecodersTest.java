/*
 * Feeds shared text to the offline decoders through AppHarness.decode and checks the GeoInfo that
 * comes back: a single place with lat, lng, label and zoom, or a route of waypoints. Each test
 * covers one family of links or plain-text forms. Together they pin down where the label comes
 * from (a line above the link, a URL parameter or a path segment), which of two competing values
 * wins, and when no zoom is taken, which the tests give as -1.
 */
package catfish.android.map2geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The decoders that need no network: a shared text goes through DecoderExecutor as IntentActivity
 * joins it, and the place or route that comes back is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDecodersTest {

	/**
	 * Checks a non-route result to 1e-6 degrees; the label must match exactly, null included, and
	 * zoom must be -1 when the text carries no zoom that the decoder takes.
	 */
	private static void assertPlace(LocationDecoder.GeoInfo geo, double lat, double lng, String label, double zoom) {
		assertFalse(geo.isRoute());
		assertEquals(lat, geo.getLat(), 1e-6);
		assertEquals(lng, geo.getLng(), 1e-6);
		assertEquals(label, geo.label);
		assertEquals(zoom, geo.zoom, 1e-9);
	}

	/**
	 * Checks one waypoint of a route by index; the index order is the route order, from start to
	 * end.
	 */
	private static void assertWayPoint(LocationDecoder.GeoInfo geo, int index, double lat, double lng, String label) {
		LocationDecoder.WayPoint wp = geo.getWayPoint(index);
		assertEquals(lat, wp.getLat(), 1e-6);
		assertEquals(lng, wp.getLng(), 1e-6);
		assertEquals(label, wp.label);
	}

	@Test
	public void latLngUnderLabel() {
		assertPlace(AppHarness.decode("Tokyo Station\n35.681236, 139.767125"), 35.681236, 139.767125, "Tokyo Station", -1);
	}

	@Test
	public void latLngDmsKeepsTheSignOfSouthAndWest() {
		// Degrees, minutes and seconds add up as 35 + 40/60 + 52.5/3600 = 35.68125, and 139 +
		// 46/60 + 1.6/3600 = 139.767111.
		assertPlace(AppHarness.decode("Tokyo Station\n35°40'52.5,139°46'1.6"), 35.68125, 139.767111, "Tokyo Station", -1);
		// The minus sign applies to the whole sum, so -33°52'7.7 gives -(33 + 0.866667 + 0.002139)
		// = -33.868806, not -33 + 0.868806.
		assertPlace(AppHarness.decode("Sydney\n-33°52'7.7,151°12'33.5"), -33.868806, 151.209306, "Sydney", -1);
		assertPlace(AppHarness.decode("New York\n40°42'46,-74°0'22"), 40.712778, -74.006111, "New York", -1);
	}

	@Test
	public void googlePlaceForms() {
		assertPlace(AppHarness.decode("https://maps.google.com/maps?q=35.681236,139.767125(Tokyo%20Station)"),
				35.681236, 139.767125, "Tokyo Station", -1);
		assertPlace(AppHarness.decode("Tokyo Tower\nhttps://www.google.com/maps/@35.6586,139.7454,17z"),
				35.6586, 139.7454, "Tokyo Tower", 17);
		// The !3d/!4d pair in the data part wins over the @ map centre (48.8737547, 2.2933662);
		// the zoom still comes from 15z, and the + in the path segment becomes a space in the
		// label.
		assertPlace(AppHarness.decode("https://www.google.com/maps/place/Arc+de+Triomphe/@48.8737547,2.2933662,15z/data=!4m5!3m4!1s0x47e66e323b2c9baf:0x2753d4855da1a768!8m2!3d48.873756!4d2.295132"),
				48.873756, 2.295132, "Arc de Triomphe", 15);
		// A viewpoint with no text line and no place name gives a null label.
		assertPlace(AppHarness.decode("https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=48.857832,2.295226"),
				48.857832, 2.295226, null, -1);
		assertPlace(AppHarness.decode("https://earth.google.com/web/@35.6586,139.7454,150a"), 35.6586, 139.7454, null, -1);
	}

	@Test
	public void googleRouteForms() {
		// The waypoints parameter sits between origin and destination, so the route has three
		// points in that order.
		LocationDecoder.GeoInfo geo = AppHarness.decode("https://www.google.com/maps/dir/?api=1&origin=35.681,139.767&destination=34.702,135.495&waypoints=35.17,136.88");
		assertEquals(3, geo.getWayPointCount());
		assertWayPoint(geo, 0, 35.681, 139.767, null);
		assertWayPoint(geo, 1, 35.17, 136.88, null);
		assertWayPoint(geo, 2, 34.702, 135.495, null);

		// In the data part, !1d carries the longitude and !2d the latitude, and the labels come
		// from the path segments in order.
		geo = AppHarness.decode("https://www.google.com/maps/dir/Tokyo/Osaka/@35,137,7z/data=!4m14!4m13!1m5!1m1!1s0x1:0x2!2m2!1d139.767!2d35.681!1m5!1m1!1s0x3:0x4!2m2!1d135.495!2d34.702!3e0");
		assertEquals(2, geo.getWayPointCount());
		assertWayPoint(geo, 0, 35.681, 139.767, "Tokyo");
		assertWayPoint(geo, 1, 34.702, 135.495, "Osaka");
	}

	@Test
	public void yahooJpMapAndCarNaviRoute() {
		// Both zoom=17 and z=16.5 are present, and the expected zoom is 16.5, so z wins; p is
		// percent-decoded into the label.
		assertPlace(AppHarness.decode("https://map.yahoo.co.jp/maps?lat=35.681&lon=139.767&zoom=17&p=%E6%9D%B1%E4%BA%AC%E9%A7%85&z=16.5"),
				35.681, 139.767, "東京駅", 16.5);

		// point=current gives a first waypoint with no coordinates; the second waypoint's long
		// decimals are checked after rounding to 1e-6.
		LocationDecoder.GeoInfo geo = AppHarness.decode("https://carnavi.yahoo.co.jp/promo/route_share.html?point=current&point=35.6748388888889%2C139.792880555556%2C%E6%9D%B1%E4%BA%AC%E9%A7%85");
		assertEquals(2, geo.getWayPointCount());
		assertFalse(geo.getWayPoint(0).hasLatLng());
		assertWayPoint(geo, 1, 35.674839, 139.792881, "東京駅");
	}

	@Test
	public void mapion() {
		// The Japanese sentence around the link is cut down to the place name, and the third path
		// number becomes the zoom.
		assertPlace(AppHarness.decode("名古屋駅付近の地図URLです。http://www.mapion.co.jp/m2/35.17,136.88,16"), 35.17, 136.88, "名古屋駅", 16);
	}

	@Test
	public void mapsMeHashes() {
		// The path after the hash becomes the label with its underscore kept; both hash links
		// expect zoom 16.
		assertPlace(AppHarness.decode("https://ge0.me/w3g2er1kwC_/Tokyo_Station"), 35.681236, 139.767125, "Tokyo_Station", 16);
		assertPlace(AppHarness.decode("https://omaps.app/w3g2er1kwC_"), 35.681236, 139.767125, null, 16);
		// Checked field by field to 1e-5 rather than through assertPlace; the name parameter is
		// percent-decoded, and zoom 15 is expected.
		LocationDecoder.GeoInfo geo = AppHarness.decode("http://maps.me/ge0?latlonzoom=stdde6bMj&name=Big%20Ben");
		assertEquals(51.50070, geo.getLat(), 1e-5);
		assertEquals(-0.12459, geo.getLng(), 1e-5);
		assertEquals("Big Ben", geo.label);
		assertEquals(15, geo.zoom, 1e-9);
	}

	@Test
	public void geohash() {
		// The text after the comma in the path is not used as a label; the line above the link is
		// used instead.
		assertPlace(AppHarness.decode("Pin\nhttp://geohash.org/ezs42,my-point"), 42.604980, -5.603027, "Pin", -1);
	}

	@Test
	public void gsi() {
		// z=15 is in the link, yet the expected zoom is -1, so this decoder takes no zoom.
		assertPlace(AppHarness.decode("Mt Fuji\nhttp://maps.gsi.go.jp/?ll=35.360556,138.727778&z=15"), 35.360556, 138.727778, "Mt Fuji", -1);
	}

	@Test
	public void bing() {
		// cp separates the latitude and longitude with a tilde; lvl=16 is not taken as the zoom.
		assertPlace(AppHarness.decode("http://www.bing.com/maps/?cp=35.681236~139.767125&lvl=16"), 35.681236, 139.767125, null, -1);
	}

	@Test
	public void locSmaMapUrl() {
		assertPlace(AppHarness.decode("http://www.locationsmart.org/map.html?lat=35.6586&lon=139.7454&z=16&c=%E6%9D%B1%E4%BA%AC"),
				35.6586, 139.7454, "東京", 16);
	}

	@Test
	public void naviTimeDottedDms() {
		// Each dot-separated part is one of degrees, minutes and seconds, giving the same sum as
		// the DMS test above; the line's prefix and suffix are cut down to the name.
		assertPlace(AppHarness.decode("NAVITIME-東京駅の地図\nhttp://www.navitime.co.jp/map/?lat=35.40.52.5&lon=139.46.1.6"),
				35.68125, 139.767111, "東京駅", -1);
	}

	@Test
	public void dmapNaviTokyoDatum() {
		// The two integer parameters are converted to the coordinates checked here, and the short
		// line above gives no label.
		assertPlace(AppHarness.decode("xココ\nhttp://i.its-mo.net/api/maplink.cgi?an=128440833&ae=503173204"), 35.681236, 139.767125, null, -1);
	}

	@Test
	public void yandexLongitudeFirst() {
		// ll lists the longitude first, so the two values are swapped in the result.
		assertPlace(AppHarness.decode("Hermitage\nhttps://yandex.com/maps/?ll=30.315868%2C59.939095&z=12"), 59.939095, 30.315868, "Hermitage", -1);
	}

	@Test
	public void waze() {
		// The "Drive to: " prefix is removed from the label.
		assertPlace(AppHarness.decode("Drive to: Tokyo Station\nhttps://waze.com/ul/hxn76urx66"), 35.681255, 139.767144, "Tokyo Station", -1);
	}

	@Test
	public void usTopoTextIsTakenByGoogle() {
		// The degree text on the first line is not decoded as a place; the link supplies the
		// coordinates and the whole line stays as the label.
		assertPlace(AppHarness.decode("40° N, 105° W\nhttps://maps.google.com/maps?q=40.0150,-105.2705"), 40.0150, -105.2705, "40° N, 105° W", -1);
	}

	@Test
	public void osmAnd() {
		assertPlace(AppHarness.decode("https://osmand.net/go?lat=51.4615&lon=-2.5139&z=14"), 51.4615, -2.5139, null, 14);
	}

	@Test
	public void travelko() {
		assertPlace(AppHarness.decode("https://mapapp.tour.ne.jp/spot?lat=26.3399722222&lng=127.794805556&name_main=%E9%A6%96%E9%87%8C%E5%9F%8E"),
				26.3399722222, 127.794805556, "首里城", -1);
	}

	@Test
	public void sygic() {
		// Only the text before the comma becomes the label; the N and E letters mark the signs of
		// the values.
		assertPlace(AppHarness.decode("Sygic location, Tehran\nN 34.3807066° E 49.3278126° m 717 Sygic"), 34.3807066, 49.3278126, "Sygic location", -1);
	}

	@Test
	public void namaaPlaceUrl() {
		assertPlace(AppHarness.decode("https://namaa.ir/?ll=35.6997,51.3380&text=Azadi%20Tower"), 35.6997, 51.3380, "Azadi Tower", -1);
	}
}
