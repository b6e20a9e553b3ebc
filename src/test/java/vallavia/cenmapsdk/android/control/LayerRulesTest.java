package vallavia.cenmapsdk.android.control;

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
}
