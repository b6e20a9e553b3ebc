/*
 * Runs each CNMKSearch job once against the local test server and checks the parsed results
 * against the server's fixed data. A Recorder registered as the listener stores each callback by
 * request id, and each test blocks on the id its search call returned until that answer arrives,
 * then checks the callback name, the UI thread, success and a non-null result. setUp starts the
 * server, starting the manager only when needed, and registers the recorder on the manager's
 * searcher; tearDown unregisters it. A few tests reach private handler classes by reflection, to
 * build a request or feed a raw XML reply to the handler's own SAX parsing without the server.
 */
package vallavia.cenmapsdk.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import vallavia.cenmapsdk.android.GeoCircle;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.GeoRect;
import vallavia.cenmapsdk.android.TestSupport;
import vallavia.cenmapsdk.android.control.CNMKAPImgr;
import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteInfo;
import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteReqParam;
import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteResult;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteInfo;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteReqParam;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteResult;
import vallavia.cenmapsdk.android.search.driver.CNMKNewRoute;
import vallavia.cenmapsdk.android.search.driver.CNMKPlanNode;
import vallavia.cenmapsdk.android.search.driver.CNMKRoute;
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

/** One search job each, through CNMKSearch against the local server, checked on values from stubs/data. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	/** Keeps every callback by request id: {callback name, result, success flag, error, on the UI thread}. */
	static final class Recorder implements ICNMKSearchListener {
		/**
		 * Keyed by request id, so a second answer to the same id replaces the first; awaitCall
		 * sees only the latest.
		 */
		final Map<Integer, Object[]> calls = new HashMap<Integer, Object[]>();

		private void put(String name, Object result, int id, boolean ok, String error) {
			// The last slot notes whether the callback ran on the main looper's thread, and await
			// later checks that.
			calls.put(id, new Object[] { name, result, ok, error, Looper.getMainLooper().isCurrentThread() });
		}

		/** Waits for the answer to id and returns the call. */
		Object[] awaitCall(int id) {
			// Ids of 100 or below are rejected before any waiting, so a search call that returned
			// such an id fails at once.
			assertTrue("request id " + id, id > 100);
			// TestSupport.await polls the condition; when it gives up the test fails naming the id
			// with no answer.
			assertTrue("no answer to " + id, TestSupport.await(() -> calls.containsKey(id)));
			return calls.get(id);
		}

		/** Waits for the answer to id, checks that it came to the named callback with success and returns its result. */
		<T> T await(String name, int id) {
			Object[] call = awaitCall(id);
			assertEquals(name, call[0]);
			// The checks run in order (callback name, thread, success, result), so a failure names
			// the first thing that went wrong, and the success message carries the error text.
			assertEquals("on the UI thread", true, call[4]);
			assertEquals("success (" + call[3] + ")", true, call[2]);
			assertNotNull(name + " result", call[1]);
			@SuppressWarnings("unchecked")
			T result = (T) call[1];
			return result;
		}

		public void onGetAdminResult(CNMKAdminResult r, int id, boolean ok, String e) { put("admin", r, id, ok, e); }
		public void onGetCategorySearchResult(CNMKCategoryResult r, int id, boolean ok, String e) { put("category", r, id, ok, e); }
		public void onGetCityResult(CNMKCityResult r, int id, boolean ok, String e) { put("city", r, id, ok, e); }
		public void onGetDriverRouteResult(CNMKDriveRouteResult r, int id, boolean ok, String e) { put("drive", r, id, ok, e); }
		public void onGetEncryptionResult(CNMKEncryptionResult r, int id, boolean ok, String e) { put("encryption", r, id, ok, e); }
		public void onGetGeoCodingResult(CNMKGeocodingResult r, int id, boolean ok, String e) { put("geocoding", r, id, ok, e); }
		public void onGetNewDriverRouteResult(CNMKNewDriveRouteResult r, int id, boolean ok, String e) { put("newDrive", r, id, ok, e); }
		public void onGetNewPoiResult(CNMKNewPoiResult r, int id, boolean ok, String e) { put("newPoi", r, id, ok, e); }
		public void onGetPOIAroundResult(CNMKPOIAroundResult r, int id, boolean ok, String e) { put("around", r, id, ok, e); }
		public void onGetPoiResult(CNMKPoiResult r, int id, boolean ok, String e) { put("poi", r, id, ok, e); }
		public void onGetReverseGeoCodingResult(CNMKReverseGeocodingResult r, int id, boolean ok, String e) { put("reverse", r, id, ok, e); }
		public void onGetStepWalkResult(CNMKStepWalkResult r, int id, boolean ok, String e) { put("walk", r, id, ok, e); }
		public void onGetTransitCityResult(CNMKCityResult r, int id, boolean ok, String e) { put("transitCity", r, id, ok, e); }
	}

	/** Brings up the server and the manager once, and puts the shared searcher's dispatcher in place. */
	static CNMKSearch startSearcher(Recorder recorder) throws Exception {
		TestSupport.startServer();
		// The manager is started only when there is none or its permission check fails, so later
		// tests reuse the one the first test brought up.
		if (CNMKAPImgr.getMgr() == null || !CNMKAPImgr.getMgr().isPermissionOk()) {
			TestSupport.startManager();
		}
		CNMKSearch search = CNMKAPImgr.getMgr().getSearcher();
		// init comes before regListener on the same searcher; cityListSearch below calls init
		// again afterwards to restore the shared searcher.
		search.init();
		search.regListener(recorder);
		return search;
	}

	/**
	 * Each test instance has its own Recorder, and tearDown removes it, so callbacks from one test
	 * never land in the next test's map.
	 */
	private final Recorder recorder = new Recorder();
	private CNMKSearch search;

	@Before
	public void setUp() throws Exception {
		search = startSearcher(recorder);
	}

	@After
	public void tearDown() {
		search.unregListener(recorder);
	}

	static CNMKPlanNode node(double lat, double lon) {
		return new CNMKPlanNode(new GeoPoint(lat, lon));
	}

	static double deg(int e6) {
		// Turns an integer count of millionths into degrees: 39992900 gives 39.9929.
		return e6 / 1e6;
	}

	@Test
	public void poiSearchByKeyGivesTheFirstPage() {
		CNMKPoiKeyReqParam param = new CNMKPoiKeyReqParam();
		param.setKey("大学");
		param.setPageCount(2);
		CNMKPoiResult r = recorder.await("poi", search.poiSearch(param));
		// Three POIs match and the page size is 2, so there are 2 pages and the first holds 2.
		assertEquals(3, r.getNumPois());
		assertEquals(2, r.getNumPages());
		assertEquals(2, r.getPoiCount());
		assertEquals("北京大学", r.getPoi(0).getName());
		assertEquals("北京市海淀区颐和园路5号", r.getPoi(0).getAddress());
		assertEquals(39.9929, deg(r.getPoi(0).getGeoPoint().lat), 1e-5);
		assertEquals(116.3103, deg(r.getPoi(0).getGeoPoint().lon), 1e-5);
	}

	@Test
	public void goToPoiPageFetchesTheNextPage() {
		CNMKPoiKeyReqParam param = new CNMKPoiKeyReqParam();
		param.setKey("大学");
		param.setPageCount(2);
		CNMKPoiResult first = recorder.await("poi", search.poiSearch(param));
		// Pages count from 1: page 2 holds the one POI left of the three.
		CNMKPoiResult second = recorder.await("poi", search.goToPoiPage(first, 2));
		assertEquals(2, second.getPageIndex());
		assertEquals(1, second.getPoiCount());
		assertEquals("湖南大学", second.getPoi(0).getName());
	}

	@Test
	public void isPageChangedRebuildsTheRequestForTheNewPage() throws Exception {
		// The handler class and its members are looked up by name and made accessible, so the
		// request body can be read without going through the server.
		Class<?> c = Class.forName("vallavia.cenmapsdk.android.control.PoiSearchHandler");
		Constructor<?> make = c.getDeclaredConstructor();
		Method build = c.getMethod("buildKeyRequest", CNMKPoiKeyReqParam.class), changed = c.getMethod("isPageChanged",
				CNMKPoiResult.class, int.class);
		Field body = c.getDeclaredField("requestBody");
		for (AccessibleObject o : new AccessibleObject[] { make, build, changed, body }) {
			o.setAccessible(true);
		}
		Object handler = make.newInstance();
		CNMKPoiResult first = new CNMKPoiResult();
		first.setKeyParam(new CNMKPoiKeyReqParam());
		// buildKeyRequest has to run first, so requestBody holds a key request that isPageChanged
		// can rewrite.
		build.invoke(handler, first.getKeyParam());
		assertEquals(true, changed.invoke(handler, first, 2));
		// The body itself is the failure message. The page number has '&' on both sides, so it
		// must be a whole parameter in the middle of the body.
		assertTrue((String) body.get(handler), ((String) body.get(handler)).contains("&pageNumber=2&"));
	}

	@Test
	public void poiSearchByIdFindsThatPoi() {
		CNMKPoiIdReqParam param = new CNMKPoiIdReqParam();
		param.setPOIid("B002");
		CNMKPoiResult r = recorder.await("poi", search.poiSearchById(param));
		assertEquals(1, r.getPoiCount());
		assertEquals("故宫博物院", r.getPoi(0).getName());
		assertEquals("010-85007421", r.getPoi(0).getTel());
	}

	@Test
	public void poiSearchInCircleGivesThePoisWithinTheRadiusNearestFirst() {
		CNMKPoiCircleReqParam param = new CNMKPoiCircleReqParam();
		// Two POIs lie inside the circle, and the order checked below is nearest first.
		param.setCircle(new GeoCircle(39.9033, 116.3975, 1000));
		CNMKPoiResult r = recorder.await("poi", search.poiSearchInCircle(param));
		assertEquals(2, r.getNumPois());
		assertEquals("天安门广场", r.getPoi(0).getName());
		assertEquals("全聚德(前门店)", r.getPoi(1).getName());
	}

	@Test
	public void poiSearchInRectGivesThePoisInside() {
		CNMKPoiRectReqParam param = new CNMKPoiRectReqParam();
		param.setGeoRect(new GeoRect(28.20, 28.19, 112.97, 113.02));
		CNMKPoiResult r = recorder.await("poi", search.poiSearchInRect(param));
		assertEquals(4, r.getNumPois());
		ArrayList<String> names = new ArrayList<String>();
		for (CNMKPoiInfo p : r.getPois()) {
			names.add(p.getName());
		}
		assertTrue(names.toString(), names.contains("长沙火车站") && names.contains("火宫殿(坡子街店)"));
	}

	@Test
	public void poiAroundGivesNearestFirstWithDistances() {
		CNMKPoiAroundReqParam param = new CNMKPoiAroundReqParam();
		param.setGeoPoint(new GeoPoint(39.9100, 116.4050));
		param.setRadius(1000);
		CNMKPOIAroundResult r = recorder.await("around", search.poiAround(param));
		ArrayList<CNMKPOIAroundInfo> list = r.getPoiByAroundInfo();
		assertEquals(4, list.size());
		assertEquals("北京饭店", list.get(0).getName());
		assertEquals("王府井百货大楼", list.get(1).getName());
		assertEquals("故宫博物院", list.get(2).getName());
		assertEquals("天安门广场", list.get(3).getName());
		// Distances are allowed 2 either way; the list runs from 522 to 982, nearest first.
		assertEquals(522, list.get(0).getDistance(), 2);
		assertEquals(982, list.get(3).getDistance(), 2);
	}

	@Test
	public void newPoiSearchGivesMapPointsBackFromBd09() {
		CNMKNewPoiKeyReqParam param = new CNMKNewPoiKeyReqParam();
		param.setKey("博物");
		param.setPage_size(1);
		// With a page size of 1, page 2 holds only the second of the two matches.
		param.setPage_num(2);
		CNMKNewPoiResult r = recorder.await("newPoi", search.newpoiSearch(param));
		assertEquals(2, r.getTotal());
		assertEquals(2, r.getPage_num());
		assertEquals(1, r.getmPois().size());
		// the second nearest to the request's fixed location
		CNMKNewPoiInfo second = r.getmPois().get(0);
		assertEquals("故宫博物院", second.getName());
		// Looser tolerance than the other point checks: 1e-4 degrees.
		assertEquals(39.9163, deg(second.getGp().lat), 1e-4);
		assertEquals(116.3972, deg(second.getGp().lon), 1e-4);
	}

	@Test
	public void newPoiSearchSendsTheWholeKey() {
		CNMKNewPoiKeyReqParam param = new CNMKNewPoiKeyReqParam();
		// unencoded, the space makes the request invalid, and an '&' would end the key there
		param.setKey("博物 &x");
		// The search must still succeed, and total 0 is expected for the whole key sent as one
		// value.
		assertEquals(0, recorder.<CNMKNewPoiResult> await("newPoi", search.newpoiSearch(param)).getTotal());
	}

	@Test
	public void categoryListSearchGivesAllCategoriesOrOneLevel() {
		CNMKCategoryResult all = recorder.await("category", search.categoryListSearch());
		// With no level, 17 categories come back; level 2 gives 8, each reporting level 2.
		assertEquals(17, all.getTypeCount());
		assertEquals("餐饮服务", all.getType(0).getName());
		CNMKCategoryResult level2 = recorder.await("category", search.categoryListSearch(2));
		assertEquals(8, level2.getTypeCount());
		assertEquals("1001", level2.getType(0).getCode());
		assertEquals(2, level2.getType(0).getLevel());
	}

	@Test
	public void cityListSearchGivesTheProvincesToAnAppsOwnSearcher() {
		// A searcher the app makes itself, with its own init and listener, still gets the city
		// list.
		CNMKSearch own = new CNMKSearch();
		own.init();
		own.regListener(recorder);
		CNMKCityResult r;
		try {
			r = recorder.await("city", own.cityListSearch());
		} finally {
			// Runs even when the wait fails, so the shared searcher is set up again for the tests
			// that follow.
			search.init();
		}
		assertEquals(2, r.getCityCount());
		assertEquals("北京市", r.getCity(0).getName());
		assertEquals("Hunan", r.getCity(1).getEnname());
	}

	@Test
	public void subCityListSearchGivesTheTreeBelowTheCode() {
		// Asked for depth 1 below code 110000, the reply holds one city whose own list carries its
		// four districts.
		CNMKCityResult r = recorder.await("city", search.subCityListSearch("110000", 1));
		assertEquals(1, r.getCityCount());
		assertEquals("110100", r.getCity(0).getCode());
		ArrayList<CNMKCityInfo> districts = r.getCity(0).getCityList();
		assertEquals(4, districts.size());
		assertEquals("东城区", districts.get(0).getName());
	}

	@Test
	public void adminByPointGivesTheDistrictHoldingThePoint() {
		CNMKadminByPointReqParam param = new CNMKadminByPointReqParam();
		param.setGeoPoint(new GeoPoint(39.9163, 116.3972));
		CNMKAdminResult r = recorder.await("admin", search.adminByPoint(param));
		assertEquals(1, r.getAdminInfos().size());
		CNMKAdminInfo a = r.getAdminInfos().get(0);
		assertEquals("110101", a.getAdcode());
		assertEquals("东城区", a.getAreaname());
		assertEquals("北京市", a.getProvince());
	}

	@Test
	public void adminByCircleGivesTheDistrictsItTouches() {
		CNMKadminByCircleReqParam param = new CNMKadminByCircleReqParam();
		// A circle around this point touches two districts, which come back in this order.
		param.setGeoCircle(new GeoCircle(28.1964, 112.9767, 500));
		CNMKAdminResult r = recorder.await("admin", search.adminByCircle(param));
		assertEquals(2, r.getAdminInfos().size());
		assertEquals("芙蓉区", r.getAdminInfos().get(0).getAreaname());
		assertEquals("天心区", r.getAdminInfos().get(1).getAreaname());
	}

	@Test
	public void adminByRectGivesTheDistrictsItOverlaps() {
		CNMKadminByRectReqParam param = new CNMKadminByRectReqParam();
		param.setGeoRect(new GeoRect(39.95, 39.90, 116.35, 116.40));
		CNMKAdminResult r = recorder.await("admin", search.adminByRect(param));
		assertEquals(3, r.getAdminInfos().size());
		// The rect overlaps three districts, and the third has code 110108.
		assertEquals("110108", r.getAdminInfos().get(2).getAdcode());
	}

	@Test
	public void geocodingGivesThePointOfAnAddress() {
		CNMKGeocodingReqParam param = new CNMKGeocodingReqParam();
		param.setAddr("岳麓书院");
		CNMKGeocodingResult r = recorder.await("geocoding", search.geocoding(param));
		assertEquals(1, r.getGeoCodeinfos().size());
		CNMKGeocodingInfo g = r.getGeoCodeinfos().get(0);
		assertEquals("430104", g.getAdcode());
		assertEquals(28.1835, deg(g.getGeoPoint().lat), 1e-5);
		assertEquals(112.9416, deg(g.getGeoPoint().lon), 1e-5);
	}

	@Test
	public void reverseGeocodingGivesTheNearestPoiAndItsDistance() {
		CNMKReverseGeocodingReqParam param = new CNMKReverseGeocodingReqParam();
		param.setGeoPoint(new GeoPoint(28.1810, 112.9455));
		CNMKReverseGeocodingResult r = recorder.await("reverse", search.reverseGeocoding(param));
		CNMKReverseGeocodingInfo info = r.getReverseGeoCodeinfos().get(0);
		assertEquals("湖南大学", info.getRestname());
		assertEquals("430104", info.getAdcode());
		// The nearest POI lies 66 from the point, allowed 1 either way.
		assertEquals(66, info.getDistance(), 1);
	}

	@Test
	public void drivingSearchGivesARouteWithStepsDistanceDurationAndEnvelope() {
		CNMKDriveRouteReqParam param = new CNMKDriveRouteReqParam();
		param.setStartPoint(node(39.9033, 116.3975));
		param.setViaPoint(node(39.9140, 116.4107));
		param.setEndPoint(node(39.9095, 116.4599));
		CNMKDriveRouteResult r = recorder.await("drive", search.drivingSearch(param));
		assertEquals(1, r.getRouteCount());
		CNMKRoute route = r.getRoute(0);
		assertEquals(2, route.getStepList().size());
		float sum = 0;
		for (Object step : route.getStepList()) {
			// Sums step distances in the route's unit, to compare with the route's distsum.
			sum += ((CNMKDriveRouteInfo) step).getDist().getValue();
		}
		assertEquals(route.getDistsum().getValue(), sum, 0.01);
		assertEquals(5.864, sum, 0.002);
		// The duration must equal the distance at 40 per hour, in minutes: 5.864 / 40 * 60 =
		// 8.796.
		assertEquals(sum / 40 * 60, route.getDuration().getValue(), 0.1);
		// The envelope must cover all three points: the west edge is the start's longitude
		// (116.3975 is the smallest), and lat2 is the via point's 39.9140, the largest latitude.
		assertEquals(116.3975, deg(route.getEnvelope().getLon1()), 1e-4);
		assertEquals(39.9140, deg(route.getEnvelope().getLat2()), 1e-4);
	}

	@Test
	public void newDrivingSearchGivesARouteWithSteps() {
		CNMKNewDriveRouteReqParam param = new CNMKNewDriveRouteReqParam();
		param.setStartPoint(node(39.9033, 116.3975));
		param.setViaPoint(node(39.9140, 116.4107));
		param.setEndPoint(node(39.9095, 116.4599));
		CNMKNewDriveRouteResult r = recorder.await("newDrive", search.newDrivingSearch(param));
		assertEquals(1, r.getRouteCount());
		CNMKNewRoute route = r.getRoute(0);
		assertEquals(2, route.getmStepList().size());
		CNMKNewDriveRouteInfo last = (CNMKNewDriveRouteInfo) route.getmStepList().get(1);
		assertEquals(5.864, route.getDistsum().getValue(), 0.002);
		assertEquals("km", last.getDist().getUnit());
		// The last step is 4.226 km of the 5.864 total, which leaves 1.638 for the first step.
		assertEquals(4.226, last.getDist().getValue(), 0.002);
	}

	@Test
	public void stepWalkSearchGivesAWalkingRoute() {
		CNMKStepWalkReqParam param = new CNMKStepWalkReqParam();
		param.setStartPoint(node(39.9033, 116.3975));
		param.setEndPoint(node(39.9163, 116.3972));
		CNMKStepWalkResult r = recorder.await("walk", search.stepWalkSearch(param));
		assertEquals(1, r.getRouteCount());
		CNMKStepWalk walk = r.getRoute(0);
		assertEquals(1, walk.getStepList().size());
		// One step from start to end, 1.446 in total.
		assertEquals(1.446, walk.getDistsum().getValue(), 0.002);
	}

	/** Feeds reply to a route task's own SAX handler, after its build call with param, and returns its result. */
	static Object parse(String task, String build, Object param, String reply) throws Exception {
		// The handler must have a no-argument constructor, which is made accessible here.
		Class<?> c = Class.forName("vallavia.cenmapsdk.android.control." + task);
		Constructor<?> make = c.getDeclaredConstructor();
		make.setAccessible(true);
		DefaultHandler handler = (DefaultHandler) make.newInstance();
		// getMethod finds only public methods whose parameter type is exactly the param's runtime
		// class.
		Method m = c.getMethod(build, param.getClass());
		m.setAccessible(true);
		m.invoke(handler, param);
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		f.newSAXParser().parse(new InputSource(new StringReader(reply)), handler);
		// The parsed result is read from the handler's private result field after parsing ends.
		Field result = c.getDeclaredField("result");
		result.setAccessible(true);
		return result.get(handler);
	}

	@Test
	public void indentedRouteRepliesGiveEachElementsOwnTextAndTheDistsumsUnit() throws Exception {
		// Every element sits on its own indented line, so the parser meets whitespace text between
		// elements that must not leak into their values.
		String segment = "  <segmt>\n   <dist unit=\"km\">1.5</dist>\n   <dir>1</dir>\n   <action>0</action>\n   <addinfo>0</addinfo>\n";
		String retinfo = "<retinfo>\n <route id=\"0\">\n  <distsum unit=\"km\">1.5</distsum>\n  <duration unit=\"min\">3</duration>\n"
				+ segment + "   <name type=\"1\">长安街</name>\n   <name type=\"2\">Chang'an Ave</name>\n"
				+ "   <clist>53913600,18385920,53913700,18385920</clist>\n   <jamlist>1</jamlist>\n"
				+ "   <linkshpidxlist>0</linkshpidxlist>\n  </segmt>\n </route>\n</retinfo>";
		// The guide string expected from the segment: both names, dir 1 as 东, the distance, its
		// unit, and action 0 as 无动作, joined by ';'.
		String guide = "长安街;Chang'an Ave;东;1.5;km;无动作";

		CNMKNewDriveRouteReqParam drive = new CNMKNewDriveRouteReqParam();
		drive.setStartPoint(node(40.0, 117.0));
		drive.setEndPoint(node(40.0, 117.0002));
		// The same retinfo reply goes to both the new driving and the walking handler, and both
		// must give the same unit and guide.
		CNMKNewRoute route = ((CNMKNewDriveRouteResult) parse("CNMKNewDRouteSearchMsg", "buildParam", drive, retinfo)).getRoute(0);
		assertEquals("km", route.getDistsum().getUnit());
		assertEquals(guide, ((CNMKNewDriveRouteInfo) route.getmStepList().get(0)).getGuideContent());

		CNMKStepWalkReqParam walk = new CNMKStepWalkReqParam();
		walk.setStartPoint(node(40.0, 117.0));
		walk.setEndPoint(node(40.0, 117.0002));
		CNMKStepWalk step = ((CNMKStepWalkResult) parse("CNMKStepWalkMsg", "buildParam", walk, retinfo)).getRoute(0);
		assertEquals("km", step.getDistsum().getUnit());
		assertEquals(guide, ((CNMKStepWalkInfo) step.getStepList().get(0)).getGuideContent());

		CNMKDriveRouteReqParam old = new CNMKDriveRouteReqParam();
		old.setStartPoint(node(40.0, 117.0));
		old.setEndPoint(node(40.0, 117.0002));
		// The older route parser reads a response wrapper around routeInfo instead of retinfo, but
		// with the same indented segment.
		String response = "<response>\n <statusCode>120000</statusCode>\n <routeInfo>\n  <distsum unit=\"km\">1.5</distsum>\n"
				+ segment + "  </segmt>\n </routeInfo>\n</response>";
		CNMKRoute oldRoute = ((CNMKDriveRouteResult) parse("RouteXmlParser", "buildRouteUrl", old, response)).getRoute(0);
		assertEquals(1.5, oldRoute.getDistsum().getValue(), 0);
		// The old route gives only the direction, 东, as checked here, not a joined guide string.
		assertEquals("东", ((CNMKDriveRouteInfo) oldRoute.getStepList().get(0)).getDir());
	}

	@Test
	public void entryptionShiftsPointsToTheMapDatum() {
		CNMKEncryptionReqParam param = new CNMKEncryptionReqParam();
		ArrayList<GeoPoint> pts = new ArrayList<GeoPoint>();
		pts.add(new GeoPoint(39.9, 116.4));
		pts.add(new GeoPoint(28.2, 112.9));
		param.setPt(pts);
		CNMKEncryptionResult r = recorder.await("encryption", search.entryption(param));
		assertEquals(2, r.getPt().size());
		double dLat = deg(r.getPt().get(0).lat) - 39.9, dLon = deg(r.getPt().get(0).lon) - 116.4;
		// The first point must come back moved north by 0.0005 to 0.003 degrees and east by 0.004
		// to 0.008; the message shows the shifts actually found.
		assertTrue(dLat + "," + dLon, dLat > 0.0005 && dLat < 0.003 && dLon > 0.004 && dLon < 0.008);
		// The second point is only checked to stay within 0.01 degrees of its latitude.
		assertEquals(28.2, deg(r.getPt().get(1).lat), 0.01);
	}
}
