package vallavia.cenmapsdk.android.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vallavia.cenmapsdk.android.control.LayerTest.GPS;
import static vallavia.cenmapsdk.android.control.LayerTest.HOT;
import static vallavia.cenmapsdk.android.control.LayerTest.PASS;
import static vallavia.cenmapsdk.android.control.LayerTest.TRAFFIC;
import static vallavia.cenmapsdk.android.control.LayerTest.count;
import static vallavia.cenmapsdk.android.control.LayerTest.loaded;
import static vallavia.cenmapsdk.android.control.LayerTest.show;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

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
		new LayerTest().closeMaps();
	}

	@Test
	public void trafficAndHotPointsShowFromZoomTenPassAtEveryZoom() throws Exception {
		CNMKMapView v = show();
		v.setTraffic(true);
		v.setZoomLevel(9);
		// every layer's tiles are fetched at zoom 9 too: wait until they are in
		assertTrue(TestSupport.await(() -> loaded(v) && count(v, PASS, 0) > 1000));
		assertEquals(0, count(v, TRAFFIC, 0));
		assertEquals(0, count(v, HOT, 0));
		v.setZoomLevel(10);
		assertTrue(TestSupport.await(() -> count(v, TRAFFIC, 0) > 1000 && count(v, HOT, 0) > 1000));
	}

	@Test
	public void layerSwitchedOnWhileTrafficIsShownIsFetched() throws Exception {
		CNMKMapView v = show();
		v.setTraffic(true);
		assertTrue(TestSupport.await(() -> loaded(v)));
		v.setSatellite(true);
		assertTrue(TestSupport.await(() -> count(v, GPS, 10) > v.getWidth() * v.getHeight() / 2));
	}

	@Test
	public void gpsTileKeptOnDiskIsShownWithoutTheServer() throws Exception {
		CNMKMapView first = show();
		first.setSatellite(true);
		int all = first.getWidth() * first.getHeight();
		assertTrue(TestSupport.await(() -> count(first, GPS, 10) > all / 2));
		String prefix = CNMKVectorCharEngine.tileUrlPrefix;
		try {
			// nothing listens there: the next map can only find the tiles on disk
			CNMKVectorCharEngine.tileUrlPrefix = "http://127.0.0.1:9/gps/";
			CNMKMapView next = show();
			next.setSatellite(true);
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
		assertTrue(d.open(DtmTileCache.pathPrefix + "10/833/10-833-428.dtmt") && d.connect(5000));
		d.readAll();
		TileKey key = new TileKey();
		key.zoom = 10;
		key.tileX = 833;
		key.tileY = 428;
		assertNotNull(v.mMapMgr.layerEngine.saveTile(key, d.getBuffer(), d.getLength(), null));
		// a download that broke off three bytes early, in a fresh downloader's zeroed buffer
		byte[] cut = new byte[d.getBuffer().length];
		System.arraycopy(d.getBuffer(), 0, cut, 0, d.getLength() - 3);
		assertNull(v.mMapMgr.layerEngine.saveTile(key, cut, d.getLength() - 3, null));
	}

	/** A DTM tile of 五一大道 (area 4301, road 4): one region (slot 0, width code 1) with one line of the given x, y pairs. */
	static byte[] dtmTile(int... xy) {
		ByteBuffer b = ByteBuffer.allocate(24 + 2 * xy.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 1).put("4301".getBytes()).putShort((short) 1).putInt(4).putShort((short) 1);
		b.putShort((short) 0).put((byte) 1).put((byte) 0).putShort((short) 0).putShort((short) 1);
		b.putShort((short) (xy.length / 2));
		for (int c : xy)
			b.putShort((short) c);
		return b.array();
	}

	static TileKey key(int zoom, int x, int y) {
		TileKey k = new TileKey();
		k.zoom = zoom;
		k.tileX = x;
		k.tileY = y;
		return k;
	}

	@Test
	public void dtmTileWithALineOfNoPointsIsDrawn() throws Exception {
		CNMKMapView v = show();
		// Changsha's snapshot, as TileDataTask fetches it: 五一大道 is slow, so its lines are drawn
		HttpDownloader d = new HttpDownloader();
		assertTrue(d.open(CNMKMapMgr.apiBase + "4301/?format=bin") && d.connect(5000));
		d.readAll();
		v.mMapMgr.layerEngine.applyTrafficData("4301", d.getBuffer(), null);
		byte[] tile = dtmTile();
		assertNotNull(v.mMapMgr.layerEngine.saveTile(key(10, 833, 428), tile, tile.length, null));
	}

	/** A restart of the base map's (or the DTM) disk cache: it reads the index the last one wrote and writes it at release. */
	static byte[] restart(CNMKMapView v, boolean dtm) throws Exception {
		String root = CNMKAPImgr.getMgr().getAbsolutePath();
		if (dtm) {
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
		byte[] tile = dtmTile(0, 0, 255, 255);
		for (int x = 833; x < 836; x++)
			assertNotNull(v.mMapMgr.layerEngine.saveTile(key(10, x, 428), tile, tile.length, null));
		for (boolean dtm : new boolean[] { false, true }) {
			byte[] first = restart(v, dtm);
			// at least two tiles, most recent first
			assertTrue(first.length >= 24);
			assertArrayEquals(first, restart(v, dtm));
		}
	}
}
