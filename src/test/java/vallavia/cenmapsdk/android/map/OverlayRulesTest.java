/*
 * Checks the drawing rules of the map overlays on a Changsha map from OverlayResultsTest: POI
 * overlays draw at most ten markers, route and walk lines still cross the screen when both ends
 * are off it, new-route links take their jam colour, and a dragged start marker moves its node.
 * Each test gets its routes or POIs from a real search, adds one overlay to the view's list and
 * reads back pixels via helpers from OverlayDrawTest and OverlayResultsTest. Tests that try
 * several overlays clear the list between them, so each sample sees only the overlay under test.
 */
package vallavia.cenmapsdk.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static vallavia.cenmapsdk.android.map.MapHost.draw;
import static vallavia.cenmapsdk.android.map.MapHost.frame;
import static vallavia.cenmapsdk.android.map.OverlayDrawTest.assertOver;
import static vallavia.cenmapsdk.android.map.OverlayDrawTest.assertUntouched;
import static vallavia.cenmapsdk.android.map.OverlayDrawTest.px;
import static vallavia.cenmapsdk.android.map.OverlayDrawTest.samples;
import static vallavia.cenmapsdk.android.map.OverlayResultsTest.END_ORANGE;
import static vallavia.cenmapsdk.android.map.OverlayResultsTest.POI_COLORS;
import static vallavia.cenmapsdk.android.map.OverlayResultsTest.ROUTE_BLUE;
import static vallavia.cenmapsdk.android.map.OverlayResultsTest.START_GREEN;
import static vallavia.cenmapsdk.android.map.OverlayResultsTest.markers;
import static vallavia.cenmapsdk.android.map.OverlayResultsTest.pin;
import static vallavia.cenmapsdk.android.map.OverlayResultsTest.pos;
import static vallavia.cenmapsdk.android.map.OverlayResultsTest.search;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.search.CNMKPoiResult;
import vallavia.cenmapsdk.android.search.CNMKStepWalkResult;
import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteReqParam;
import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteResult;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteInfo;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteReqParam;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteResult;
import vallavia.cenmapsdk.android.search.driver.CNMKNewJamInfo;
import vallavia.cenmapsdk.android.search.driver.CNMKNewPaintStyle;
import vallavia.cenmapsdk.android.search.driver.CNMKNewRoute;
import vallavia.cenmapsdk.android.search.driver.CNMKRoute;
import vallavia.cenmapsdk.android.search.driver.CNMKStepWalkReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiKeyReqParam;

