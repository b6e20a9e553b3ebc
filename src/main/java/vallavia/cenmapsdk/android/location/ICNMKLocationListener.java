/*
 * Subscriber callbacks for delivered fixes and forwarded satellite status updates.
 */
package vallavia.cenmapsdk.android.location;

import android.location.GpsStatus;

public interface ICNMKLocationListener {	
		
	public void onGPSStatusChanged(GpsStatus status);
	public void onLocationChanged(CNMKLocation location);
}
