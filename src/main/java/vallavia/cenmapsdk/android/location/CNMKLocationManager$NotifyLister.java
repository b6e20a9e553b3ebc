/*
 * Client notify callback that vibrates the manager's vibrator for 1000 milliseconds whenever a
 * notify event arrives; the location and distance arguments are ignored.
 */
package vallavia.cenmapsdk.android.location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDNotifyListener;

/**
 * notify listerner
 * 
 */
public class CNMKLocationManager$NotifyLister extends BDNotifyListener{
	final CNMKLocationManager manager;

    public CNMKLocationManager$NotifyLister(CNMKLocationManager locationManager) {
         manager = locationManager;
    }	
	public void onNotify(BDLocation mlocation, float distance){
		manager.mVibrator01.vibrate(1000); //when success to register notify function，the vibrator
	}
}
