/*
 * Checks limits the map keeps whatever drives it. Zoom is clamped to levels 3 to 17, and the
 * controls and a pinch stop at the ends. The four static bounds on CNMKMapMgr refuse a centre
 * outside them only while all four are non-zero. toPixels and fromPixels agree to a pixel at
 * several zooms and mid-pinch. Each test opens a fresh MapHost and ends it in tearDown; the bounds
 * are static, so the test that sets them clears them in finally.
 */
package vallavia.cenmapsdk.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNMKMapMgr;

/** The rules the map's jobs rest on: zoom clamping, the bounds check and the projection round trip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapRulesTest {

	ActivityController<MapHost> host;
	CNMKMapView view;
	CNMKMapControl control;

	@Before
	public void setUp() throws Exception {
		host = MapHost.open();
		view = host.get().page.view;
		control = view.getController();
	}

	@After
	public void tearDown() {
		host.pause().stop().destroy();
	}

	@Test
	public void zoomIsClampedToMinLvMaxLvAndTheControlsStopAtTheEnds() {
		// setZoomLevel returns the level it applied: 17 for a request of 99.
		assertEquals(17, control.setZoomLevel(99));
		// the map itself is at 17: 319 pixels span 319 * 360 / (256 * 2^17) degrees
		assertEquals(3422, view.getLongitudeSpan(), 4);
		assertFalse(control.zoomIn());
		assertEquals(17, view.getZoomLevel());
		assertFalse(MapViewTest.zoomButton(view, "zoomIn").isEnabled());
		assertTrue(MapViewTest.zoomButton(view, "zoomOut").isEnabled());
		assertEquals(3, control.setZoomLevel(-4));
		// At level 3 the width spans 319 * 360 / (256 * 8) = 56.074 degrees, that is 56074218 E6.
		assertEquals(56074218, view.getLongitudeSpan(), 60000);
		assertFalse(control.zoomOut());
		assertEquals(3, view.getZoomLevel());
		assertFalse(MapViewTest.zoomButton(view, "zoomOut").isEnabled());
		// a pinch past the range stops at its end, so the map neither zooms nor moves
		GeoPoint centre = new GeoPoint(view.getCenter().lat, view.getCenter().lon);
		int x = view.getWidth() / 2, y = view.getHeight() / 2;
		// The fingers start 80 pixels apart and end 2 pixels apart, a shrink that would zoom out
		// past level 3.
		view.dispatchTouchEvent(MapViewTest.touch(MotionEvent.ACTION_DOWN, x - 80, y));
		view.dispatchTouchEvent(MapViewTest.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 80, y, x, y));
		view.dispatchTouchEvent(MapViewTest.touch(MotionEvent.ACTION_MOVE, x - 41, y, x - 39, y));
		view.dispatchTouchEvent(MapViewTest.touch(MotionEvent.ACTION_UP, x - 41, y));
		assertEquals(3, view.getZoomLevel());
		assertEquals(centre, view.getCenter());
	}

	@Test
	public void boundsRefuseCentresOutsideFromEveryPanAndOnlyWhenAllFourAreSet() {
		GeoPoint start = new GeoPoint(28232320, 112957506);
		try {
			CNMKMapMgr.BOUND_MIN_LATITUDE = 28200000;
			CNMKMapMgr.BOUND_MAX_LATITUDE = 28260000;
			CNMKMapMgr.BOUND_MIN_LONGITUDE = 112900000;
			CNMKMapMgr.BOUND_MAX_LONGITUDE = 113000000;
			// 300 pixels east at level 10 is about 0.41 degrees: outside
			view.scrollBy(300, 0);
			assertEquals(start, view.getCenter());
			// Ten pixels keep the centre inside the bounds, so this pan goes through.
			view.scrollBy(10, 0);
			assertTrue(view.getCenter().lon > start.lon);
			GeoPoint inside = new GeoPoint(view.getCenter().lat, view.getCenter().lon);
			// A 180-pixel drag downwards would move the centre north, past the maximum latitude,
			// so it is refused too.
			view.dispatchTouchEvent(MapViewTest.touch(MotionEvent.ACTION_DOWN, 200, 200));
			view.dispatchTouchEvent(MapViewTest.touch(MotionEvent.ACTION_MOVE, 200, 380));
			view.dispatchTouchEvent(MapViewTest.touch(MotionEvent.ACTION_UP, 200, 380));
			assertEquals(inside, view.getCenter());
			// With one bound set to zero the check is off, and a far-away centre is accepted.
			CNMKMapMgr.BOUND_MIN_LONGITUDE = 0;
			control.setCenter(new GeoPoint(39900000, 116400000));
			assertEquals(new GeoPoint(39900000, 116400000), view.getCenter());
		} finally {
			CNMKMapMgr.BOUND_MIN_LATITUDE = 0;
			CNMKMapMgr.BOUND_MAX_LATITUDE = 0;
			CNMKMapMgr.BOUND_MIN_LONGITUDE = 0;
			CNMKMapMgr.BOUND_MAX_LONGITUDE = 0;
		}
	}

	@Test
	public void projectionRoundTripsAtEveryZoomAndDuringAPinch() {
		GeoPoint g = new GeoPoint(28250000, 112990000);
		for (int z : new int[] { 3, 10, 17 }) {
			control.setZoomLevel(z);
			// Two screen corners and an inner point go through fromPixels and back, each within
			// one pixel.
			for (int[] p : new int[][] { { 0, 0 }, { 37, 300 }, { view.getWidth() - 1, view.getHeight() - 1 } }) {
				Point back = view.getProjection().toPixels(view.getProjection().fromPixels(p[0], p[1]), null);
				assertTrue(z + " " + back, Math.abs(back.x - p[0]) <= 1 && Math.abs(back.y - p[1]) <= 1);
			}
			Point s = view.getProjection().toPixels(g, null);
			GeoPoint back = view.getProjection().fromPixels(s.x, s.y);
			// within one pixel: 360e6 / (256 * 2^z) E6
			double pixel = 360e6 / (256 << z);
			assertTrue(z + " " + back, Math.abs(back.lon - g.lon) <= pixel && Math.abs(back.lat - g.lat) <= pixel);
		}
		// mid-pinch the map is drawn scaled by 2 about the fingers; the projection follows the drawing
		control.setZoomLevel(10);
		int x = 100, y = 200;
		Point before = view.getProjection().toPixels(g, null);
		// The fingers start 60 pixels apart about (x, y) and spread to 120, a scale of 2 about
		// their midpoint.
		view.dispatchTouchEvent(MapViewTest.touch(MotionEvent.ACTION_DOWN, x - 30, y));
		view.dispatchTouchEvent(MapViewTest.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 30, y, x + 30, y));
		view.dispatchTouchEvent(MapViewTest.touch(MotionEvent.ACTION_MOVE, x - 60, y, x + 60, y));
		Point during = view.getProjection().toPixels(g, null);
		// The point's offset from the midpoint is expected to double.
		assertTrue(during.toString(), Math.abs(during.x - (x + 2 * (before.x - x))) <= 1 && Math.abs(during.y - (y + 2 * (before.y - y))) <= 1);
		GeoPoint back = view.getProjection().fromPixels(during.x, during.y);
		// Back from the scaled screen the point may be off by 1373 E6, one level-10 pixel (360e6 /
		// 262144).
		assertTrue(back.toString(), Math.abs(back.lon - g.lon) <= 1373 && Math.abs(back.lat - g.lat) <= 1373);
	}
}
