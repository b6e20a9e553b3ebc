/*
 * Owns the overlay list that CNMKMapView exposes and routes input to it: touch, key and trackball
 * events go to the overlays from the last one down, and only unconsumed events move the map.
 * During a gesture only offsetX, offsetY and scale change, and onDraw applies them to the tiles.
 * commitMove then rounds the scale to whole zoom levels, turns the shift into a centre move, and
 * calls zoom. zoom hands both to the manager and gives the view the new level. onSizeChanged keeps
 * the stage size and centre in step with the view's size.
 */
package vallavia.cenmapsdk.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNMKMapMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图图层：CNMKMapView's child that draws the tiles (CNMKMapMgr.render) and then the overlays,
 * and turns touches into pans, pinch zooms and taps. While a finger moves, the drawing is only
 * shifted by offsetX/offsetY and scaled by scale about scaleCenterX/Y (MapProjection applies the
 * same); lifting the last finger hands the move to CNMKMapMgr and resets both.
 */
public class CNMKMap extends View {

	private CNMKMapView mapView;
	private CNMKMapMgr mMapMgr;
	private List<CNMKOverlay> overlays = new ArrayList<CNMKOverlay>();
	/**
	 * When false, overlays are skipped while the scale differs from 1, that is, during a pinch.
	 */
	private boolean drawOverlayWhenZooming = true;

	int offsetX = 0;
	int offsetY = 0;
	float scale = 1.0f;
	int scaleCenterX = 0;
	int scaleCenterY = 0;
	/**
	 * Set by MapViewUpdateListener; the next draw lays out the map-mode children again.
	 */
	boolean mapUpdated = false;
	/**
	 * Set by CNMKOverlayRoute when it takes a new route.
	 */
	boolean mInitRouteLine = false;

	/**
	 * How many pixels a finger may drift from its down point before the gesture counts as a pan.
	 */
	private int touchSlop;
	private float downX;
	private float downY;
	private float startSpacing;
	/**
	 * Once set, a pan keeps following the finger even back inside the slop; a pinch sets it too,
	 * so lifting after a pinch never counts as a tap.
	 */
	private boolean moved = false;
	private boolean pinched = false;

