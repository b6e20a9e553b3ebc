/*
 * Drives the SDK's location manager through Robolectric's shadow of the platform LocationManager.
 * Each test registers Recorder listeners, pushes fixes in with feed and checks what the listeners
 * got and what the manager kept as its current and previous fix. setUp stops and uninitialises the
 * singleton's location manager before starting a fresh one, so no listener or fix from an earlier
 * test leaks in. tearDown turns GPS back on and stops updates. The static elapsedNanos clock only
 * grows, across tests too, so every fix lands 10 s after the last one the platform saw.
 */
package vallavia.cenmapsdk.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import vallavia.cenmapsdk.android.TestSupport;
import vallavia.cenmapsdk.android.control.CNMKAPImgr;

/** Fixes fed to the platform LocationManager (Robolectric's shadow) as they reach an app's listeners. */
@RunWith(RobolectricTestRunner.class)
public class CNMKLocationManagerTest {

	/** Platform time of the fixes fed so far; each fix is 10 s after the one before. */
	private static long elapsedNanos = 0;

	/**
	 * The singleton's location manager, fetched again in each setUp after TestSupport.startManager
	 * has run.
	 */
	private CNMKLocationManager mgr;

	/** A listener that keeps what it is told. */
	static class Recorder implements ICNMKLocationListener {
		/**
		 * Every fix delivered, in order; tests read its size to count how many fixes passed the
		 * throttle.
		 */
		final List<CNMKLocation> fixes = new ArrayList<>();
		/**
		 * Status objects are kept as passed, so a test can check them by identity.
		 */
		final List<GpsStatus> status = new ArrayList<>();

		public void onGPSStatusChanged(GpsStatus s) {
			status.add(s);
		}

		public void onLocationChanged(CNMKLocation location) {
			fixes.add(location);
		}
	}

	@Before
	public void setUp() {
		// The manager is a singleton: drop the listeners and fixes an earlier test left.
		if (CNMKAPImgr.getMgr() != null) {
			// Stop comes before unInit so running platform requests end first; unInit then drops
			// the listeners that were registered, as stopAndUnInitStopFixes shows.
			CNMKAPImgr.getMgr().getLocationManager().stop();
			CNMKAPImgr.getMgr().getLocationManager().unInit();
		}
		TestSupport.startManager();
		mgr = CNMKAPImgr.getMgr().getLocationManager();
	}

	@After
	public void tearDown() {
		// Turns back on the GPS provider that startPicksGpsNetworkOrBoth switches off, before the
		// manager is stopped.
		platform().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		mgr.stop();
	}

	/** The platform LocationManager the SDK and its location client listen on. */
	private ShadowLocationManager platform() {
		// locationManager is the manager's own platform LocationManager; shadowOf gives the
		// Robolectric controls to feed fixes and read requests.
		return shadowOf(mgr.locationManager);
	}

	/** Feeds a network fix to the platform and lets it reach the listeners; returns the fix's time. */
	private long feed(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(43.5);
		l.setAccuracy(25f);
		// The wall time comes from the elapsed clock before it moves on: the first fix of a run is
		// at 1700000000000 ms, the next at 1700000010000 ms, and so on.
		l.setTime(1700000000000L + elapsedNanos / 1000000);
		// the platform drops a fix that comes sooner after the last one than the client asked
		elapsedNanos += 10000000000L;
		l.setElapsedRealtimeNanos(elapsedNanos);
		platform().simulateLocation(l);
		TestSupport.await(() -> true);
		return l.getTime();
	}

	/**
	 * Lists the update intervals the platform holds for a provider as text, such as "[1000]", or
	 * "[]" when nothing is requested, so a test can see which providers start opened.
	 */
	private String intervals(String provider) {
		List<Long> l = new ArrayList<>();
		for (LocationRequest r : platform().getLocationRequests(provider))
			l.add(r.getIntervalMillis());
		return l.toString();
	}

	@Test
	public void fixFedToThePlatformReachesEachListener() {
		Recorder a = new Recorder(), b = new Recorder();
		mgr.requestLocationUpdates(a);
		mgr.requestLocationUpdates(b);
		long t = feed(39.9087, 116.3975);

		// Both listeners got the one fix; a's copy is then checked field by field.
		assertEquals(1, b.fixes.size());
		CNMKLocation fix = a.fixes.get(0);
		assertEquals(39.9087, fix.getLatitude(), 0);
		assertEquals(116.3975, fix.getLongitude(), 0);
		assertEquals(43.5, fix.getAltitude(), 0);
		assertEquals(25f, fix.getAccuracy(), 0);
		// getTime is a formatted string in the default time zone, so the expected value formats
		// the fed millisecond time with the same pattern.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t)), fix.getTime());
		// The object handed to listeners is the very object the manager keeps as its current fix.
		assertSame(fix, mgr.getCurLocationInfo());

		mgr.removeUpdates(b);
		feed(31.2304, 121.4737);
		assertEquals(2, a.fixes.size());
		assertEquals(1, b.fixes.size());
		// getPreLocationInfo holds the last fix that was passed on to listeners, here the second
		// fix fed.
		assertEquals(31.2304, mgr.getPreLocationInfo().getLatitude(), 0);
	}

