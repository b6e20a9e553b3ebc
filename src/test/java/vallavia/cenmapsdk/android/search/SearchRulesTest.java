package vallavia.cenmapsdk.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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

/** The rules every search rests on: permission, network, cancelling, unregistering and empty answers. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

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
		CNMKPoiResult page = new CNMKPoiResult();
		page.setKeyParam(new CNMKPoiKeyReqParam());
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
			assertEquals(-1, ret);
		}
	}

	@Test
	public void withoutNetworkEveryCallReturnsThree() {
		ConnectivityManager cm = (ConnectivityManager) CNMKAPImgr.mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager shadow = shadowOf(cm);
		NetworkInfo active = cm.getActiveNetworkInfo();
		shadow.setActiveNetworkInfo(null);
		try {
			for (int ret : callAll(CNMKAPImgr.getMgr().getSearchMgr())) {
				assertEquals(3, ret);
			}
		} finally {
			shadow.setActiveNetworkInfo(active);
		}
	}

	@Test
	public void cancelledAndUnregisteredGetNothing() {
		SearchJobsTest.Recorder other = new SearchJobsTest.Recorder();
		search.regListener(other);
		CNMKPoiKeyReqParam param = new CNMKPoiKeyReqParam();
		param.setKey("大学");
		int cancelled = search.poiSearch(param);
		assertEquals(0, CNMKAPImgr.getMgr().getSearchMgr().cancelSearchById(cancelled));
		assertEquals(3, other.<CNMKPoiResult> await("poi", search.poiSearch(param)).getNumPois());
		search.unregListener(other);
		int id = search.poiSearch(param);
		assertEquals(3, recorder.<CNMKPoiResult> await("poi", id).getNumPois());
		assertFalse(other.calls.containsKey(id));
		assertFalse(recorder.calls.containsKey(cancelled) || other.calls.containsKey(cancelled));
	}

	@Test
	public void aRefusedRequestArrivesAsAFailureWithTheServersMessage() {
		Object[] call = recorder.awaitCall(search.geocoding(new CNMKGeocodingReqParam()));
		assertEquals("geocoding", call[0]);
		assertEquals(false, call[2]);
		assertEquals("querystr missing", call[3]);
		call = recorder.awaitCall(search.reverseGeocoding(new CNMKReverseGeocodingReqParam()));
		assertEquals(false, call[2]);
		assertEquals("point missing", call[3]);
	}

	private volatile String lastQuery;

	/** The callback of the search that request starts, answered with reply by a server of its own on 127.0.0.1. */
	private Object[] replyWith(String reply, IntSupplier request) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			lastQuery = ex.getRequestURI().getRawQuery();
			byte[] body = reply.getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		Field prefix = CNMKSearchMgr.class.getDeclaredField("urlPrefix");
		prefix.setAccessible(true);
		Object old = prefix.get(null);
		prefix.set(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		try {
			return recorder.awaitCall(request.getAsInt());
		} finally {
			prefix.set(null, old);
			server.stop(0);
		}
	}

	private static CNMKEncryptionReqParam onePoint() {
		CNMKEncryptionReqParam param = new CNMKEncryptionReqParam();
		ArrayList<GeoPoint> pts = new ArrayList<GeoPoint>();
		pts.add(new GeoPoint(28.2, 112.9));
		param.setPt(pts);
		return param;
	}

	@Test
	public void aReplyThatFailsToParseArrivesAsAFailure() throws Exception {
		String cut = "<response><statusCode>120000</statusCode><result>";
		for (Object[] call : new Object[][] { replyWith(cut, () -> search.geocoding(new CNMKGeocodingReqParam())),
				replyWith(cut, () -> search.reverseGeocoding(new CNMKReverseGeocodingReqParam())),
				replyWith(cut, () -> search.entryption(onePoint())) }) {
			assertEquals(false, call[2]);
			assertTrue(String.valueOf(call[3]), String.valueOf(call[3]).contains("SAXParseException"));
		}
	}

	@Test
	public void indentedAndWrappedRepliesGiveEachElementItsOwnText() throws Exception {
		Object[] call = replyWith("<response>\n\t<statusCode>120000</statusCode>\n\t<result>\n\t\t<geoPointInfo>\n\t\t\t"
				+ "<name>岳麓书院</name>\n\t\t\t<adcode>430104</adcode>\n\t\t</geoPointInfo>\n\t</result>\n</response>",
				() -> search.geocoding(new CNMKGeocodingReqParam()));
		assertEquals("430104", ((CNMKGeocodingResult) call[1]).getGeoCodeinfos().get(0).getAdcode());
		// points before the status
		call = replyWith("<response>\n\t<result>\n\t\t<point>28.2 112.9</point>\n\t</result>\n\t<statusCode>120000</statusCode>\n</response>",
				() -> search.entryption(onePoint()));
		assertEquals(true, call[2]);
		assertEquals(1, ((CNMKEncryptionResult) call[1]).getPt().size());
		// the reply escaped inside ns1:out
		call = replyWith("<response><ns1:out>&lt;response&gt;\n\t&lt;statusCode&gt;120000&lt;/statusCode&gt;\n\t&lt;result&gt;\n\t\t"
				+ "&lt;adcode&gt;430104&lt;/adcode&gt;\n\t\t&lt;restName&gt;湖南大学&lt;/restName&gt;\n\t&lt;/result&gt;\n&lt;/response&gt;"
				+ "</ns1:out></response>", () -> search.reverseGeocoding(new CNMKReverseGeocodingReqParam()));
		assertEquals("湖南大学", ((CNMKReverseGeocodingResult) call[1]).getReverseGeoCodeinfos().get(0).getRestname());
	}

	@Test
	public void reverseGeocodingSendsItsSearchTypeAndTheDefaultForBothRadii() throws Exception {
		CNMKReverseGeocodingReqParam param = new CNMKReverseGeocodingReqParam();
		param.setSearchType(1);
		param.setRadius(600000);
		replyWith("<response></response>", () -> search.reverseGeocoding(param));
		assertEquals("language=0&searchtype=1&radius=300&roadradius=300", lastQuery);
	}

	@Test
	public void emptyAnswersArriveAsEmptyResults() {
		CNMKPoiKeyReqParam key = new CNMKPoiKeyReqParam();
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
		assertEquals("", nothing.getRestname());
		assertEquals("", nothing.getAdcode());

		CNMKadminByPointReqParam admin = new CNMKadminByPointReqParam();
		admin.setGeoPoint(new GeoPoint(1.0, 1.0));
		assertTrue(recorder.<CNMKAdminResult> await("admin", search.adminByPoint(admin)).getAdminInfos().isEmpty());

		assertEquals(0, recorder.<CNMKCityResult> await("city", search.subCityListSearch("999999", 0)).getCityCount());
	}
}
