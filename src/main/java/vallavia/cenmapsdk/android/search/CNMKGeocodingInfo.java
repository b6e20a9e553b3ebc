/*
 * Plain holder for one geocoding match: name, address, coordinate, a scale value, area code and a
 * coordinate type string, each stored and returned as given.
 */
package vallavia.cenmapsdk.android.search;

import vallavia.cenmapsdk.android.GeoPoint;

public class CNMKGeocodingInfo {

	private String mName;
	private String mAddr;
	private GeoPoint mGeoPoint;
	private int mScale;
	private String mAdcode;
	private String mGeoType;//坐标类型
	
	public String getGeoType() {
		return mGeoType;
	}

	public void setGeoType(String geoType) {
		this.mGeoType = geoType;
	}

	public String getName() {
		return mName;
	}

	public void setName(String Name) {
		mName = Name;
	}

	public String getAddr() {
		return mAddr;
	}

	public void setAddr(String Addr) {
		mAddr = Addr;
	}

	public GeoPoint getGeoPoint() {
		return mGeoPoint;
	}

	public void setGeoPoint(GeoPoint GeoPoint) {
		mGeoPoint = GeoPoint;
	}

	public int getScale() {
		return mScale;
	}
	
	/**
	 * Only the scale setter carries an m prefix; its getter is getScale. Scale defaults to 0.
	 */
	public void setmScale(int Scale) {
		this.mScale = Scale;
	}

	public String getAdcode() {
		return mAdcode;
	}

	public void setAdcode(String Adcode) {
		mAdcode = Adcode;
	}
}
