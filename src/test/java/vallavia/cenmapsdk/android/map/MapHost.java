/*
 * Hosts a map in tests the way an app would. open starts the local server and the SDK manager,
 * then builds and sets up a MapHost activity whose onCreate adds a MapPage fragment into a plain
 * FrameLayout. The fragment's onCreateView creates the CNMKMapView, hands it over with setMapView
 * and only then calls initMapActivity. frame, pixel and draw let tests advance the main looper and
 * read what the view draws.
 */
package vallavia.cenmapsdk.android.map;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import vallavia.cenmapsdk.android.TestSupport;

/** The app side of a map for tests: an Activity hosting a CNMKMapFragment subclass, as an app writes them. */
public class MapHost extends FragmentActivity {

	/**
	 * The id of the root layout, so the fragment transaction can find its container.
	 */
	static final int CONTAINER = 0x7f0a0001;

	public MapPage page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		root.setId(CONTAINER);
		setContentView(root);
		page = new MapPage();
		// The commit runs as the lifecycle is driven, so the map view exists once setup in open
		// has returned.
		getSupportFragmentManager().beginTransaction().add(CONTAINER, page).commit();
	}

	/** The fragment an app writes: it creates the view, sets it and initialises the map. */
	public static class MapPage extends CNMKMapFragment {
		public CNMKMapView view;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			view = new CNMKMapView(getActivity());
			// initMapActivity is called after setMapView, once the fragment holds its view.
			setMapView(view);
			initMapActivity();
			return view;
		}
	}

	/** Starts the server and the manager, shows a host with its map and returns the controller. */
	public static ActivityController<MapHost> open() throws IOException {
		TestSupport.startServer();
		TestSupport.startManager();
		return Robolectric.buildActivity(MapHost.class).setup();
	}

	/** Runs one frame: layout passes and redraws that the views asked for. */
	static void frame() {
		// Advances the main looper's clock by 50 ms, running the tasks that fall due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The colour (RGB) drawn at (x, y) of the view. */
	static int pixel(View v, int x, int y) {
		// Masks off the alpha byte so the result compares with colour constants written as
		// 0xRRGGBB.
		return draw(v).getPixel(x, y) & 0xFFFFFF;
	}

	/** Draws the view as the screen would show it. */
	public static Bitmap draw(View v) {
		// The bitmap takes the view's current size, so the view must already be laid out; at zero
		// size createBitmap throws.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}
}
