/*
 * setData keeps the route, derives one item per step from the end of its last link, rebuilds the
 * via markers and repopulates. draw then paints every link, refreshes the markers and, at zoom
 * level 3 and above, hands the items to the base overlay. Paints come from setPaintStyle, or from
 * a default style on the first draw that finds none. animateTo and onTap both centre the map on an
 * item's point with an animation.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;
import android.widget.AbsoluteLayout;

import vallavia.cenmapsdk.android.CNMKCommon;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteInfo;
import vallavia.cenmapsdk.android.search.driver.CNMKNewJamInfo;
import vallavia.cenmapsdk.android.search.driver.CNMKNewPaintStyle;
import vallavia.cenmapsdk.android.search.driver.CNMKNewRoute;
import vallavia.cenmapsdk.android.search.driver.CNMKNewRouteMarkerPoint;

import java.util.ArrayList;

/**
 * Draws a CNMKNewRoute: every link of every step (the steps' CNMKNewJamInfo lists) as a line in
 * the colour of its jam level, and the start, end and via nodes as CNMKNewRouteMarkerPoint markers.
 * Jam 1 takes the style's first colour, 2 the second, 3 and above the third. The items are the
 * steps' end points. Screen size is static, so the most recently constructed overlay sets it.
 */
public class CNMKNewOverlayRoute extends CNMKItemizedOverlay {
	/**
	 * Every constructor writes these, and all instances share them.
	 */
	public static int mScreenWidth = 0;
	public static int mScreenHeight = 0;

	/**
	 * One paint per style colour, indexed by jam level minus one.
	 */
	private Paint[] paints = null;
	private ArrayList routePoints = null;
	private CNMKMapView mapView = null;
	public CNMKNewRoute mRoute = null;
	private CNMKNewRouteMarkerPoint mMarkerPoint = null;

	public CNMKNewOverlayRoute(CNMKMapView mapView) {
		// The base overlay gets no default marker, so only items with a marker of their own are
		// painted.
		super(null);
		this.mapView = mapView;
		mScreenWidth = this.mapView.mMgr.getScreenWidth();
		mScreenHeight = this.mapView.mMgr.getScreenHeight();
	}

	public void animateTo() {
		// Does nothing before setData, or when no step has an end point.
		if (size() > 0) {
			onTap(0);
		}
	}

	public void deleteRouteIcon() {
		if (mMarkerPoint != null) mMarkerPoint.deleteViaPoint(mapView);
	}

	@Override
	public boolean draw(Canvas canvas, CNMKMapView mapView, boolean shadow, long when) {
		if (shadow) {
			// Nothing is drawn in the shadow pass, and false asks for no extra frame.
			return false;
		}
		if (mRoute != null) {
			// Without a style set, the default CNMKNewPaintStyle is used.
			if (paints == null) {
				setPaintStyle(new CNMKNewPaintStyle(true, -1, null, -1));
			}
			ArrayList steps = mRoute.getmStepList();
			for (int i = 0; i < steps.size(); i++) {
				ArrayList jams = ((CNMKNewDriveRouteInfo) steps.get(i)).getRjam();
				for (int j = 0; j < jams.size(); j++) {
					CNMKNewJamInfo jam = (CNMKNewJamInfo) jams.get(j);
					// Clamped to the number of paints: with three colours, jam 0 uses the first
					// and jam 5 the third.
					int level = Math.min(Math.max(jam.getJam(), 1), paints.length);
					drawLine(canvas, mapView, jam.getList(), paints[level - 1]);
				}
			}
		}
		if (mMarkerPoint != null)
			mMarkerPoint.reloadRouteMarkerPoint(this.mapView);
		// As in CNMKOverlayRoute, the step items are drawn only at zoom level 3 and above.
		if (mapView.getZoomLevel() >= 3) {
			// The base four-argument draw runs CNMKItemizedOverlay's marker drawing and returns
			// false.
			return super.draw(canvas, mapView, shadow, when);
		}
		return false;
	}

