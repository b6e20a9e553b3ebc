/*
 * Holds one route point with its index, tied to the owning route fixed at construction.
 */
package vallavia.cenmapsdk.android.map;

import vallavia.cenmapsdk.android.GeoPoint;

class NewRoutePoint {
	public int index;
	public GeoPoint point;
	final CNMKNewOverlayRoute route;
	
	public NewRoutePoint(CNMKNewOverlayRoute route) {
		this.route = route;
	}

}
