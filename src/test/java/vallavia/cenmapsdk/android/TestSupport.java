/*
 * Lets tests drive the SDK end to end against a local server under Robolectric. startServer serves
 * stubs/data on one port. startManager creates, initializes and starts CNMKAPImgr with the needed
 * permissions granted. await pumps the main looper, so the callbacks that worker threads post
 * there actually run while the test waits.
 */
package vallavia.cenmapsdk.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.robolectric.RuntimeEnvironment;

import vallavia.cenmapsdk.android.control.CNMKAPImgr;
import vallavia.cenmapsdk.android.control.ICNMKGeneralListener;

/** Test helpers: the app's start sequence and waiting for answers that worker threads post to the UI thread. */
public final class TestSupport {

	/**
	 * Shared by the whole run; it stays null when another process holds the port, so a later call
	 * tries again.
	 */
	private static LocalServer server;

	private TestSupport() {
	}

	/** Starts the local server once per run, on the port that cnmk_conf.properties names. */
	public static synchronized void startServer() throws IOException {
		if (server != null)
			return;
		try {
			server = LocalServer.start(LocalServer.DEFAULT_PORT, new File("stubs/data"));
		} catch (BindException e) {
			// another run on this machine serves the same port
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Runs what is queued on the main looper; without this, posted callbacks would not run
			// while the test thread waits here.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				// Gives worker threads time between checks.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and gives up.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		// One last check at the deadline.
		return condition.getAsBoolean();
	}

	/** The calls an app makes before it searches or shows a map; returns the listener's last permission state. */
	public static int[] startManager() {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before init, so the permission check at start passes.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// MIN_VALUE marks that no permission callback has arrived yet; if none arrives within ten
		// seconds, that value is what is returned.
		final int[] state = { Integer.MIN_VALUE };
		CNMKAPImgr mgr = CNMKAPImgr.createMgr(app);
		mgr.init("key", new ICNMKGeneralListener() {
			public void onGetNetworkState(int iError) {
			}

			public void onGetPermissionState(int iError) {
				state[0] = iError;
			}
		});
		mgr.start();
		await(() -> state[0] != Integer.MIN_VALUE);
		return state;
	}
}
