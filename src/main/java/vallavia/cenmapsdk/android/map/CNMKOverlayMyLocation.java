/*
 * Shows the device's position by pairing a listener registration with a drawing pass.
 * enableMyLocation and disableMyLocation add this object to, and remove it from, the shared
 * location manager, and the enabled flag makes each call idempotent. onLocationChanged stores each
 * position as a GeoPoint and asks the map to redraw, and draw then projects that stored point to
 * the screen. The flag also gates drawing, so no dot is drawn after disabling although the last
 * point is kept.
 */
package vallavia.cenmapsdk.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.GpsStatus;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNMKAPImgr;
import vallavia.cenmapsdk.android.location.CNMKLocation;
import vallavia.cenmapsdk.android.location.ICNMKLocationListener;

/**
 * 我的位置。While enabled, it takes the fixes of CNMKAPImgr's CNMKLocationManager, draws the last
 * one as a blue dot with a white ring at the fix's point, and redraws the map when a fix comes.
 * CNMKMapView.destory disables it.
 */
public class CNMKOverlayMyLocation extends CNMKOverlay implements ICNMKLocationListener {
	/**
	 * Used only to ask for a redraw when a position arrives; draw projects with the view it is
	 * handed.
	 */
	private CNMKMapView mapView = null;
	private float radius;
	private Paint fillPaint;
	private Paint ringPaint;
	private boolean enabled = false;
	private GeoPoint myLocation = null;
	/**
	 * Reused by every draw; toPixels overwrites its x and y each time.
	 */
	private Point pixel = new Point();

	public CNMKOverlayMyLocation(Context context, CNMKMapView mapView) {
		this.mapView = mapView;
		// 8 dp, e.g. 12 px at density 1.5.
		radius = 8 * context.getResources().getDisplayMetrics().density;
		fillPaint = new Paint();
		fillPaint.setColor(Color.rgb(40, 90, 220));
		fillPaint.setAntiAlias(true);
		ringPaint = new Paint();
		ringPaint.setColor(Color.WHITE);
		ringPaint.setAntiAlias(true);
	}

	/**
	 * Registers for fixes; calling it again while enabled changes nothing.
	 */
	public boolean enableMyLocation() {
		if (!enabled) {
			enabled = true;
			CNMKAPImgr.getMgr().getLocationManager().requestLocationUpdates(this);
		}
		return true;
	}

	public void disableMyLocation() {
		if (enabled) {
			enabled = false;
			CNMKAPImgr.getMgr().getLocationManager().removeUpdates(this);
		}
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	/**
	 * The point of the last fix, or null before the first one.
	 */
	public GeoPoint getMyLocation() {
		return myLocation;
	}

	@Override
	public void draw(Canvas canvas, CNMKMapView mapView, boolean shadow) {
		// Read once into a local, so the null check and the projection see the same point even if
		// a new position replaces it meanwhile.
		GeoPoint location = myLocation;
		if (shadow || !enabled || location == null) {
			return;
		}
		mapView.getProjection().toPixels(location, pixel);
		// The ring is 2 px wider and is drawn first, so the fill leaves a 2 px white band; at
		// radius 12 the ring reaches 14.
		canvas.drawCircle(pixel.x, pixel.y, radius + 2, ringPaint);
		canvas.drawCircle(pixel.x, pixel.y, radius, fillPaint);
	}

	@Override
	public void onGPSStatusChanged(GpsStatus status) {
	}

	@Override
	public void onLocationChanged(CNMKLocation location) {
		// Each position replaces the point, and disabling never clears it, so getMyLocation keeps
		// returning the last one.
		myLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
		mapView.getMap().postInvalidate();
	}
}
