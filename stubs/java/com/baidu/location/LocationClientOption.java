/*
 * Defaults are GPS off, NetWorkFirst and scanSpan 0, so start() uses only the network provider
 * with no minimum update interval.
 */
package com.baidu.location;

/**
 * Local stand-in for the outside location SDK (not packaged into the SDK's jar): the settings of a
 * LocationClient. Only openGps, priority and scanSpan change what the stand-in client does; the
 * other settings are accepted and have no effect here.
 */
public class LocationClientOption {
	public static final int GpsFirst = 1;
	public static final int NetWorkFirst = 2;

	boolean openGps = false;
	int priority = NetWorkFirst;
	int scanSpan = 0;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Milliseconds between fixes asked of the platform.
	 */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setCoorType(String coorType) {
	}

	public void setServiceName(String serviceName) {
	}

	public void setPoiExtraInfo(boolean poiExtraInfo) {
	}

	public void setAddrType(String addrType) {
	}

	public void setPoiNumber(int poiNumber) {
	}

	public void disableCache(boolean disable) {
	}
}
