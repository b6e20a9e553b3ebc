/*
 * Holds a fixed point, title and snippet, plus a marker that can be set later; CNMKItemizedOverlay
 * reads getMarker on every draw and tap and falls back to its default marker when it is null.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.drawable.Drawable;

import vallavia.cenmapsdk.android.GeoPoint;

/**
 * One item of a CNMKItemizedOverlay: a point, a title and a snippet. Without its own marker the
 * item is drawn with the overlay's default marker.
 */
public class CNMKOverlayItem {
	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;
	protected Drawable mMarker = null;

	public CNMKOverlayItem(GeoPoint point, String title, String snippet) {
		this.mPoint = point;
		this.mTitle = title;
		this.mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/**
	 * The marker is drawn with its bounds taken relative to the item's pixel, e.g. as set by
	 * CNMKItemizedOverlay.boundCenterBottom.
	 */
	public void setMarker(Drawable marker) {
		// Takes effect at the next draw or tap; no repopulate is needed.
		this.mMarker = marker;
	}

	public Drawable getMarker() {
		return mMarker;
	}
}
