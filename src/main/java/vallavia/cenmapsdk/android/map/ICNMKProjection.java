/*
 * Converts between map view pixels and geo points; toPixels can fill a Point the caller reuses, as
 * the overlays do on every draw.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.Point;

import vallavia.cenmapsdk.android.GeoPoint;

/**
 * 地图投影：屏幕像素与经纬度之间的换算，见CNMKMapView.getProjection()。
 */
public interface ICNMKProjection {

	/**
	 * The geo point under screen pixel (x, y) of the map view.
	 */
	GeoPoint fromPixels(int x, int y);

	/**
	 * The screen pixel of the geo point; fills out and returns it, or a new Point when out is null.
	 */
	Point toPixels(GeoPoint in, Point out);

	float metersToEquatorPixels(float meters);
}
