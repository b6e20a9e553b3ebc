/*
 * Republishes the inherited LV as the static field scale, copied once when the class is
 * initialised.
 */
package vallavia.cenmapsdk.android;

/**
 * The E6 scale under the name the search and layer code reads: scale is LV.
 */
public class MapScale extends AA {
	public static double scale = LV;
}
