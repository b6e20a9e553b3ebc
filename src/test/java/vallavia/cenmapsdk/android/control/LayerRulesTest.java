/*
 * Checks the rules beneath the layer switches by combining a shown map with direct calls into the
 * package-private engines and caches. Each test opens a map through LayerTest.show, which waits
 * until loading settles. It then reads the drawn pixels, hands byte arrays to
 * layerEngine.saveTile, or saves and reloads the disk indexes and compares their bytes. All maps
 * share the manager's cache folder and some static URLs and settings, so tests that change a
 * static restore it in finally, and closeMaps shuts every map after each test.
 */
package vallavia.cenmapsdk.android.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vallavia.cenmapsdk.android.control.LayerTest.GPS;
import static vallavia.cenmapsdk.android.control.LayerTest.HOT;
import static vallavia.cenmapsdk.android.control.LayerTest.PASS;
import static vallavia.cenmapsdk.android.control.LayerTest.TRAFFIC;
import static vallavia.cenmapsdk.android.control.LayerTest.count;
import static vallavia.cenmapsdk.android.control.LayerTest.empty;
import static vallavia.cenmapsdk.android.control.LayerTest.files;
import static vallavia.cenmapsdk.android.control.LayerTest.key;
import static vallavia.cenmapsdk.android.control.LayerTest.loaded;
import static vallavia.cenmapsdk.android.control.LayerTest.show;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import vallavia.cenmapsdk.android.TestSupport;
import vallavia.cenmapsdk.android.map.CNMKMapView;

