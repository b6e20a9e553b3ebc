/*
 * Wraps two location sources behind one subscriber list: a location client whose listener delivers
 * fixes into onLocationChanged, and the platform LocationManager, which feeds satellite status
 * through GpsStatusRelay. Calls follow the state order init, start, stop, unInit: init moves IDLE
 * to INITED, start moves INITED to STARTED, stop returns to INITED and unInit to IDLE.
 * onLocationChanged throttles fixes by time and distance before notifying subscribers. Satellite
 * status is passed on only while started with the GPS bit set.
 */
package vallavia.cenmapsdk.android.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.widget.TextView;

import vallavia.cenmapsdk.android.control.CNMKAPImgr;
import vallavia.cenmapsdk.android.control.CNMKLocationMgr;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CNMKLocationManager implements ICNMKLocationListener{	
	public static String TAG = "LocTestDemo";
	private static int  STATE_IDLE = 0;
	private static int  STATE_INITED = 1;
	private static int  STATE_STARTED = 2;
	private Context 	context = null;
	LocationManager 	locationManager = null;	
	private ProviderStateListener locationListener = new ProviderStateListener(this);	
	private GpsStatusRelay gpsStatusListener = new GpsStatusRelay(this);
	GpsStatus 	gpsStatus = null;	
	/**
	 * Latest fix written by the client listener, whether or not subscribers were told about it.
	 */
	CNMKLocation 	curLocation =null;
	/**
	 * Last fix actually delivered to subscribers; the distance test compares against it, and stop
	 * clears it.
	 */
	CNMKLocation 	preLocation = null;	
	/**
	 * Seconds between time-based notifications; onLocationChanged multiplies it by 1000 to compare
	 * with milliseconds.
	 */
	private long 	notifyInterval = 5;
	private long 	lastNotifyTime = 0;
	/**
	 * Bit set of MK_GPS_PROVIDER (1) and MK_NETWORK_PROVIDER (2); init sets both, and start
	 * replaces it with the requested value.
	 */
	private int     providerMask=0;
	/**
	 * Raw list of ICNMKLocationListener; duplicates are allowed, so a listener added twice is
	 * notified twice.
	 */
	private List 	listeners = new ArrayList();	
	private int 	state=STATE_IDLE; 
	public static final int 	MK_GPS_PROVIDER = 1;
	public static final int 	MK_NETWORK_PROVIDER = 2;	
	public static final int 	MK_PROVIDER_ALL = 3;
	private CNMKLocationMgr locationMgr = null;      //location object
    public LocationClient mLocationClient=null;    //location manager
    public CNMKLocationManager$MyBDLocationListenner myListener=new CNMKLocationManager$MyBDLocationListenner(this);   
    public Vibrator mVibrator01;
    public CNMKLocationManager$NotifyLister mNotifyer=null;//notify object
    public TextView mTv;

	public CNMKLocation getCurLocationInfo() {
		return curLocation;
	}
	
	public GpsStatus getGpsStatus()
	{
		return gpsStatus;
	}
	
	public long getNoitifyInternal()
	{
		return notifyInterval;
	}
	
	public CNMKLocation getPreLocationInfo()
	{
		return preLocation;
	}
	
	/**
	 * A null context fails; a second call while not IDLE returns true without replacing the client
	 * or context.
	 */
	public boolean init(Context ctx)
	{ 
		if (ctx==null)
			return false;
		if (state!=STATE_IDLE)
			return true;
		providerMask=MK_PROVIDER_ALL;
		mLocationClient = new LocationClient(ctx);
        context=ctx;
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);	            
        state=STATE_INITED;            
		return true;
	}
	
	public boolean isGpsEnable()
	{	
		// Reads the requested provider bits, not whether the device has GPS switched on: after
		// start(2), isGpsEnable returns false.
		if((providerMask & MK_GPS_PROVIDER )!=0)   //MK_GPS_PROVIDER=0x0001
			return true;
		else 
			return false;
	}
	
	public boolean isNetworkEnable()
	{
		if((providerMask & MK_NETWORK_PROVIDER )!=0)
			return true;
		else 
			return false;
	}
	
	
	/**
	 * The pattern allows zero or more digits, so an empty string matches while a sign or decimal
	 * point does not.
	 */
	protected boolean isNumeric(String str){
 	       Pattern pattern = Pattern.compile("[0-9]*");
 	       return pattern.matcher(str).matches();
		    }
	
	public void onGPSStatusChanged(GpsStatus status)
	{
		// Status is forwarded only while started and only when the GPS bit was requested, so
		// start(MK_NETWORK_PROVIDER) silences it.
		if (((providerMask & MK_GPS_PROVIDER )!=0)&&(state==STATE_STARTED))
		{
			for (int i=0; i<listeners.size(); i++)
			{			
				ICNMKLocationListener listener =(ICNMKLocationListener)listeners.get(i);				
				listener.onGPSStatusChanged(status);	
			}
		}
	}
	
	public void onLocationChanged(CNMKLocation location)
	{
		ICNMKLocationListener listener=null;
		if(location != null){			
			long currentTime=System.currentTimeMillis();
			// Time path: with the default interval of 5, a fix arriving 5000 ms or more after the
			// last delivery is passed on regardless of distance.
			if (currentTime-lastNotifyTime>=notifyInterval*1000) {
				lastNotifyTime=currentTime;
				for (int i=0; i<listeners.size(); i++){					
					listener =(ICNMKLocationListener)listeners.get(i);
					listener.onLocationChanged(location);	
				}
				preLocation = location;
			}else if(preLocation==null || location.distanceTo(preLocation) >= 6){	
				lastNotifyTime=currentTime;
				for (int i=0; i<listeners.size(); i++){					
					listener =(ICNMKLocationListener)listeners.get(i);
					listener.onLocationChanged(location);	
				}
				preLocation = location;
			}
		}
	}
	
	public void removeUpdates(ICNMKLocationListener listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * Adds without checking for duplicates; subscribers are called in the order they were added.
	 */
	public void requestLocationUpdates(ICNMKLocationListener listener)
	{
		listeners.add(listener);		
	}
	
	public boolean setNoitifyInternal(int nInterval,int unit)
	{
		// Only nInterval is stored, in seconds. (10, 1) stores 10, while (0, 1) and (5, -1) are
		// rejected.
		if((nInterval < unit) || (unit < 0)){
			return false;
		}else{
			notifyInterval=nInterval;
			return true;
		}
	}
	
	public boolean start(int provider)
	{
		// Already started returns true without changing the provider; IDLE means init was never
		// called.
		if (state==STATE_STARTED)
			return true;				
		else if (state==STATE_IDLE)		
			return false;
		stop();
		
		// Rejects providers with neither low bit set, such as 0 or 4; a value like 5 passes and is
		// stored whole in providerMask.
		if ((provider & MK_PROVIDER_ALL)==0)
			return false;
		
		locationMgr = CNMKAPImgr.getMgr().getLocationMgr();
		
		// The client listener is registered before the client starts so the first fix reaches
		// onLocationChanged.
		mLocationClient.registerLocationListener(myListener);     //注册监听函数
		
		try {
			locationManager.addGpsStatusListener(gpsStatusListener);
		} catch (UnsupportedOperationException e) {
			// Platforms from API 31 refuse GpsStatus listeners; fixes still come without them.
		}

		// Chooses one platform provider: GPS every second if enabled and requested, otherwise
		// network every 5 seconds if enabled and requested, otherwise GPS anyway.
		// ProviderStateListener ignores the fixes these requests produce, so delivered locations
		// come from the client path.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&(provider & MK_GPS_PROVIDER)!=0){
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0f, locationListener);
		}else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)&&(provider&MK_NETWORK_PROVIDER)!=0){
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 0.0f, locationListener);  
		}else
		{
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0, locationListener);
		}

		// Mask and state are set before the client starts so callbacks that arrive from then on
		// see STARTED.
		providerMask = provider;
		state=STATE_STARTED;
	    setLocationOption(provider);		 
		mLocationClient.start();
		return true;
	}
	
	
	/**
	 * set location option
	 * 
	 */
	 private void setLocationOption(int provider){
	        LocationClientOption option = new LocationClientOption();
	        option.setOpenGps(false); 						//do not open gps
	        option.setCoorType("gcj02");			        //set coordinate type
	        option.setServiceName("com.baidu.location.service_v2.9");     //set service name
	        option.setPoiExtraInfo(false);                
	        option.setAddrType("all");
	        option.setScanSpan(3000);
	        // Only a provider of exactly MK_NETWORK_PROVIDER (2) gets network priority; 1 and 3
	        // get GPS priority.
	        if (provider == MK_NETWORK_PROVIDER){
	        	option.setPriority(LocationClientOption.NetWorkFirst);
	        } else {
	        	option.setPriority(LocationClientOption.GpsFirst);
	        }
	        option.setPoiNumber(10);           //set mini number of poi
	        option.disableCache(true);        //disable cache
	        mLocationClient.setLocOption(option);
		}

	    
	    
	    /**
		 * check network  status
		 * 
		 */
	    private boolean isNetworkAvailable(){
	    	   ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	   NetworkInfo info = connectivity.getActiveNetworkInfo();
	    	   // A missing active network counts as unavailable.
	    	   if (info != null) {
	    	        return info.isAvailable();
	    	   }
	    	   return false;
	    }
	    
	    /**
		 * check wifi status
		 * 
		 */
	    private boolean isWifiEnabled(){
	        WifiManager wifiman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        return wifiman.isWifiEnabled();
	    }
	    
	    /**
		 * check gps status
		 * 
		 */
	    private boolean isGpsProviderEnabled(){
	        LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	        return locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    }
	    
	    
	    public void statusLoc(){
	    	 int status = 1;
	 		if(!isNetworkAvailable()){//没网 
	 			status = 3;
	 		}	 	
	 		if(!isWifiEnabled()){//wifi 没开启 
	 			status += 3;
	 		}	 	
	 		
	 		if(!isGpsProviderEnabled()){//没打开GPS 
	 			status += 4;	 			
	 		}	 	
	 		
	    }
	    
	public boolean stop()
	{
		// Only a started manager is stopped; otherwise this returns false and nothing is released.
		if (state==STATE_INITED||state==STATE_IDLE)
			return false;
		try {
			locationManager.removeGpsStatusListener(gpsStatusListener);
		} catch (UnsupportedOperationException e) {
			// Refused as in start(), so nothing was registered.
		}
		locationManager.removeUpdates(locationListener);
		mLocationClient.stop();
		// Clearing preLocation makes the first fix after a restart pass the distance test;
		// lastNotifyTime is kept.
		preLocation = null;
		state=STATE_INITED;
		return true;
	}
	
	public boolean unInit() 
	{
		if (state==STATE_IDLE)
			return true;
		// Stops first so listeners are unregistered before the context and LocationManager are
		// dropped; after this, init must run again before start.
		stop();
		context = null;
		locationManager = null;
		gpsStatus = null;
		curLocation =null;
		preLocation = null;
		notifyInterval = 5;
		lastNotifyTime = 0;
		providerMask=MK_PROVIDER_ALL;
		
		// Subscribers are removed, so they must register again after a new init.
		listeners.clear();
		
		
		state=STATE_IDLE;
		return true;
	}

}
