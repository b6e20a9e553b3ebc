/*
 * Platform listener registered by the manager's start; it discards the fixes it receives and only
 * logs provider and status changes at error level under the cenmapapi tag.
 */
package vallavia.cenmapsdk.android.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

class ProviderStateListener implements LocationListener
{
  final CNMKLocationManager manager;

  ProviderStateListener(CNMKLocationManager locationManager)
  {
    this.manager = locationManager;
  }

  /**
   * Left empty: locations delivered to subscribers come from the location client instead.
   */
  public void onLocationChanged(Location location)
  {
  }

  public void onProviderDisabled(String provider)
  {
    Log.e("cenmapapi", provider + "disable");
  }

  public void onProviderEnabled(String provider)
  {
    Log.e("cenmapapi", provider + "disable");
  }

  public void onStatusChanged(String provider, int status, Bundle extras)
  {
    Log.e("cenmapapi", provider + "onStatusChanged");
  }
}
