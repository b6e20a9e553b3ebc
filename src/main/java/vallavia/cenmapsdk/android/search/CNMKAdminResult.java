/*
 * Holds one page of administrative-area entries with paging counts. The counts default to 0 and
 * the list to null until set.
 */
package vallavia.cenmapsdk.android.search;

import java.util.ArrayList;

public class CNMKAdminResult {

	private ArrayList<CNMKAdminInfo> mAdminInfos;

	private int mPageCount;// 总页数
	private int mPageNumber;// 当前页码，第N页
	private int mTotalCount;// 总数
	
	public ArrayList<CNMKAdminInfo> getAdminInfos() {
		return mAdminInfos;
	}
	public void setAdminInfos(ArrayList<CNMKAdminInfo> mAdminInfos) {
		this.mAdminInfos = mAdminInfos;
	}
	public int getPageCount() {
		return mPageCount;
	}
	/**
	 * The paging setters carry an m prefix while the getters do not, so getPageCount pairs with
	 * setmPageCount.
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
