/*
 * Plain holder for one search hit; the setters store values as given, including the GeoPoint
 * reference, with no checks.
 */
package vallavia.cenmapsdk.android.search;

import vallavia.cenmapsdk.android.GeoPoint;

/**
 * One place of a new POI search: name, address and position. Fields stay null until set.
 */
public class CNMKNewPoiInfo {

	private String mName;// 名称
	private String mAddress;// 地址
	private GeoPoint mGp;// 坐标

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public GeoPoint getGp() {
		return mGp;
	}

	public void setGp(GeoPoint gp) {
		mGp = gp;
	}
}
