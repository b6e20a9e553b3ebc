/*
 * A server it fails to bind leaves server null, so the finally block stops only a server this run
 * started itself. The activity is driven through Robolectric on a 480x800 mdpi screen. Both wait
 * phases pump the main looper through idleUntil, and their results are and-ed into done. done only
 * changes the printed header; it never makes the run fail.
 */
package vallavia.cenmapsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.map.CNMKMapView;

/**
 * Host for the example (no test): runs ExampleActivity under Robolectric against the local server
 * (started here, or the one already serving its port) with the word from -Dexample.word (the
 * example's default word when unset), prints what its text view shows and the map's centre and
 * zoom, and saves the drawn screen as target/example-screen.png.
 * Run: mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false [-Dexample.word=WORD]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ExampleRun {

	/** The base map tiles' fill (stubs/java/localserver/TileAnswers.ZH_FILL). */
	private static final int TILE_FILL = 0xEFF3D6;

	@Test
	public void run() throws Exception {
		LocalServer server = null;
		try {
			// BindException means the port is already in use; the run continues against that
			// server, and server stays null.
			server = LocalServer.start(LocalServer.DEFAULT_PORT, new File("stubs/data"));
		} catch (BindException e) {
			System.out.println("port " + LocalServer.DEFAULT_PORT + " is taken: using the server already there");
		}
		try {
			Application app = RuntimeEnvironment.getApplication();
			// the permissions the app's manifest asks for, as a user grants them
			shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
			// The system property wins; without it, the activity's own default word is passed
			// explicitly.
			Intent intent = new Intent(app, ExampleActivity.class).putExtra(ExampleActivity.EXTRA_WORD,
					System.getProperty("example.word", ExampleActivity.DEFAULT_WORD));
			// setup takes the activity through create, start and resume and makes it visible, so
			// the views are laid out and the key check can begin.
			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent)
					.setup();
			final ExampleActivity activity = controller.get();
			final View screen = activity.getWindow().getDecorView();
			final CNMKMapView map = activity.getMapFragment().getMapView();
			// Phase one waits up to 20 seconds until the search has answered or failed and at
			// least half of the sample points show the tile fill.
			boolean done = idleUntil(() -> !activity.getTextView().getText().toString().startsWith("Searching")
					&& tilesShown(draw(screen), map), 20000);
			// then until the layers' tiles have all come in: the screen stays the same for half a second
			final Bitmap[] last = { draw(screen) };
			// Each round sleeps 500 ms and compares against the previous drawing, so it returns
			// after one unchanged half second; last is an array so that the lambda can replace its
			// element.
			done &= idleUntil(() -> {
				sleep(500);
				Bitmap now = draw(screen);
				boolean same = now.sameAs(last[0]);
				last[0] = now;
				return same;
			}, 10000);

			GeoPoint centre = map.getCenter();
			System.out.println("---- example" + (done ? "" : " (timed out waiting for the search answer and all tiles)"));
			System.out.println("text view:\n" + activity.getTextView().getText());
			// The coordinates come in E6 units, so 12345678 prints as 12.345678.
			System.out.printf("map centre: %.6f, %.6f (lat, lon)  zoom: %d%n", centre.getLatitudeE6() / 1e6,
					centre.getLongitudeE6() / 1e6, map.getZoomLevel());
			File png = new File("target/example-screen.png");
			// mkdirs creates target/ if it does not exist yet.
			png.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(png)) {
				draw(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen saved: " + png.getPath());
			// Destroying the activity runs its onDestroy, which stops the SDK manager before the
			// server is stopped.
			controller.pause().stop().destroy();
		} finally {
			if (server != null)
				server.stop();
		}
	}

	private static Bitmap draw(View view) {
		// The bitmap is ARGB_8888 at the view's current size; the view must already be laid out,
		// because Bitmap.createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** True when most of a 10x10 grid of points over the map shows the base tiles' colour. */
	private static boolean tilesShown(Bitmap screen, View map) {
		// Window coordinates of the map are needed because the bitmap covers the whole decor view.
		int[] at = new int[2];
		map.getLocationInWindow(at);
		int hits = 0;
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 10; j++) {
				// Samples sit at the centres of a 10x10 grid of cells; for a map 480 pixels wide,
				// x runs 24, 72, ..., 456 from the map's left edge.
				int c = screen.getPixel(at[0] + map.getWidth() * (2 * i + 1) / 20, at[1] + map.getHeight() * (2 * j + 1) / 20);
				// A hit needs each of red, green and blue within 7 of the fill; alpha is ignored.
				if (Math.abs((c >> 16 & 0xff) - (TILE_FILL >> 16 & 0xff)) < 8 && Math.abs((c >> 8 & 0xff) - (TILE_FILL >> 8 & 0xff)) < 8
						&& Math.abs((c & 0xff) - (TILE_FILL & 0xff)) < 8)
					hits++;
			}
		}
		// Half the points must match, so markers, labels or other overlays may cover the rest.
		return hits >= 50;
	}

	/** Runs the main looper until the condition holds or the time is up. */
	private static boolean idleUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// idle runs the tasks queued on the main looper, such as the fragment commit and view
			// invalidations.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			// The short sleep gives background threads time to deliver before the next idle.
			sleep(20);
		}
		// One last check after the deadline, so a condition met during the final sleep still
		// counts.
		return condition.getAsBoolean();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored instead of being swallowed.
			Thread.currentThread().interrupt();
		}
	}
}
