/*
 * Exercises CNMKCommon's static helpers and GeoRect directly with hand-picked numbers, so each
 * expected value can be checked by hand. Coordinates are E6 degrees, and the distances are in the
 * tenths the test names state.
 */
package vallavia.cenmapsdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The root package's rules the map rests on: unit conversions, distances, line thinning, rectangle crossing. */
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {

	@Test
	public void degreesE6AndServerUnitsConvertBothWays() {
		// 39900000 E6 is 39.9 degrees, and the reverse conversion keeps the sign.
		assertEquals(39.9, CNMKCommon.convertE62LonLat(39900000), 1e-9);
		assertEquals(-39500000, CNMKCommon.convertLonLat2E6(-39.5));
		// one degree is 460800 server units
		assertEquals(53452800, CNMKCommon.E6Towgs84(116000000));
		// Negative values scale the same way: -1 degree is -460800.
		assertEquals(-460800, CNMKCommon.E6Towgs84(-1000000));
		assertEquals(116000000, CNMKCommon.wgs84ToE6(53452800));
		// A round trip need not be exact, but it must land within 3 E6 units.
		assertEquals(28232320, CNMKCommon.wgs84ToE6(CNMKCommon.E6Towgs84(28232320)), 3);
	}

	@Test
	public void fastDistanceIsInTenthsOfE6() {
		// A 300 by 400 offset is 500 E6 along the diagonal and is reported as 50; argument order
		// does not matter.
		assertEquals(50, CNMKCommon.calcFastDistance(new GeoPoint(0, 0), new GeoPoint(300, 400)));
		assertEquals(50, CNMKCommon.calcFastDistance(new GeoPoint(300, 400), new GeoPoint(0, 0)));
		// A null point gives 0 instead of failing.
		assertEquals(0, CNMKCommon.calcFastDistance(new GeoPoint(0, 0), null));
		// A polyline sums its legs: 50 + 50.
		assertEquals(100, CNMKCommon.calcPolylineDistance(new ArrayList<GeoPoint>(Arrays.asList(
				new GeoPoint(0, 0), new GeoPoint(300, 400), new GeoPoint(600, 800)))));
	}

	@Test
	public void compressShapePointsDropsPointsCloserThanTheLevelsTolerance() {
		// at level 12 (10000 m) the tolerance is 100 tenths of E6: near is 300 E6 off the line a-far, far 5000 off a-b
		GeoPoint a = new GeoPoint(0, 0), near = new GeoPoint(2800, 50000), far = new GeoPoint(5000, 100000),
				b = new GeoPoint(0, 200000);
		ArrayList<GeoPoint> out = new ArrayList<GeoPoint>();
		// 0 reports success, and out holds the kept points in input order.
		assertEquals(0, CNMKCommon.compressShapePointsByScale(new ArrayList<GeoPoint>(Arrays.asList(a, near, far, b)), 12, out));
		assertEquals(Arrays.asList(a, far, b), out);
		// at level 3 (10000 km) the tolerance is 100000 tenths: both go
		CNMKCommon.compressShapePointsByScale(new ArrayList<GeoPoint>(Arrays.asList(a, near, far, b)), 3, out);
		assertEquals(Arrays.asList(a, b), out);
		// A null input gives -1.
		assertEquals(-1, CNMKCommon.compressShapePointsByScale(null, 12, out));
	}

	@Test
	public void rectanglesCrossWhenTheyOverlapOrTouch() {
		// The arguments are the north and south latitudes, then the west and east longitudes, all
		// in E6, so r spans 28 to 30 N and 112 to 114 E.
		GeoRect r = new GeoRect(30000000, 28000000, 112000000, 114000000);
		// A partial overlap crosses.
		assertTrue(r.isCrossing(new GeoRect(29000000, 27000000, 113000000, 115000000)));
		// Sharing only the corner at 28 N, 114 E counts as crossing.
		assertTrue(r.isCrossing(new GeoRect(28000000, 27000000, 114000000, 115000000)));
		// A zero-size rectangle inside r crosses.
		assertTrue(r.isCrossing(new GeoRect(29000000, 29000000, 113000000, 113000000)));
		// One E6 unit east of the edge no longer crosses.
		assertFalse(r.isCrossing(new GeoRect(29000000, 28500000, 114000001, 115000000)));
		// One unit south of the edge does not cross either.
		assertFalse(r.isCrossing(new GeoRect(27999999, 27000000, 113000000, 113500000)));
		// The degree constructor builds a rectangle equal to its E6 form.
		assertTrue(new GeoRect(30.0, 28.0, 112.0, 114.0).equals(r));
	}
}
