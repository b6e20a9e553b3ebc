/*
 * Lets callers move, scroll and zoom a CNMKMapView, with every method handing off to the view it
 * was built with. The constructor also makes it the key listener of the view's inner map, so D-pad
 * presses scroll by CNMKMapView.defaultSpan. The fixing zooms combine projection, zoom and scroll
 * so that the point under a screen position stays there.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.Point;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;

import vallavia.cenmapsdk.android.GeoPoint;

/**
	 * 地图控制类。<br>
	 * 使用CNMKMapControl动画地将地图从一个位置移动到另一位置；缩放地图；滚动地图；开启和停止动画。<br>
	 * 
	 */
	public class CNMKMapControl implements OnKeyListener
	{
		
		private CNMKMapView mapView = null;
		
		CNMKMapControl(CNMKMapView mv)
		{
			mapView = mv;
			// Without this registration onKey is never called and D-pad keys do not move the map.
			mapView.map.setOnKeyListener(this);
		}
		
		public void animateTo(GeoPoint geopoint)
		{
			mapView.animateTo(geopoint, null, null);
		}
		
		public void animateTo(GeoPoint geopoint, Message message)
		{
			mapView.animateTo(geopoint, message, null);
		}
		
		public void animateTo(GeoPoint geopoint, Runnable runnable)
		{
			mapView.animateTo(geopoint, null, runnable);
		}
		
		public void autoZoomLevel(GeoPoint ptTopLeft,GeoPoint ptBottomRight)
		{
			// Fits the box first, then centres on its midpoint; for corner latitudes 40 and 30 the
			// centre latitude is 35.
			mapView.autoZoom(ptTopLeft.lat, ptTopLeft.lon,ptBottomRight.lat, ptBottomRight.lon);
			
			animateTo(new GeoPoint((ptTopLeft.lat + ptBottomRight.lat) / 2, (ptTopLeft.lon + ptBottomRight.lon) / 2));
		}
		

		
		/**
		 * 获取缩放级别
		 * 
		 * @return 缩放级别值大小
		 * 
		 */
		public int getZoomLevel()
		{
			return mapView.getZoomLevel();
		}
		
		public boolean onKey(View view, int keyCode, KeyEvent event)
		{
			// Only key-down events from the map itself are handled, so each press scrolls once;
			// everything else returns false and goes to other handling.
			if (mapView.map == view && event.getAction() == KeyEvent.ACTION_DOWN)
			{
				switch (keyCode)
				{
				case KeyEvent.KEYCODE_DPAD_LEFT:
					scrollBy(-CNMKMapView.defaultSpan, 0);
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					scrollBy(CNMKMapView.defaultSpan, 0);
					return true;
				case KeyEvent.KEYCODE_DPAD_UP:
					scrollBy(0, -CNMKMapView.defaultSpan);
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					scrollBy(0, CNMKMapView.defaultSpan);
					return true;
				}
			}
			return false;
		}
		
		public void scrollBy(int x, int y)
		{
			if (x == 0 && y == 0)
			{
				return;
			}
			mapView.moveMapCenter(x, y);
		}
		
		/**
		 * 设置地图中心点 <br>
		 * 仅在isScaled()为false时生效。<br>
		 * 
		 * @param geopoint
		 *            经纬度
		 * 
		 */
		public void setCenter(GeoPoint geopoint)
		{
			// Ignored while isScaled() is true.
			if (mapView.isScaled() == false)
			{
				mapView.setMapCenter(geopoint);
			}
		}
		
		/**
		 * 设置缩放级别值
		 * 
		 * @param iZoomLevel
		 *            缩放级别值
		 * @return 设置后的缩放级别值
		 * 
		 */
		public int setZoomLevel(int iZoomLevel)
		{
			mapView.setZoomLevel(iZoomLevel);
			// Returns the level the view reports after the call, not the requested value.
			return mapView.getZoomLevel();
		}
		
		public void stopAnimation(boolean jumpToFinish)
		{
			mapView.stopAnimation(jumpToFinish);
		}
		
		public void stopPanning()
		{
			// Re-applies the current centre, so it has no effect while isScaled() is true.
			setCenter(mapView.getCenter());
		}
		
		public boolean zoomIn()
		{
			return mapView.zoomIn();
		}
		
		public boolean zoomInFixing(int screenX, int screenY)
		{
			// Captured before zooming, because the zoom changes the projection.
			GeoPoint preGeo = mapView.getProjection().fromPixels(screenX, screenY);
			
			boolean zoomed = zoomIn();
			
			if (zoomed == true)
			{
				Point gotoPoint = new Point();
				// Finds where that same point lands after the zoom. If it was at (100,100) and
				// lands at (160,130), scrollBy(60, 30) brings it back under the given position.
				mapView.getProjection().toPixels(preGeo, gotoPoint);
				
				scrollBy(gotoPoint.x - screenX, gotoPoint.y - screenY);
			}
			
			return zoomed;
		}
		
		public boolean zoomOut()
		{
			return mapView.zoomOut();
		}
		
		public boolean zoomOutFixing(int screenX, int screenY)
		{
			GeoPoint preGeo = mapView.getProjection().fromPixels(screenX, screenY);
			
			boolean zoomed = zoomOut();
			// Same steps as zoomInFixing; there is no scroll when no zoom happened.
			if (zoomed == true)
			{
				Point gotoPoint = new Point();
				mapView.getProjection().toPixels(preGeo, gotoPoint);
				scrollBy(gotoPoint.x - screenX, gotoPoint.y - screenY);
			}
			
			return zoomed;
		}
		
		/**
		 * 
		 * @param latSpanE6
		 *            纬度方向上的跨度
		 * @param lonSpanE6
		 *            经度方向上的跨度
		 */
		public void zoomToSpan(int latSpanE6, int lonSpanE6)
		{
			// Passing true ends a running animation at its target first, so the animation cannot
			// move the map after the new span is applied.
			stopAnimation(true);
			
			mapView.zoomToSpan(latSpanE6, lonSpanE6);
		}
	}
