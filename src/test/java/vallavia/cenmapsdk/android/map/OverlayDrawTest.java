/*
 * Each test builds overlays on a laid-out map, renders the view to a bitmap with MapHost.draw and
 * checks pixels where the overlay should or should not paint. The helpers at and px convert
 * between view pixels and GeoPoints, so shapes are placed in pixel terms and then found again
 * through the projection. Tiles can arrive between draws, so samples renders the map three times:
 * without the overlay, with it, and without it again. assertOver and assertUntouched pass when the
 * drawn pixel matches either base. setUp gives every test a fresh activity and map.
 */
package vallavia.cenmapsdk.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vallavia.cenmapsdk.android.map.MapHost.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.TestSupport;
import vallavia.cenmapsdk.android.control.CNMKAPImgr;

/** Overlays an app builds from its own points: lines, filled shapes and its own itemized overlay, on a drawn map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayDrawTest {

	/** Starts the manager and shows a map in a new activity, once it is laid out. */
	static ActivityController<MapHost> show() throws Exception {
		// The width check makes sure layout has run before any projection is used; if the map
		// never lays out, the test fails here instead of in a later pixel check.
		ActivityController<MapHost> controller = MapHost.open();
		assertTrue(TestSupport.await(() -> controller.get().page.view.getWidth() > 0));
		return controller;
	}

	static GeoPoint at(CNMKMapView v, int x, int y) {
		// at and px are inverses. The tests compare against px of a converted point rather than
		// the pixel they started from, so any rounding in the round trip cancels out.
		return v.getProjection().fromPixels(x, y);
	}

	static Point px(CNMKMapView v, GeoPoint p) {
		return v.getProjection().toPixels(p, null);
	}

	/** A finger put down and lifted at (x, y) on the view. */
	static void tap(View v, int x, int y) {
		// Both events share the down time t and the same position, 50 ms apart, so the view gets a
		// single short press and release.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static Paint paint(int color, Paint.Style style) {
		Paint p = new Paint();
		p.setColor(color);
		// A width of 6 spreads a stroke about 3 px to each side of the line, which is why the
		// lines test expects a pixel 6 px away to be untouched.
		p.setStrokeWidth(6);
		p.setStyle(style);
		return p;
	}

	/** color at alpha a (0..255) drawn over the opaque pixel under. */
	static int over(int color, int a, int under) {
		// This is a linear blend per channel with integer division. For example, black at alpha
		// 150 over white gives (0*150 + 255*105) / 255 = 105 in each channel, so rgb(105, 105,
		// 105).
		int r = (Color.red(color) * a + Color.red(under) * (255 - a)) / 255;
		int g = (Color.green(color) * a + Color.green(under) * (255 - a)) / 255;
		int b = (Color.blue(color) * a + Color.blue(under) * (255 - a)) / 255;
		return Color.rgb(r, g, b);
	}

	static boolean near(int expected, int actual) {
		// Alpha is ignored, and a summed channel difference of up to 6 absorbs rounding in the
		// blend.
		return Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
				+ Math.abs(Color.blue(expected) - Color.blue(actual)) <= 6;
	}

	static void assertColor(String what, int expected, int actual) {
		assertTrue(what + ": expected " + Integer.toHexString(expected) + ", drawn " + Integer.toHexString(actual), near(expected, actual));
	}

	/**
	 * The pixel at (x, y) drawn without o, with it and without it again, back to back: tiles that
	 * arrive meanwhile change the map under it.
	 */
	static int[] samples(CNMKMapView v, CNMKOverlay o, int x, int y) {
		// The raw List lets remove(int) work by index. Putting o back at the same index i keeps
		// its drawing order among the other overlays. If o is not in the list, indexOf gives -1
		// and remove throws.
		List overlays = v.getOverlays();
		int i = overlays.indexOf(o);
		overlays.remove(i);
		int before = draw(v).getPixel(x, y);
		overlays.add(i, o);
		int with = draw(v).getPixel(x, y);
		overlays.remove(i);
		int after = draw(v).getPixel(x, y);
		overlays.add(i, o);
		return new int[] { before, with, after };
	}

	/** The overlay drew color at alpha a (0..255) over the map there. */
	static void assertOver(String what, int color, int a, int[] s) {
		// The after sample is tried first and silently. Only if it misses does the assertion run
		// against the before sample, so a failure message reports that one.
		if (!near(over(color, a, s[2]), s[1]))
			assertColor(what, over(color, a, s[0]), s[1]);
	}

	/** The overlay left the map there as it was. */
	static void assertUntouched(String what, int[] s) {
		// This is exact equality with no tolerance, because an untouched pixel should be the map's
		// own pixel unchanged.
		assertTrue(what + ": " + Integer.toHexString(s[1]), s[1] == s[0] || s[1] == s[2]);
	}

	static GeoPoint[] square(CNMKMapView v, int l, int t, int r, int b) {
		// The corners run in screen order: top-left, top-right, bottom-right, bottom-left.
		return new GeoPoint[] { at(v, l, t), at(v, r, t), at(v, r, b), at(v, l, b) };
	}

	ActivityController<MapHost> controller;
	MapHost host;
	CNMKMapView v;

	@Before
	public void setUp() throws Exception {
		controller = show();
		host = controller.get();
		v = host.page.view;
	}

	@Test
	public void linesDrawBetweenTheirPointsInTheDefaultOrTheirOwnPaint() {
		// plain has no paint, so its black pixels show the default line paint.
		CNMKOverlayPolyline plain = new CNMKOverlayPolyline();
		plain.setData(new GeoPoint[] { at(v, 20, 40), at(v, 300, 40), at(v, 300, 140) });
		CNMKOverlayPolyline red = new CNMKOverlayPolyline();
		red.setData(new GeoPoint[] { at(v, 20, 200), at(v, 300, 200) });
		red.setPaint(paint(Color.RED, Paint.Style.STROKE));
		CNMKOverlayPolylines lines = new CNMKOverlayPolylines();
		lines.setData(Arrays.asList(new GeoPoint[] { at(v, 20, 300), at(v, 300, 300) },
				new GeoPoint[] { at(v, 20, 400), at(v, 300, 400) }));
		// A single paint serves two lines, and the second line is still expected black, so a line
		// with no entry in the list falls back to the default.
		lines.setPaint(Arrays.asList(paint(Color.BLUE, Paint.Style.STROKE)));
		v.getOverlays().addAll(Arrays.asList(plain, red, lines));
		Bitmap b = draw(v);

		// The corner is recovered through px so the checks use where it actually lands, not the
		// requested pixel (300, 40).
		Point turn = px(v, at(v, 300, 40));
		assertEquals(Color.BLACK, b.getPixel(160, turn.y));
		assertEquals(Color.BLACK, b.getPixel(turn.x, 90));
		assertUntouched("beside", samples(v, plain, 160, turn.y + 6));
		assertUntouched("beside", samples(v, plain, turn.x + 6, 90));
		assertEquals(Color.RED, b.getPixel(160, px(v, at(v, 20, 200)).y));
		assertEquals(Color.BLUE, b.getPixel(160, px(v, at(v, 20, 300)).y));
		assertEquals(Color.BLACK, b.getPixel(160, px(v, at(v, 20, 400)).y));
		// This pixel lies 10 px past the line's last point at x 300.
		assertUntouched("past the end", samples(v, red, 310, 200));
	}

	@Test
	public void shapesFillTheirInsideInTheDefaultOrTheirOwnPaint() {
		// grey has no paint, so the test expects the default fill: black at alpha 150.
		CNMKOverlayPolygon grey = new CNMKOverlayPolygon();
		grey.setData(square(v, 20, 20, 120, 120));
		CNMKOverlayPolygon green = new CNMKOverlayPolygon();
		green.setData(new GeoPoint[] { at(v, 160, 20), at(v, 300, 20), at(v, 160, 120) });
		green.setPaint(paint(Color.GREEN, Paint.Style.FILL));
		CNMKOverlayPolygons two = new CNMKOverlayPolygons();
		two.setData(Arrays.asList(square(v, 20, 160, 120, 260), square(v, 160, 160, 260, 260)));
		// The null entry makes the first square use the default fill, as the check at (70, 210)
		// expects.
		two.setPaint(Arrays.asList(null, paint(Color.BLUE, Paint.Style.FILL)));
		CNMKOverlayPolygonRing ring = new CNMKOverlayPolygonRing();
		// The first square, 100..200 by 340..440, is the hole. The second, 40..260 by 280..500, is
		// the outer ring. The expected alpha here is 50, not the single polygon's 150.
		ring.setData(square(v, 100, 340, 200, 440), square(v, 40, 280, 260, 500));
		v.getOverlays().addAll(Arrays.asList(grey, green, two, ring));
		Bitmap b = draw(v);

		assertOver("default fill", Color.BLACK, 150, samples(v, grey, 70, 70));
		assertUntouched("outside", samples(v, grey, 140, 70));
		assertEquals(Color.GREEN, b.getPixel(180, 40));
		assertUntouched("outside", samples(v, green, 280, 100));
		assertOver("default fill", Color.BLACK, 150, samples(v, two, 70, 210));
		assertEquals(Color.BLUE, b.getPixel(210, 210));
		// the ring: its left side (the seam between the rings' first and last points) and its other
		// sides are filled once, the hole not at all
		assertOver("ring, left", Color.BLACK, 50, samples(v, ring, 70, 390));
		assertOver("ring, right", Color.BLACK, 50, samples(v, ring, 230, 390));
		assertOver("ring, top", Color.BLACK, 50, samples(v, ring, 150, 310));
		assertUntouched("hole", samples(v, ring, 150, 390));
	}

	/** An app's own overlay: two items, each with its marker. */
	static class Places extends CNMKItemizedOverlay {
		/**
		 * populate runs after every add so the base class sees the new size and fetches the item
		 * through createItem.
		 */
		final List<CNMKOverlayItem> items = new ArrayList<CNMKOverlayItem>();
		final List<Integer> tapped = new ArrayList<Integer>();

		Places(Drawable marker) {
			// The checks below expect a 20x30 marker to span x from -10 to +10 and y from -30 to 0
			// around its item's point.
			super(boundCenterBottom(marker));
		}

		void add(CNMKOverlayItem item) {
			items.add(item);
			populate();
		}

		@Override
		protected CNMKOverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}

		@Override
		protected boolean onTap(int index) {
			// The index is recorded and true is returned so the tap counts as handled.
			tapped.add(index);
			return true;
		}
	}

	static Drawable marker(int color) {
		// The marker is a solid 20x30 bitmap, so any pixel inside it shows exactly the given
		// colour.
		Bitmap b = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		BitmapDrawable d = new BitmapDrawable(null, b);
		return d;
	}

	@Test
	public void ownItemizedOverlayDrawsItsMarkersAndTellsWhichOneIsTapped() {
		Places places = new Places(marker(Color.BLUE));
		CNMKOverlayItem first = new CNMKOverlayItem(at(v, 100, 200), "first", "");
		first.setMarker(CNMKItemizedOverlay.boundCenterBottom(marker(Color.GREEN)));
		places.add(first);
		// The second item has no marker of its own and draws the overlay's blue default. It sits
		// 10 px right of the first, so in x their markers span 90..110 and 100..120 and overlap.
		places.add(new CNMKOverlayItem(at(v, 110, 200), "second", ""));
		v.getOverlays().add(places);
		Bitmap b = draw(v);

		Point p1 = px(v, first.getPoint()), p2 = px(v, places.getItem(1).getPoint());
		assertEquals(Color.GREEN, b.getPixel(p1.x - 8, p1.y - 15));
		// At p1.x + 5 both markers overlap. Green is expected there, and the first tap below
		// yields index 0, so the first item is drawn over the second and hit before it.
		assertEquals(Color.GREEN, b.getPixel(p1.x + 5, p1.y - 15));
		// p2.x + 8 lies only inside the second marker.
		assertEquals(Color.BLUE, b.getPixel(p2.x + 8, p2.y - 25));
		assertEquals(Color.BLUE, b.getPixel(p2.x + 8, p2.y - 1));

		tap(v, p1.x + 5, p1.y - 15);
		tap(v, p2.x + 8, p2.y - 5);
		// This tap is 5 px below the second marker's bottom edge and should hit nothing, so only
		// indices 0 and 1 are recorded.
		tap(v, p2.x + 8, p2.y + 5);
		assertEquals(Arrays.asList(0, 1), places.tapped);
	}

	@Test
	public void aReflectionStillDrawsAfterTheNextOneIsMade() {
		ReflectionDrawable reflections = new ReflectionDrawable();
		Drawable red = marker(Color.RED);
		red.setBounds(0, 0, 20, 30);
		Drawable first = reflections.createReflection(red);
		reflections.createReflection(marker(Color.BLUE));
		// The first reflection is drawn into a fresh 20x30 bitmap only after a second reflection
		// has been made from the same ReflectionDrawable.
		Bitmap b = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
		first.setBounds(0, 0, 20, 30);
		first.draw(new Canvas(b));
		// translucent black, the top row of the marker squashed to half height below the middle
		assertEquals(0x7f, Color.alpha(b.getPixel(10, 15)), 2);
	}

	@Test
	public void myLocationShowsTheFixesAtTheirPointUntilTheMapIsDestroyed() {
		// the manager outlives earlier tests: start its location manager afresh
		CNMKAPImgr.getMgr().getLocationManager().stop();
		CNMKAPImgr.getMgr().getLocationManager().unInit();
		// After the restart, the overlay below registers with a location manager that has just
		// been started.
		TestSupport.startManager();
		CNMKOverlayMyLocation me = new CNMKOverlayMyLocation(host, v);
		v.getOverlays().add(me);
		me.enableMyLocation();
		GeoPoint here = fix(28.2010, 112.9650);
		// The fix is delivered asynchronously, so the test waits for the overlay to report it.
		assertTrue(TestSupport.await(() -> here.equals(me.getMyLocation())));
		Bitmap b = draw(v);

		Point p = px(v, here);
		// The dot's centre and a point 6 px right are checked exactly. The ring at 9 px is checked
		// with tolerance.
		assertEquals(Color.rgb(40, 90, 220), b.getPixel(p.x, p.y));
		assertEquals(Color.rgb(40, 90, 220), b.getPixel(p.x + 6, p.y));
		assertColor("ring", Color.WHITE, b.getPixel(p.x + 9, p.y));

		// Destroying the activity is expected to switch the overlay's location updates off.
		controller.pause().stop().destroy();
		assertTrue(!me.isMyLocationEnabled());
		// A fix sent after destruction must leave the last known location unchanged.
		fix(28.2110, 112.9750);
		TestSupport.await(() -> true);
		assertEquals(here, me.getMyLocation());
	}

	/** A network fix at (lat, lon), as the platform gives it (the platform of the manager's first context). */
	static GeoPoint fix(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		// The fix goes to the LocationManager of CNMKAPImgr.mAppContext, so it reaches the same
		// platform service the manager listens on.
		LocationManager lm = (LocationManager) CNMKAPImgr.mAppContext.getSystemService(Context.LOCATION_SERVICE);
		// Robolectric's shadow hands the location to the listeners registered on that
		// LocationManager.
		shadowOf(lm).simulateLocation(l);
		return new GeoPoint(lat, lon);
	}
}