	@Test
	public void fixesAreThrottledByTheIntervalUnlessTheyMoveSixDegrees() {
		Recorder a = new Recorder();
		mgr.requestLocationUpdates(a);
		// Both refused settings return false; only the accepted (1000, 1) setting governs the
		// fixes fed next.
		assertFalse(mgr.setNoitifyInternal(0, 1));
		assertFalse(mgr.setNoitifyInternal(5, -1));
		assertTrue(mgr.setNoitifyInternal(1000, 1));
		feed(39.90, 116.40);
		feed(39.95, 116.45);
		// The second fix, 10 s later and 0.05 degrees away, is held back from the listener, yet it
		// still becomes the current fix while the previous fix stays the last one delivered.
		assertEquals(1, a.fixes.size());
		assertEquals(39.95, mgr.getCurLocationInfo().getLatitude(), 0);
		assertEquals(39.90, mgr.getPreLocationInfo().getLatitude(), 0);

		// A jump of six degrees of latitude from the last delivered fix gets through despite the
		// interval.
		feed(33.90, 116.40);
		assertEquals(2, a.fixes.size());

		// an interval that has passed lets a fix through however near it is
		assertTrue(mgr.setNoitifyInternal(0, 0));
		feed(33.91, 116.40);
		assertEquals(3, a.fixes.size());
		assertEquals(33.91, mgr.getPreLocationInfo().getLatitude(), 0);
	}

	@Test
	public void startPicksGpsNetworkOrBoth() {
		// Network is switched on so each start mode finds its provider available.
		platform().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		mgr.stop();
		assertTrue(mgr.start(CNMKLocationManager.MK_GPS_PROVIDER));
		assertTrue(mgr.isGpsEnable());
		assertFalse(mgr.isNetworkEnable());
		// GPS alone leaves exactly one GPS request at 1000 ms.
		assertEquals("[1000]", intervals(LocationManager.GPS_PROVIDER));

		mgr.stop();
		assertTrue(mgr.start(CNMKLocationManager.MK_NETWORK_PROVIDER));
		assertFalse(mgr.isGpsEnable());
		assertTrue(mgr.isNetworkEnable());
		assertEquals("[]", intervals(LocationManager.GPS_PROVIDER));
		// contains is used because the network provider may hold more than this one request.
		assertTrue(intervals(LocationManager.NETWORK_PROVIDER).contains("5000"));

		mgr.stop();
		assertTrue(mgr.start(CNMKLocationManager.MK_PROVIDER_ALL));
		assertTrue(mgr.isGpsEnable() && mgr.isNetworkEnable());
		assertEquals("[1000]", intervals(LocationManager.GPS_PROVIDER));

		// without GPS on the device, both falls back to the network
		mgr.stop();
		platform().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertTrue(mgr.start(CNMKLocationManager.MK_PROVIDER_ALL));
		assertEquals("[]", intervals(LocationManager.GPS_PROVIDER));
		assertTrue(intervals(LocationManager.NETWORK_PROVIDER).contains("5000"));

		mgr.stop();
		assertFalse(mgr.start(0));
	}

	@Test
	public void stopAndUnInitStopFixes() {
		Recorder a = new Recorder();
		mgr.requestLocationUpdates(a);
		// stop returns true only when it ended running updates; the second call finds nothing to
		// stop.
		assertTrue(mgr.stop());
		assertFalse(mgr.stop());
		feed(30, 120);
		// While stopped, a fed fix neither reaches listeners nor becomes the current fix.
		assertTrue(a.fixes.isEmpty());
		assertNull(mgr.getCurLocationInfo());

		assertTrue(mgr.start(CNMKLocationManager.MK_PROVIDER_ALL));
		feed(30, 120);
		assertEquals(1, a.fixes.size());
		mgr.stop();
		// After unInit, init and start again, a is no longer registered, so the new fix leaves its
		// count at one.
		assertTrue(mgr.unInit());
		assertTrue(mgr.init(RuntimeEnvironment.getApplication()) && mgr.start(CNMKLocationManager.MK_PROVIDER_ALL));
		feed(20, 110);
		assertEquals(1, a.fixes.size());
		// unInit while started ends the platform updates too
		ShadowLocationManager platform = platform();
		assertTrue(mgr.unInit());
		assertTrue(platform.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertTrue(platform.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
		// Initialised again so tearDown has a working manager to stop.
		mgr.init(RuntimeEnvironment.getApplication());

		// A fresh manager refuses a null context, and it cannot start before init.
		assertFalse(new CNMKLocationManager().init(null));
		assertFalse(new CNMKLocationManager().start(CNMKLocationManager.MK_PROVIDER_ALL));
	}

	@Test
	public void gpsStatusReachesListenersOnlyWhileStartedWithGps() {
		Recorder a = new Recorder();
		mgr.requestLocationUpdates(a);
		// Any status will do: only its identity is checked on the listener side.
		GpsStatus status = GpsStatus.create(new GnssStatus.Builder().build(), 1200);
		// the platform refuses GPS status listeners from API 31: start and stop still work
		mgr.stop();
		assertTrue(mgr.start(CNMKLocationManager.MK_GPS_PROVIDER));
		// The manager's callback is invoked directly and hands the same object on to each
		// listener.
		mgr.onGPSStatusChanged(status);
		assertEquals(1, a.status.size());
		assertSame(status, a.status.get(0));

		// A stopped manager forwards no status, and neither does one started with network only, so
		// the count stays at one.
		assertTrue(mgr.stop());
		mgr.onGPSStatusChanged(status);
		assertTrue(mgr.start(CNMKLocationManager.MK_NETWORK_PROVIDER));
		mgr.onGPSStatusChanged(status);
		assertEquals(1, a.status.size());
	}
}
