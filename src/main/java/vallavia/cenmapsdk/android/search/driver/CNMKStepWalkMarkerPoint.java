/*
 * Puts one draggable, clickable icon on a CNMKMapView for each plan node of a walking route and
 * keeps the icons aligned with the map. initViaPoint must be called before anything else: it keeps
 * the node list and map view, projects every node to pixels, and adds a separate AbsoluteLayout
 * with an ImageView whose id equals the node's list index. StepWalkMarkerDragListener and
 * StepWalkMarkerClickListener find the node through that id. A drag rewrites the node's GeoPoint,
 * which reloadRouteMarkerPoint then projects again. deleteViaPoint clears the layouts and disables
 * reloading.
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
import vallavia.cenmapsdk.android.map.CNMKOverlayStepWalk;

import java.util.ArrayList;

public class CNMKStepWalkMarkerPoint {
	/**
	 * These three lists run in parallel with planNodes: the same index always refers to the same
	 * node.
	 */
	protected ArrayList<AbsoluteLayout> mALayouts = new ArrayList<AbsoluteLayout>();
	protected ArrayList<ImageView> mImageViews = new ArrayList<ImageView>();
	protected ArrayList<AbsoluteLayout.LayoutParams> mLayoutParams = new ArrayList<AbsoluteLayout.LayoutParams>();
	/**
	 * Single Point overwritten by each projection; it is only meaningful right after a toPixels
	 * call.
	 */
	Point viaPixel;
	/**
	 * Becomes true in deleteViaPoint and is not reset anywhere in this class, so reloading stays
	 * disabled afterwards.
	 */
	private boolean viaDeleted;
	CNMKMapView mapView;

	public CNMKStepWalkMarkerPoint() {
		viaPixel = new Point();
		viaDeleted = false;
	}

	/**
	 * Index 0 is the start icon, 1 the end icon and every larger index the via icon. A registered
	 * drawable is returned first; failing that, a file name is composed, e.g. i = 1 with size type
	 * 2 gives icon_nav_end_h.png. The size type is read from CNMKOverlayRoute and must be 0, 1 or
	 * 2; mapView must be set before this runs.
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
	 * Static, so one set of icons serves every instance of this class; it stays null until
	 * setDrawables is called.
	 */
	private static Drawable[] icons;

	/**
	 * Copies the element references into a fresh array; index 0 is start, 1 end and 2 via.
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
				// The id doubles as the index into planNodes, which the listeners rely on.
				imageView.setId(i);
				// set listener
				imageView.setOnTouchListener(new StepWalkMarkerDragListener(this,
						al, icon, imageView));
				imageView.setOnClickListener(new StepWalkMarkerClickListener(this,
						imageView));
				// set layout
				AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
						icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
						viaPixel.x - icon.getIntrinsicWidth() / 2, viaPixel.y
								- icon.getIntrinsicHeight());
				// The layout params anchor the icon's bottom-centre on the node; for a 30x50 icon
				// at (100, 400) this gives left 85 and top 350.
				al.addView(imageView, layoutParams);
				Log.d("route", "marker：h=" + icon.getIntrinsicHeight() + ",w="
						+ icon.getIntrinsicWidth() + ",x=" + viaPixel.x
						+ ",y=" + viaPixel.y);
				// The layer size comes from CNMKOverlayStepWalk, while the icon size type above
				// comes from CNMKOverlayRoute.
				mapView.addView(al, CNMKOverlayStepWalk.mScreenWidth,
						CNMKOverlayStepWalk.mScreenHeight);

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
		// Each view is taken out and put back with coordinates projected from the node's present
		// GeoPoint, so positions written by a drag survive the reload.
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
