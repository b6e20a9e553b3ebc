/*
 * Turns a walking route into map drawings in two stages. setData keeps the walk and builds one
 * node per step from the step's last shape point. It then swaps the AbsoluteLayout child views for
 * a fresh CNMKStepWalkMarkerPoint and calls populate, with size and createItem serving the items
 * from those nodes. draw redraws every step's line on each frame with the current Paint, reloads
 * the markers and draws the items from zoom 3. Tapping an item, or calling animateTo, centres the
 * map on that step's end.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.AbsoluteLayout;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.search.CNMKStepWalk;
import vallavia.cenmapsdk.android.search.CNMKStepWalkInfo;
import vallavia.cenmapsdk.android.search.driver.CNMKPaintStyle;
import vallavia.cenmapsdk.android.search.driver.CNMKStepWalkMarkerPoint;

import java.util.ArrayList;

/**
 * Draws a CNMKStepWalk: every step's shape points as one line, and the start and end nodes as
 * CNMKStepWalkMarkerPoint markers. The items are the steps' end points, each with the step's
 * distance. Screen size is static, so the most recently constructed overlay sets it.
 */
public class CNMKOverlayStepWalk extends CNMKItemizedOverlay {
	/**
	 * Static, so every overlay shares the screen size read by the most recent constructor.
	 */
	public static int mScreenWidth = 0;
	public static int mScreenHeight = 0;

	Paint paint;
	/**
	 * StepWalkNode entries read by size and createItem; null until the first setData.
	 */
	private ArrayList walkNodes = null;
	private CNMKMapView mapView = null;
	public CNMKStepWalk mStepWalk = null;
	private CNMKStepWalkMarkerPoint mMarkerPoint = null;

	public CNMKOverlayStepWalk(CNMKMapView mapView) {
		super(null);
		this.mapView = mapView;
		mScreenWidth = this.mapView.mMgr.getScreenWidth();
		mScreenHeight = this.mapView.mMgr.getScreenHeight();
	}

	/**
	 * Goes through onTap, so the map moves and the base tap handling runs as for a user tap; does
	 * nothing when there are no items.
	 */
	public void animateTo() {
		if (size() > 0) {
			onTap(0);
		}
	}

	public void deleteRouteIcon() {
		// Before the first setData there is no marker, and nothing happens.
		if (mMarkerPoint != null) mMarkerPoint.deleteViaPoint(mapView);
	}

	@Override
	public boolean draw(Canvas canvas, CNMKMapView mapView, boolean shadow, long when) {
		if (shadow) {
			// Lines and markers are drawn only in the non-shadow pass.
			return false;
		}
		if (mStepWalk != null) {
			// Without a style set, the default CNMKPaintStyle is used.
			if (paint == null) {
				setPaintStyle(new CNMKPaintStyle());
			}
			ArrayList steps = mStepWalk.getStepList();
			for (int i = 0; i < steps.size(); i++) {
				// Each step is drawn as its own polyline, so consecutive steps join only where
				// their shape points meet.
				CNMKNewOverlayRoute.drawLine(canvas, mapView, ((CNMKStepWalkInfo) steps.get(i)).getClist(), paint);
			}
		}
		if (mMarkerPoint != null)
			mMarkerPoint.reloadRouteMarkerPoint(this.mapView);
		// As in CNMKOverlayRoute, the step items are drawn only at zoom level 3 and above.
		if (mapView.getZoomLevel() >= 3) {
			return super.draw(canvas, mapView, shadow, when);
		}
		return false;
	}

	@Override
	protected boolean onTap(int index) {
		CNMKOverlayItem item = getItem(index);
		// The map starts moving before the base class handles the tap; returning true reports the
		// tap as consumed.
		mapView.getController().animateTo(item.getPoint());
		super.onTap(index);
		return true;
	}

	/**
	 * A null walk is ignored and the previous one stays. Otherwise this rebuilds the step nodes
	 * and the markers.
	 */
	public void setData(CNMKStepWalk walk) {
		if (walk == null) {
			return;
		}
		mStepWalk = walk;
		ArrayList nodes = new ArrayList();
		ArrayList steps = walk.getStepList();
		for (int i = 0; i < steps.size(); i++) {
			CNMKStepWalkInfo step = (CNMKStepWalkInfo) steps.get(i);
			ArrayList clist = step.getClist();
			// Steps without shape points get no node, so item indexes can differ from step
			// indexes: steps with 3, 0 and 5 points give two items, and item 1 is the end of step
			// index 2.
			if (clist.size() == 0) {
				continue;
			}
			StepWalkNode node = new StepWalkNode(this);
			// A step's last shape point is where that step ends.
			node.point = (GeoPoint) clist.get(clist.size() - 1);
			// The distance is cut to a whole number, e.g. 123.9 becomes 123.
			node.distance = (int) step.getDist().getValue();
			nodes.add(node);
		}
		// Swapped in before populate runs, so the items come from the new walk.
		walkNodes = nodes;
		//移除地图上的AbsoluteLayout子视图
		for (int i = mapView.getChildCount() - 1; i >= 0; --i) {
			View child = mapView.getChildAt(i);
			if (child instanceof AbsoluteLayout) {
				mapView.removeViewAt(i);
			}
		}
		// A fresh marker object replaces the previous one every time data is set.
		mMarkerPoint = new CNMKStepWalkMarkerPoint();
		mMarkerPoint.initViaPoint(mStepWalk.getViaNodeList(), mapView);
		super.populate();
	}

	public void setPaintStyle(CNMKPaintStyle pstyle) {
		// Builds a new Paint on every call; setAlpha runs after setColor, so the style's alpha
		// replaces the colour's own.
		paint = new Paint();
		paint.setStrokeWidth(pstyle.getStrokeWidth());
		paint.setColor(pstyle.getColor());
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAlpha(pstyle.getAlpha());
		paint.setAntiAlias(pstyle.isAntiAlias());
	}

	@Override
	protected CNMKOverlayItem createItem(int i) {
		StepWalkNode node = (StepWalkNode) walkNodes.get(i);
		// Title and snippet are both the distance as text, e.g. 350 gives "350".
		String distance = String.valueOf(node.distance);
		return new CNMKOverlayItem(node.point, distance, distance);
	}

	@Override
	public int size() {
		// Returns 0 before the first setData.
		if (walkNodes == null) {
			return 0;
		}
		return walkNodes.size();
	}
}
