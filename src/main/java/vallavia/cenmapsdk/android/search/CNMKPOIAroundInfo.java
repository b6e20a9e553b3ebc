/*
 * Holder for one point-of-interest entry: id, name, type, coordinate, distance, direction,
 * address, phone and an optional list of points. The fields are public and also wrapped by getters
 * and setters, so direct writes and setter calls change the same values.
 */
package vallavia.cenmapsdk.android.search;

import vallavia.cenmapsdk.android.GeoPoint;

import java.util.ArrayList;

public class CNMKPOIAroundInfo {

	public String mId;
	public String mName;
	public String mType;
	public GeoPoint mGeoPoint;
	/**
	 * Distance and direction are ints that start at 0 until set.
	 */
	public int mDistance;
	public int mDirection;
	public String mAddr;
	public String mTel;
	/**
	 * Starts null, so callers must check before iterating.
	 */
	public ArrayList<GeoPoint> mGeoPointList;
	
	public ArrayList<GeoPoint> getGeoPointList() {
		return mGeoPointList;
	}
	
	public void setGeoPointList(ArrayList<GeoPoint> a_oGeoPointList) {
		mGeoPointList = a_oGeoPointList;
	}

	public String getId() {
		return mId;
	}

	public void setId(String Id) {
		mId = Id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String Name) {
		mName = Name;
	}

	public String getType() {
		return mType;
	}

	public void setType(String Type) {
		mType = Type;
	}

	public GeoPoint getGeoPoint() {
		return mGeoPoint;
	}

	public void setGeoPoint(GeoPoint GeoPoint) {
		mGeoPoint = GeoPoint;
	}

	public int getDistance() {
		return mDistance;
	}

	public void setDistance(int Distance) {
		mDistance = Distance;
	}

	public int getDirection() {
		return mDirection;
	}

	public void setDirection(int Direction) {
		mDirection = Direction;
	}

	public String getAddr() {
		return mAddr;
	}

	public void setAddr(String addr) {
		mAddr = addr;
	}
	public String getTel() {
		return mTel;
	}

	public void setTel(String tel) {
		mTel = tel;
	}

	

}