/** The rules the overlays rest on: the ten POI markers, lines crossing the screen, jam colours, markers dragged. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayRulesTest {

	MapHost host;
	CNMKMapView v;

	@Before
	public void setUp() throws Exception {
		// Every test starts from the Changsha map the host shows, and v is that page's map view,
		// which all the overlays draw on.
		host = OverlayResultsTest.showChangsha();
		v = host.page.view;
	}

	@Test
	public void poiOverlayShowsTheFirstTenPoisOnly() {
		CNMKPoiKeyReqParam param = new CNMKPoiKeyReqParam();
		param.setKey("长沙");
		// A page of 20 is asked for; the search returns 11 POIs, one more than the overlay will
		// draw.
		param.setPageCount(20);
		CNMKPoiResult result = search(s -> s.poiSearch(param));
		CNMKOverlayPois pois = new CNMKOverlayPois(host, v);
		pois.setData(result.getPois());
		v.getOverlays().add(pois);
		Bitmap b = draw(v);

		// The result keeps all 11 POIs, and getPoi(10) still returns the eleventh, but size()
		// counts only the ten that get markers.
		assertEquals(11, result.getPois().size());
		assertEquals(10, pois.size());
		assertEquals("开福万达广场", pois.getPoi(10).getName());
		Point eleventh = px(v, pois.getPoi(10).getGeoPoint());
		// Samples 20 pixels above the eleventh POI's point and expects the overlay to have left
		// them untouched.
		assertUntouched("no eleventh marker", samples(v, pois, eleventh.x, eleventh.y - 20));
		// The tenth marker (index 9) is drawn, in the last of the POI colours.
		assertEquals(POI_COLORS[9], pin(b, px(v, pois.getPoi(9).getGeoPoint())));
	}

	/** The pixel halfway between a and b. */
	static Point mid(Point a, Point b) {
		// Integer division truncates toward zero: a = (-100, 400) and b = (600, 420) give (250,
		// 410).
		return new Point((a.x + b.x) / 2, (a.y + b.y) / 2);
	}

	@Test
	public void routeLinesWhoseEndsAreBothOffTheScreenAreDrawnAcrossIt() {
		CNMKDriveRouteReqParam drive = OverlayResultsTest.driveParam();
		CNMKDriveRouteResult driven = search(s -> s.drivingSearch(drive));
		CNMKNewDriveRouteReqParam newDrive = OverlayResultsTest.newDriveParam();
		CNMKNewDriveRouteResult newDriven = search(s -> s.newDrivingSearch(newDrive));
		CNMKStepWalkReqParam walk = OverlayResultsTest.walkParam();
		CNMKStepWalkResult walked = search(s -> s.stepWalkSearch(walk));
		// At zoom 17, once the map is centred between them, the leg's two ends lie outside the
		// 480dp-wide screen; the assertion below proves it before any line is checked.
		v.getController().setZoomLevel(17);

		// the driving routes' second leg, 五一广场 to 长沙火车站, runs east through the screen's middle
		GeoPoint via = pos(drive.getViaPoint().get(0)), end = pos(drive.getEndPoint());
		v.getController().setCenter(new GeoPoint((via.lat + end.lat) / 2, (via.lon + end.lon) / 2));
		Point a = px(v, via), b = px(v, end), m = mid(a, b);
		// Both ends sit beyond the left and right edges, so the line has no vertex on screen and
		// must be clipped across it.
		assertTrue(a.x < 0 && b.x > v.getWidth());
		CNMKOverlayRoute route = new CNMKOverlayRoute(host, v);
		route.setData(driven.getRoute(0));
		v.getOverlays().add(route);
		assertOver("route", ROUTE_BLUE, 220, samples(v, route, m.x, m.y));
		// The overlay list is cleared so the new route's samples can't pick up pixels of the old
		// route line.
		v.getOverlays().clear();
		CNMKNewOverlayRoute newRoute = new CNMKNewOverlayRoute(v);
		newRoute.setData(newDriven.getRoute(0));
		v.getOverlays().add(newRoute);
		assertOver("new route", Color.GREEN, 192, samples(v, newRoute, m.x, m.y));

		v.getOverlays().clear();
		GeoPoint from = pos(walk.getStartPoint()), to = pos(walk.getEndPoint());
		v.getController().setCenter(new GeoPoint((from.lat + to.lat) / 2, (from.lon + to.lon) / 2));
		a = px(v, from);
		b = px(v, to);
		m = mid(a, b);
		// The walk is checked along the other axis: its ends lie above the top and below the
		// bottom edge.
		assertTrue(a.y < 0 && b.y > v.getHeight());
		CNMKOverlayStepWalk walkLine = new CNMKOverlayStepWalk(v);
		walkLine.setData(walked.getRoute(0));
		v.getOverlays().add(walkLine);
		assertOver("walk", ROUTE_BLUE, 192, samples(v, walkLine, m.x, m.y));
	}

	@Test
	public void aRouteStepOfOnePointPutsItsNodeOnThatPoint() {
		CNMKDriveRouteResult driven = search(s -> s.drivingSearch(OverlayResultsTest.driveParam()));
		CNMKRoute r = driven.getRoute(0);
		List clist = r.getIndexRouteStep(1).getClist();
		GeoPoint last = (GeoPoint) clist.get(clist.size() - 1);
		// Removes every point of step 1's clist except the last, so the step has exactly one
		// point. The test relies on the change reaching the route, because r is passed to setData
		// afterwards.
		clist.subList(0, clist.size() - 1).clear();
		CNMKOverlayRoute route = new CNMKOverlayRoute(host, v);
		route.setData(r);
		// Item 1 is the node for step 1, and with a single point it has to sit on that point.
		assertEquals(last, route.getItem(1).getPoint());
	}

	void assertRouteLineAt(String what, CNMKOverlay route, Point p) {
		assertOver(what, ROUTE_BLUE, 220, samples(v, route, p.x, p.y));
	}

	@Test
	public void routeLineFollowsTheMapWhenItPansAndZooms() {
		CNMKDriveRouteReqParam drive = OverlayResultsTest.driveParam();
		CNMKDriveRouteResult driven = search(s -> s.drivingSearch(drive));
		CNMKOverlayRoute route = new CNMKOverlayRoute(host, v);
		route.setData(driven.getRoute(0));
		v.getOverlays().add(route);
		GeoPoint via = pos(drive.getViaPoint().get(0)), end = pos(drive.getEndPoint());
		assertRouteLineAt("shown", route, mid(px(v, via), px(v, end)));

		// After each pan or zoom the expected point is computed again from the geo points, so the
		// line must follow the current projection rather than the positions it was first drawn at.
		v.getController().scrollBy(0, -80);
		assertRouteLineAt("panned", route, mid(px(v, via), px(v, end)));
		v.getController().zoomIn();
		assertRouteLineAt("zoomed in", route, mid(px(v, via), px(v, end)));
		// zoomOut returns to the first zoom before the sideways pan, so the last check combines
		// both kinds of move.
		v.getController().zoomOut();
		v.getController().scrollBy(50, 0);
		assertRouteLineAt("zoomed out, panned", route, mid(px(v, via), px(v, end)));
	}

	@Test
	public void newRouteLinksTakeTheStyleColourOfTheirJamLevel() {
		CNMKNewDriveRouteReqParam param = OverlayResultsTest.newDriveParam();
		CNMKNewDriveRouteResult result = search(s -> s.newDrivingSearch(param));
		CNMKNewRoute route = result.getRoute(0);
		((CNMKNewJamInfo) ((CNMKNewDriveRouteInfo) route.getmStepList().get(0)).getRjam().get(0)).setJam(2);
		((CNMKNewJamInfo) ((CNMKNewDriveRouteInfo) route.getmStepList().get(1)).getRjam().get(0)).setJam(5);
		CNMKNewOverlayRoute overlay = new CNMKNewOverlayRoute(v);
		// The style gives three colours. The checks below expect jam 2 to draw in the second
		// colour and jam 5 in the third.
		overlay.setPaintStyle(new CNMKNewPaintStyle(true, 8, new int[] { Color.GREEN, Color.YELLOW, Color.RED }, 255));
		overlay.setData(route);
		v.getOverlays().add(overlay);
		Bitmap b = draw(v);

		Point s = px(v, pos(param.getStartPoint())), via = px(v, pos(param.getViaPoint().get(0))), e = px(v, pos(param.getEndPoint()));
		Point slow = mid(s, via), jammed = mid(via, e);
		// These are exact pixel matches, so the link must cover each midpoint in the plain style
		// colour.
		assertEquals(Color.YELLOW, b.getPixel(slow.x, slow.y));
		assertEquals(Color.RED, b.getPixel(jammed.x, jammed.y));
	}

	/** Drags the marker by (dx, dy) with one finger, through the window as the screen delivers it. */
	static void drag(View root, ImageView marker, int dx, int dy) {
		int[] at = new int[2];
		marker.getLocationInWindow(at);
		// Touches go to the window root, so the coordinates are the marker's centre in window
		// space: its location plus half its size.
		float x = at[0] + marker.getWidth() / 2f, y = at[1] + marker.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The halfway move uses integer halves: dx = 60 and dy = 40 step first to (x + 30, y +
		// 20). The down time stays t while event times rise by 20 ms.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** Drags the first marker (the start) and checks that its node and its drawn pin followed. */
	void assertDragMovesStartNode(String what, GeoPoint node) {
		frame();
		Point before = px(v, node);
		// markers(v).get(0) is the start marker. The drag goes through the decor view, so the
		// touch travels the normal dispatch path.
		drag(host.getWindow().getDecorView(), markers(v).get(0), 60, 40);
		Point after = px(v, node);
		// The node must move by the same 60 by 40 pixels as the finger, within one pixel of
		// rounding.
		assertEquals(what + " x", before.x + 60, after.x, 1);
		assertEquals(what + " y", before.y + 40, after.y, 1);
		draw(v);
		frame();
		// The green start pin has to be redrawn at the node's new pixel, not left at the old one.
		assertEquals(what, START_GREEN, pin(draw(v), after));
	}

	@Test
	public void draggingARouteMarkerMovesItsPlanNode() {
		CNMKDriveRouteReqParam drive = OverlayResultsTest.driveParam();
		CNMKDriveRouteResult driven = search(s -> s.drivingSearch(drive));
		CNMKOverlayRoute route = new CNMKOverlayRoute(host, v);
		route.setData(driven.getRoute(0));
		v.getOverlays().add(route);
		// Each overlay is checked against its own request's start point, since that is the node
		// the first marker stands for.
		assertDragMovesStartNode("route", pos(drive.getStartPoint()));

		v.getOverlays().clear();
		CNMKNewDriveRouteReqParam newDrive = OverlayResultsTest.newDriveParam();
		CNMKNewDriveRouteResult newDriven = search(s -> s.newDrivingSearch(newDrive));
		CNMKNewOverlayRoute newRoute = new CNMKNewOverlayRoute(v);
		newRoute.setData(newDriven.getRoute(0));
		v.getOverlays().add(newRoute);
		assertDragMovesStartNode("new route", pos(newDrive.getStartPoint()));

		v.getOverlays().clear();
		CNMKStepWalkReqParam walk = OverlayResultsTest.walkParam();
		CNMKStepWalkResult walked = search(s -> s.stepWalkSearch(walk));
		CNMKOverlayStepWalk walkLine = new CNMKOverlayStepWalk(v);
		walkLine.setData(walked.getRoute(0));
		v.getOverlays().add(walkLine);
		assertDragMovesStartNode("walk", pos(walk.getStartPoint()));
		// After the walk's start is dragged, the end pin is still orange at the unmoved end point,
		// so dragging one marker leaves the other alone.
		assertEquals(END_ORANGE, pin(draw(v), px(v, pos(walk.getEndPoint()))));
	}
}
