/*
 * Checks each decoder that fetches a page by passing a shared text to AppHarness.decode. That call
 * splits the text into lines, runs DecoderExecutor, waits up to 20 s for SUCCEEDED and returns the
 * winning decoder's GeoInfo. StandIn.start() runs before every test. assertPlace compares the
 * label exactly, with null for a decoder that sets none, and both coordinates to within 1e-6
 * degrees. One test drives XmlTagSplitter directly, without a fetch.
 */
package catfish.android.map2geo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each decoder that fetches, through DecoderExecutor as IntentActivity uses it, against the web
 * stand-in; the places asserted are rows of stubs/places.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class FetchingDecodersTest {

	/**
	 * Runs before each test, because every decode in this class fetches.
	 */
	@Before
	public void setUp() {
		StandIn.start();
	}

	@Test
	public void google() {
		LocationDecoder.GeoInfo geo = AppHarness.decode("https://maps.app.goo.gl/TkyTwr17");
		assertPlace(geo, "Tokyo Tower", 35.658581, 139.745433);
		// A delta of 0 means the zoom must be exactly 17.
		assertEquals(17, geo.getZoom(), 0);

		// The text has two lines; decode splits it on IntentActivity.LF before DecoderExecutor
		// sees it.
		assertPlace(AppHarness.decode("Kaminarimon\nhttps://maps.google.com/maps?cid=4620520213871539613"), "Kaminarimon", 35.711062, 139.796324);
		// The pano's own position comes from photometa, not the camera's @ in the link.
		assertPlace(AppHarness.decode("https://www.google.com/maps/@48.8580,2.2950,3a,75y,90t/data=!3m6!1e1!3m4!1sCAoSLEFGMVFpcE5fT2xU!2e0!7i13312!8i6656"),
				null, 48.858370, 2.294481);

		// saddr Tokyo plus daddr "Osaka to:Kyoto" gives three waypoints: index 0 is the start,
		// index 1 the stop and index 2 the end.
		geo = AppHarness.decode("https://maps.google.com/maps?saddr=Tokyo&daddr=Osaka+to:Kyoto");
		assertEquals(3, geo.getWayPointCount());
		// The label is the fetched name "Osaka Station", not the typed "Osaka".
		assertEquals("Osaka Station", geo.getWayPoint(1).label);
		assertEquals(34.985849, geo.getWayPoint(2).getLat(), 1e-6);
		assertEquals(135.758767, geo.getWayPoint(2).getLng(), 1e-6);
	}

	@Test
	public void yahooJp() {
		LocationDecoder.GeoInfo geo = AppHarness.decode("https://yahoo.jp/t9pE2SpV");
		assertPlace(geo, "東京駅", 35.681236, 139.767125);
		assertEquals(16, geo.getZoom(), 0);
		assertPlace(AppHarness.decode("https://loco.yahoo.co.jp/place/g-WFWDmbcURFo/"), "浅草寺", 35.714765, 139.796655);
	}

	@Test
	public void mapFan() {
		assertPlace(AppHarness.decode("東京スカイツリーの地図 https://mapfan.to/b3Fx9"), "東京スカイツリー", 35.710063, 139.8107);
	}

	/** The stand-in's pages put the tags read right after an HTML comment (XmlTagSplitter.parseComment). */
	@Test
	public void mapStrReadsTagsRightAfterComment() {
		LocationDecoder.GeoInfo geo = AppHarness.decode("Cafe https://go.mapstr.com/p/abc123");
		assertPlace(geo, "Cafe Kitsune", 48.8635, 2.3398);
		assertEquals(15, geo.getZoom(), 0);
	}

	/** Stray brackets in a page, and a script start tag left unread in the document before. */
	@Test
	public void tagSplitterTakesStrayBracketsAsNamelessTags() {
		XmlTagSplitter splitter = new XmlTagSplitter();
		// The first document ends right after a script start tag. Reading the second document's
		// tags from its start shows that the script tag does not carry over.
		splitter.setDocument("<script>");
		splitter.get();
		splitter.setDocument("<> < > <meta content=\"x\"> <");
		List<String> names = new ArrayList<>();
		for (XmlTagSplitter.Tag tag = splitter.get(); tag != null; tag = splitter.get())
			names.add(tag.name);
		// "<>" and "< >" each give a nameless tag, meta keeps its name, and the lone "<" at the
		// end gives a final nameless tag. After that get returns null, which ends the loop.
		assertEquals(Arrays.asList("", "", "meta", ""), names);
	}

	@Test
	public void locSma() {
		LocationDecoder.GeoInfo geo = AppHarness.decode("新宿 https://goo.gl/LsQ7pX from ロケスマ");
		assertPlace(geo, "新宿", 35.689607, 139.700571);
		assertEquals(16, geo.getZoom(), 0);
	}

	@Test
	public void naviTime() {
		assertPlace(AppHarness.decode("NAVITIME-横浜駅の地図\nhttp://navi.tm/nt8Kd2"), "横浜駅", 35.465798, 139.622314);
	}

	@Test
	public void yandex() {
		assertPlace(AppHarness.decode("Hermitage\nhttps://yandex.com/maps/org/1018907821/"), "Hermitage", 59.939864, 30.314566);
	}

	@Test
	public void yelp() {
		// This decode gives no label, so null is expected.
		assertPlace(AppHarness.decode("https://www.yelp.com/biz/blue-bottle-coffee-tokyo"), null, 35.680412, 139.801556);
	}

	@Test
	public void foursquare() {
		// The label keeps the text before the link exactly as shared, trailing space included.
		assertPlace(AppHarness.decode("I'm at Haneda Airport http://4sq.com/4sqHnd"), "I'm at Haneda Airport ", 35.549393, 139.779839);
	}

	@Test
	public void tJamInfo() {
		assertPlace(AppHarness.decode("博多駅\nhttps://goo.gl/Tj42xR"), "博多駅", 33.590355, 130.420727);
	}

	@Test
	public void naviCon() {
		assertPlace(AppHarness.decode("Nagoya Castle\nhttps://svc.navicon.com/navicon/webapi/sp?t=nc0a1b2c"), "Nagoya Castle", 35.18527, 136.899029);
	}

	@Test
	public void namaa() {
		assertPlace(AppHarness.decode("https://l.namaa.ir/AzT9"), "Azadi Tower", 35.6997, 51.338);
	}

	@Test
	public void rakuten() {
		// The expected label differs from the name in the shared text, so it comes from the
		// fetched page.
		assertPlace(AppHarness.decode("【楽天トラベル】海月荘\nhttps://travel.rakuten.co.jp/HOTEL/20880/20880.html"), "みとよ海月荘", 34.160336, 133.456917);
	}

	@Test
	public void jalan() {
		// The leading "■" of the shared line is absent from the expected label.
		assertPlace(AppHarness.decode("■草津温泉 ホテル\nhttps://www.jalan.net/yad327572/"), "草津温泉 ホテル", 36.62278, 138.5963);
	}

	@Test
	public void booking() {
		assertPlace(AppHarness.decode("https://www.booking.com/Share-a1b2c3"), "Hotel Gracery", 35.694989, 139.701792);
	}

	@Test
	public void tripadvisor() {
		LocationDecoder.GeoInfo geo = AppHarness.decode("https://www.tripadvisor.com/Attraction_Review-g298564-d664286-Reviews-Ninko_no_Sato.html");
		assertPlace(geo, "Ninko no Sato", 35.43896, 133.80666);
		assertEquals(18, geo.getZoom(), 0);
	}

	private static void assertPlace(LocationDecoder.GeoInfo geo, String label, double lat, double lng) {
		assertEquals(label, geo.label);
		assertEquals(lat, geo.getLat(), 1e-6);
		// 1e-6 degrees is about 0.1 m, so the coordinates must match the table to six decimals.
		assertEquals(lng, geo.getLng(), 1e-6);
	}
}
