/*
 * A longitude and latitude pair that MapTileCache's projection calls accept and return.
 */
package vallavia.cenmapsdk.android.control;

class GeoCoordinate
{
  double lon;
  double lat;
}
