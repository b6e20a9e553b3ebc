/*
 * Bridges platform satellite events to the manager: on each satellite status event it refreshes
 * the manager's shared GpsStatus and calls onGPSStatusChanged. Start, first fix and stop events
 * are ignored.
 */
package vallavia.cenmapsdk.android.location;

import android.location.GpsStatus;

class GpsStatusRelay implements GpsStatus.Listener {
	final CNMKLocationManager manager;

    GpsStatusRelay(CNMKLocationManager locationManager) {
           manager = locationManager;
    }
		public void onGpsStatusChanged(int event) {
			switch (event) {
			// 搜索卫星
			case GpsStatus.GPS_EVENT_STARTED:
			case GpsStatus.GPS_EVENT_FIRST_FIX:
			case GpsStatus.GPS_EVENT_STOPPED:
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// The first event creates the GpsStatus object; later events refill that same
				// object, so subscribers keep receiving one instance whose contents change.
				if (manager.gpsStatus==null){
					manager.gpsStatus=manager.locationManager.getGpsStatus(null);					
				}else {
					manager.locationManager.getGpsStatus(manager.gpsStatus);
				}
				manager.onGPSStatusChanged(manager.gpsStatus);
				break;
			default:
				break;
			}
	}
}