	/**
	 * Draws the segments of the polyline that touch the screen; CNMKOverlayStepWalk draws its
	 * steps with it too.
	 */
	static void drawLine(Canvas canvas, CNMKMapView mapView, ArrayList points, Paint paint) {
		// A line needs two points; shorter lists draw nothing.
		if (points.size() < 2) {
			return;
		}
		Point pixel1 = new Point();
		Point pixel2 = new Point();
		mapView.getProjection().toPixels((GeoPoint) points.get(0), pixel1);
		for (int i = 1; i < points.size(); i++) {
			mapView.getProjection().toPixels((GeoPoint) points.get(i), pixel2);
			// Only segments crossing the screen rectangle are drawn; pixel1 advances either way,
			// so the next segment starts at the right point.
			if (CNMKCommon.isLineCrossingRect(pixel1, pixel2, mapView.mScreenWidth, mapView.mScreenHeight)) {
				canvas.drawLine(pixel1.x, pixel1.y, pixel2.x, pixel2.y, paint);
			}
			pixel1.set(pixel2.x, pixel2.y);
		}
	}

	@Override
	protected boolean onTap(int index) {
		CNMKOverlayItem item = getItem(index);
		mapView.getController().animateTo(item.getPoint());
		// Returns true whatever the base returns, so CNMKMap offers the tap to no lower overlay.
		super.onTap(index);
		return true;
	}

	/**
	 * A null route is ignored and the previous route stays. Otherwise this rebuilds the step
	 * points and the markers.
	 */
	public void setData(CNMKNewRoute route) {
		if (route == null) {
			return;
		}
		mRoute = route;
		ArrayList points = new ArrayList();
		ArrayList steps = route.getmStepList();
		for (int i = 0; i < steps.size(); i++) {
			// A step's shape is held only in its links; its point is the last link's last point.
			ArrayList jams = ((CNMKNewDriveRouteInfo) steps.get(i)).getRjam();
			// Steps with no links, or with an empty last link, get no item.
			if (jams.size() == 0) {
				continue;
			}
			ArrayList last = ((CNMKNewJamInfo) jams.get(jams.size() - 1)).getList();
			if (last.size() == 0) {
				continue;
			}
			// Item numbers can therefore run behind step numbers: with step 1 empty, items 0 and 1
			// are steps 0 and 2, and index keeps the step for createItem.
			NewRoutePoint point = new NewRoutePoint(this);
			point.index = i;
			point.point = (GeoPoint) last.get(last.size() - 1);
			points.add(point);
		}
		routePoints = points;
		//移除地图上的AbsoluteLayout子视图
		for (int i = mapView.getChildCount() - 1; i >= 0; --i) {
			View child = mapView.getChildAt(i);
			if (child instanceof AbsoluteLayout) {
				mapView.removeViewAt(i);
			}
		}
		mMarkerPoint = new CNMKNewRouteMarkerPoint();
		mMarkerPoint.initViaPoint(mRoute.getViaNodeList(), mapView);
		// This comes last because createItem reads routePoints and mRoute, both set above.
		super.populate();
	}

	/**
	 * One paint per colour of the style, with its stroke width, alpha and anti-aliasing.
	 */
	public void setPaintStyle(CNMKNewPaintStyle pstyle) {
		int[] colors = pstyle.getColor();
		// A new array replaces paints as a whole; the number of colours sets how many jam levels
		// get distinct paints.
		Paint[] newPaints = new Paint[colors.length];
		for (int i = 0; i < colors.length; i++) {
			Paint paint = new Paint();
			paint.setStrokeWidth(pstyle.getStrokeWidth());
			paint.setColor(colors[i]);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setAlpha(pstyle.getAlpha());
			paint.setAntiAlias(pstyle.isAntiAlias());
			newPaints[i] = paint;
		}
		paints = newPaints;
	}

	@Override
	protected CNMKOverlayItem createItem(int i) {
		NewRoutePoint point = (NewRoutePoint) routePoints.get(i);
		// The guide text of the step the point came from serves as both title and snippet.
		String guide = ((CNMKNewDriveRouteInfo) mRoute.getmStepList().get(point.index)).getGuideContent();
		return new CNMKOverlayItem(point.point, guide, guide);
	}

	@Override
	public int size() {
		// Returns 0 before the first setData.
		if (routePoints == null) {
			return 0;
		}
		return routePoints.size();
	}
}
