package vallavia.cenmapsdk.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Field;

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
	}

	/** Sets a static field of a control class and returns its old value. */
	static Object swap(String owner, String name, Object value) throws Exception {
		Field f = Class.forName("vallavia.cenmapsdk.android.control." + owner).getDeclaredField(name);
		f.setAccessible(true);
		Object old = f.get(null);
		f.set(null, value);
		return old;
	}

	@Test
	public void routeRequestsThatCannotBeOpenedArriveAsFailures() throws Exception {
		String[][] urls = { { "CNMKSearchMgr", "urlPrefix" }, { "CNMKNewDRouteSearchMsg", "ROUTE_CALC" },
				{ "CNMKStepWalkMsg", "STEPWALK_CALC" } };
		CNMKDriveRouteReqParam drive = new CNMKDriveRouteReqParam();
		CNMKNewDriveRouteReqParam newDrive = new CNMKNewDriveRouteReqParam();
		CNMKStepWalkReqParam walk = new CNMKStepWalkReqParam();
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
			ids = new int[] { search.drivingSearch(drive), search.newDrivingSearch(newDrive), search.stepWalkSearch(walk) };
		} finally {
			for (int i = 0; i < urls.length; i++) {
				swap(urls[i][0], urls[i][1], old[i]);
			}
		}
		for (int id : ids) {
			Object[] call = recorder.awaitCall(id);
			assertEquals(false, call[2]);
			assertNotNull(call[3]);
		}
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
