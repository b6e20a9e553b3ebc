/*
 * Runs each search through the searcher that setUp starts with a recording listener, then checks
 * either the code a call returns or what reaches the listener. Some tests point
 * CNMKSearchMgr.urlPrefix, or a route class's URL field, at another address through reflection.
 * They put it back in a finally or try-with-resources block so that later searches use the usual
 * address again. serve() starts a one-context loopback HTTP server that reads its reply from a
 * one-element array at each request, so a test can change the reply between searches without
 * restarting the server. lastQuery keeps the raw query of the last request that server saw.
 */
package vallavia.cenmapsdk.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNMKAPImgr;
import vallavia.cenmapsdk.android.control.CNMKSearchMgr;
import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteReqParam;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteReqParam;
import vallavia.cenmapsdk.android.search.driver.CNMKStepWalkReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKEncryptionReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKGeocodingReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKNewPoiKeyReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiAroundReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiCircleReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiIdReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiKeyReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiRectReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKReverseGeocodingReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKadminByCircleReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKadminByPointReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKadminByRectReqParam;

/**
 * The rules every search rests on: permission, network, cancelling, unregistering, and empty, indented, cut or
 * refused answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

	/**
	 * One listener per test instance; tearDown unregisters it so it gets no callbacks once its
	 * test has ended.
	 */
	private final SearchJobsTest.Recorder recorder = new SearchJobsTest.Recorder();
	private CNMKSearch search;

	@Before
	public void setUp() throws Exception {
		search = SearchJobsTest.startSearcher(recorder);
	}

	@After
	public void tearDown() {
		search.unregListener(recorder);
	}

	/** Every search call of a manager, in the order CNMKSearchMgr declares them. */
	static int[] callAll(CNMKSearchMgr mgr) {
		// goToPoiPage gets a result page that carries a key param; every other call gets a fresh,
		// empty param, since the two tests using this expect one return code from every call
		// whatever its params.
		CNMKPoiResult page = new CNMKPoiResult();
		page.setKeyParam(new CNMKPoiKeyReqParam());
		// cancelSearchById and the list searches are included too, so the permission and network
		// checks are shown to cover calls that send no request param.
		return new int[] { mgr.adminByCircle(new CNMKadminByCircleReqParam()),
				mgr.adminByPoint(new CNMKadminByPointReqParam()), mgr.adminByRect(new CNMKadminByRectReqParam()),
				mgr.cancelSearchById(101), mgr.categoryListSearch(), mgr.categoryListSearch(1), mgr.cityListSearch(),
				mgr.drivingSearch(new CNMKDriveRouteReqParam()), mgr.entryptionSearch(new CNMKEncryptionReqParam()),
				mgr.geocoding(new CNMKGeocodingReqParam()), mgr.goToPoiPage(page, 2),
				mgr.newdrivingSearch(new CNMKNewDriveRouteReqParam()), mgr.newpoiSearch(new CNMKNewPoiKeyReqParam()),
				mgr.poiAround(new CNMKPoiAroundReqParam()), mgr.poiSearch(new CNMKPoiKeyReqParam()),
				mgr.poiSearchById(new CNMKPoiIdReqParam()), mgr.poiSearchInCircle(new CNMKPoiCircleReqParam()),
				mgr.poiSearchInRect(new CNMKPoiRectReqParam()), mgr.reverseGeocoding(new CNMKReverseGeocodingReqParam()),
				mgr.stepWalkSearch(new CNMKStepWalkReqParam()), mgr.subCityListSearch("430100", 0) };
	}

	@Test
	public void beforePermissionEveryCallReturnsMinusOne() {
		// a search manager that has not had the permission message yet
		for (int ret : callAll(new CNMKSearchMgr())) {
			// The same code for every call, cancel and list searches included.
			assertEquals(-1, ret);
		}
	}

	@Test
	public void withoutNetworkEveryCallReturnsThree() {
		// The Robolectric shadow lets the test remove the active network; the current NetworkInfo
		// is saved first so it can be put back.
		ConnectivityManager cm = (ConnectivityManager) CNMKAPImgr.mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager shadow = shadowOf(cm);
		NetworkInfo active = cm.getActiveNetworkInfo();
		shadow.setActiveNetworkInfo(null);
		try {
			for (int ret : callAll(CNMKAPImgr.getMgr().getSearchMgr())) {
				// 3 for every call, including cancelSearchById, which returns 0 when a network is
				// present (see cancelledAndUnregisteredGetNothing).
				assertEquals(3, ret);
			}
		} finally {
			// Restored in finally, so a failed assert still leaves the network as it was.
			shadow.setActiveNetworkInfo(active);
		}
	}

	@Test
	public void cancelledAndUnregisteredGetNothing() {
		SearchJobsTest.Recorder other = new SearchJobsTest.Recorder();
		// A second listener next to recorder; both receive the same callbacks until this one is
		// unregistered.
		search.regListener(other);
		CNMKPoiKeyReqParam param = new CNMKPoiKeyReqParam();
		param.setKey("大学");
		// This first search is cancelled at once, and its id must reach neither listener (checked
		// at the end).
		int cancelled = search.poiSearch(param);
		// 0 is what cancelSearchById returns for an id that poiSearch has just issued.
		assertEquals(0, CNMKAPImgr.getMgr().getSearchMgr().cancelSearchById(cancelled));
		// The second listener sees the next search with the same key; 3 is the POI count expected
		// for this key.
		assertEquals(3, other.<CNMKPoiResult> await("poi", search.poiSearch(param)).getNumPois());
		search.unregListener(other);
		int id = search.poiSearch(param);
		assertEquals(3, recorder.<CNMKPoiResult> await("poi", id).getNumPois());
		assertFalse(other.calls.containsKey(id));
		// Checked only after two later searches have been answered, which gives a late callback
		// for the cancelled id time to arrive.
		assertFalse(recorder.calls.containsKey(cancelled) || other.calls.containsKey(cancelled));
	}

	@Test
	public void aRefusedRequestArrivesAsAFailureWithTheServersMessage() {
		// An empty geocoding param has no query string, so the request is refused; the refusal
		// text arrives as call[3], with call[2] false.
		Object[] call = recorder.awaitCall(search.geocoding(new CNMKGeocodingReqParam()));
		assertEquals("geocoding", call[0]);
		assertEquals(false, call[2]);
		assertEquals("querystr missing", call[3]);
		// The same holds for reverse geocoding, whose empty param has no point.
		call = recorder.awaitCall(search.reverseGeocoding(new CNMKReverseGeocodingReqParam()));
		assertEquals(false, call[2]);
		assertEquals("point missing", call[3]);
	}

	/** The callback of the search that request starts, answered with reply by a server of its own on 127.0.0.1. */
	private Object[] replyWith(String reply, IntSupplier request) throws Exception {
		// awaitCall waits for the callback inside the try, so the server and the swapped urlPrefix
		// stay in place until the reply has been handled.
		try (AutoCloseable s = serve(new String[] { reply })) {
			return recorder.awaitCall(request.getAsInt());
		}
	}

	/**
	 * An encryption request with a single point, so that it is not refused for lacking one.
	 */
	private static CNMKEncryptionReqParam onePoint() {
		CNMKEncryptionReqParam param = new CNMKEncryptionReqParam();
		ArrayList<GeoPoint> pts = new ArrayList<GeoPoint>();
		pts.add(new GeoPoint(28.2, 112.9));
		param.setPt(pts);
		return param;
	}

	@Test
	public void aReplyThatFailsToParseArrivesAsAFailure() throws Exception {
		// The reply stops inside result, so it is not well formed; each of the three parsers must
		// report the SAX error as a failure, not hand back a partial result.
		String cut = "<response><statusCode>120000</statusCode><result>";
		for (Object[] call : new Object[][] { replyWith(cut, () -> search.geocoding(new CNMKGeocodingReqParam())),
				replyWith(cut, () -> search.reverseGeocoding(new CNMKReverseGeocodingReqParam())),
				replyWith(cut, () -> search.entryption(onePoint())) }) {
			assertEquals(false, call[2]);
			// The error text doubles as the message shown when the assert fails.
			assertTrue(String.valueOf(call[3]), String.valueOf(call[3]).contains("SAXParseException"));
		}
	}

	@Test
	public void indentedAndWrappedRepliesGiveEachElementItsOwnText() throws Exception {
		// Tabs and newlines between elements must not leak into any element's text: adcode has to
		// read exactly 430104.
		Object[] call = replyWith("<response>\n\t<statusCode>120000</statusCode>\n\t<result>\n\t\t<geoPointInfo>\n\t\t\t"
				+ "<name>岳麓书院</name>\n\t\t\t<adcode>430104</adcode>\n\t\t</geoPointInfo>\n\t</result>\n</response>",
				() -> search.geocoding(new CNMKGeocodingReqParam()));
		assertEquals("430104", ((CNMKGeocodingResult) call[1]).getGeoCodeinfos().get(0).getAdcode());
		// points before the status
		call = replyWith("<response>\n\t<result>\n\t\t<point>28.2 112.9</point>\n\t</result>\n\t<statusCode>120000</statusCode>\n</response>",
				() -> search.entryption(onePoint()));
		// The point parser must not depend on the status coming first: with result ahead of
		// statusCode, the call still succeeds and keeps its one point.
		assertEquals(true, call[2]);
		assertEquals(1, ((CNMKEncryptionResult) call[1]).getPt().size());
		// the reply escaped inside ns1:out
		call = replyWith("<response><ns1:out>&lt;response&gt;\n\t&lt;statusCode&gt;120000&lt;/statusCode&gt;\n\t&lt;result&gt;\n\t\t"
				+ "&lt;adcode&gt;430104&lt;/adcode&gt;\n\t\t&lt;restName&gt;湖南大学&lt;/restName&gt;\n\t&lt;/result&gt;\n&lt;/response&gt;"
				+ "</ns1:out></response>", () -> search.reverseGeocoding(new CNMKReverseGeocodingReqParam()));
		// restName is read from the escaped, indented reply inside ns1:out, so the parser must
		// unescape that inner text and parse it as XML.
		assertEquals("湖南大学", ((CNMKReverseGeocodingResult) call[1]).getReverseGeoCodeinfos().get(0).getRestname());
	}

	@Test
	public void reverseGeocodingSendsItsSearchTypeAndTheDefaultForBothRadii() throws Exception {
		CNMKReverseGeocodingReqParam param = new CNMKReverseGeocodingReqParam();
		param.setSearchType(1);
		param.setRadius(600000);
		// The empty response only has to arrive, because this test checks the request, not the
		// result.
		replyWith("<response></response>", () -> search.reverseGeocoding(param));
		// lastQuery is the raw query the loopback server saw. Radius 600000 is sent as 300 and
		// roadradius as 300 too, while searchtype 1 and language 0 go through unchanged.
		assertEquals("language=0&searchtype=1&radius=300&roadradius=300", lastQuery);
	}

	@Test
	public void refusedAroundAndNewPoiRequestsArriveAsFailures() {
		// The empty around param has no point, so the request is refused with that text.
		assertFailure("around", search.poiAround(new CNMKPoiAroundReqParam()), "point missing");
		CNMKNewPoiKeyReqParam empty = new CNMKNewPoiKeyReqParam();
		empty.setKey("");
		// The new POI search is given an empty key, and its failure text must contain 400.
		assertFailure("newPoi", search.newpoiSearch(empty), "400");
	}

	/**
	 * Waits for id's callback and checks that it is a failure of the named search whose text
	 * contains error. Appending "" turns a null error into "null", so contains still runs.
	 */
	private void assertFailure(String name, int id, String error) {
		Object[] call = recorder.awaitCall(id);
		assertEquals(name, call[0]);
		assertEquals(false, call[2]);
		assertTrue(call[3] + "", (call[3] + "").contains(error));
	}

	/** A small compact reply for each XML search parser, in the order of NAMES and searches(). */
	static final String[] NAMES = { "poi", "around", "category", "city", "admin" };
	/**
	 * Each reply holds just the fields the assertions read, all under statusCode 120000. The city
	 * reply has two cities so that getCity(1) can be checked.
	 */
	static final String[] REPLIES = {
			"<response><statusCode>120000</statusCode><result><pageCount>10</pageCount><pageNumber>1</pageNumber>"
					+ "<totalCount>1</totalCount><searchElement><id>B001</id><name>天安门广场</name><apttype>0</apttype>"
					+ "</searchElement></result></response>",
			"<response><statusCode>120000</statusCode><result><aroundInfo><id>B007</id><type>poi</type>"
					+ "<name>北京饭店</name><distance>522</distance><mDirection>90</mDirection></aroundInfo></result></response>",
			"<response><statusCode>120000</statusCode><result><poiType><typeCode>1001</typeCode>"
					+ "<typeName>中餐厅</typeName><level>2</level></poiType></result></response>",
			"<response><statusCode>120000</statusCode><result><city><adcode>110000</adcode><name>北京市</name>"
					+ "<parentCode>0</parentCode><lat>39.9</lat></city><city><adcode>430000</adcode><name>湖南省</name>"
					+ "<parentCode>0</parentCode><lat>28.2</lat></city></result></response>",
			"<response><statusCode>120000</statusCode><result><areainfo><adcode>110101</adcode>"
					+ "<areaname>东城区</areaname><centerlon>116.4</centerlon><centerlat>39.9</centerlat></areainfo></result></response>" };

	/**
	 * Only the around search gets a point; the others run with empty params, since the loopback
	 * server sends the set reply whatever the query says. Each around supplier reuses the same
	 * param object.
	 */
	IntSupplier[] searches() {
		CNMKPoiAroundReqParam around = new CNMKPoiAroundReqParam();
		around.setGeoPoint(new GeoPoint(39.91, 116.405));
		return new IntSupplier[] { () -> search.poiSearch(new CNMKPoiKeyReqParam()), () -> search.poiAround(around),
				search::categoryListSearch, search::cityListSearch, () -> search.adminByPoint(new CNMKadminByPointReqParam()) };
	}

	/**
	 * Written on the server's thread and read on the test thread, hence volatile; it holds only
	 * the latest request's query, or null if that request had none.
	 */
	private static volatile String lastQuery;

	/** Points the searches at a server on 127.0.0.1 that answers every request with reply[0], until closed. */
	static AutoCloseable serve(String[] reply) throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// The reply is read from reply[0] at each request, so a caller can change it between
			// searches without a new server.
			lastQuery = ex.getRequestURI().getRawQuery();
			// The content length is the UTF-8 byte count, not the character count; the replies
			// hold Chinese text, where the two differ.
			byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Every search whose URL starts from urlPrefix now reaches this server; the old value is
		// kept for the closer.
		Object old = swap("CNMKSearchMgr", "urlPrefix", "http://127.0.0.1:" + server.getAddress().getPort() + "/service/");
		// Closing restores urlPrefix before stopping the server, so no later search is built
		// against a closed port.
		return () -> {
			swap("CNMKSearchMgr", "urlPrefix", old);
			server.stop(0);
		};
	}

	@Test
	public void indentedRepliesParseLikeCompactOnes() throws Exception {
		// A single shared reply slot, set before each search in the loop below.
		String[] reply = new String[1];
		Object[] r = new Object[REPLIES.length];
		try (AutoCloseable s = serve(reply)) {
			IntSupplier[] searches = searches();
			for (int i = 0; i < REPLIES.length; i++) {
				// Putting a newline and a tab between every pair of adjacent tags gives the
				// indented form of the same reply.
				reply[0] = REPLIES[i].replace("><", ">\n\t<");
				// Searches run one at a time: each await returns before reply[0] changes, so every
				// search is answered with its own reply.
				r[i] = recorder.await(NAMES[i], searches[i].getAsInt());
			}
		}
		// Results are checked after the server has closed, since by then they are already parsed
		// objects.
		assertEquals("天安门广场", ((CNMKPoiResult) r[0]).getPoi(0).getName());
		assertEquals(522, ((CNMKPOIAroundResult) r[1]).getPoiByAroundInfo().get(0).getDistance());
		assertEquals(2, ((CNMKCategoryResult) r[2]).getType(0).getLevel());
		assertEquals("湖南省", ((CNMKCityResult) r[3]).getCity(1).getName());
		assertEquals("东城区", ((CNMKAdminResult) r[4]).getAdminInfos().get(0).getAreaname());
	}

	@Test
	public void cutRefusedOrBrokenRepliesArriveAsFailures() throws Exception {
		String[] reply = new String[1];
		try (AutoCloseable s = serve(reply)) {
			IntSupplier[] searches = searches();
			for (int i = 0; i < REPLIES.length; i++) {
				// For each search, a reply cut off before </result> and then a well-formed refusal
				// with status 120001 must both arrive as that search's failure.
				reply[0] = REPLIES[i].substring(0, REPLIES[i].indexOf("</result>"));
				assertFailure(NAMES[i], searches[i].getAsInt(), "SAXParseException");
				// A well-formed reply whose status is not 120000 must fail, with errorMsg as its
				// text.
				reply[0] = "<response><statusCode>120001</statusCode><errorMsg>refused</errorMsg></response>";
				assertFailure(NAMES[i], searches[i].getAsInt(), "refused");
			}
			// broken after a city was read, inside the result
			reply[0] = REPLIES[3].replace("</result>", "&</result>");
			assertFailure("city", searches[3].getAsInt(), "SAXParseException");
		}
	}

	/** Sets a static field of a control class and returns its old value. */
	static Object swap(String owner, String name, Object value) throws Exception {
		// The field is looked up by name in the control package and made accessible in case it is
		// private. It is then read and written with a null target, which works only for static
		// fields.
		Field f = Class.forName("vallavia.cenmapsdk.android.control." + owner).getDeclaredField(name);
		f.setAccessible(true);
		Object old = f.get(null);
		f.set(null, value);
		return old;
	}

	@Test
	public void routeRequestsThatCannotBeOpenedArriveAsFailures() throws Exception {
		// Each route search builds its address from one of these static fields; all three are
		// swapped so that no route request can be opened.
		String[][] urls = { { "CNMKSearchMgr", "urlPrefix" }, { "CNMKNewDRouteSearchMsg", "ROUTE_CALC" },
				{ "CNMKStepWalkMsg", "STEPWALK_CALC" } };
		CNMKDriveRouteReqParam drive = new CNMKDriveRouteReqParam();
		CNMKNewDriveRouteReqParam newDrive = new CNMKNewDriveRouteReqParam();
		CNMKStepWalkReqParam walk = new CNMKStepWalkReqParam();
		// Start and end points are set, so the route params are complete and only the address is
		// wrong.
		drive.setStartPoint(SearchJobsTest.node(40.0, 117.0));
		drive.setEndPoint(SearchJobsTest.node(40.1, 117.1));
		newDrive.setStartPoint(drive.getStartPoint());
		newDrive.setEndPoint(drive.getEndPoint());
		walk.setStartPoint(drive.getStartPoint());
		walk.setEndPoint(drive.getEndPoint());
		Object[] old = new Object[urls.length];
		int[] ids;
		for (int i = 0; i < urls.length; i++) {
			old[i] = swap(urls[i][0], urls[i][1], "nosuch:"); // no handler opens this protocol
		}
		try {
			// The searches are started inside the try, and the old addresses are restored before
			// their callbacks are awaited.
			ids = new int[] { search.drivingSearch(drive), search.newDrivingSearch(newDrive), search.stepWalkSearch(walk) };
		} finally {
			for (int i = 0; i < urls.length; i++) {
				swap(urls[i][0], urls[i][1], old[i]);
			}
		}
		for (int id : ids) {
			Object[] call = recorder.awaitCall(id);
			assertEquals(false, call[2]);
			// The error text is not compared, only required to be present.
			assertNotNull(call[3]);
		}
	}

	@Test
	public void emptyAnswersArriveAsEmptyResults() {
		CNMKPoiKeyReqParam key = new CNMKPoiKeyReqParam();
		// A key that matches nothing; an empty answer must give an empty result, not a failure.
		key.setKey("没有这个地方");
		CNMKPoiResult poi = recorder.await("poi", search.poiSearch(key));
		assertEquals(0, poi.getNumPois());
		assertTrue(poi.getPois().isEmpty());

		CNMKPoiAroundReqParam around = new CNMKPoiAroundReqParam();
		around.setGeoPoint(new GeoPoint(1.0, 1.0));
		assertTrue(recorder.<CNMKPOIAroundResult> await("around", search.poiAround(around)).getPoiByAroundInfo().isEmpty());

		CNMKNewPoiKeyReqParam newKey = new CNMKNewPoiKeyReqParam();
		newKey.setKey("没有这个地方");
		CNMKNewPoiResult newPoi = recorder.await("newPoi", search.newpoiSearch(newKey));
		// The new POI search reports a total of 0 and an empty list.
		assertEquals(0, newPoi.getTotal());
		assertTrue(newPoi.getmPois().isEmpty());

		CNMKGeocodingReqParam geo = new CNMKGeocodingReqParam();
		geo.setAddr("没有这个地方");
		assertTrue(recorder.<CNMKGeocodingResult> await("geocoding", search.geocoding(geo)).getGeoCodeinfos().isEmpty());

		CNMKReverseGeocodingReqParam reverse = new CNMKReverseGeocodingReqParam();
		reverse.setGeoPoint(new GeoPoint(1.0, 1.0));
		// a reverse geocoding result always holds one record: here one with nothing in it
		CNMKReverseGeocodingInfo nothing = recorder.<CNMKReverseGeocodingResult> await("reverse",
				search.reverseGeocoding(reverse)).getReverseGeoCodeinfos().get(0);
		// Empty fields read back as "", not null.
		assertEquals("", nothing.getRestname());
		assertEquals("", nothing.getAdcode());

		CNMKadminByPointReqParam admin = new CNMKadminByPointReqParam();
		admin.setGeoPoint(new GeoPoint(1.0, 1.0));
		assertTrue(recorder.<CNMKAdminResult> await("admin", search.adminByPoint(admin)).getAdminInfos().isEmpty());

		// An unknown adcode gives a city result with no cities.
		assertEquals(0, recorder.<CNMKCityResult> await("city", search.subCityListSearch("999999", 0)).getCityCount());
	}
}