/** The rules the layers rest on: zoom thresholds, fetching a layer switched on later, the disk cache, DTM tile parsing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerRulesTest {

	@After
	public void closeMaps() {
		// LayerTest keeps the opened screens in a static list, so a fresh instance also closes the
		// maps this class opened.
		new LayerTest().closeMaps();
	}

	@Test
	public void trafficAndHotPointsShowFromZoomTenPassAtEveryZoom() throws Exception {
		CNMKMapView v = show();
		// Traffic goes on before the zoom changes, so the zoom level alone decides whether it
		// shows.
		v.setTraffic(true);
		// 9 is one level below the zoom 10 at which traffic and hot points appear.
		v.setZoomLevel(9);
		// every layer's tiles are fetched at zoom 9 too: wait until they are in
		assertTrue(TestSupport.await(() -> loaded(v) && count(v, PASS, 0) > 1000));
		// Tolerance 0: not a single pixel in the exact traffic or hot colour at zoom 9.
		assertEquals(0, count(v, TRAFFIC, 0));
		assertEquals(0, count(v, HOT, 0));
		v.setZoomLevel(10);
		// At 10 both layers are fetched and drawn without switching anything again.
		assertTrue(TestSupport.await(() -> count(v, TRAFFIC, 0) > 1000 && count(v, HOT, 0) > 1000));
	}

	@Test
	public void layerSwitchedOnWhileTrafficIsShownIsFetched() throws Exception {
		CNMKMapView v = show();
		v.setTraffic(true);
		// The wait comes first because a layer switched on during a tile fetch is missed by that
		// fetch.
		assertTrue(TestSupport.await(() -> loaded(v)));
		v.setSatellite(true);
		// More than half the view in the GPS colour, within 10 per channel, means the layer covers
		// the map.
		assertTrue(TestSupport.await(() -> count(v, GPS, 10) > v.getWidth() * v.getHeight() / 2));
	}

	@Test
	public void gpsTileKeptOnDiskIsShownWithoutTheServer() throws Exception {
		CNMKMapView first = show();
		first.setSatellite(true);
		// The view's pixel count; both maps are measured against half of it.
		int all = first.getWidth() * first.getHeight();
		assertTrue(TestSupport.await(() -> count(first, GPS, 10) > all / 2));
		// The prefix is static and shared with later tests, so it is restored in finally.
		String prefix = CNMKVectorCharEngine.tileUrlPrefix;
		try {
			// nothing listens there: the next map can only find the tiles on disk
			CNMKVectorCharEngine.tileUrlPrefix = "http://127.0.0.1:9/gps/";
			CNMKMapView next = show();
			next.setSatellite(true);
			// Passing here shows that the tiles came from the files the first map wrote.
			assertTrue(TestSupport.await(() -> count(next, GPS, 10) > all / 2));
		} finally {
			CNMKVectorCharEngine.tileUrlPrefix = prefix;
		}
	}

	@Test
	public void dtmTileCutShortIsRefused() throws Exception {
		CNMKMapView v = show();
		// a tile of Changsha's roads at zoom 10, read as DtmTileTask reads it
		HttpDownloader d = new HttpDownloader();
		// Opening the URL and connecting within 5000 ms must both succeed before anything is read.
		assertTrue(d.open(DtmTileCache.pathPrefix + "10/833/10-833-428.dtmt") && d.connect(5000));
		// The buffer can be longer than the data; getLength gives the bytes actually read.
		d.readAll();
		TileKey key = key(10, 833, 428);
		// A complete tile parses, so the result is non-null.
		assertNotNull(v.mMapMgr.layerEngine.saveTile(key, d.getBuffer(), d.getLength(), null));
		// a download that broke off three bytes early, in a fresh downloader's zeroed buffer
		byte[] cut = new byte[d.getBuffer().length];
		// Everything except the last three bytes is copied, and the rest of cut stays zero.
		System.arraycopy(d.getBuffer(), 0, cut, 0, d.getLength() - 3);
		// Given the short length, saveTile refuses the tile with null.
		assertNull(v.mMapMgr.layerEngine.saveTile(key, cut, d.getLength() - 3, null));
	}

	/** A DTM tile of 五一大道 (area 4301, road 4): one region (slot 0, width code 1) with one line of the given x, y pairs. */
	static byte[] dtmTile(int... xy) {
		// 24 fixed bytes plus two per coordinate, little-endian: four coordinates make a 32-byte
		// tile.
		ByteBuffer b = ByteBuffer.allocate(24 + 2 * xy.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 1).put("4301".getBytes()).putShort((short) 1).putInt(4).putShort((short) 1);
		b.putShort((short) 0).put((byte) 1).put((byte) 0).putShort((short) 0).putShort((short) 1);
		// The point count is the number of pairs, and with no arguments it is 0, which the next
		// test relies on.
		b.putShort((short) (xy.length / 2));
		for (int c : xy)
			b.putShort((short) c);
		return b.array();
	}

	@Test
	public void dtmTileWithALineOfNoPointsIsDrawn() throws Exception {
		CNMKMapView v = show();
		// Changsha's snapshot, as TileDataTask fetches it: 五一大道 is slow, so its lines are drawn
		HttpDownloader d = new HttpDownloader();
		assertTrue(d.open(CNMKMapMgr.apiBase + "4301/?format=bin") && d.connect(5000));
		d.readAll();
		// The road states from the snapshot are applied before the tile is saved.
		v.mMapMgr.layerEngine.applyTrafficData("4301", d.getBuffer(), null);
		// A line with zero points, so the parser meets an empty coordinate list.
		byte[] tile = dtmTile();
		// Non-null means the tile with the empty line was accepted.
		assertNotNull(v.mMapMgr.layerEngine.saveTile(key(10, 833, 428), tile, tile.length, null));
	}

	/** A restart of the base map's (or the DTM) disk cache: it reads the index the last one wrote and writes it at release. */
	static byte[] restart(CNMKMapView v, boolean dtm) throws Exception {
		String root = CNMKAPImgr.getMgr().getAbsolutePath();
		if (dtm) {
			// A new cache object on each call, so only the index file carries state from one
			// restart to the next.
			DtmTileCache c = new DtmTileCache(v);
			c.init(root);
			c.release();
			return Files.readAllBytes(new File(root, "dtmcache/dtmtileaccess.info").toPath());
		}
		MapTileCache c = new MapTileCache(v);
		c.setCacheRoot(root);
		c.saveAndClear();
		return Files.readAllBytes(new File(root, CNMKManager.MAP_CACHE_DIR_NAME + "/maptileaccess.info").toPath());
	}

	@Test
	public void diskCacheIndexesKeepTheirOrderAcrossRestarts() throws Exception {
		CNMKMapView v = show();
		// One two-point tile, saved under three keys.
		byte[] tile = dtmTile(0, 0, 255, 255);
		// x runs from 833 to 835 on row 428 at zoom 10, so x 835 is saved last.
		for (int x = 833; x < 836; x++)
			assertNotNull(v.mMapMgr.layerEngine.saveTile(key(10, x, 428), tile, tile.length, null));
		// The base map cache first, then the DTM one.
		for (boolean dtm : new boolean[] { false, true }) {
			byte[] first = restart(v, dtm);
			// at least two tiles, most recent first
			assertTrue(first.length >= 24);
			// A second restart reads and rewrites the index and yields the same bytes, so reading
			// keeps the saved order.
			assertArrayEquals(first, restart(v, dtm));
		}
	}

	/**
	 * One name pattern per layer folder; %d is the tile x at zoom 10, row 1, matching the keys
	 * below.
	 */
	static final String[] FILES = { "hotdatacache/10_%d_1.png", "passdatacache/10_%d_1.map", "gpsmapcache/10_%d_1.map", "annodatacache/10_%d_1.png" };

	@Test
	public void diskIndexSavedAtShutdownIsReadBackInOrder() throws Exception {
		CNMKMapMgr m = show().mMapMgr;
		String root = CNMKAPImgr.getMgr().getAbsolutePath();
		Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// three tiles kept on disk by each layer, the last one used first
		for (int x = 1; x <= 3; x++) {
			for (String f : FILES)
				new File(root, String.format(f, x)).createNewFile();
			// Each engine records the tile in its own way; x 1 to 3 in order makes x 3 the most
			// recent.
			m.hotPointEngine.cacheBitmapTile(key(10, x, 1), b, null);
			m.isPassEngine.addTile(key(10, x, 1), b, null);
			m.vectorCharEngine.putTile(key(10, x, 1), b, null);
			m.annoteEngine.addTile(key(10, x, 1), b, null);
		}
		// Each layer's index file, its save call as at shutdown and its load call as at start.
		reread(new File(root, "hotdatacache/hotdatatileaccess.info"), m.hotPointEngine::shutdown, () -> m.hotPointEngine.initCache(root));
		reread(new File(root, "passdatacache/passdatatileaccess.info"), m.isPassEngine::saveAndRelease, () -> m.isPassEngine.initCacheDir(root));
		reread(new File(root, "gpsmapcache/vectorChardatatileaccess.info"), m.vectorCharEngine::flushTiles, () -> m.vectorCharEngine.init(root));
		reread(new File(root, "annodatacache/annodatatileaccess.info"), m.annoteEngine::flush, () -> m.annoteEngine.init(root));
		// Removes the files made above, so later tests see only their own.
		for (String f : FILES)
			for (int x = 1; x <= 3; x++)
				new File(root, String.format(f, x)).delete();
	}

	@Test
	public void diskIndexIsSavedWhenTheMapCloses() throws Exception {
		CNMKMapView v = show();
		// Satellite is switched on so the GPS layer also has tiles to index.
		v.setSatellite(true);
		assertTrue(TestSupport.await(() -> loaded(v)));
		// Closing is what writes the indexes checked below.
		closeMaps();
		String root = CNMKAPImgr.getMgr().getAbsolutePath();
		// Each index must hold at least 12 bytes.
		assertTrue(new File(root, "hotdatacache/hotdatatileaccess.info").length() >= 12);
		assertTrue(new File(root, "passdatacache/passdatatileaccess.info").length() >= 12);
		assertTrue(new File(root, "gpsmapcache/vectorChardatatileaccess.info").length() >= 12);
		assertTrue(new File(root, CNMKManager.MAP_CACHE_DIR_NAME + "/maptileaccess.info").length() >= 12);
	}

	/**
	 * Saves the index as at shutdown, reads it as at the next start and saves it again: the order
	 * stays (files that the map saved but had not listed yet come after).
	 */
	static void reread(File index, Runnable save, Runnable start) throws Exception {
		save.run();
		byte[] saved = Files.readAllBytes(index.toPath());
		assertTrue(saved.length >= 36);
		start.run();
		save.run();
		// Only the first saved.length bytes must match, because entries added after reading may
		// follow them.
		assertArrayEquals(saved, Arrays.copyOf(Files.readAllBytes(index.toPath()), saved.length));
	}

	@Test
	public void tileShownFromMemoryButNotOnDiskIsShownAgainOnceFetched() throws Exception {
		CNMKMapView v = show();
		v.setSatellite(true);
		assertTrue(TestSupport.await(() -> loaded(v)));
		v.setTraffic(true);
		assertTrue(TestSupport.await(() -> loaded(v)));
		CNMKMapMgr m = v.mMapMgr;
		MapTileCache c = m.mapEngine;
		// The first tile of the view's range, computed the way LayerTest.loaded computes it.
		Point p = (Point) MapTileCache.tilesInRange(MapTileCache.geoToDegrees(c.center), c.zoom, c.viewWidth, c.viewHeight, c.originX, c.originY).get(0);
		TileKey k = key(c.zoom, p.x, p.y);
		// the layers start empty and the tile has no file (as when saving is off or fails)
		m.hotPointEngine.clearHotPoint();
		m.isPassEngine.clearpassPoint();
		m.vectorCharEngine.clearTraffic();
		m.annoteEngine.reset();
		// Path template filled with folder and extension, e.g. zoom 12, x 3340, y 1712 in
		// hotdatacache gives .../hotdatacache/12_3340_1712.png.
		String name = CNMKAPImgr.getMgr().getAbsolutePath() + "/%s/" + c.zoom + "_" + p.x + "_" + p.y + "%s";
		new File(String.format(name, "hotdatacache", ".png")).delete();
		new File(String.format(name, "passdatacache", ".map")).delete();
		new File(String.format(name, "gpsmapcache", ".map")).delete();
		// Each layer's way to add a tile, to redraw from memory and to test whether the tile is
		// shown.
		refetched(k, (t, b) -> m.hotPointEngine.cacheBitmapTile(t, b, null), m.hotPointEngine::refreshHotPoints, m.hotPointEngine::hasTileBitmap);
		refetched(k, (t, b) -> m.isPassEngine.addTile(t, b, null), m.isPassEngine::reloadPassTiles, m.isPassEngine::hasBitmap);
		refetched(k, (t, b) -> m.vectorCharEngine.putTile(t, b, null), m.vectorCharEngine::updateTiles, m.vectorCharEngine::hasBitmap);
		refetched(k, (t, b) -> m.annoteEngine.addTile(t, b, null), m.annoteEngine::refreshTraffic, m.annoteEngine::hasBitmap);
	}

	/** The tile arrives, is shown again from memory, is pushed out of memory by others and is fetched again. */
	static void refetched(TileKey k, BiConsumer<TileKey, Bitmap> put, Runnable refresh, Predicate<TileKey> shown) {
		Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		put.accept(k, b);
		refresh.run();
		assertTrue(shown.test(k));
		// 200 other tiles at the same zoom push k out of memory.
		for (int x = 0; x < 200; x++)
			put.accept(key(k.zoom, x, 0), b);
		refresh.run();
		// With no file on disk, the evicted tile is not shown after the refresh.
		assertFalse(shown.test(k));
		put.accept(k, b);
		// Putting it again, as a new fetch would, shows it once more.
		assertTrue(shown.test(k));
	}

	@Test
	public void tilesOfAMapCodeOrStyleAreKeptOnDisk() throws Exception {
		// The manager must exist before empty and files can find its folder.
		TestSupport.startManager();
		// Both folders start empty, so any file found afterwards was written by this map.
		empty("hotdatacache");
		empty("passdatacache");
		try {
			// Non-empty code and style; both are static, so they are restored to empty strings in
			// finally.
			CNMKHotPointEngine.mapCode = "430100";
			CNMKIsPassEngine.mapStyle = "day";
			show();
			// Tiles are still written to disk while a code and a style are set.
			assertTrue(files("hotdatacache", ".png") > 0);
			assertTrue(files("passdatacache", ".map") > 0);
		} finally {
			CNMKHotPointEngine.mapCode = "";
			CNMKIsPassEngine.mapStyle = "";
		}
	}
}