	public CNMKMap(Context context, CNMKMapView mapView) {
		super(context);
		this.mapView = mapView;
		this.mMapMgr = mapView.mMapMgr;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public List<CNMKOverlay> getOverlays() {
		return overlays;
	}

	public void setDrawOverlayWhenZooming(boolean drawOverlayWhenZooming) {
		this.drawOverlayWhenZooming = drawOverlayWhenZooming;
	}

	/**
	 * True when a my-location overlay is on the map.
	 */
	public boolean isLocationDisplayed() {
		// Only the type is checked: an overlay of that class anywhere in the list counts.
		for (int i = 0; i < overlays.size(); i++) {
			if (overlays.get(i) instanceof CNMKOverlayMyLocation) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The map stage is the view's size with its center in the middle.
	 */
	public void setViewBounds(int l, int t, int r, int b) {
		// A 480x700 view gives a stage of 480x700 centred at (240, 350); odd sizes round the
		// centre down.
		mMapMgr.setMapStageSize(r - l, b - t);
		mMapMgr.setMapStageCenterPos((r - l) / 2, (b - t) / 2);
	}

	/**
	 * Zooms by delta levels and moves the center by (x, y) screen pixels, then gives the view the
	 * new level. zoom(1, 0, 0) zooms in one level about the center.
	 */
	void zoom(int delta, int x, int y) {
		// The level is read back from the manager after the move, so the view is given the level
		// the manager holds.
		mMapMgr.moveMapCenterAndZoom(x, y, mMapMgr.getZoom() + delta);
		mapView.setZoomScale(mMapMgr.getZoom());
	}

	void destory() {
		overlays.clear();
		destroyDrawingCache();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Every resize, including the first layout, sets the stage again.
		setViewBounds(0, 0, w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// This runs before drawing, so the children are placed for the current centre and zoom.
		if (mapUpdated) {
			mapUpdated = false;
			mapView.layoutOverlays();
		}
		// Only the tile rendering is shifted and scaled here; the overlays below draw on the plain
		// canvas and place themselves through the projection.
		canvas.save();
		canvas.translate(offsetX, offsetY);
		canvas.scale(scale, scale, scaleCenterX, scaleCenterY);
		mMapMgr.render(canvas);
		canvas.restore();
		if (scale != 1.0f && !drawOverlayWhenZooming) {
			return;
		}
		boolean again = false;
		// The first overlay is drawn first, so the last one ends up on top.
		for (int i = 0; i < overlays.size(); i++) {
			// The four-argument draw returns true to ask for another frame; a single such overlay
			// makes the whole view invalidate again.
			if (overlays.get(i).draw(canvas, mapView, false, getDrawingTime())) {
				again = true;
			}
		}
		if (again) {
			invalidate();
		}
	}

	@Override
	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The last overlay is asked first, the reverse of drawing order, so the overlay on top
		// gets the key first.
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onKeyDown(keyCode, event, mapView)) {
				return true;
			}
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// Each D-pad press moves the centre by defaultSpan in its direction.
			mMapMgr.moveMapCenter(-CNMKMapView.defaultSpan, 0);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			mMapMgr.moveMapCenter(CNMKMapView.defaultSpan, 0);
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			mMapMgr.moveMapCenter(0, -CNMKMapView.defaultSpan);
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			mMapMgr.moveMapCenter(0, CNMKMapView.defaultSpan);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onKeyUp(keyCode, event, mapView)) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTrackballEvent(event, mapView)) {
				return true;
			}
		}
		// A trackball step of 1 pans like one D-pad press.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			mMapMgr.moveMapCenter((int) (event.getX() * CNMKMapView.defaultSpan), (int) (event.getY() * CNMKMapView.defaultSpan));
			return true;
		}
		return super.onTrackballEvent(event);
	}

	/**
	 * The registered touch listener sees every event first, then the overlays (last first); an
	 * overlay that returns true takes the event from the map.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The view's touch listener sees the event even when an overlay then consumes it.
		mapView.onTouch(this, event);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, mapView)) {
				return true;
			}
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			moved = false;
			pinched = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger starts a pinch; a third finger is ignored.
			if (event.getPointerCount() == 2) {
				startSpacing = spacing(event);
				// The pinch scales about its start midpoint, taken in the unshifted drawing.
				scaleCenterX = (int) ((event.getX(0) + event.getX(1)) / 2) - offsetX;
				scaleCenterY = (int) ((event.getY(0) + event.getY(1)) / 2) - offsetY;
				pinched = true;
				moved = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pinched) {
				// With fewer than two pointers left, the scale keeps its last value until the last
				// finger lifts.
				if (event.getPointerCount() >= 2 && startSpacing > 0) {
					// Kept inside the zoom range, e.g. at level 17 of 3..18 between 2^-14 and 2.
					float s = spacing(event) / startSpacing;
					float min = (float) Math.pow(2.0, mMapMgr.mMinScale - mMapMgr.getZoom());
					float max = (float) Math.pow(2.0, mMapMgr.mMaxScale - mMapMgr.getZoom());
					scale = s < min ? min : (s > max ? max : s);
				}
			} else {
				// The shift is measured from the down point, not from the previous move, so the
				// offset is the whole drag so far.
				int dx = (int) (event.getX() - downX);
				int dy = (int) (event.getY() - downY);
				if (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
					moved = true;
					offsetX = dx;
					offsetY = dy;
				}
			}
			// layoutOverlays and invalidate run on every move once the gesture has started, but
			// not while the finger is still inside the slop.
			if (moved) {
				mapView.layoutOverlays();
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (moved) {
				commitMove();
			} else {
				// A release without movement is a tap: its pixel becomes a GeoPoint, offered to
				// the overlays from the top until one returns true.
				GeoPoint p = mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, mapView)) {
						break;
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture still commits what was shown instead of dropping it.
			if (moved) {
				commitMove();
			}
			break;
		}
		// Always true, so the view keeps receiving the rest of the gesture.
		return true;
	}

	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Hands the shown shift and scale to the manager. The scale is rounded to whole levels (factor
	 * f = 2^delta) and the new center is the old-zoom pixel that lands on the stage center C:
	 * scaleCenter + (C - offset - scaleCenter) / f. Without zoom this is C - offset, so a drag of
	 * (30, 0) moves the center 30 pixels left.
	 */
	private void commitMove() {
		// The scale is rounded to the nearest level: 1.4 gives 0, which drops the pinch and keeps
		// only the shift, and 0.7 gives -1.
		int delta = (int) Math.round(Math.log(scale) / Math.log(2.0));
		double f = Math.pow(2.0, delta);
		int cx = mMapMgr.getMapStageCenterX();
		int cy = mMapMgr.getMapStageCenterY();
		// Example: stage centre (240, 400), scaleCenter (100, 200), no offset, delta 1: dx = 100 +
		// 140 / 2 - 240 = -70 and dy = 200 + 200 / 2 - 400 = -100.
		int dx = (int) Math.round(scaleCenterX + (cx - offsetX - scaleCenterX) / f) - cx;
		int dy = (int) Math.round(scaleCenterY + (cy - offsetY - scaleCenterY) / f) - cy;
		// The shown shift and scale are reset before zoom, so the next draw renders the committed
		// map without applying the move twice.
		offsetX = 0;
		offsetY = 0;
		scale = 1.0f;
		moved = false;
		pinched = false;
		zoom(delta, dx, dy);
		mapView.layoutOverlays();
		invalidate();
	}
}
