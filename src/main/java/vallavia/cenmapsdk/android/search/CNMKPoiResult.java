package vallavia.cenmapsdk.android.search;

import vallavia.cenmapsdk.android.search.poi.CNMKPoiCircleReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiIdReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiKeyReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiRectReqParam;

import java.util.ArrayList;

/**
 * Defaults before any setter runs: 10 pages, page index 1, 20 per page, and no POI list.
 */
public class CNMKPoiResult {
	private int mTotalNumPois = 0; // number of POIs over all pages
	private int mCurrentNumPois = 0; // number of POIs on current page
	private int mPageCount = 10; // number of pages returned by server
	/**
	 * Page numbering starts at 1, not 0.
	 */
	private int mPageIdx = 1; // page number of this result, default 1
	private ArrayList<CNMKPoiInfo> mPois;

	private CNMKPoiIdReqParam mIdParam;// 搜索ID
	private CNMKPoiKeyReqParam mKeyParam;// Key搜索
	private CNMKPoiRectReqParam mRectParam;// 矩形搜索
	private CNMKPoiCircleReqParam mCircleParam;// 圆形搜索

	private int mSearchID;
	/**
	 * This is only a stored value. Nothing here limits the POI list to this size.
	 */
	private int mSizePrePage=20;// 每页结果数
	private String mSearchType;// 搜索类型
	private int mLanguage;// 搜索语言
	
	public String getSearchType() {
		return mSearchType;
	}

	public void setmSearchType(String a_sSearchType) {
		mSearchType = a_sSearchType;
	}

	public void setSearchID(int searchID) {
		mSearchID = searchID;
	}

	public int getSearchID() {
		return mSearchID;
	}

	public void setPageSize(int size) {
		mSizePrePage = size;
	}

	public int getPageSize() {
		return mSizePrePage;
	}

	public int getLanguage() {
		return mLanguage;
	}

	public void setLanguage(int a_iLanguage) {
		mLanguage = a_iLanguage;
	}

	public ArrayList<CNMKPoiInfo> getPois() {
		return mPois;
	}

	public void setPois(ArrayList<CNMKPoiInfo> pois) {
		mPois = pois;
	}

	/**
	 * Returns null only when no list is set. A bad index on an existing list still throws.
	 */
	public CNMKPoiInfo getPoi(int index) {
		if (mPois != null)
			return mPois.get(index);
		return null;
	}

	/**
	 * Counts the list actually held, which can differ from getCurrentNumPois since the two are set
	 * independently.
	 */
	public int getPoiCount() {
		if (mPois != null)
			return mPois.size();
		return 0;
	}

	/**
	 * Kept apart from the POI list, so a caller must set it to match.
	 */
	public void setCurrentNumPois(int num) {
		mCurrentNumPois = num;
	}

	/**
	 * getCurrentNumPois
	 * 
	 * @return number of POIs on current page
	 */
	public int getCurrentNumPois() {
		return mCurrentNumPois;
	}

	/**
	 * The total over all pages, set separately from the list and page count.
	 */
	public void setNumPois(int num) {
		mTotalNumPois = num;
	}

	/**
	 * getTotalNumPois
	 * 
	 * @return number of POIs over all pages
	 */
	public int getNumPois() {
		return mTotalNumPois;
	}

	public void setNumPages(int paramInt) {
		this.mPageCount = paramInt;
	}

	/**
	 * getNumPages
	 * 
	 * @return number of pages returned by server
	 */
	public int getNumPages() {
		return mPageCount;
	}

	public void setPageIndex(int index) {
		mPageIdx = index;
	}

	/**
	 * getPageIndex
	 * 
	 * @return page number of this result
	 */
	public int getPageIndex() {
		return mPageIdx;
	}

	/**
	 * Each request parameter kind has its own field. Nothing here keeps them mutually exclusive.
	 */
	public CNMKPoiIdReqParam getIdParam() {
		return mIdParam;
	}

	public void setIdParam(CNMKPoiIdReqParam a_oIdParam) {
		mIdParam = a_oIdParam;
	}

	public CNMKPoiKeyReqParam getKeyParam() {
		return mKeyParam;
	}

	public void setKeyParam(CNMKPoiKeyReqParam a_oKeyParam) {
		mKeyParam = a_oKeyParam;
	}

	public CNMKPoiRectReqParam getRectParam() {
		return mRectParam;
	}

	public void setRectParam(CNMKPoiRectReqParam a_oRectParam) {
		mRectParam = a_oRectParam;
	}

	public CNMKPoiCircleReqParam getCircleParam() {
		return mCircleParam;
	}

	public void setCircleParam(CNMKPoiCircleReqParam a_oCircleParam) {
		mCircleParam = a_oCircleParam;
	}

}
