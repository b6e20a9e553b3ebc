package vallavia.cenmapsdk.android.map;

import android.graphics.Point;

import vallavia.cenmapsdk.android.GeoPoint;

class MapProjection implements ICNMKProjection {
	private CNMKMapView mapView = null;
	
	public MapProjection(CNMKMapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Converts latitude/longitude pair to the requested Point, relative to the top-left
	 * corner of the screen at the current zoom level.
	 */
	Point toScreenPoint(GeoPoint gp, Point reusable) {
		// Unlike toPixels, no scale or offset is applied here, so the result is the raw engine
		// screen point.
		Point out = mapView.mMgr.getMapMgr().convertMap2Scr(gp.getLongitudeE6(), gp.getLatitudeE6());
		if (reusable == null) return out;
		reusable.x = out.x;
		reusable.y = out.y;
		return reusable;
	}

	/**
	 * Returns the GeoPoint of the given absolute pixel coordinates.
	 * 
	 * px & py are relative to the top-left corner of the screen
	 */
	@Override
	public GeoPoint fromPixels(int px, int py) {
		// This undoes toPixels in reverse order: remove the offset first, then undo the scale
		// about scaleCenter.
		int pxRelativeToMapCenter = px - mapView.map.offsetX;
		int pyRelativeToMapCenter = py - mapView.map.offsetY;

		// With scale 2, scaleCenterX 100, offsetX 0 and px 300, the result is (300 - 100) / 2 +
		// 100 = 200 before conversion. An exact 1.0 skips the rescale.
		if(mapView.map.scale != 1.0) {
			int distanceFromCenterX = (int)((pxRelativeToMapCenter - mapView.map.scaleCenterX) / mapView.map.scale);
			int distanceFromCenterY = (int)((pyRelativeToMapCenter - mapView.map.scaleCenterY) / mapView.map.scale);
			pxRelativeToMapCenter = distanceFromCenterX + mapView.map.scaleCenterX;
			pyRelativeToMapCenter = distanceFromCenterY + mapView.map.scaleCenterY;
		}
		return mapView.mMgr.getMapMgr().convertScr2Map(pxRelativeToMapCenter, pyRelativeToMapCenter);
		
	}

	/**
	 * Converts meters to equator pixels.
	 */
	@Override
	public float metersToEquatorPixels(float meters) {
		// The result depends only on the view's current scale factor, so it changes whenever that
		// factor does.
		return (float)(meters / mapView.getScaleFactor());
	}

	@Override
	public Point toPixels(GeoPoint gp, Point out) 
	{
		Point scrPt = mapView.mMgr.getMapMgr().convertMap2Scr(gp.getLongitudeE6(), gp.getLatitudeE6());

		if (mapView.map.scale != 1.0) {
			// Adding 0.5 before the cast rounds positive distances to the nearest pixel. The cast
			// truncates toward zero.
			int distanceFromCenterX = (int)(0.5+(double)(scrPt.x - mapView.map.scaleCenterX) * mapView.map.scale);
			int distanceFromCenterY = (int)(0.5+(double)(scrPt.y - mapView.map.scaleCenterY) * mapView.map.scale);
			scrPt.x = distanceFromCenterX + mapView.map.scaleCenterX;
			scrPt.y = distanceFromCenterY + mapView.map.scaleCenterY;
		}
		// The offset is added after scaling, so it is never multiplied by scale.
		scrPt.x = scrPt.x + mapView.map.offsetX;
		scrPt.y = scrPt.y + mapView.map.offsetY;
		
		// With no reusable point, the freshly converted point is returned.
		if (out==null) return scrPt;
		out.set(scrPt.x, scrPt.y);
		return out;
	}
}
