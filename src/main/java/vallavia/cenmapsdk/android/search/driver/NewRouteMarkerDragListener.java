/*
 * Lets the user drag a route marker icon and writes the drop position back into its plan node.
 * ACTION_DOWN records where the finger touched the view and raises the view within its layout.
 * Each ACTION_MOVE shifts the view so that touch point stays under the finger. It then converts
 * the icon's bottom-centre screen point to a GeoPoint through the map manager and copies lon and
 * lat into the node found by the ImageView's id.
 */
package vallavia.cenmapsdk.android.search.driver;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import vallavia.cenmapsdk.android.GeoPoint;

class NewRouteMarkerDragListener implements View.OnTouchListener {
	final CNMKNewRouteMarkerPoint owner;
	private final AbsoluteLayout layout;
	private final Drawable icon;
	private final ImageView view;
	int[] touchOffset;

	NewRouteMarkerDragListener(CNMKNewRouteMarkerPoint pt, AbsoluteLayout al,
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
			// The x offset is measured inside the view, the y offset as raw screen y minus the
			// view's top in its parent.
			touchOffset[1] = (y - v.getTop());

			layout.bringChildToFront(v);
			v.postInvalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			int l = x - touchOffset[0];
			int t = y - touchOffset[1];

			v.layout(l, t, l + v.getWidth(), t + v.getHeight());
			// The bottom-centre matches the marker anchor, e.g. l = 180 and t = 240 with a 40x60
			// icon converts the point (200, 300).
			GeoPoint pt = owner.mapView.mMgr.getMapMgr().convertScr2Map(l + icon.getIntrinsicWidth()/2, t + icon.getIntrinsicHeight());
			GeoPoint pos = ((CNMKPlanNode) owner.planNodes.get(this.view.getId())).getPos();
			// The node's own GeoPoint is changed in place, so every holder of that node sees the
			// new position.
			pos.lon = pt.lon;
			pos.lat = pt.lat;
			v.postInvalidate();
			break;
		}
		// Returning false leaves the event to the view's own handling, so the click listener can
		// still react to a tap.
		return false;
	}
}
