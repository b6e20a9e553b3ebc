/*
 * Receives fixes from the location client, copies each one into a new CNMKLocation and hands it to
 * the owning manager. The manager stores it as the current location and decides whether
 * subscribers hear about it. Both callbacks drop fixes that are null or carry Double.MIN_VALUE as
 * a coordinate.
 */
package vallavia.cenmapsdk.android.location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

/**
 * location listener，listen the location  message
 * 
 */
public class CNMKLocationManager$MyBDLocationListenner implements BDLocationListener {
	final CNMKLocationManager manager;

	public CNMKLocationManager$MyBDLocationListenner(CNMKLocationManager locationManager) {
	      manager = locationManager;
	}
	
	public void onReceiveLocation(BDLocation location) {
		if ((location == null) || (location.getLatitude() == Double.MIN_VALUE) || (location.getLongitude() == Double.MIN_VALUE)){
            return;
		}
		StringBuffer sb = new StringBuffer(256);		
		sb.append("\nlatitude : ");
		sb.append(location.getLatitude());
		sb.append("\nlontitude : ");
		sb.append(location.getLongitude());
        // Speed, bearing and the accuracy flag are not copied, so they keep their defaults of 0
        // and false; the client's radius becomes the accuracy.
        CNMKLocation curLoc=new CNMKLocation();
        curLoc.setLatitude(location.getLatitude());  
        curLoc.setLongitude(location.getLongitude());
        curLoc.setTime(location.getTime());
        curLoc.setAltitude(location.getAltitude());
        curLoc.setAccuracy(location.getRadius());
        curLoc.setLocType(location.getLocType());
        // curLocation is replaced even when the manager's throttle later withholds the fix from
        // subscribers, so getCurLocationInfo can be newer than getPreLocationInfo.
        manager.curLocation=curLoc;
        manager.onLocationChanged(curLoc);
	}

	/**
	 * Builds the location field by field as onReceiveLocation does and hands it to the same
	 * manager path.
	 */
	public void onReceivePoi(BDLocation poiLocation) {
		if ((poiLocation == null) || (poiLocation.getLatitude() == Double.MIN_VALUE) || (poiLocation.getLongitude() == Double.MIN_VALUE)){
			return;
		}
		 CNMKLocation curLoc=new CNMKLocation();
		 curLoc.setLatitude(poiLocation.getLatitude());  
         curLoc.setLongitude(poiLocation.getLongitude());
         curLoc.setTime(poiLocation.getTime());
         curLoc.setAltitude(poiLocation.getAltitude());
         curLoc.setAccuracy(poiLocation.getRadius());
         curLoc.setLocType(poiLocation.getLocType());
         manager.curLocation=curLoc;
         if (curLoc!=null ||(manager.preLocation.distanceTo(curLoc)>=6.0d)){
        	 manager.onLocationChanged(curLoc);
         }
	}

}
