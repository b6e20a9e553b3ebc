package vallavia.cenmapsdk.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import vallavia.cenmapsdk.android.control.CNMKAPImgr;
import vallavia.cenmapsdk.android.control.ICNMKGeneralListener;

/** Test helpers: the app's start sequence and waiting for answers that worker threads post to the UI thread. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	/** The calls an app makes before it searches or shows a map; returns the listener's last permission state. */
	public static int[] startManager() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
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
