/*
 * Holds one region's codes, names and coordinates as plain strings, and no setter checks or parses
 * anything. Regions nest through the child list, which is kept as the very list passed in, so
 * later changes to that list show through. The list stays null until it is set, so callers check
 * it before walking it.
 */
package vallavia.cenmapsdk.android.search;

import java.util.ArrayList;

/**
 * One administrative region of a city list; lat and lon are kept as the text of the reply.
 * mCityList holds the regions whose parent code is this region's code.
 */
public class CNMKCityInfo {
	private String mCode;// 行政区编码

	private String mName;// 名称

	private String mEnname;// 英文名称

	/**
	 * Text as received; parse it before using it as a number.
	 */
	private String mLat;// 纬度

	private String mLon;// 经度

	private String mParentcode;// 上级行政区编码

	private ArrayList<CNMKCityInfo> mCityList;// 下级行政区

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = code;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getEnname() {
		return mEnname;
	}

	public void setEnname(String enname) {
		mEnname = enname;
	}

	public String getLat() {
		return mLat;
	}

	public void setLat(String lat) {
		mLat = lat;
	}

	public String getLon() {
		return mLon;
	}

	public void setLon(String lon) {
		mLon = lon;
	}

	public String getParentcode() {
		return mParentcode;
	}

	public void setParentcode(String parentcode) {
		mParentcode = parentcode;
	}

	public ArrayList<CNMKCityInfo> getCityList() {
		return mCityList;
	}

	public void setCityList(ArrayList<CNMKCityInfo> cityList) {
		mCityList = cityList;
	}
}
