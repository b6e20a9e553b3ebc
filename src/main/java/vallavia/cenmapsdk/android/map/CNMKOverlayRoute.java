/*
 * Draws a route as a polyline on the map and exposes each route step as a tappable overlay item.
 * setData must run before draw can render the route, because it builds the step nodes, assembles
 * guide text in Chinese or English, rebuilds the route markers, creates the per-zoom projection
 * cache and populates the items through the parent. draw projects the compressed shape points to
 * screen once per zoom level and caches them with the map center at that time. Later draws move
 * and scale those cached points to match the current center, pan offset and scale. The screen
 * size, density bucket and marker point are static, so all instances share them.
 */
package vallavia.cenmapsdk.android.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsoluteLayout;

import vallavia.cenmapsdk.android.CNMKCommon;
import vallavia.cenmapsdk.android.CommonUtils;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteInfo;
import vallavia.cenmapsdk.android.search.driver.CNMKPaintStyle;
import vallavia.cenmapsdk.android.search.driver.CNMKRoute;
import vallavia.cenmapsdk.android.search.driver.CNMKRouteMarkerPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CNMKOverlayRoute extends CNMKItemizedOverlay {
	public static int mScreenWidth = 0;
	public static int mScreenHeight = 0;
	/**
	 * Density bucket set by each constructor call, so the most recently built overlay decides it
	 * for every instance.
	 */
	private static int dispSizeType = 1;

	Paint paint;
	private ArrayList routeSteps = null;
	private CNMKMapView mapView = null;
	private Context context = null;
	/**
	 * Keyed by zoom level; each value holds the projected screen points and the map center at
	 * projection time, and setData replaces the whole map.
	 */
	private HashMap projectedRouteCache = null;
	public CNMKRoute mRoute = null;
	private DisplayMetrics displayMetrics;
	private ArrayList chGuideFragmentInfo;
	private ArrayList enGuideFragmentInfo;
	/**
	 * Static, so one marker set is shared by every route overlay and replaced whenever setData
	 * creates a new one.
	 */
	protected static CNMKRouteMarkerPoint mMarkerPoint;
	private boolean routeIconEnabled = true;

	public CNMKOverlayRoute(Activity context, CNMKMapView mapView) {
		super(null);
		this.context = context;
		this.mapView = mapView;
		displayMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		mScreenWidth = this.mapView.mMgr.getScreenWidth();
		mScreenHeight = this.mapView.mMgr.getScreenHeight();
		int screenDensityDpi = this.mapView.mMgr.getScreenDesityDpi();
		// Example: 160 dpi is above 120 but not above 180, so the bucket is 1.
		if(screenDensityDpi <= 120) {
			dispSizeType = 0;
		} else if(screenDensityDpi <= 180) {
			dispSizeType = 1;
		} else {
			dispSizeType = 2;
		}
	}

	/**
	 * Taps the first item, which centers the map on the end point of the first step.
	 */
	public void animateTo()
	{
		if (size() > 0)
		{
			onTap(0);
		}
	}

	public void deleteRouteIcon() {
		if(mMarkerPoint != null) mMarkerPoint.deleteViaPoint(mapView);
	}
	
	@Override
	public boolean draw(Canvas canvas, CNMKMapView mapView, boolean shadow,
			long when) {
		// Display metrics are re-read on every draw so the visibility test below uses the current
		// screen size.
		MapProjection projection = (MapProjection) mapView.getProjection();

		((Activity) context).getWindowManager().getDefaultDisplay()
		.getMetrics(displayMetrics);
		int mapZoomLevel = mapView.getZoomLevel();
		if (mRoute != null) {
			int pointCount = 0;
			ArrayList cPointlist = mRoute.getShapePoints();
			if (cPointlist != null && cPointlist.size() > 0) {

				// Projection runs only on the first draw at a given zoom level; later draws at
				// that level reuse the cached points.
				OverlayRouteSegment cachedRoute = (OverlayRouteSegment) projectedRouteCache.get(mapZoomLevel);

				if (cachedRoute == null) {
					cachedRoute = new OverlayRouteSegment(this);

					int layerSize = cPointlist.size();
					ArrayList pointlist = new ArrayList();
					// Each layer's compressed points are appended in order, so a segment also
					// joins the last point of one layer to the first point of the next.
					for (int layerIndex = 0; layerIndex < layerSize; ++layerIndex) {
						ArrayList pointlistTmp = (ArrayList) cPointlist.get(layerIndex);
						CNMKCommon.compressShapePointsByScale(pointlistTmp, mapZoomLevel, pointlist);
						int candidatePointSize = pointlist.size();

						for (int index = 0; index < candidatePointSize; ++index) {
							Point mPoint = new Point();
							projection.toScreenPoint((GeoPoint)pointlist.get(index), mPoint);
							cachedRoute.points.add(mPoint);
						}
					}
					// The center at projection time lets later draws measure how far the map has
					// moved since.
					cachedRoute.center.setLatitudeE6(mapView.getCenter().getLatitudeE6());
					cachedRoute.center.setLongitudeE6(mapView.getCenter().getLongitudeE6());
					projectedRouteCache.put(mapZoomLevel, cachedRoute);
				}

				pointCount = cachedRoute.points.size();
				// A single point forms no segment, so nothing is drawn.
				if (pointCount > 1) {

					int centerX = 0;
					int centerY = 0;

					Point pixel1 = new Point();
					Point pixel2 = new Point();
					int cachedCenterX = 0;
					int cachedCenterY = 0;
					boolean drawn = false;
					int offscreenCount = 0;
					projection.toPixels(mapView.getCenter(), pixel1);
					centerX = pixel1.x;
					centerY = pixel1.y;

					projection.toPixels(cachedRoute.center, pixel2);
					cachedCenterX = pixel2.x;
					cachedCenterY = pixel2.y;
					// The shift is the pixel distance from the cached center to the current
					// center, minus the map's pan offset. For example, centers at (500,400) and
					// (480,380) with offsetX 5 give shiftX = 15.
					pixel1.x = centerX - cachedCenterX;
					pixel1.y = centerY - cachedCenterY;
					int shiftX = pixel1.x - mapView.map.offsetX;
					int shiftY = pixel1.y - mapView.map.offsetY;
					// Start point of the first segment, adjusted the same way as each following
					// point.
					pixel1.x = ((Point)cachedRoute.points
							.get(0)).x;
					pixel1.y = ((Point)cachedRoute.points
							.get(0)).y;
					//按当前缩放比例换算屏幕坐标
					if (this.mapView.map.scale != 1.0) {
						// Example: x 300 with scale center 200 and scale 1.5 gives (int)(100 * 1.5
						// + 0.5) + 200 = 350.
						pixel1.x = (int)((pixel1.x - this.mapView.map.scaleCenterX)
								* this.mapView.map.scale + 0.5) + this.mapView.map.scaleCenterX;
						pixel1.y = (int)((pixel1.y - this.mapView.map.scaleCenterY)
								* this.mapView.map.scale + 0.5) + this.mapView.map.scaleCenterY;
					}
					pixel1.x -= shiftX;
					pixel1.y -= shiftY;

					// Each pass draws from pixel1 to pixel2 and then moves pixel1 forward, so
					// adjusted points are reused instead of recomputed.
					for (int index = 1; index < pointCount; ++index) {
						pixel2.x = ((Point)cachedRoute.points.get(index)).x;
						pixel2.y = ((Point)cachedRoute.points.get(index)).y;
						if (this.mapView.map.scale != 1.0) {
							pixel2.x = (int)((pixel2.x - this.mapView.map.scaleCenterX)
									* this.mapView.map.scale + 0.5) + this.mapView.map.scaleCenterX;
							pixel2.y = (int)((pixel2.y - this.mapView.map.scaleCenterY)
									* this.mapView.map.scale + 0.5) + this.mapView.map.scaleCenterY;
						}
						pixel2.x -= shiftX;
						pixel2.y -= shiftY;

						// Only segments that cross the visible display rectangle are drawn.
						if (CNMKCommon.isLineCrossingRect(pixel1,
								pixel2,
								displayMetrics.widthPixels, displayMetrics.heightPixels)) {
							// A default style is applied on first use if setPaintStyle was never
							// called.
							if (paint == null) {
								setPaintStyle(new CNMKPaintStyle());
							}
							canvas.drawLine(pixel1.x, pixel1.y,
									pixel2.x, pixel2.y, paint);
							drawn = true;
						} else {
							//路线离开屏幕后超过50段则停止绘制
							if (drawn == true) {
								// Counting starts only after a segment has been drawn, so route
								// parts off screen before the visible stretch never stop the loop
								// early.
								offscreenCount++;

								if (offscreenCount > 50) {
									break;
								}
							}
						}
						pixel1.x = pixel2.x;
						pixel1.y = pixel2.y;
						if (offscreenCount > 50) {
							break;
						}
					}
				}
			}
		}
		// Markers are reloaded on every draw, even when no route is set.
		if (mMarkerPoint != null) 
			mMarkerPoint.reloadRouteMarkerPoint(this.mapView);
		// Step items are drawn only at zoom level 3 and above; below that the method returns true
		// without drawing them.
		if (mapZoomLevel >= 3) {
			return super.draw(canvas, mapView, shadow, when);
		} else {
			return true;
		}
	}

	public void flushLine() {
		// Converts nanoseconds to milliseconds, e.g. 5,000,000,000 ns gives 5000.
		// Draws onto a detached Canvas. The only lasting effects are filling the cache and
		// reloading the route markers.
		draw(new Canvas(), mapView, false, System.nanoTime() * 1000 / 1000000000);
	}

	/**
	 * Null when the route's language code is 2, because setData drops the Chinese list then.
	 */
	public ArrayList getChGuideFragmentInfo() {
		return chGuideFragmentInfo;
	}

	/**
	 * Null when the route's language code is 1.
	 */
	public ArrayList getEnGuideFragmentInfo() {
		return enGuideFragmentInfo;
	}

	/**
	 * Moves the map to the tapped step's point before the parent handles the tap; always reports
	 * the tap as handled.
	 */
	@Override
	protected boolean onTap(int index) {
		CNMKOverlayItem item = getItem(index);
		mapView.getController().animateTo(item.getPoint());
		super.onTap(index);
		return true;
	}

	public void setData(CNMKRoute route) {
		// A null route is ignored, so the previous route, items and cache stay in place.
		if (route == null) {
			return;
		}
		mRoute = route;
		routeSteps = new ArrayList();

		String mAddInfo = "";
		String mAddInfoEn = "";
		chGuideFragmentInfo = new ArrayList();
		enGuideFragmentInfo = new ArrayList();

		int stepsCount = route.getStepCount();

		if (stepsCount != 0) {
			for (int i = 0; i < stepsCount; ++i) {

				CNMKDriveRouteInfo step = route
				.getIndexRouteStep(i);
				OverlayRouteNode node = new OverlayRouteNode(this);
				List clist = step.getClist();
				int listSize = clist.size();
				// The node sits at the step's last coordinate, so every step needs at least one
				// coordinate.
				node.point = (GeoPoint) clist.get(listSize - 1);
				node.name = step.getGuideContent();
				int fromIndex = 0;
				// The heading runs from two points before the end to the end point, or from the
				// first point when the step has only two or one. For example, with 5 points the
				// angle runs from index 2 to index 4.
				if (listSize - 1 > 1) {
					fromIndex = listSize - 1 - 2;
				} else {
					fromIndex = 0;
				}
				node.angle = (int) CNMKCommon.calcAngleBy2Point(((GeoPoint)clist.get(fromIndex)).getLongitudeE6(), ((GeoPoint)clist.get(fromIndex)).getLatitudeE6(),
						((GeoPoint)clist.get(listSize-1)).getLongitudeE6(), ((GeoPoint)clist.get(listSize-1)).getLatitudeE6());
				node.startIndex = 3;
				node.dirFlag = step.getDirFlag();
				routeSteps.add(node);

				//拼接中英文导航提示
				String ContentCh = "";
				String ContentEn = "";

				String[] values = null;

				System.out.println("===" + step.getGuideContent());
				try {
					// Fields: 0 goes into the Chinese text, 1 into the English, 2 into both after
					// the direction word, 3 is a distance, 4 follows the distance, and an optional
					// 5 comes last. Example: "Road;Road;east;2.0;km" gives "Along Road to east
					// running  about 2.0 km".
					values = step.getGuideContent().split(";");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Only the first step gets the departure phrase.
				if (i == 0) {
					ContentCh = mAddInfo + "从起点出发，";
					ContentEn = mAddInfoEn + "From the starting point of departure，";
				}

				if (!CommonUtils.convertString(values[0]).equals("")) {
					ContentCh = ContentCh + "沿" + values[0];
				}
				if (!CommonUtils.convertString(values[1]).equals("")) {
					ContentEn = ContentEn + "Along " + values[1];
				}
				if (!CommonUtils.convertString(values[2]).equals("")) {
					ContentCh = ContentCh + "向" + values[2];
					ContentEn = ContentEn + " to " + values[2];
				}
				if (!CommonUtils.convertString(values[3]).equals("")) {
					ContentCh = ContentCh + "行驶";
					ContentEn = ContentEn + " running ";

					// Parsed as a float, so "2" appears as "2.0" in the text.
					float dist = Float.parseFloat(values[3]);
					ContentCh = ContentCh + "约" + dist;
					ContentEn = ContentEn + " about " + dist + " ";
				}
				if (!CommonUtils.convertString(values[4]).equals("")) {
					ContentCh = ContentCh + values[4] + "后";
					ContentEn = ContentEn + values[4];
				}
				try {
					// Java's split drops trailing empty fields, so field 5 may be missing; the
					// catch skips it.
					if (!CommonUtils.convertString(values[5]).equals("")) {
						ContentCh = ContentCh + values[5];
						ContentEn = ContentEn + values[5];
					}
				} catch (Exception e) {
				}

				// Every step except the last ends with the next step's road name, when it has one,
				// plus a semicolon.
				if (i != stepsCount - 1) {

					String stepNames = route.getIndexRouteStep(i + 1)
					.getGuideContent();
					String roadnameCh = stepNames.split(";")[0];
					String roadnameEn = stepNames.split(";")[1];
					String str1 = "";
					String str2 = "";
					if (!CommonUtils.convertString(roadnameCh).equals("")) {
						str1 = ContentCh + "进入" + roadnameCh + ";";
					} else {
						str1 = ContentCh + ";";
					}
					ContentCh = str1;

					if (!CommonUtils.convertString(roadnameEn).equals("")){
						str2 = ContentEn + " enter " + roadnameEn + ";";
					} else {
						str2 = ContentEn + ";";
					}
					ContentEn = str2;

				}

				// Only codes 1 and 2 keep a single list and set the other to null; any other code
				// leaves both lists empty.
				if (route.getLangCode() == 1) {
					chGuideFragmentInfo.add(ContentCh);
					enGuideFragmentInfo = null;
				} else if (route.getLangCode() == 2) {
					enGuideFragmentInfo.add(ContentEn);
					chGuideFragmentInfo = null;
				}

				mAddInfo = "";
				mAddInfoEn = "";
			}
		}
		//移除地图上的AbsoluteLayout子视图
		for(int i = mapView.getChildCount() -1; i >= 0; --i){
			View child = mapView.getChildAt(i);
			if(child instanceof AbsoluteLayout){
				mapView.removeViewAt(i);
			}
		}
		// When icons are disabled, the old views are still removed, but the static marker point
		// keeps whatever it held before.
		if(routeIconEnabled) {
			mMarkerPoint = new CNMKRouteMarkerPoint();
			mMarkerPoint.initViaPoint(mRoute.getViaNodeList(), mapView);
		}
		
		mapView.map.mInitRouteLine = true;
		// A fresh cache discards the projections of the previous route.
		projectedRouteCache = new HashMap();

		// The parent builds the items through size() and createItem.
		super.populate();

	}

	public void setPaintStyle(CNMKPaintStyle pstyle) {
		paint = new Paint();
		//设定地图上画线的宽度
		paint.setStrokeWidth(pstyle.getStrokeWidth());
		//设定地图上画线的颜色
		paint.setColor(pstyle.getColor());
		//设定线条端点为圆形
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Set after the color, so this alpha replaces any alpha the style's color carried.
		paint.setAlpha(220);
		//设定画 笔的抗锯齿
		paint.setAntiAlias(true);
	}

	/**
	 * Returns the bucket from the most recent constructor: 0, 1 or 2.
	 */
	public static int getDispSizeType() {
		return dispSizeType;
	}

	public void setRouteIcon(boolean state) {
		// Takes effect at the next setData, which is where the markers are created.
		this.routeIconEnabled = state;
	}
	public void setRouteMarkerIcon(Drawable[] drawables) {
		// Static, so the drawables apply to every route overlay.
		CNMKRouteMarkerPoint.setDrawables(drawables);
	}
	@Override
	protected CNMKOverlayItem createItem(int i) {
		OverlayRouteNode node = (OverlayRouteNode) routeSteps.get(i);
		// The step's guide content is used as both title and snippet.
		return new CNMKOverlayItem(node.point, node.name, node.name);
	}

	@Override
	public int size() {
		// Zero before the first setData, so the parent finds no items.
		if (routeSteps == null) {
			return 0;
		} else {
			return routeSteps.size();
		}
	}
}
