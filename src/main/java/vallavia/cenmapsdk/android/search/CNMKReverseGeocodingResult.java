/*
 * Holds one page of reverse-geocoding results: the matched entries plus paging figures (page
 * count, current page number and total matches). Setters fill it and getters read it back.
 */
package vallavia.cenmapsdk.android.search;

import java.util.ArrayList;

public class CNMKReverseGeocodingResult {
	/**
	 * Has no default, so getReverseGeoCodeinfos returns null until the setter runs; the same list
	 * reference is stored and returned.
	 */
	private ArrayList<CNMKReverseGeocodingInfo> mReverseGeoCodeinfos;
	private int mPageCount;
	private int mPageNumber;
	private int mTotalCount;
	public ArrayList<CNMKReverseGeocodingInfo> getReverseGeoCodeinfos() {
		return mReverseGeoCodeinfos;
	}
	public void setReverseGeoCodeinfos(
			ArrayList<CNMKReverseGeocodingInfo> mReverseGeoCodeinfos) {
		this.mReverseGeoCodeinfos = mReverseGeoCodeinfos;
	}
	public int getPageCount() {
		return mPageCount;
	}
	public void setmPageCount(int mPageCount) {
		this.mPageCount = mPageCount;
	}
	public int getPageNumber() {
		return mPageNumber;
	}
	public void setmPageNumber(int mPageNumber) {
		this.mPageNumber = mPageNumber;
	}
	public int getTotalCount() {
		return mTotalCount;
	}
	public void setmTotalCount(int mTotalCount) {
		this.mTotalCount = mTotalCount;
	}

}
