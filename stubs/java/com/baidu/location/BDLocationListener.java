/*
 * One callback for ordinary fixes and one for POI fixes.
 */
package com.baidu.location;

/**
 * Local stand-in for the outside location SDK (not packaged into the SDK's jar): receives the
 * fixes of a LocationClient. The stand-in client only calls onReceiveLocation.
 */
public interface BDLocationListener {
	public void onReceiveLocation(BDLocation location);

	public void onReceivePoi(BDLocation poiLocation);
}
