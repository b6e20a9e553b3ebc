/*
 * Holds one page of point-of-interest entries with the page count, current page number and total
 * count. The counts start at 0 and the list at null until set.
 */
package vallavia.cenmapsdk.android.search;

import java.util.ArrayList;

public class CNMKPOIAroundResult {

	private ArrayList<CNMKPOIAroundInfo> mPoiAroundInfos;

	private int mPageCount;// 总页数
	private int mPageNumber;// 当前页码，第N页
	private int mTotalCount;// 总数

	public ArrayList<CNMKPOIAroundInfo> getPoiByAroundInfo() {
		return mPoiAroundInfos;
	}

	public void setPoiByAroundInfo(ArrayList<CNMKPOIAroundInfo> a_oPoiAroundInfos) {
		mPoiAroundInfos = a_oPoiAroundInfos;
	}

	public int getPageCount() {
		return mPageCount;
	}

	/**
	 * The paging setters carry an m prefix while the getters do not; setPoiByAroundInfo pairs with
	 * getPoiByAroundInfo.
	 */
	public void setmPageCount(int pageCount) {
		this.mPageCount = pageCount;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	public void setmPageNumber(int pageNumber) {
		this.mPageNumber = pageNumber;
	}

	public int getTotalCount() {
		return mTotalCount;
	}

	public void setmTotalCount(int totalCount) {
		this.mTotalCount = totalCount;
	}

}
