/*
 * Plain holder for one administrative area: its code, name, phone prefix, province, city, a single
 * coordinate and an optional list of points outlining the area. Each getter returns the stored
 * reference as is, and every field starts null until set.
 */
package vallavia.cenmapsdk.android.search;

import vallavia.cenmapsdk.android.GeoPoint;

import java.util.ArrayList;

public class CNMKAdminInfo {
	
	private String mAdcode;
	private String mAreaname;
	private String mPhoneprefix;
	private GeoPoint mGeoPoint;// 经纬度
	private String mProvince;
	private String mCity;
	private ArrayList<GeoPoint> mGeometry;// 面状行政区空间信息
	
	public String getAdcode() {
		return mAdcode;
	}
	public void setAdcode(String Adcode) {
		mAdcode = Adcode;
	}
	public String getAreaname() {
		return mAreaname;
	}
	public void setAreaname(String Areaname) {		
		mAreaname = Areaname;
	}
	public String getPhoneprefix() {
		return mPhoneprefix;
	}
	public void setPhoneprefix(String Phoneprefix) {
		mPhoneprefix = Phoneprefix;
	}
	public GeoPoint getGeoPoint() {
		return mGeoPoint;
	}
	public void setGeoPoint(GeoPoint GeoPoint) {
		mGeoPoint = GeoPoint;
	}
	public String getProvince() {
		return mProvince;
	}
	public void setProvince(String Province) {
		mProvince = Province;
	}
	public String getCity() {
		return mCity;
	}
	public void setCity(String City) {
		mCity = City;
	}
	/**
	 * Returns the list itself, so changes made through it alter this object's geometry.
	 */
	public ArrayList<GeoPoint> getGeometry() {
		return mGeometry;
	}
	public void setGeometry(ArrayList<GeoPoint> Geometry) {
		mGeometry = Geometry;
	}

}
