/*
 * All values are copied once from the platform Location in the constructor and never change; the
 * time is formatted in the default time zone.
 */
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Local stand-in for the outside location SDK (not packaged into the SDK's jar): one fix, made by
 * LocationClient from a platform Location. Callers read Double.MIN_VALUE in latitude or longitude
 * as no fix; locType is 1 for a GPS fix and 2 for any other provider.
 */
public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String time;
	private final double altitude;
	private final float radius;
	private final int locType;

	BDLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime()));
		altitude = location.getAltitude();
		radius = location.getAccuracy();
		locType = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 1 : 2;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * The fix time as "yyyy-MM-dd HH:mm:ss", local time.
	 */
	public String getTime() {
		return time;
	}

	public double getAltitude() {
		return altitude;
	}

	public float getRadius() {
		return radius;
	}

	public int getLocType() {
		return locType;
	}
}
