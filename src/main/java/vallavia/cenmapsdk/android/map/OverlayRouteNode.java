package vallavia.cenmapsdk.android.map;

import vallavia.cenmapsdk.android.GeoPoint;

/**
 * The owning route is fixed at construction. Name, indices, level and point start null or 0.
 */
class OverlayRouteNode {
	public String name;
	public int startIndex;
	public int endIndex;
	public int level;
	public GeoPoint point;
	final CNMKOverlayRoute route;
	
	public OverlayRouteNode(CNMKOverlayRoute route) {
		this.route = route;
	}

}
