/*
 * The item list is built by populate from size() and createItem(i), and populate also clears the
 * focus. draw and onTap read the list through a local reference and agree on the stacking order:
 * the focused item is painted last and tested first. The other items are painted from the highest
 * index down and tested from index 0 up. Each item's pixel comes from the map view's projection at
 * draw or tap time, so markers follow pans and zooms without a repopulate.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import vallavia.cenmapsdk.android.GeoPoint;

import java.util.ArrayList;

/**
 * An overlay of CNMKOverlayItems. Subclasses give size() and createItem(int) and call populate()
 * when their data changes. Each item's marker (or the default marker) is drawn at the item's pixel,
 * its bounds relative to that pixel; item 0 is drawn last, so it is on top, and the focused item
 * above all. A tap on a marker calls onTap(index) for the topmost marker hit.
 */
public abstract class CNMKItemizedOverlay extends CNMKOverlay {
	private Drawable defaultMarker;
	/**
	 * Replaced as a whole by populate, so draw and onTap always see one complete list.
	 */
	private ArrayList items = new ArrayList();
	/**
	 * Drawn on top or tested first only while it is an item of the current list; a stale focus is
	 * ignored.
	 */
	private CNMKOverlayItem focusItem = null;
	/**
	 * drawItem reuses this point for every marker instead of creating a new Point per item.
	 */
	private Point itemPixel = new Point();

	public CNMKItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract CNMKOverlayItem createItem(int i);

	public abstract int size();

	/**
	 * Creates the items 0 .. size()-1 again and clears the focus.
	 */
	protected final void populate() {
		int count = size();
		ArrayList list = new ArrayList(count);
		// size() is read once and createItem is called once per index in order, so the new list
		// holds exactly that many items.
		for (int i = 0; i < count; i++) {
			list.add(createItem(i));
		}
		items = list;
		// The old items are gone, so a focus on one of them is dropped.
		focusItem = null;
	}

	public CNMKOverlayItem getItem(int position) {
		// Throws IndexOutOfBoundsException for a position outside the current list.
		return (CNMKOverlayItem) items.get(position);
	}

	public void setFocus(CNMKOverlayItem item) {
		// There is no check that the item is in the list; draw and onTap ignore a focus that is
		// not.
		focusItem = item;
	}

	/**
	 * Called for a tap on the marker of item index. Subclasses handle it and may call this one.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Bounds the marker so that its bottom centre sits on the item's pixel. For a 20x30 marker
	 * the bounds are (-10, -30, 10, 0).
	 */
	public static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		// For an odd width the extra pixel goes to the right: a marker 21 wide spans -10 to 11.
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	private Drawable markerOf(CNMKOverlayItem item) {
		Drawable marker = item.getMarker();
		// An item with neither its own marker nor a default one is neither drawn nor hit.
		return marker != null ? marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, CNMKMapView mapView, boolean shadow) {
		// Markers are drawn in the pass without shadow only.
		if (shadow) {
			return;
		}
		ArrayList list = items;
		CNMKOverlayItem focus = focusItem;
		// The loop runs from the last index down, so lower indices paint over higher ones; the
		// focus is skipped here and painted once afterwards.
		for (int i = list.size() - 1; i >= 0; i--) {
			CNMKOverlayItem item = (CNMKOverlayItem) list.get(i);
			if (item != focus) {
				drawItem(canvas, mapView, item);
			}
		}
		if (focus != null && list.contains(focus)) {
			drawItem(canvas, mapView, focus);
		}
	}

	private void drawItem(Canvas canvas, CNMKMapView mapView, CNMKOverlayItem item) {
		Drawable marker = markerOf(item);
		if (marker == null) {
			return;
		}
		// translate makes the marker's bounds relative to the item's pixel, and save/restore keeps
		// the shift away from later drawing.
		mapView.getProjection().toPixels(item.getPoint(), itemPixel);
		canvas.save();
		canvas.translate(itemPixel.x, itemPixel.y);
		marker.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTap(GeoPoint p, CNMKMapView mapView) {
		ArrayList list = items;
		Point tap = mapView.getProjection().toPixels(p, null);
		// Topmost first: the focused item, then items from index 0 up.
		if (focusItem != null) {
			// indexOf both confirms the focus still belongs to the list and gives the index that
			// onTap(int) reports.
			int index = list.indexOf(focusItem);
			if (index >= 0 && hit(mapView, focusItem, tap)) {
				return onTap(index);
			}
		}
		for (int i = 0; i < list.size(); i++) {
			CNMKOverlayItem item = (CNMKOverlayItem) list.get(i);
			if (hit(mapView, item, tap)) {
				// The first hit decides, and its onTap result is the overlay's answer; false lets
				// CNMKMap offer the tap to the next overlay.
				return onTap(i);
			}
		}
		return false;
	}

	private boolean hit(CNMKMapView mapView, CNMKOverlayItem item, Point tap) {
		Drawable marker = markerOf(item);
		if (marker == null) {
			return false;
		}
		Point pixel = mapView.getProjection().toPixels(item.getPoint(), null);
		Rect bounds = marker.getBounds();
		// The tap is moved into the marker's own coordinates; a marker whose bounds were never set
		// has empty bounds and is never hit.
		return bounds.contains(tap.x - pixel.x, tap.y - pixel.y);
	}
}
