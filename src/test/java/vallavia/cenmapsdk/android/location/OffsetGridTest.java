/*
 * Tests CNMKLocationMgr.changePos, which shifts a GeoPoint by an offset grid fetched from the
 * local test server, together with the manager's grid cache. shifted polls changePos until the
 * point's grid has arrived. awaitLoaderIdle waits on the loader's private running flag, so
 * neighbour fetches end before the next step or test. corner recomputes one shifted grid corner
 * the way the server does, which lets a test check the blend inside a cell.
 */
package vallavia.cenmapsdk.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import localserver.TileAnswers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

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

	/**
	 * The singleton's grid manager; its cached grids outlive each test.
	 */
	private CNMKLocationMgr grid;

	@Before
	public void setUp() throws IOException {
		TestSupport.startServer();
		TestSupport.startManager();
		grid = CNMKAPImgr.getMgr().getLocationMgr();
	}

	/**
	 * Lets the grid loader finish the neighbours it still fetches: the main looper is emptied between
	 * tests, which would lose its next step. The loader is internal, so this reads its flag.
	 */
	@After
	public void awaitLoaderIdle() {
		Object loader = ReflectionHelpers.getField(grid, "loader");
		TestSupport.await(() -> !(Boolean)ReflectionHelpers.getField(loader, "running"));
	}

	/** Shifts pt once its grid has come, failing if it does not come. */
	private GeoPoint shifted(GeoPoint pt) {
		GeoPoint npt = new GeoPoint();
		// changePos returns false until the point's grid has loaded, so await keeps calling it.
		assertTrue(TestSupport.await(() -> grid.changePos(pt, npt)));
		return npt;
	}

	@Test
	public void changePosShiftsAPointByTheDownloadedGrid() {
		// Points are latitude and longitude in millionths of a degree: 30.5928, 114.3055.
		GeoPoint pt = new GeoPoint(30592800, 114305500), npt = new GeoPoint();
		// until its grid has come, a point is handed back as it is
		assertFalse(grid.changePos(pt, npt));
		assertEquals(pt, npt);

		npt = shifted(pt);
		double[] gcj = TileAnswers.wgsToGcj(114.3055, 30.5928);
		// wgsToGcj takes longitude first and returns [lon, lat]; the blend from grid corners is
		// allowed 3 E6 of difference.
		assertEquals(gcj[1] * 1e6, npt.getLatitudeE6(), 3);
		assertEquals(gcj[0] * 1e6, npt.getLongitudeE6(), 3);
	}

	@Test
	public void gridIsSavedOnDestroyAndLoadedByInit() {
		GeoPoint pt = new GeoPoint(31230400, 121473700);
		GeoPoint npt = shifted(pt);
		awaitLoaderIdle();
		CNMKAPImgr.getMgr().destroy();
		// The saved file is a 4-byte start followed by 20 blocks of 64 bytes, 1284 bytes in all.
		assertEquals(4 + 64 * 20, new File(CNMKAPImgr.getMgr().getAbsolutePath(), "loc.info").length());

		TestSupport.startManager();
		GeoPoint loaded = new GeoPoint();
		// After the restart changePos succeeds at once from the grid init read from the file, and
		// it gives the same shift.
		assertTrue(grid.changePos(pt, loaded));
		assertEquals(npt, loaded);
		// grids still come after the restart: the one an eighth of a degree east
		shifted(new GeoPoint(31230400, 121598700));
	}

	/** The server's shifted corner (x2, y2) in grid (c, r, x1, y1), degrees * 1e6 as [lon, lat]. */
	private static double[] corner(int c, int r, int x1, int y1, int x2, int y2) {
		// Grid (c, r) starts at longitude 180 - c and at a stretched latitude of 135 - r; x1 and
		// y1 pick an eighth of that degree and x2 and y2 an eighth of that eighth, and dividing by
		// 1.5 brings latitude back to degrees.
		double[] g = TileAnswers.wgsToGcj(180 - c + (x1 + x2 / 8.0) / 8, (135 - r + (y1 + y2 / 8.0) / 8) / 1.5);
		return new double[] { Math.round(g[0] * 1e6), Math.round(g[1] * 1e6) };
	}

	@Test
	public void aPointIsBlendedFromTheFourCornersOfItsCell() {
		// lon 116.3 = 180 - 64 + (2 + (3 + 0.2) / 8) / 8, lat * 1.5 = 59.8374 = 135 - 76 + (6 + (5 + 0.5936) / 8) / 8
		GeoPoint npt = shifted(new GeoPoint(39891600, 116300000));
		double fx = 0.2, fy = 0.5936;
		// The point's cell spans x2 from 3 to 4 and y2 from 5 to 6, so sw and se differ in x2 and
		// nw and ne in y2.
		double[] sw = corner(64, 76, 2, 6, 3, 5), se = corner(64, 76, 2, 6, 4, 5);
		double[] nw = corner(64, 76, 2, 6, 3, 6), ne = corner(64, 76, 2, 6, 4, 6);
		for (int i = 0; i < 2; i++) {
			// Blends along longitude by fx on the south and north edges, then between the edges by
			// fy; the result must match within 1 E6.
			double south = sw[i] * (1 - fx) + se[i] * fx, north = nw[i] * (1 - fx) + ne[i] * fx;
			assertEquals(south * (1 - fy) + north * fy, i == 0 ? npt.getLongitudeE6() : npt.getLatitudeE6(), 1);
		}
	}

	@Test
	public void theEightNeighbouringGridsComeToo() {
		// lon 113.01 and lat * 1.5 = 35.01 lie in the south-west grid of their degree cell
		GeoPoint pt = new GeoPoint(23340000, 113010000);
		shifted(pt);
		awaitLoaderIdle();
		// Points just west, just south (23.3266 * 1.5 = 34.9899) and to the south-west fall in
		// neighbouring grids, and they shift at once with no waiting.
		assertTrue(grid.changePos(new GeoPoint(23340000, 112990000), new GeoPoint()));
		assertTrue(grid.changePos(new GeoPoint(23326600, 113010000), new GeoPoint()));
		assertTrue(grid.changePos(new GeoPoint(23326600, 112990000), new GeoPoint()));
	}

	@Test
	public void onlyTheNewest16GridsAreKept() {
		// The two points lie far apart, so their nine-grid neighbourhoods share no grid.
		GeoPoint first = new GeoPoint(30274100, 120155100), second = new GeoPoint(34341600, 108939800);
		shifted(first);
		awaitLoaderIdle();
		// 9 grids around each point: the second nine push out the first point's grid, loaded first
		shifted(second);
		awaitLoaderIdle();
		assertTrue(grid.changePos(second, new GeoPoint()));
		assertFalse(grid.changePos(first, new GeoPoint()));
	}
}
