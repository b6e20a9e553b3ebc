/*
 * Exercises CNMKMapView through the MapHost activity and the local tile server, and judges each
 * job by drawn pixels or by where the centre and zoom end. Tiles arrive on worker threads and
 * reach the view later through the main looper, so most checks poll with TestSupport.await over
 * MapHost.draw. Each test opens a new host at level 10 and the settings' centre, and tearDown
 * destroys it unless the test already has. touch, zoomButton and borderColumn are shared with
 * MapRulesTest. Static state such as the bounds, the language and the route overlay's screen size
 * is set by the tests that need it, with bounds and language reset in finally.
 */
package vallavia.cenmapsdk.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.TestSupport;
import vallavia.cenmapsdk.android.control.CNMKAPImgr;
import vallavia.cenmapsdk.android.control.CNMKMapMgr;
import vallavia.cenmapsdk.android.control.ICNMKGeneralListener;

/** The map's jobs as an app drives them, each seen on the drawn view or on where the centre and zoom end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
	/** Base-map fills of the local server (stubs/java/localserver/TileAnswers.java), land.png, tile border. */
	static final int ZH = 0xEFF3D6, EN = 0xD6EBF7, LAND = 0xECE8DE, ZH_BORDER = 0xBDC79C;

	ActivityController<MapHost> host;
	CNMKMapView view;
	CNMKMapControl control;
	/**
	 * The view's centre in pixels, where the map centre is drawn; read after open has laid the
	 * view out.
	 */
	int cx;
	int cy;

	@Before
	public void setUp() throws Exception {
		host = MapHost.open();
		view = host.get().page.view;
		control = view.getController();
		cx = view.getWidth() / 2;
		cy = view.getHeight() / 2;
	}

	/** Ends the map as an app's activity ends, so its threads and timers stop with the test. */
	@After
	public void tearDown() {
		// Skipped when the test has already destroyed the host itself.
		if (!host.get().isDestroyed())
			host.pause().stop().destroy();
	}

	int pixel(int x, int y) {
		return MapHost.pixel(view, x, y);
	}

	/**
	 * True when both latitude and longitude lie within e6 millionths of a degree.
	 */
	boolean near(GeoPoint a, GeoPoint b, int e6) {
		return Math.abs(a.lat - b.lat) <= e6 && Math.abs(a.lon - b.lon) <= e6;
	}

	@Test
	public void showsServerTilesAtTheSettingsZoomAndCentreThenLandWhereNoTileArrives() {
		assertEquals(10, view.getZoomLevel());
		assertEquals(new GeoPoint(28232320, 112957506), view.getCenter());
		assertTrue(TestSupport.await(() -> pixel(cx, cy) == ZH));
		// east of the antimeridian the server has no tile: land.png stays there
		control.setZoomLevel(3);
		control.setCenter(new GeoPoint(0, 179900000));
		assertTrue(TestSupport.await(() -> pixel(cx - 60, cy + 30) == ZH));
		// Checked only after the west half has drawn its tile, so the land colour east of 180
		// degrees is not simply a tile still loading.
		assertEquals(LAND, pixel(cx + 60, cy + 30));
	}

	@Test
	public void tilesAreCachedOnDiskServedFromThereNextTimeAndRemoveHistoryMapClearsThem() throws Exception {
		assertTrue(TestSupport.await(() -> pixel(cx, cy) == ZH));
		// zh tiles are stored under zhmapcache, as files whose names start with the level and end
		// in .map.
		File dir = new File(CNMKAPImgr.getMgr().getAbsolutePath(), "zhmapcache");
		Bitmap green = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		green.eraseColor(0xFF00FF00);
		// Every level-10 tile file is overwritten with a solid green PNG, so a redraw from disk
		// can be told apart from the server's tiles.
		for (File f : dir.listFiles((d, n) -> n.startsWith("10_") && n.endsWith(".map")))
			try (FileOutputStream out = new FileOutputStream(f)) {
				green.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		host.pause().stop().destroy();
		host = MapHost.open();
		view = host.get().page.view;
		// The new host draws green, so its tile came from the disk cache and not from the server.
		assertTrue(TestSupport.await(() -> pixel(cx, cy) == 0x00FF00));
		view.mMgr.removeHistoryMap();
		// removeHistoryMap has deleted every .map file in the cache folder.
		assertEquals(0, dir.listFiles((d, n) -> n.endsWith(".map")).length);
	}

	/** A touch by one or two fingers at (x, y) pairs. */
	static MotionEvent touch(int action, float... xy) {
		// n pointers from 2n coordinates, with ids 0 to n-1, matching the pointer index packed
		// into the POINTER_DOWN and POINTER_UP actions.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now; pressure and size are 1 and the other fields 0.
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The first column of the centre row where the drawn tile has its border. */
	int borderColumn() {
		Bitmap b = MapHost.draw(view);
		for (int x = 0; x < b.getWidth(); x++)
			if ((b.getPixel(x, cy) & 0xFFFFFF) == ZH_BORDER)
				return x;
		// -1 when no border colour lies on the row, as happens before the tile has drawn.
		return -1;
	}

	@Test
	public void scrollByDragAndDpadPanTheDrawnMap() {
		assertTrue(TestSupport.await(() -> borderColumn() >= 0));
		int border = borderColumn();
		// Pans towards the border so it is still on screen after moving 100 pixels: a border right
		// of the centre moves 100 left, and one left of it moves 100 right.
		int dx = border > cx ? 100 : -100;
		// scrollBy(dx, dy) brings the point then drawn at (cx + dx, cy + dy) to the centre.
		GeoPoint target = view.getProjection().fromPixels(cx + dx, cy + 40);
		view.scrollBy(dx, 40);
		assertEquals(target, view.getCenter());
		// the drawn tiles follow, to a pixel of rounding
		assertTrue(TestSupport.await(() -> Math.abs(borderColumn() - (border - dx)) <= 1));

		// The finger drags 50 pixels left and 20 up and the map follows it, so the point 50 right
		// and 20 down of the centre becomes the new centre.
		target = view.getProjection().fromPixels(cx + 50, cy + 20);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 200));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 180));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 180));
		assertEquals(target, view.getCenter());

		// One DPAD_RIGHT press pans 50 pixels east; the inner map view needs focus to receive the
		// key.
		target = view.getProjection().fromPixels(cx + 50, cy);
		view.getMap().requestFocus();
		view.getMap().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(target, view.getCenter());
	}

	@Test
	public void setCenterMovesTheMapAndGetCenterReadsIt() {
		GeoPoint p = new GeoPoint(28300000, 113000000);
		control.setCenter(p);
		assertEquals(p, view.getCenter());
		Point s = view.getProjection().toPixels(p, null);
		// The centre projects exactly onto the view's centre pixel.
		assertEquals(new Point(cx, cy), s);
		assertTrue(TestSupport.await(() -> pixel(cx, cy) != LAND));
	}

	/** The button of the map's built-in zoom controls named zoomIn or zoomOut. */
	static View zoomButton(CNMKMapView view, String name) {
		// Tells the buttons apart by the entry names of their ids, zoomIn or zoomOut.
		ZoomControls zc = (ZoomControls) view.getZoomControls();
		for (int i = 0; i < zc.getChildCount(); i++)
			if (view.getResources().getResourceEntryName(zc.getChildAt(i).getId()).equals(name))
				return zc.getChildAt(i);
		return null;
	}

	@Test
	public void setZoomLevelZoomControlsAndZoomInOutChangeTheZoom() {
		assertEquals(12, control.setZoomLevel(12));
		view.setBuiltInZoomControls(true);
		// Turning the controls on adds the ZoomControls as a child of the map view.
		assertTrue(view.indexOfChild(view.getZoomControls()) >= 0);
		zoomButton(view, "zoomIn").performClick();
		assertEquals(13, view.getZoomLevel());
		// zoomIn and zoomOut both return true, taking the level from 13 to 14 and back to 13.
		assertTrue(control.zoomIn());
		assertTrue(control.zoomOut());
		zoomButton(view, "zoomOut").performClick();
		assertEquals(12, view.getZoomLevel());
		// Zooming with the buttons and the controller leaves the centre where it was.
		assertEquals(new GeoPoint(28232320, 112957506), view.getCenter());
		assertTrue(TestSupport.await(() -> pixel(cx, cy) != LAND));
	}

	@Test
	public void zoomInFixingAndZoomOutFixingKeepThePointUnderTheFinger() {
		// The point under (60, 300) is read at level 10 and must still sit there after
		// zoomInFixing to level 11.
		GeoPoint under = view.getProjection().fromPixels(60, 300);
		assertTrue(control.zoomInFixing(60, 300));
		assertEquals(11, view.getZoomLevel());
		Point p = view.getProjection().toPixels(under, null);
		assertTrue(p.toString(), Math.abs(p.x - 60) <= 1 && Math.abs(p.y - 300) <= 1);
		assertTrue(control.zoomOutFixing(250, 40));
		assertEquals(10, view.getZoomLevel());
		under = view.getProjection().fromPixels(60, 300);
		p = view.getProjection().toPixels(under, null);
		assertTrue(p.toString(), Math.abs(p.x - 60) <= 1 && Math.abs(p.y - 300) <= 1);
	}

	@Test
	public void zoomToSpanAndAutoZoomLevelShowTheGivenSpan() {
		control.setZoomLevel(13);
		GeoPoint tl = view.getProjection().fromPixels(0, 0);
		GeoPoint br = view.getProjection().fromPixels(view.getWidth() - 1, view.getHeight() - 1);
		int latSpan = view.getLatitudeSpan();
		int lonSpan = view.getLongitudeSpan();
		control.setZoomLevel(16);
		// zoomToSpan, starting from 16, chooses a level whose spans cover level 13's spans, which
		// means a level below 13.
		control.zoomToSpan(latSpan, lonSpan);
		assertTrue(view.getZoomLevel() < 13);
		assertTrue(view.getLatitudeSpan() >= latSpan && view.getLongitudeSpan() >= lonSpan);

		control.setZoomLevel(16);
		// autoZoomLevel fits both corners: the centre moves to their midpoint, which await waits
		// for, and both corners then project inside the view.
		control.autoZoomLevel(tl, br);
		GeoPoint mid = new GeoPoint((tl.lat + br.lat) / 2, (tl.lon + br.lon) / 2);
		assertTrue(TestSupport.await(() -> view.getCenter().equals(mid)));
		assertTrue(view.getZoomLevel() < 16);
		for (GeoPoint g : new GeoPoint[] { tl, br }) {
			Point p = view.getProjection().toPixels(g, null);
			assertTrue(p.toString(), p.x >= 0 && p.x < view.getWidth() && p.y >= 0 && p.y < view.getHeight());
		}
	}

	@Test
	public void pinchZoomsInAboutTheFingers() {
		int mx = cx + 40, my = cy + 30;
		GeoPoint under = view.getProjection().fromPixels(mx, my);
		// The fingers spread from 100 to 200 pixels apart, a doubling, which ends as one level in,
		// 10 to 11, with the point under their midpoint kept there.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, mx - 50, my));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), mx - 50, my, mx + 50, my));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, mx - 100, my, mx + 100, my));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), mx - 100, my, mx + 100, my));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, mx - 100, my));
		assertEquals(11, view.getZoomLevel());
		Point p = view.getProjection().toPixels(under, null);
		assertTrue(p.toString(), Math.abs(p.x - mx) <= 1 && Math.abs(p.y - my) <= 1);
	}

	@Test
	public void animateToReachesTheTargetAndRunsItsRunnableOrMessage() {
		GeoPoint a = view.getProjection().fromPixels(cx + 120, cy - 90);
		boolean[] ran = { false };
		// The runnable runs when the animation ends, and the centre is then exactly the target.
		control.animateTo(a, () -> ran[0] = true);
		assertTrue(TestSupport.await(() -> ran[0] && view.getCenter().equals(a)));

		GeoPoint b = view.getProjection().fromPixels(cx - 80, cy + 60);
		// each map update of the animation delivers the message once more
		int[] delivered = { 0 };
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 42) delivered[0]++;
			}
		};
		view.animateTo(b, Message.obtain(h, 42), null);
		assertTrue(TestSupport.await(() -> delivered[0] > 1 && view.getCenter().equals(b)));
	}

	@Test
	public void stopAnimationJumpsToTheTargetOrStopsWhereItIs() {
		GeoPoint start = new GeoPoint(view.getCenter().lat, view.getCenter().lon);
		GeoPoint a = view.getProjection().fromPixels(cx + 150, cy + 100);
		control.animateTo(a);
		// stopAnimation(true) jumps straight to the target.
		control.stopAnimation(true);
		assertEquals(a, view.getCenter());
		control.animateTo(start);
		// stopAnimation(false) ends the animation back to start where it is; after a frame no step
		// has moved the centre, which is still a.
		control.stopAnimation(false);
		MapHost.frame();
		assertEquals(a, view.getCenter());
	}

	@Test
	public void projectionConvertsBetweenScreenAndMapAndGivesTheSpans() {
		ICNMKProjection proj = view.getProjection();
		// The centre maps exactly to the centre pixel, while fromPixels of that pixel is only
		// within one pixel of the centre.
		assertEquals(new Point(cx, cy), proj.toPixels(view.getCenter(), null));
		// pixels are whole: at level 10 one is 1373 E6 wide
		assertTrue(near(view.getCenter(), proj.fromPixels(cx, cy), 1373));
		GeoPoint g = proj.fromPixels(30, 250);
		// convertScr2Map and convertMap2Scr match the projection's fromPixels and toPixels.
		assertEquals(g, view.convertScr2Map(30, 250));
		Point back = view.convertMap2Scr(g);
		assertTrue(back.toString(), Math.abs(back.x - 30) <= 1 && Math.abs(back.y - 250) <= 1);
		// a world of 256 * 2^10 pixels round the equator: 319 pixels span 319 * 360 / 262144 degrees
		assertEquals(438080, view.getLongitudeSpan(), 300);
		// The top and bottom rows' latitudes by the Mercator formulas: the centre's y, ln tan(pi/4
		// + lat/2), moves by the pixel offset times 2 pi / 262144 and is turned back through atan
		// and sinh.
		double top = Math.toDegrees(Math.atan(Math.sinh(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(28.23232) / 2)) + cy * 2 * Math.PI / 262144)));
		double bottom = Math.toDegrees(Math.atan(Math.sinh(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(28.23232) / 2)) - (view.getHeight() - 1 - cy) * 2 * Math.PI / 262144)));
		assertEquals((top - bottom) * 1e6, view.getLatitudeSpan(), 300);
		float m = proj.metersToEquatorPixels(1000);
		control.zoomIn();
		// One level in doubles the pixels per meter.
		assertEquals(2 * m, proj.metersToEquatorPixels(1000), 1e-3);
	}

	@Test
	public void childViewsInMapModeFollowThePanAndInViewModeStay() {
		GeoPoint at = view.getProjection().fromPixels(100, 150);
		View pin = new View(host.get());
		View badge = new View(host.get());
		// The pin, 20 by 30, has its bottom centre on the point under (100, 150), so its top left
		// is about (90, 120); the badge sits at fixed pixels (10, 20).
		view.addView(pin, CNMKMapView.newLayoutParams(20, 30, at, CNMKMapView.LayoutParams_BOTTOM_CENTER));
		view.addView(badge, CNMKMapView.newLayoutParams(40, 40, 10, 20, CNMKMapView.LayoutParams_TOP_LEFT));
		MapHost.frame();
		// the pin's bottom centre on the point, to a pixel of rounding
		assertTrue(Math.abs(pin.getLeft() - 90) <= 1 && Math.abs(pin.getTop() - 120) <= 1);
		assertEquals(new Point(10, 20), new Point(badge.getLeft(), badge.getTop()));
		int left = pin.getLeft(), top = pin.getTop();
		// scrollBy(30, -40) moves the content 30 left and 40 down; drawing lays the pin out at its
		// new place, while the badge stays put.
		view.scrollBy(30, -40);
		MapHost.draw(view);
		assertTrue(pin.getLeft() + "," + pin.getTop(), Math.abs(pin.getLeft() - (left - 30)) <= 1 && Math.abs(pin.getTop() - (top + 40)) <= 1);
		assertEquals(new Point(10, 20), new Point(badge.getLeft(), badge.getTop()));
	}

	/** Pure black pixels in the lower left quarter, where the scale bar is drawn. */
	int scaleBarPixels(int[] rightmost) {
		// Scans the whole lower half; rightmost[0] keeps the largest x of any black pixel found.
		Bitmap b = MapHost.draw(view);
		int n = 0;
		for (int y = b.getHeight() / 2; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if ((b.getPixel(x, y) & 0xFFFFFF) == 0) {
					n++;
					rightmost[0] = Math.max(rightmost[0], x);
				}
		return n;
	}

	@Test
	public void setScaleShowsAndHidesTheScaleBar() {
		int[] right = { 0 };
		view.setScale(true);
		MapHost.frame();
		assertTrue(scaleBarPixels(right) > 100);
		// 40 km at level 10 and latitude 28.23: 40000 * 262144 / (40075016.686 * cos 28.23) = 297 pixels from x = 10
		assertEquals(307, right[0], 3);
		view.setScale(false);
		MapHost.frame();
		assertEquals(0, scaleBarPixels(right));
	}

	@Test
	public void changeLanguageFetchesAndCachesTheOtherLanguagesTiles() {
		assertTrue(TestSupport.await(() -> pixel(cx, cy) == ZH));
		try {
			// enmapcache fills while en tiles are drawn; the language is set back in finally
			// whatever the outcome.
			view.changeLanguage("en");
			assertTrue(TestSupport.await(() -> pixel(cx, cy) == EN));
			File en = new File(CNMKAPImgr.getMgr().getAbsolutePath(), "enmapcache");
			assertTrue(en.listFiles((d, n) -> n.startsWith("10_") && n.endsWith(".map")).length > 0);
		} finally {
			view.changeLanguage("zh");
		}
		assertTrue(TestSupport.await(() -> pixel(cx, cy) == ZH));
	}

	@Test
	public void aTileTaskFinishingAfterALanguageSwitchDrawsNoRecycledBitmap() throws Exception {
		control.setZoomLevel(11);
		assertTrue(TestSupport.await(() -> pixel(cx, cy) == ZH));
		// The sleep and the frame let the first tasks finish and deliver, so nothing old is
		// pending before the scroll.
		Thread.sleep(300);
		MapHost.frame();
		// the shown tiles' tasks run again (with traffic off their traffic layer is never done);
		// they finish on the worker threads and their answers wait for the UI thread
		view.scrollBy(20, 0);
		Thread.sleep(1000);
		// Changing the level and the language while those answers still wait makes them stale.
		control.setZoomLevel(10);
		try {
			view.changeLanguage("en");
			control.setZoomLevel(11);
			// the dropped tasks answer now, holding bitmaps that the switch recycled
			shadowOf(Looper.getMainLooper()).idle();
			// the new tasks have their tiles, their answers still waiting
			Thread.sleep(1000);
			MapHost.draw(view);
			assertTrue(TestSupport.await(() -> pixel(cx, cy) == EN));
		} finally {
			view.changeLanguage("zh");
		}
	}

	@Test
	public void restoreInstanceStateBringsBackCentreZoomAndTraffic() {
		GeoPoint p = new GeoPoint(28100000, 112800000);
		control.setCenter(p);
		control.setZoomLevel(13);
		view.setTraffic(true);
		Bundle state = new Bundle();
		// The bundle holds centre, zoom and traffic; the restore puts them back over the values
		// changed in between.
		view.onSaveInstanceState(state);
		control.setCenter(new GeoPoint(30000000, 114000000));
		control.setZoomLevel(5);
		view.setTraffic(false);
		view.onRestoreInstanceState(state);
		assertEquals(p, view.getCenter());
		assertEquals(13, view.getZoomLevel());
		assertTrue(view.isTraffic());
	}

	@Test
	public void touchListenerGetsTheUsersGestures() {
		List<Integer> actions = new ArrayList<Integer>();
		List<View> sources = new ArrayList<View>();
		// The listener does not consume the events, and it gets each action with the map view as
		// its source.
		view.regCNMKMapTouchListener((v, e) -> {
			actions.add(e.getActionMasked());
			sources.add(v);
			return false;
		});
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140, 100));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 140, 100));
		assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), actions);
		assertEquals(List.of(view, view, view), sources);
	}

	@Test
	public void fragmentResumeStartsTheStoppedMapManager() {
		// With the manager stopped the projection still centres on the new layout; pause and
		// resume restart the manager, so tiles draw again at the 160 by 240 size.
		view.mMgr.stop();
		view.layout(0, 0, 200, 300);
		assertEquals(new Point(cx, cy), view.getProjection().toPixels(view.getCenter(), null));
		host.pause().resume();
		view.layout(0, 0, 160, 240);
		assertEquals(new Point(80, 120), view.getProjection().toPixels(view.getCenter(), null));
		assertTrue(TestSupport.await(() -> pixel(80, 120) != LAND && pixel(80, 120) != 0xE2E2E2));
	}

	@Test
	public void handInitReportsThePermissionStateToItsListener() {
		int[] state = { Integer.MIN_VALUE };
		// handInit returns 0 at once and later reports a permission state of 0 to the listener,
		// which await waits for.
		assertEquals(0, view.mMgr.handInit("key", new ICNMKGeneralListener() {
			public void onGetNetworkState(int iError) {
			}

			public void onGetPermissionState(int iError) {
				state[0] = iError;
			}
		}));
		assertTrue(TestSupport.await(() -> state[0] == 0));
	}

	@Test
	public void fragmentDestroyTearsTheViewDown() {
		assertTrue(TestSupport.await(() -> pixel(cx, cy) == ZH));
		view.getOverlays().add(new CNMKOverlay() {
		});
		// Destroying the activity clears the overlays, makes convertScr2Map return null and clears
		// the static mContext.
		host.pause().stop().destroy();
		assertTrue(view.getOverlays().isEmpty());
		assertNull(view.convertScr2Map(cx, cy));
		assertNull(CNMKMapView.mContext);
	}

	@Test
	public void aViewTakenOffTheScreenAndPutBackKeepsItsMapAndZoomControls() {
		view.setBuiltInZoomControls(true);
		ViewGroup parent = (ViewGroup) view.getParent();
		// After being removed and added back, the view still holds the inner map and the zoom
		// controls as children, and tiles still draw.
		parent.removeView(view);
		parent.addView(view);
		assertEquals(view, view.getMap().getParent());
		assertEquals(view, view.getZoomControls().getParent());
		assertTrue(TestSupport.await(() -> pixel(cx, cy) == ZH));
	}

	@Test
	public void zoomControlsSitAtTheViewsBottomRightWhereverItIsPlaced() {
		// Laid out at (100, 50) to (420, 530) the view is 320 by 480; the controls end at 310 and
		// 475 in its own coordinates, 10 and 5 pixels in from its right and bottom edges.
		view.layout(100, 50, 420, 530);
		assertEquals(310, view.getZoomControls().getRight());
		assertEquals(475, view.getZoomControls().getBottom());
	}

	@Test
	public void onlyAnOrientationChangeSwapsTheRouteOverlaysScreenSize() {
		CNMKOverlayRoute.mScreenWidth = 320;
		CNMKOverlayRoute.mScreenHeight = 470;
		Configuration c = new Configuration(view.getResources().getConfiguration());
		c.orientation = Configuration.ORIENTATION_PORTRAIT;
		c.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		// A portrait change leaves the width at 320; a landscape change swaps width and height to
		// 470 and 320.
		host.get().page.onConfigurationChanged(c);
		assertEquals(320, CNMKOverlayRoute.mScreenWidth);
		c.orientation = Configuration.ORIENTATION_LANDSCAPE;
		host.get().page.onConfigurationChanged(c);
		assertEquals(470, CNMKOverlayRoute.mScreenWidth);
		assertEquals(320, CNMKOverlayRoute.mScreenHeight);
	}

	@Test
	public void boundsRefuseACentreOutside() {
		GeoPoint inside = new GeoPoint(28300000, 113000000);
		try {
			CNMKMapMgr.BOUND_MIN_LATITUDE = 28000000;
			CNMKMapMgr.BOUND_MAX_LATITUDE = 28500000;
			CNMKMapMgr.BOUND_MIN_LONGITUDE = 112500000;
			CNMKMapMgr.BOUND_MAX_LONGITUDE = 113500000;
			// The refused centre leaves the start centre in place and shows a toast.
			control.setCenter(new GeoPoint(39900000, 116400000));
			assertEquals(new GeoPoint(28232320, 112957506), view.getCenter());
			assertEquals("当前位置超出范围", ShadowToast.getTextOfLatestToast());
			control.setCenter(inside);
			assertEquals(inside, view.getCenter());
		} finally {
			CNMKMapMgr.BOUND_MIN_LATITUDE = 0;
			CNMKMapMgr.BOUND_MAX_LATITUDE = 0;
			CNMKMapMgr.BOUND_MIN_LONGITUDE = 0;
			CNMKMapMgr.BOUND_MAX_LONGITUDE = 0;
		}
	}
}
