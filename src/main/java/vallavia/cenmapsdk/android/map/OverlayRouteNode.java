package vallavia.cenmapsdk.android.map;

import vallavia.cenmapsdk.android.GeoPoint;

/**
 * The owning route is fixed at construction. Name, index, flag, angle and point start null or 0.
 */
class OverlayRouteNode {
	public String name;
	public int startIndex;
	public int dirFlag;
	public int angle;
	public GeoPoint point;
	final CNMKOverlayRoute route;
	
	public OverlayRouteNode(CNMKOverlayRoute route) {
		this.route = route;
	}

}
