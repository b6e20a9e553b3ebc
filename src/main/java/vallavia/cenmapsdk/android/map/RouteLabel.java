/*
 * Holds a text string to show at a map point, with a size value.
 */
package vallavia.cenmapsdk.android.map;

import vallavia.cenmapsdk.android.GeoPoint;

class RouteLabel {
	public GeoPoint point;
	public String text;
	public int size;
}
