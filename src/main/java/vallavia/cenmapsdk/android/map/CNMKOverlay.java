/*
 * Every hook has a no-op default, so a subclass overrides only what it handles. CNMKMap calls the
 * four-argument draw, which forwards to the three-argument one and returns false, so an overlay
 * asks for another frame only by overriding it. Every event hook returns false by default, which
 * lets CNMKMap pass the event to the next overlay down and then to the map.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import vallavia.cenmapsdk.android.GeoPoint;

/**
 * 地图覆盖物的基类。CNMKMap draws every overlay of getOverlays() over the map and hands it taps, touches,
 * keys and trackball events; the defaults draw nothing and consume nothing.
 */
public abstract class CNMKOverlay {

	public void draw(Canvas canvas, CNMKMapView mapView, boolean shadow) {
	}

	/**
	 * Calls the three-argument draw and returns false.
	 */
	public boolean draw(Canvas canvas, CNMKMapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	public boolean onTap(GeoPoint p, CNMKMapView mapView) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent e, CNMKMapView mapView) {
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event, CNMKMapView mapView) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event, CNMKMapView mapView) {
		return false;
	}

	public boolean onTrackballEvent(MotionEvent event, CNMKMapView mapView) {
		return false;
	}
}
