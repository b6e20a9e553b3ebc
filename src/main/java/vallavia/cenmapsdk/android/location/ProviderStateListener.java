package vallavia.cenmapsdk.android.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

class ProviderStateListener implements LocationListener
{
  final CNMKLocationManager manager;

  ProviderStateListener(CNMKLocationManager paramCNMKLocationManager)
  {
    this.manager = paramCNMKLocationManager;
  }

  /**
   * Platform fixes are ignored; listeners receive positions only through myListener.
   */
  public void onLocationChanged(Location paramLocation)
  {
  }

  public void onProviderDisabled(String paramString)
  {
    // Provider changes are logged at error level.
    Log.e("cenmapapi", paramString + "disable");
  }

  public void onProviderEnabled(String paramString)
  {
    Log.e("cenmapapi", paramString + "disable");
  }

  public void onStatusChanged(String paramString, int paramInt, Bundle paramBundle)
  {
    Log.e("cenmapapi", paramString + "onStatusChanged");
  }
}
