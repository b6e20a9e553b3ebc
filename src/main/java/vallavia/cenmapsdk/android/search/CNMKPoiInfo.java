/*
 * Plain holder for one point-of-interest record: ids, name, result type, area code, address,
 * category, distance, phone, description, coordinate, an int named apttype and two untyped lists.
 * Every accessor stores or returns the reference as given, with no checks or copies, so lists
 * passed in stay shared with the caller.
 */
package vallavia.cenmapsdk.android.search;

import vallavia.cenmapsdk.android.GeoPoint;

import java.util.ArrayList;

public class CNMKPoiInfo {

	private String mId;
	private String mPid;
	private String mName;
	private String mResultType;
	private String mAdcode;
	private String mAddress;
	private String mCategory;
	/**
	 * Distance and apttype default to 0 until set; the strings and lists default to null.
	 */
	private int mDistance;
	private String mTel;
	private String mDesc;// 描述信息
	private GeoPoint mGeoPoint;
	private int mApttype;
	/**
	 * These lists are raw ArrayList, so element types are not checked on insertion. Readers must
	 * cast each element, and a wrong cast fails only at runtime with ClassCastException.
	 */
	private  ArrayList mAptpoi;
	private  ArrayList mReferencePoint;
	
	public String getId() {
		return mId;
	}
	public void setId(String id) {
		this.mId = id;
	}
	public String getPid() {
		return mPid;
	}
	public void setPid(String pid) {
		this.mPid = pid;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public String getResultType() {
		return mResultType;
	}
	public void setResultType(String resultType) {
		this.mResultType = resultType;
	}
	public String getAdcode() {
		return mAdcode;
	}
	public void setAdcode(String adcode) {
		this.mAdcode = adcode;
	}
	public String getAddress() {
		return mAddress;
	}
	public void setAddress(String address) {
		this.mAddress = address;
	}
	public String getCategory() {
		return mCategory;
	}
	public void setCategory(String category) {
		this.mCategory = category;
	}
	public int getDistance() {
		return mDistance;
	}
	public void setDistance(int distance) {
		this.mDistance = distance;
	}
	public String getTel() {
		return mTel;
	}
	public void setTel(String tel) {
		this.mTel = tel;
	}
	public String getDesc() {
		return mDesc;
	}
	public void setDesc(String desc) {
		this.mDesc = desc;
	}
	public GeoPoint getGeoPoint() {
		return mGeoPoint;
	}
	public void setGeoPoint(GeoPoint geopoint) {
		this.mGeoPoint = geopoint;
	}
	
	public int getApttype() {
		return mApttype;
	}
	public void setApttype(int apttype) {
		this.mApttype = apttype;
	}
	/**
	 * Returns the stored list itself, or null if it was never set.
	 */
	public  ArrayList getAptpoi() {
		return mAptpoi;
	}
	public void setAptpoi( ArrayList aptpoi) {
		this.mAptpoi = aptpoi;
	}
	public  ArrayList getReferencePoint() {
		return mReferencePoint;
	}
	public void setReferencePoint( ArrayList referencePoint) {
		this.mReferencePoint = referencePoint;
	}
}
