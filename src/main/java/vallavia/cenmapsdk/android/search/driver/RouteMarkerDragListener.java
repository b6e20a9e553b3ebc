/*
 * Moves a route marker with the finger and stores where it lands in the matching plan node.
 * ACTION_DOWN saves the finger's offset within the view and brings the view to the front of its
 * layout. ACTION_MOVE repositions the view by that offset, turns the icon's bottom-centre screen
 * point into a GeoPoint via the map manager, and copies lon and lat into the node whose index is
 * the ImageView's id.
 */
package vallavia.cenmapsdk.android.search.driver;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import vallavia.cenmapsdk.android.GeoPoint;

class RouteMarkerDragListener implements View.OnTouchListener {
	final CNMKRouteMarkerPoint owner;
	private final AbsoluteLayout layout;
	private final Drawable icon;
	private final ImageView view;
	int[] touchOffset;

	RouteMarkerDragListener(CNMKRouteMarkerPoint pt, AbsoluteLayout al,
			Drawable icon, ImageView view) {
		this.owner = pt;
		this.layout = al;
		this.icon = icon;
		this.view = view;

		touchOffset = new int[2];
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		final int action = event.getAction();
		final int x = (int) event.getRawX();
		final int y = (int) event.getRawY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// calculate offset
			touchOffset[0] = ((int) event.getX());
			// Horizontal offset comes from view-local x; vertical offset is raw y minus the view's
			// top.
			touchOffset[1] = (y - v.getTop());

			layout.bringChildToFront(v);
			v.postInvalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			int l = x - touchOffset[0];
			int t = y - touchOffset[1];
			v.layout(l, t, l + v.getWidth(), t + v.getHeight());
			// Same bottom-centre anchor as CNMKRouteMarkerPoint: with l = 180, t = 240 and a 40x60
			// icon the point (200, 300) is converted.
			GeoPoint pt = owner.mapView.mMgr.getMapMgr().convertScr2Map(l + icon.getIntrinsicWidth()/2, t + icon.getIntrinsicHeight());
			GeoPoint pos = ((CNMKPlanNode) owner.planNodes.get(this.view
					.getId())).getPos();
			// Writing into the existing GeoPoint lets reloadRouteMarkerPoint pick up the moved
			// position.
			pos.lon = pt.lon;
			pos.lat = pt.lat;
			v.postInvalidate();
			break;
		}
		// False keeps the view's own touch handling active, so taps still reach
		// RouteMarkerClickListener.
		return false;
	}
}
