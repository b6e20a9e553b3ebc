/*
 * Holds a route segment's center point and its list of points, bound to the owning route.
 */
package vallavia.cenmapsdk.android.map;

import vallavia.cenmapsdk.android.GeoPoint;

import java.util.ArrayList;

class OverlayRouteSegment {
	public GeoPoint center;
    public ArrayList points;
    final CNMKOverlayRoute route;
    
    OverlayRouteSegment(CNMKOverlayRoute route) {
    	this.route = route;
    	// Center starts at (0, 0) and the points list starts empty rather than null.
    	center = new GeoPoint(0, 0);
		points = new ArrayList();
	}
}
