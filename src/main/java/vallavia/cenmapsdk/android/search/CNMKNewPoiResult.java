/*
 * Plain holder for one page of results; the list is stored as passed and stays null until set.
 */
package vallavia.cenmapsdk.android.search;

import java.util.ArrayList;

/**
 * One page of a new POI search: the places found, the page asked for and the total over all
 * pages.
 */
public class CNMKNewPoiResult {

	private ArrayList<CNMKNewPoiInfo> mPois;
	private int page_num;// 页码
	private int page_size;// 每页结果数
	/**
	 * Covers all pages, so the page count is total over page_size rounded up: 45 results at 10 per
	 * page give 5 pages.
	 */
	private int total;// 结果总数

	public ArrayList<CNMKNewPoiInfo> getmPois() {
		return mPois;
	}

	public void setmPois(ArrayList<CNMKNewPoiInfo> pois) {
		this.mPois = pois;
	}

	public int getPage_num() {
		return page_num;
	}

	public void setPage_num(int page_num) {
		this.page_num = page_num;
	}

	public int getPage_size() {
		return page_size;
	}

	public void setPage_size(int page_size) {
		this.page_size = page_size;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
