/*
 * Supplies the helpers that both layer test classes use, and tests each layer switch by its
 * pixels. show opens a MapHost screen, records it in a static list and waits until loaded reports
 * that no worker is busy and that every visible tile holds each layer that is on. closeMaps runs
 * after each test and stops every recorded screen. count, near and drawnAt render the view to a
 * bitmap and compare its RGB channels within a tolerance, while files and empty look at the
 * manager's cache folders on disk.
 */
package vallavia.cenmapsdk.android.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Message;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.TestSupport;
import vallavia.cenmapsdk.android.map.CNMKMapView;
import vallavia.cenmapsdk.android.map.MapHost;

/** The layer switches of a shown map, seen on its drawn pixels (colours: localserver.TileAnswers). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerTest {
	/**
	 * RGB only, with no alpha, because near compares just the low 24 bits.
	 */
	static final int TRAFFIC = 0xEE2222, PASS = 0x8800AA, HOT = 0xFF8800, GPS = 0x294D52;

	/**
	 * Every screen opened since the last closeMaps, across both test classes.
	 */
	static final List<ActivityController<MapHost>> shown = new ArrayList<ActivityController<MapHost>>();

	/**
	 * Starts the server and the manager, shows a map and waits until it has loaded. A layer
	 * switched on while a tile's fetch is under way is missed by that fetch, so tests switch
	 * layers on a loaded map, as a user does.
	 */
	static CNMKMapView show() throws Exception {
		ActivityController<MapHost> screen = MapHost.open();
		shown.add(screen);
		// The map view inside the host screen's page.
		CNMKMapView v = screen.get().page.view;
		assertTrue(TestSupport.await(() -> loaded(v)));
		return v;
	}

	/** True when no tile is being fetched and every tile the view covers holds each layer that is on. */
	static boolean loaded(CNMKMapView v) {
		// A busy worker means a fetch is still running, so the map is not loaded yet.
		for (MsgWorkerHandler worker : v.mMgr.getTaskQueue().msgHandlers)
			if (worker.isBusy())
				return false;
		CNMKMapMgr m = v.mMapMgr;
		MapTileCache c = m.mapEngine;
		// The same tile range that the base map cache covers for its current centre, zoom, size
		// and origin.
		for (Object p : MapTileCache.tilesInRange(MapTileCache.geoToDegrees(c.center), c.zoom, c.viewWidth, c.viewHeight, c.originX, c.originY)) {
			TileKey k = key(c.zoom, ((Point) p).x, ((Point) p).y);
			// traffic and hot points are shown from zoom 10
			if (m.hasPASS() && !m.isPassEngine.hasBitmap(k)
					|| m.hasSatellite() && !m.vectorCharEngine.hasBitmap(k)
					|| c.zoom >= 10 && m.hasHotPoint() && !m.hotPointEngine.hasTileBitmap(k)
					|| c.zoom >= 10 && m.hasTraffic() && CNMKManager.TRFFIC_MODE.equals("1") && !m.annoteEngine.hasBitmap(k))
				return false;
		}
		return true;
	}

	static TileKey key(int zoom, int x, int y) {
		TileKey k = new TileKey();
		k.zoom = zoom;
		k.tileX = x;
		k.tileY = y;
		return k;
	}

	/** Closes the maps a test showed, as leaving the screen does, so their work stops. */
	@After
	public void closeMaps() {
		for (ActivityController<MapHost> screen : shown)
			screen.pause().stop().destroy();
		// Cleared so that the next test's cleanup does not close these screens again.
		shown.clear();
	}

	/** Pixels of the drawn view within tol of rgb on each channel. */
	static int count(CNMKMapView v, int rgb, int tol) {
		// MapHost.draw renders the view into a bitmap for counting.
		Bitmap b = MapHost.draw(v);
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int n = 0;
		for (int c : px)
			if (near(c, rgb, tol))
				n++;
		return n;
	}

	static boolean near(int c, int rgb, int tol) {
		// Shifts 0, 8 and 16 check blue, green and red, and alpha is ignored; with tol 0,
		// 0xFFEE2223 misses TRAFFIC by one in blue.
		for (int s = 0; s < 24; s += 8)
			if (Math.abs((c >> s & 0xff) - (rgb >> s & 0xff)) > tol)
				return false;
		return true;
	}

	/** True when a pixel within 3 px of the screen point of (lat, lon) is within tol of rgb. */
	static boolean drawnAt(CNMKMapView v, double lat, double lon, int rgb, int tol) {
		Bitmap b = MapHost.draw(v);
		// A null out makes toPixels return a new Point.
		Point p = v.getProjection().toPixels(new GeoPoint(lat, lon), null);
		// A 7 by 7 square around the point, skipping pixels outside the bitmap.
		for (int y = p.y - 3; y <= p.y + 3; y++)
			for (int x = p.x - 3; x <= p.x + 3; x++)
				if (x >= 0 && y >= 0 && x < b.getWidth() && y < b.getHeight() && near(b.getPixel(x, y), rgb, tol))
					return true;
		return false;
	}

	static int files(String folder, String ext) {
		// list returns null for a missing folder, which counts as 0 files.
		String[] names = new File(CNMKAPImgr.getMgr().getAbsolutePath(), folder).list();
		int n = 0;
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].endsWith(ext))
				n++;
		return n;
	}

	/** Deletes the files of a cache folder, so the next map starts without them. */
	static void empty(String folder) {
		File[] kept = new File(CNMKAPImgr.getMgr().getAbsolutePath(), folder).listFiles();
		// A missing folder leaves nothing to delete.
		for (int i = 0; kept != null && i < kept.length; i++)
			kept[i].delete();
	}

	@Test
	public void rasterTrafficShowsOverTheMapUntilSwitchedOff() throws Exception {
		CNMKMapView v = show();
		// Traffic starts off.
		assertFalse(v.isTraffic());
		assertEquals(0, count(v, TRAFFIC, 0));
		v.setTraffic(true);
		assertTrue(v.isTraffic());
		assertTrue(TestSupport.await(() -> count(v, TRAFFIC, 0) > 1000));
		v.setTraffic(false);
		assertFalse(v.isTraffic());
		// No wait is needed: switching off removes the layer at once.
		assertEquals(0, count(v, TRAFFIC, 0));
	}

	@Test
	public void dtmTrafficDrawsRoadsInTheirStateColoursAndTellsTheListener() throws Exception {
		// TRFFIC_MODE is set only from the app's settings asset, which the tests share: the test
		// switches the static as that setting would.
		CNMKManager.TRFFIC_MODE = "2";
		final int[] updates = { 0 };
		// Counts the traffic update calls.
		CNMKMapView.setTrafficUpdateListener((h, m, s) -> updates[0]++);
		try {
			// an area's snapshot is fetched once it is more than three minutes old
			ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
			CNMKMapView v = show();
			v.setTraffic(true);
			// roads.txt: 芙蓉中路 free (green), 湘江中路 jammed (red), 五一大道 slow (orange)
			assertTrue(TestSupport.await(() -> drawnAt(v, 28.17, 112.98625, 0x50BF39, 24)));
			// The other two roads are checked without waiting, because one snapshot colours all
			// three.
			assertTrue(drawnAt(v, 28.185, 112.9664, 0xF23030, 24));
			assertTrue(drawnAt(v, 28.1964, 113.005, 0xFF9F19, 24));
			// One update for the one snapshot fetched.
			assertEquals(1, updates[0]);
			// the five-minute timer asks again once the snapshot is stale
			ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
			Message tick = Message.obtain();
			tick.what = 2;
			// The timer's message is handled directly instead of waiting for the timer to fire.
			new MapHandler(v.mMapMgr).handleMessage(tick);
			// A second update shows that the stale snapshot was fetched again.
			assertTrue(TestSupport.await(() -> updates[0] == 2));
			v.setTraffic(false);
			// Switching off removes the road colours at once.
			assertFalse(drawnAt(v, 28.17, 112.98625, 0x50BF39, 24));
		} finally {
			// Defaults restored for the tests that follow.
			CNMKManager.TRFFIC_MODE = "1";
			CNMKMapView.setTrafficUpdateListener(null);
		}
	}

	@Test
	public void hotPointsShowUntilSwitchedOffAndAreKeptOnDisk() throws Exception {
		// The cache is emptied first, so the files counted below were written by this map.
		empty("hotdatacache");
		// a map starts with hot points on
		CNMKMapView v = show();
		assertTrue(v.isHotPoint());
		// No wait is needed: show already waited for loaded, which awaits hot point tiles at zoom
		// 10 and above.
		assertTrue(count(v, HOT, 0) > 1000);
		assertTrue(files("hotdatacache", ".png") > 0);
		v.setHotPoint(false);
		assertFalse(v.isHotPoint());
		assertEquals(0, count(v, HOT, 0));
		v.setHotPoint(true);
		// Switching back on needs a wait while the layer is drawn again.
		assertTrue(TestSupport.await(() -> count(v, HOT, 0) > 1000));
	}

	@Test
	public void passableRoadsShowUntilSwitchedOffAndAreKeptOnDisk() throws Exception {
		// As with hot points, the folder is emptied so the counted files are this map's.
		empty("passdatacache");
		// a map starts with passable roads on
		CNMKMapView v = show();
		assertTrue(v.isPass());
		// show's wait for loaded already covers the pass layer, which it checks at every zoom.
		assertTrue(count(v, PASS, 0) > 1000);
		assertTrue(files("passdatacache", ".map") > 0);
		v.setPassableRoadInfo(false);
		assertFalse(v.isPass());
		assertEquals(0, count(v, PASS, 0));
		v.setPassableRoadInfo(true);
		assertTrue(TestSupport.await(() -> count(v, PASS, 0) > 1000));
	}

	@Test
	public void gpsLayerCoversTheBaseMapUntilSwitchedOff() throws Exception {
		empty("gpsmapcache");
		CNMKMapView v = show();
		v.setSatellite(true);
		assertTrue(v.isSatellite());
		// JPEG moves a channel by a few units
		assertTrue(TestSupport.await(() -> count(v, GPS, 10) > v.getWidth() * v.getHeight() / 2));
		assertTrue(files("gpsmapcache", ".map") > 0);
		v.setSatellite(false);
		assertFalse(v.isSatellite());
		// Switching off uncovers the base map at once.
		assertEquals(0, count(v, GPS, 10));
	}

	@Test
	public void periodicCheckFetchesTrafficAgain() throws Exception {
		CNMKMapView v = show();
		v.setTraffic(true);
		// Passable roads are off, so pass-coloured pixels can only come from the traffic layer
		// after the swap.
		v.setPassableRoadInfo(false);
		assertTrue(TestSupport.await(() -> loaded(v)));
		// The URL is static, so it is kept here and restored in finally.
		String base = CNMKAnnoteCoreEngine.baseUrl;
		try {
			// the traffic server now answers with other tiles (the pass server's look)
			CNMKAnnoteCoreEngine.baseUrl = base.replace("/traffic/", "/pass/");
			// The periodic task runs once by hand instead of waiting for its timer.
			new TitleTimerTask(v.mMapMgr.annoteEngine).run();
			// The traffic colour is gone and the pass colour is in its place, so the traffic tiles
			// were fetched again.
			assertTrue(TestSupport.await(() -> count(v, TRAFFIC, 0) == 0 && count(v, PASS, 0) > 1000));
		} finally {
			CNMKAnnoteCoreEngine.baseUrl = base;
		}
	}

	@Test
	public void removeHistoryMapEmptiesTheLayerCaches() throws Exception {
		CNMKMapView v = show();
		v.setSatellite(true);
		assertTrue(TestSupport.await(() -> loaded(v)));
		// Both caches hold files before the removal.
		assertTrue(files("gpsmapcache", ".map") > 0 && files("passdatacache", ".map") > 0);
		v.mMgr.removeHistoryMap();
		// No wait is needed: the files are gone as soon as removeHistoryMap returns.
		assertEquals(0, files("gpsmapcache", ".map"));
		assertEquals(0, files("passdatacache", ".map"));
	}
}
