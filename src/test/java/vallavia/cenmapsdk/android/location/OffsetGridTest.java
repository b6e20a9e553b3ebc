package vallavia.cenmapsdk.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import localserver.TileAnswers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.TestSupport;
import vallavia.cenmapsdk.android.control.CNMKAPImgr;
import vallavia.cenmapsdk.android.control.CNMKLocationMgr;

/**
 * CNMKLocationMgr.changePos against the local server's offset grid, which shifts each grid corner by
 * the public WGS-84 to GCJ-02 formula. Each test uses points of its own: the grids stay cached in the
 * singleton between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class OffsetGridTest {

	private CNMKLocationMgr grid;

	@Before
	public void setUp() throws IOException {
		TestSupport.startServer();
		TestSupport.startManager();
		grid = CNMKAPImgr.getMgr().getLocationMgr();
	}

	/** Shifts pt once its grid has come, failing if it does not come. */
	private GeoPoint shifted(GeoPoint pt) {
		GeoPoint npt = new GeoPoint();
		assertTrue(TestSupport.await(() -> grid.changePos(pt, npt)));
		return npt;
	}

	@Test
	public void changePosShiftsAPointByTheDownloadedGrid() {
		GeoPoint pt = new GeoPoint(39907000, 116391000), npt = new GeoPoint();
		// until its grid has come, a point is handed back as it is
		assertFalse(grid.changePos(pt, npt));
		assertEquals(pt, npt);

		long t0 = System.currentTimeMillis();
		npt = shifted(pt);
		System.out.println("DBG center " + (System.currentTimeMillis() - t0));
		Object ld = org.robolectric.util.ReflectionHelpers.getField(grid, "loader");
		TestSupport.await(() -> !(Boolean) org.robolectric.util.ReflectionHelpers.getField(ld, "running"));
		System.out.println("DBG all " + (System.currentTimeMillis() - t0));
		double[] gcj = TileAnswers.wgsToGcj(116.391, 39.907);
		assertEquals(gcj[1] * 1e6, npt.getLatitudeE6(), 3);
		assertEquals(gcj[0] * 1e6, npt.getLongitudeE6(), 3);
	}

	@Test
	public void gridIsSavedOnDestroyAndLoadedByInit() {
		GeoPoint pt = new GeoPoint(31230400, 121473700);
		GeoPoint npt = shifted(pt);
		Object ld0 = org.robolectric.util.ReflectionHelpers.getField(grid, "loader");
		System.out.println("DBG destroy running=" + org.robolectric.util.ReflectionHelpers.getField(ld0, "running") + " ids=" + org.robolectric.util.ReflectionHelpers.getField(ld0, "ids") + " counter=" + org.robolectric.util.ReflectionHelpers.getField(ld0, "counter"));
		CNMKAPImgr.getMgr().destroy();
		assertEquals(4 + 64 * 20, new File(CNMKAPImgr.getMgr().getAbsolutePath(), "loc.info").length());

		TestSupport.startManager();
		GeoPoint loaded = new GeoPoint();
		assertTrue(grid.changePos(pt, loaded));
		assertEquals(npt, loaded);
		// and grids still come after the restart
		Object ld = org.robolectric.util.ReflectionHelpers.getField(grid, "loader");
		System.out.println("DBG before running=" + org.robolectric.util.ReflectionHelpers.getField(ld, "running") + " ids=" + org.robolectric.util.ReflectionHelpers.getField(ld, "ids") + " counter=" + org.robolectric.util.ReflectionHelpers.getField(ld, "counter"));
		GeoPoint q = new GeoPoint(22543100, 114057900), nq = new GeoPoint();
		boolean ok = TestSupport.await(() -> grid.changePos(q, nq));
		System.out.println("DBG ok=" + ok);
		System.out.println("DBG after running=" + org.robolectric.util.ReflectionHelpers.getField(ld, "running") + " ids=" + org.robolectric.util.ReflectionHelpers.getField(ld, "ids") + " counter=" + org.robolectric.util.ReflectionHelpers.getField(ld, "counter"));
		shifted(new GeoPoint(22543100, 114057900));
	}
}
