/*
 * Each test makes a real search through the manager's searcher and waits for its answer, which a
 * proxy listener records by request id. It passes the result to the matching result overlay, draws
 * the map and checks line and pin colours, plus the overlay's response to taps and clicks. setUp
 * shows the map at a fixed zoom and centre so that every point in the data lands on screen. Pixel
 * sampling and tap helpers come from OverlayDrawTest. The answers map is static and cleared before
 * each search.
 */
package vallavia.cenmapsdk.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vallavia.cenmapsdk.android.map.MapHost.draw;
import static vallavia.cenmapsdk.android.map.MapHost.frame;
import static vallavia.cenmapsdk.android.map.OverlayDrawTest.assertOver;
import static vallavia.cenmapsdk.android.map.OverlayDrawTest.assertUntouched;
import static vallavia.cenmapsdk.android.map.OverlayDrawTest.px;
import static vallavia.cenmapsdk.android.map.OverlayDrawTest.samples;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.TestSupport;
import vallavia.cenmapsdk.android.control.CNMKAPImgr;
import vallavia.cenmapsdk.android.search.CNMKPoiResult;
import vallavia.cenmapsdk.android.search.CNMKSearch;
import vallavia.cenmapsdk.android.search.CNMKStepWalkResult;
import vallavia.cenmapsdk.android.search.ICNMKSearchListener;
import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteReqParam;
import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteResult;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteReqParam;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteResult;
import vallavia.cenmapsdk.android.search.driver.CNMKNewPaintStyle;
import vallavia.cenmapsdk.android.search.driver.CNMKPlanNode;
import vallavia.cenmapsdk.android.search.driver.CNMKStepWalkReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiKeyReqParam;

