/*
 * Holder for one reverse-geocoding match: id, area code, road name, restname, type and a distance,
 * each stored and returned as given.
 */
package vallavia.cenmapsdk.android.search;

public class CNMKReverseGeocodingInfo {

	/**
	 * Strings start empty and distance at 0, so getters return non-null values until a setter
	 * stores null.
	 */
	public String mId="";
	public String mAdcode="";
	public String mRoadname="";
	public String mRestname="";
	public String mType="";
	public double mDistance=0;
	
	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getAdcode() {
		return mAdcode;
	}

	public void setAdcode(String adcode) {
		this.mAdcode = adcode;
	}

	public String getRoadname() {
		return mRoadname;
	}

	public void setRoadname(String roadname) {
		this.mRoadname = roadname;
	}

	public String getRestname() {
		return mRestname;
	}

	public void setRestname(String restname) {
		this.mRestname = restname;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public double getDistance() {
		return mDistance;
	}

	public void setDistance(double distance) {
		this.mDistance = distance;
	}
}
