/*
 * Each start() adds platform update requests for the one shared relay, and stop() removes all of
 * them at once. Listeners stay registered across stop and start, and every fix reaches them in
 * registration order.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Local stand-in for the outside location SDK (not packaged into the SDK's jar). It hands on to the
 * platform LocationManager: the GPS provider when the option opens GPS, and the network provider
 * unless GPS is open with GpsFirst. Each platform fix becomes a BDLocation, passed to the
 * registered listeners on the main looper. Coordinates are passed on as the platform gives them.
 */
public class LocationClient {
	private final LocationManager locationManager;
	private final List listeners = new ArrayList();
	private LocationClientOption option = new LocationClientOption();

	private final LocationListener relay = new LocationListener() {
		public void onLocationChanged(Location location) {
			BDLocation fix = new BDLocation(location);
			for (int i = 0; i < listeners.size(); i++) {
				((BDLocationListener)listeners.get(i)).onReceiveLocation(fix);
			}
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * A listener registered again (callers register on every start) is kept once.
	 */
	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Takes effect at the next start().
	 */
	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (option.openGps) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0, relay, Looper.getMainLooper());
		}
		if (!option.openGps || option.priority != LocationClientOption.GpsFirst) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, option.scanSpan, 0, relay, Looper.getMainLooper());
		}
	}

	public void stop() {
		locationManager.removeUpdates(relay);
	}
}