/** Overlays showing search results (POIs, driving and walking routes) on a drawn map, with their taps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayResultsTest {
	/** The marker colours of the POI letters a to j. */
	static final int[] POI_COLORS = { 0xFFC8143C, 0xFFF0C800, 0xFFF064C8, 0xFF00A0A0, 0xFF82501E, 0xFF282828,
			0xFF96D228, 0xFF141E78, 0xFFAA82F0, 0xFF969696 };
	/**
	 * These are the pin colours expected for start, end and via nodes. ROUTE_BLUE is the opaque
	 * line colour that assertOver blends at each route's alpha.
	 */
	static final int START_GREEN = 0xFF1EA03C, END_ORANGE = 0xFFF05A14, VIA_BLUE = 0xFF285ADC;
	static final int ROUTE_BLUE = Color.rgb(58, 107, 189);

	/** Every search answer by request id: {result, id, success, error}. */
	static final Map<Integer, Object[]> answers = new HashMap<Integer, Object[]>();
	/**
	 * Every listener method is handled the same way: the whole argument array is stored under its
	 * second argument, the request id.
	 */
	static final ICNMKSearchListener recorder = (ICNMKSearchListener) Proxy.newProxyInstance(
			ICNMKSearchListener.class.getClassLoader(), new Class[] { ICNMKSearchListener.class },
			(proxy, m, a) -> {
				// Object's methods are answered here: equals by identity, hashCode as 1, toString
				// as "recorder". Without this, a call such as hashCode, which has no arguments,
				// would reach the recording branch with a null array.
				if (m.getDeclaringClass() == Object.class)
					return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? 1 : "recorder";
				answers.put((Integer) a[1], a);
				return null;
			});

	/** Makes a search as an app does and returns its result once it has come. */
	@SuppressWarnings("unchecked")
	static <T> T search(Function<CNMKSearch, Integer> call) {
		// The recorder is registered again on every search, and answers is cleared first so that
		// an id from an earlier search cannot satisfy the wait.
		CNMKSearch search = CNMKAPImgr.getMgr().getSearcher();
		search.regListener(recorder);
		answers.clear();
		int id = call.apply(search);
		assertTrue("answer to " + id, TestSupport.await(() -> answers.containsKey(id)));
		// Index 2 holds the success flag. The error at index 3 goes into the failure message.
		assertEquals("success: " + answers.get(id)[3], true, answers.get(id)[2]);
		// The unchecked cast takes its type from the caller's variable, so a wrong type throws
		// ClassCastException at the caller.
		return (T) answers.get(id)[0];
	}

	static CNMKPlanNode node(String name, double lat, double lon) {
		return new CNMKPlanNode(name, new GeoPoint(lat, lon));
	}

	// 岳麓书院, 五一广场 and 长沙火车站 in stubs/data/pois.txt
	static final double[] START = { 28.1835, 112.9416 }, VIA = { 28.1964, 112.9767 }, END = { 28.1960, 113.0131 };

	/** The markers an overlay put on the map view, in node order (start, end, vias). */
	static List<ImageView> markers(CNMKMapView v) {
		List<ImageView> list = new ArrayList<ImageView>();
		// Only children that are a ViewGroup holding exactly one ImageView count as markers. All
		// other children of the map view are skipped.
		for (int i = 0; i < v.getChildCount(); i++) {
			View child = v.getChildAt(i);
			if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() == 1
					&& ((ViewGroup) child).getChildAt(0) instanceof ImageView)
				list.add((ImageView) ((ViewGroup) child).getChildAt(0));
		}
		return list;
	}

	/** The pixel in the middle of a 32x42 pin whose tip is at p. */
	static int pin(Bitmap b, Point p) {
		// Twenty pixels above the tip falls near the middle of a 42 px tall pin.
		return b.getPixel(p.x, p.y - 20);
	}

	/** Shows a map at zoom 13 over central Changsha, where the data's POIs and routes lie. */
	static MapHost showChangsha() throws Exception {
		MapHost host = OverlayDrawTest.show().get();
		// The zoom is set before the centre, and both are fixed so the pixel positions below can
		// be repeated.
		host.page.view.getController().setZoomLevel(13);
		host.page.view.getController().setCenter(new GeoPoint(28.1935, 112.9774));
		return host;
	}

	MapHost host;
	CNMKMapView v;

	@Before
	public void setUp() throws Exception {
		host = showChangsha();
		v = host.page.view;
	}

	@Test
	public void poisShowAMarkerEachAndATapTitlesAndCentresThatPoi() {
		CNMKPoiKeyReqParam param = new CNMKPoiKeyReqParam();
		param.setKey("长沙");
		CNMKPoiResult result = search(s -> s.poiSearch(param));
		CNMKOverlayPois pois = new CNMKOverlayPois(host, v);
		pois.setData(result.getPois());
		v.getOverlays().add(pois);
		Bitmap b = draw(v);

		// The data is expected to give exactly ten POIs, one for each entry in POI_COLORS.
		assertEquals(10, pois.size());
		for (int i = 0; i < 10; i++)
			assertEquals(pois.getPoi(i).getName(), POI_COLORS[i], pin(b, px(v, pois.getPoi(i).getGeoPoint())));
		assertEquals("长沙火车站", pois.getPoi(1).getName());
		GeoPoint station = pois.getPoi(1).getGeoPoint();
		Point p = px(v, station);
		// The tap lands 20 px above the tip, on the pin's body.
		OverlayDrawTest.tap(v, p.x, p.y - 20);
		assertEquals("长沙火车站", ShadowToast.getTextOfLatestToast());
		// The test waits for the centre rather than checking it at once, since the move may not be
		// finished when the tap returns.
		assertTrue(TestSupport.await(() -> v.getCenter().equals(station)));
	}

	static CNMKDriveRouteReqParam driveParam() {
		CNMKDriveRouteReqParam param = new CNMKDriveRouteReqParam();
		param.setStartPoint(node("岳麓书院", START[0], START[1]));
		param.setViaPoint(node("五一广场", VIA[0], VIA[1]));
		param.setEndPoint(node("长沙火车站", END[0], END[1]));
		return param;
	}

	static CNMKNewDriveRouteReqParam newDriveParam() {
		CNMKNewDriveRouteReqParam param = new CNMKNewDriveRouteReqParam();
		param.setStartPoint(node("岳麓书院", START[0], START[1]));
		param.setViaPoint(node("五一广场", VIA[0], VIA[1]));
		param.setEndPoint(node("长沙火车站", END[0], END[1]));
		return param;
	}

	static CNMKStepWalkReqParam walkParam() {
		CNMKStepWalkReqParam param = new CNMKStepWalkReqParam();
		param.setStartPoint(node("五一广场", VIA[0], VIA[1]));
		param.setEndPoint(node("橘子洲头", 28.1766, 112.9603));
		return param;
	}

	static GeoPoint pos(Object planNode) {
		return ((CNMKPlanNode) planNode).getPos();
	}

	@Test
	public void drivingRouteDrawsItsLineItsStartViaAndEndMarkersAndChineseGuide() {
		CNMKDriveRouteReqParam param = driveParam();
		CNMKDriveRouteResult result = search(s -> s.drivingSearch(param));
		CNMKOverlayRoute route = new CNMKOverlayRoute(host, v);
		route.setData(result.getRoute(0));
		v.getOverlays().add(route);
		frame();
		Bitmap b = draw(v);

		Point s = px(v, pos(param.getStartPoint())), via = px(v, pos(param.getViaPoint().get(0))), e = px(v, pos(param.getEndPoint()));
		// The midpoint of the via and end pins is expected to lie on the drawn line between them,
		// with the line at alpha 220.
		int mx = (via.x + e.x) / 2, my = (via.y + e.y) / 2;
		assertOver("route line", ROUTE_BLUE, 220, samples(v, route, mx, my));
		// A pixel 8 px below the midpoint is expected to be clear of the line.
		assertUntouched("beside", samples(v, route, mx, my + 8));
		assertEquals(START_GREEN, pin(b, s));
		assertEquals(VIA_BLUE, pin(b, via));
		assertEquals(END_ORANGE, pin(b, e));
		List<String> guide = route.getChGuideFragmentInfo();
		assertEquals(2, guide.size());
		// The Chinese guide is expected to have two fragments, and the English guide stays null.
		assertTrue(guide.get(0), guide.get(0).startsWith("从起点出发，沿五一大道向东北行驶约") && guide.get(0).endsWith("进入五一大道;"));
		assertNull(route.getEnGuideFragmentInfo());
	}

	@Test
	public void drivingRouteTakesTheAppsMarkerIconsDeletesThemAndAnimatesToItsFirstStep() {
		CNMKDriveRouteReqParam param = driveParam();
		// With this language code the test expects English guide fragments and no Chinese ones.
		param.setLangCode(2);
		CNMKDriveRouteResult result = search(s -> s.drivingSearch(param));
		CNMKOverlayRoute route = new CNMKOverlayRoute(host, v);
		Drawable[] icons = { OverlayDrawTest.marker(Color.CYAN), OverlayDrawTest.marker(Color.MAGENTA), OverlayDrawTest.marker(Color.YELLOW) };
		// The assertions below read the icon array as start, end, via: cyan at the start, magenta
		// at the end, yellow at the via.
		route.setRouteMarkerIcon(icons);
		try {
			route.setData(result.getRoute(0));
		} finally {
			// The icons are reset to three nulls even if setData throws. The later checks show the
			// route keeps the icons it was built with.
			route.setRouteMarkerIcon(new Drawable[3]);
		}
		v.getOverlays().add(route);
		frame();
		Bitmap b = draw(v);

		Point s = px(v, pos(param.getStartPoint())), via = px(v, pos(param.getViaPoint().get(0))), e = px(v, pos(param.getEndPoint()));
		assertEquals(Color.CYAN, b.getPixel(s.x, s.y - 15));
		assertEquals(Color.YELLOW, b.getPixel(via.x, via.y - 15));
		assertEquals(Color.MAGENTA, b.getPixel(e.x, e.y - 15));
		assertEquals(2, route.getEnGuideFragmentInfo().size());
		assertTrue(route.getEnGuideFragmentInfo().get(0).toString().startsWith("From the starting point of departure，Along 五一大道 to "));
		assertNull(route.getChGuideFragmentInfo());

		route.deleteRouteIcon();
		frame();
		Bitmap gone = draw(v);
		// After deleteRouteIcon, neither the start icon nor the end icon may show its colour.
		assertTrue(gone.getPixel(s.x, s.y - 15) != Color.CYAN);
		assertTrue(gone.getPixel(e.x, e.y - 15) != Color.MAGENTA);

		route.animateTo();
		GeoPoint firstStepEnd = route.getItem(0).getPoint();
		// The first step's point is expected to be the via point. getLatitudeE6 gives
		// microdegrees, hence the division by 1e6.
		assertEquals(VIA[0], firstStepEnd.getLatitudeE6() / 1e6, 1e-5);
		assertTrue(TestSupport.await(() -> v.getCenter().equals(firstStepEnd)));
	}

	@Test
	public void newDrivingRouteColoursItsLinksByJamAndItsMarkersAnswerClicks() {
		CNMKNewDriveRouteReqParam param = newDriveParam();
		CNMKNewDriveRouteResult result = search(s -> s.newDrivingSearch(param));
		// Unlike CNMKOverlayRoute, this overlay is built from the map view alone.
		CNMKNewOverlayRoute route = new CNMKNewOverlayRoute(v);
		route.setData(result.getRoute(0));
		v.getOverlays().add(route);
		frame();
		Bitmap b = draw(v);

		Point s = px(v, pos(param.getStartPoint())), via = px(v, pos(param.getViaPoint().get(0))), e = px(v, pos(param.getEndPoint()));
		int mx = (via.x + e.x) / 2, my = (via.y + e.y) / 2;
		// the server's links are free-flowing (jam 1): the style's first colour
		assertOver("free link", Color.GREEN, 192, samples(v, route, mx, my));
		assertEquals(START_GREEN, pin(b, s));
		assertEquals(VIA_BLUE, pin(b, via));
		assertEquals(END_ORANGE, pin(b, e));
		// The new style is opaque (255), so its first colour is expected exactly, with no
		// blending, on the free-flowing link.
		route.setPaintStyle(new CNMKNewPaintStyle(true, 8, new int[] { Color.MAGENTA, Color.YELLOW, Color.RED }, 255));
		assertEquals(Color.MAGENTA, draw(v).getPixel(mx, my));

		List<ImageView> markers = markers(v);
		// markers lists start, end, then via, so index 2 is the via marker, and clicking it should
		// show the via's name.
		assertEquals(3, markers.size());
		markers.get(2).performClick();
		assertEquals("五一广场", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void walkingRouteDrawsItsLineAndItsStartAndEndMarkers() {
		CNMKStepWalkReqParam param = walkParam();
		CNMKStepWalkResult result = search(s -> s.stepWalkSearch(param));
		CNMKOverlayStepWalk walk = new CNMKOverlayStepWalk(v);
		walk.setData(result.getRoute(0));
		v.getOverlays().add(walk);
		frame();
		Bitmap b = draw(v);

		Point s = px(v, pos(param.getStartPoint())), e = px(v, pos(param.getEndPoint()));
		int mx = (s.x + e.x) / 2, my = (s.y + e.y) / 2;
		// The walking line is expected at alpha 192 at the midpoint between its start and end
		// pins.
		assertOver("walk line", ROUTE_BLUE, 192, samples(v, walk, mx, my));
		// A pixel 10 px to the right of the midpoint is expected to be clear of the line.
		assertUntouched("beside", samples(v, walk, mx + 10, my));
		assertEquals(START_GREEN, pin(b, s));
		assertEquals(END_ORANGE, pin(b, e));
		// A walking route has no via point, so only two markers are added.
		assertEquals(2, markers(v).size());
	}
}
