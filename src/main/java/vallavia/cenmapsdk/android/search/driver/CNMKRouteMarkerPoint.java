/*
 * Places one draggable, clickable icon on a CNMKMapView for each plan node in a list and keeps the
 * icons lined up with the map. initViaPoint must run first: it stores the node list and the map
 * view, projects each node to screen pixels, and adds one AbsoluteLayout per node holding an
 * ImageView whose id is the node's list index. RouteMarkerDragListener and
 * RouteMarkerClickListener use that id to reach the node. Dragging writes the new map position
 * into the node's GeoPoint, so reloadRouteMarkerPoint re-projects from the moved position.
 * deleteViaPoint empties the layouts and stops any later reload.
 */
package vallavia.cenmapsdk.android.search.driver;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import vallavia.cenmapsdk.android.CNMKCommon;
import vallavia.cenmapsdk.android.map.CNMKMapView;
import vallavia.cenmapsdk.android.map.CNMKOverlayRoute;

import java.util.ArrayList;

public class CNMKRouteMarkerPoint {
	/**
	 * mALayouts, mImageViews and mLayoutParams are parallel lists: entry i of each belongs to
	 * entry i of planNodes.
	 */
	protected ArrayList<AbsoluteLayout> mALayouts = new ArrayList<AbsoluteLayout>();
	protected ArrayList<ImageView> mImageViews = new ArrayList<ImageView>();
	protected ArrayList<AbsoluteLayout.LayoutParams> mLayoutParams = new ArrayList<AbsoluteLayout.LayoutParams>();
	/**
	 * Scratch point reused by every toPixels call, so it only holds the most recently projected
	 * node.
	 */
	Point viaPixel;
	/**
	 * Set by deleteViaPoint and never cleared in this class; once true, reloadRouteMarkerPoint
	 * returns at once.
	 */
	private boolean viaDeleted;
	CNMKMapView mapView;

	public CNMKRouteMarkerPoint() {
		viaPixel = new Point();
		viaDeleted = false;
	}

	/**
	 * Index 0 gives the start icon, 1 the end icon and any other index the via icon. A drawable
	 * registered through setDrawables wins; otherwise a file name is built, e.g. i = 0 with
	 * display size type 1 gives icon_nav_start_m.png. getDispSizeType must return 0, 1 or 2, and
	 * mapView must already be set.
	 */
	private Drawable loadIcon(int i) {
		char sSize[] = { 'l', 'm', 'h' };
		String nameHead[] = { "start", "end", "via" };

		StringBuilder filePath = new StringBuilder(32);
		if (i == 0) {
			if (icons != null && icons[0] != null)
				return icons[0];
			filePath.append("icon_nav_").append(nameHead[0]).append('_')
					.append(sSize[CNMKOverlayRoute.getDispSizeType()])
					.append(".png");
		} else if (i == 1) {
			if (icons != null && icons[1] != null)
				return icons[1];
			filePath.append("icon_nav_").append(nameHead[1]).append('_')
					.append(sSize[CNMKOverlayRoute.getDispSizeType()])
					.append(".png");
		} else {
			if (icons != null && icons[2] != null)
				return icons[2];
			filePath.append("icon_nav_").append(nameHead[2]).append('_')
					.append(sSize[CNMKOverlayRoute.getDispSizeType()])
					.append(".png");
		}
		return CNMKCommon.loadBmp(mapView.getContext(),
				filePath.toString());
	}

	/**
	 * Shared by every instance of this class and null until setDrawables runs; a null slot falls
	 * back to the file-based icon.
	 */
	private static Drawable[] icons;

	/**
	 * Copies the references into a new array, so reassigning slots in the caller's array later has
	 * no effect here.
	 */
	public static void setDrawables(Drawable[] icon) {
		icons = new Drawable[icon.length];
		for (int i = 0; i < icon.length; i++) {
			icons[i] = icon[i];
		}
	}

	public void deleteViaPoint(CNMKMapView mapView) {
		viaDeleted = true;
		for (int i = 0; i < mLayoutParams.size(); i++) {
			mALayouts.get(i).removeAllViews();
		}
	}

	ArrayList planNodes;

	public void initViaPoint(ArrayList planNodes, CNMKMapView mapView) {
		this.planNodes = planNodes;
		this.mapView = mapView;
		if (planNodes.size() > 0) {
			for (int i = 0; i < planNodes.size(); i++) {
				mapView.getProjection().toPixels(((CNMKPlanNode) planNodes.get(i)).getPos(),
						viaPixel);

				AbsoluteLayout al = new AbsoluteLayout(mapView.getContext());
				ImageView imageView = new ImageView(mapView.getContext());
				imageView.setClickable(true);
				Drawable icon = loadIcon(i);
				imageView.setImageDrawable(icon);
				// The id is the node's index in planNodes; both listeners look the node up with
				// it.
				imageView.setId(i);
				// set listener
				imageView.setOnTouchListener(new RouteMarkerDragListener(this,
						al, icon, imageView));
				imageView.setOnClickListener(new RouteMarkerClickListener(this,
						imageView));
				// set layout
				AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
						icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
						viaPixel.x - icon.getIntrinsicWidth() / 2, viaPixel.y
								- icon.getIntrinsicHeight());
				// The icon's bottom-centre sits on the node: a 40x60 icon projected to (200, 300)
				// gets left 180 and top 240.
				al.addView(imageView, layoutParams);
				Log.d("route", "marker：h=" + icon.getIntrinsicHeight() + ",w="
						+ icon.getIntrinsicWidth() + ",x=" + viaPixel.x
						+ ",y=" + viaPixel.y);
				// Each marker gets its own layer, sized from the screen fields of
				// CNMKOverlayRoute.
				mapView.addView(al, CNMKOverlayRoute.mScreenWidth,
						CNMKOverlayRoute.mScreenHeight);

				mImageViews.add(imageView);
				mALayouts.add(al);
				mLayoutParams.add(layoutParams);
			}

		}

	}

	public void reloadRouteMarkerPoint(CNMKMapView mapView) {
		if (viaDeleted) {
			return;
		}
		// Removes and re-adds each view with a position recomputed from the node's current
		// GeoPoint, using the same bottom-centre anchor as initViaPoint, so a marker dragged by
		// the touch listener stays where it was dropped.
		for (int i = 0; i < mLayoutParams.size(); i++) {
			mALayouts.get(i).removeAllViews();
			mapView.getProjection().toPixels(((CNMKPlanNode) planNodes.get(i)).getPos(), viaPixel);
			mLayoutParams.get(i).x = viaPixel.x
					- mImageViews.get(i).getDrawable().getIntrinsicWidth() / 2;
			mLayoutParams.get(i).y = viaPixel.y
					- mImageViews.get(i).getDrawable().getIntrinsicHeight();
			mALayouts
					.get(i)
					.addView(mImageViews.get(i), mLayoutParams.get(i));
		}
	}
}
