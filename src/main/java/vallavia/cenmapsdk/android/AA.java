/*
 * Static settings; LV scales the E6 coordinate conversions in CNMKCommon and GeoPoint.
 */
package vallavia.cenmapsdk.android;

public class AA {
    public static boolean LV_flag = false;
    public static double LV = 1.0;
}
