package vallavia.cenmapsdk.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import android.widget.ZoomControls;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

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

/** The map's jobs as an app drives them, each seen on the drawn view or on where the centre and zoom end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
	/** Base-map fills of the local server (stubs/java/localserver/TileAnswers.java), land.png, tile border. */
	static final int ZH = 0xEFF3D6, EN = 0xD6EBF7, LAND = 0xECE8DE, ZH_BORDER = 0xBDC79C;

	ActivityController<MapHost> host;
	CNMKMapView view;
	CNMKMapControl control;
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

	int pixel(int x, int y) {
		return MapHost.pixel(view, x, y);
	}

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
		assertEquals(LAND, pixel(cx + 60, cy + 30));
	}

	@Test
	public void tilesAreCachedOnDiskServedFromThereNextTimeAndRemoveHistoryMapClearsThem() throws Exception {
		assertTrue(TestSupport.await(() -> pixel(cx, cy) == ZH));
		File dir = new File(CNMKAPImgr.getMgr().getAbsolutePath(), "zhmapcache");
		Bitmap green = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		green.eraseColor(0xFF00FF00);
		for (File f : dir.listFiles((d, n) -> n.startsWith("10_") && n.endsWith(".map")))
			try (FileOutputStream out = new FileOutputStream(f)) {
				green.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		host.pause().stop().destroy();
		host = MapHost.open();
		view = host.get().page.view;
		assertTrue(TestSupport.await(() -> pixel(cx, cy) == 0x00FF00));
		view.mMgr.removeHistoryMap();
		assertEquals(0, dir.listFiles((d, n) -> n.endsWith(".map")).length);
	}

	/** A touch by one or two fingers at (x, y) pairs. */
	static MotionEvent touch(int action, float... xy) {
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
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The first column of the centre row where the drawn tile has its border. */
	int borderColumn() {
		Bitmap b = MapHost.draw(view);
		for (int x = 0; x < b.getWidth(); x++)
			if ((b.getPixel(x, cy) & 0xFFFFFF) == ZH_BORDER)
				return x;
		return -1;
	}

	@Test
	public void scrollByDragAndDpadPanTheDrawnMap() {
		assertTrue(TestSupport.await(() -> borderColumn() >= 0));
		int border = borderColumn();
		int dx = border > cx ? 100 : -100;
		GeoPoint target = view.getProjection().fromPixels(cx + dx, cy + 40);
		view.scrollBy(dx, 40);
		assertEquals(target, view.getCenter());
		// the drawn tiles follow, to a pixel of rounding
		assertTrue(TestSupport.await(() -> Math.abs(borderColumn() - (border - dx)) <= 1));

		target = view.getProjection().fromPixels(cx + 50, cy + 20);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 200));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 180));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 180));
		assertEquals(target, view.getCenter());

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
		assertEquals(new Point(cx, cy), s);
		assertTrue(TestSupport.await(() -> pixel(cx, cy) != LAND));
	}
}
