/*
 * Front end for the map SDK's searches: each request method forwards its parameter object to the
 * search manager reached through CNMKAPImgr.getMgr().getSearchMgr() and returns that manager's int
 * unchanged. init installs a ListenerDispatcher as the manager's search listener, and that
 * dispatcher is the only code shown that hands callbacks to the listeners added with regListener.
 * So init must run for registered listeners to hear anything, and destory clears the manager's
 * listener again.
 */
package vallavia.cenmapsdk.android.search;

import vallavia.cenmapsdk.android.control.CNMKAPImgr;
import vallavia.cenmapsdk.android.control.CNMKSearchMgr;
import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteReqParam;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteReqParam;
import vallavia.cenmapsdk.android.search.driver.CNMKPlanNode;
import vallavia.cenmapsdk.android.search.driver.CNMKStepWalkReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKEncryptionReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKGeocodingReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKNewPoiKeyReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiAroundReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiCircleReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiIdReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiKeyReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiRectReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKReverseGeocodingReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKadminByCircleReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKadminByPointReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKadminByRectReqParam;

import java.util.ArrayList;

public class CNMKSearch {
	/**
	 * Raw list of ICNMKSearchListener, left package-visible so ListenerDispatcher reads it
	 * directly on every callback; regListener keeps entries distinct by identity, and they are
	 * called in registration order.
	 */
	ArrayList listeners = new ArrayList();
	/**
	 * Stays null until init; each init call builds a new dispatcher bound to this instance.
	 */
	private ListenerDispatcher listenerDispatcher = null;

	//0-按时间优先
	public static final int EBUS_TIME_FIRST = 0;
	//1-按换乘优先
	public static final int EBUS_TRANSFER_FIRST =1;
	//2-地铁优先
	public static final int EBUS_SUBWAY = 2;
	//3-按步行优先
	public static final int EBUS_WALK_FIRST = 3;

	//1 - 距离最短
	public static final int ECAR_DIS_FIRST = 1;
	//2 - 费用最少
	public static final int ECAR_FEE_FIRST = 2;
	//0 - 时间最短
    public static int ECAR_TIME_FIRST = 0;

	/**
	 * Static pass-through: the capacity lives in CNMKSearchMgr's static state, so
	 * setPoiPageCapacity changes it for every CNMKSearch instance, not just one.
	 */
	public static int getPoiPageCapacity() {
		return CNMKSearchMgr.getPoiPageCapacity();
	}

	public static void setPoiPageCapacity(int count){
		CNMKSearchMgr.setPoiPageCapacity(count);
	}

	public int adminByCircle(CNMKadminByCircleReqParam param) {
		
		return CNMKAPImgr.getMgr().getSearchMgr().adminByCircle(param);
	}
	public int adminByPoint(CNMKadminByPointReqParam param) {
		
		return CNMKAPImgr.getMgr().getSearchMgr().adminByPoint(param);
	}
	public int adminByRect(CNMKadminByRectReqParam param) {
		
		return CNMKAPImgr.getMgr().getSearchMgr().adminByRect(param);
	}
	public int categoryListSearch() {
		
		return CNMKAPImgr.getMgr().getSearchMgr().categoryListSearch();
	}
	public int categoryListSearch(int categoryType) {
		
		return CNMKAPImgr.getMgr().getSearchMgr().categoryListSearch(categoryType);
	}
	//walk
	public int stepWalkSearch(CNMKStepWalkReqParam param) {
		return CNMKAPImgr.getMgr().getSearchMgr().stepWalkSearch(param);
	}
	public int cityListSearch() {
		
		return CNMKAPImgr.getMgr().getSearchMgr().cityListSearch();
	}
	/**
	 * Sets the manager's listener to null rather than removing only this instance's dispatcher,
	 * and leaves listeners and listenerDispatcher untouched; a later init installs a fresh
	 * dispatcher and the same registered listeners start receiving callbacks again.
	 */
	public void destory() {
		CNMKAPImgr.getMgr().getSearchMgr().setSearchListener(null);
	}
	public int drivingSearch(CNMKDriveRouteReqParam param) {
		return CNMKAPImgr.getMgr().getSearchMgr().drivingSearch(param);
	}
	public int entryption(CNMKEncryptionReqParam param) {
		return CNMKAPImgr.getMgr().getSearchMgr().entryptionSearch(param);
	}
	public int geocoding(CNMKGeocodingReqParam param) {
		return CNMKAPImgr.getMgr().getSearchMgr().geocoding(param);
	}

	/**
	 * Passes an earlier result object with the wanted page index to the manager; pageIndex is not
	 * range-checked here.
	 */
	public int goToPoiPage(CNMKPoiResult result, int pageIndex){
		return CNMKAPImgr.getMgr().getSearchMgr().goToPoiPage(result, pageIndex);
	}

	/**
	 * The dispatcher created here reads this object's listeners list at callback time, so
	 * listeners added by regListener after init are still reached.
	 */
	public void init() {
		listenerDispatcher = new ListenerDispatcher(this);
		//register sub listener 
		CNMKAPImgr.getMgr().getSearchMgr().setSearchListener(listenerDispatcher);
	}
	public int newDrivingSearch(CNMKNewDriveRouteReqParam param) {
		return CNMKAPImgr.getMgr().getSearchMgr().newdrivingSearch(param);
	}
	public int newpoiSearch(CNMKNewPoiKeyReqParam param) {
		return CNMKAPImgr.getMgr().getSearchMgr().newpoiSearch(param);
	}
	public int poiAround(CNMKPoiAroundReqParam param) {
		return CNMKAPImgr.getMgr().getSearchMgr().poiAround(param);
	}
	public int poiSearch(CNMKPoiKeyReqParam param) {
		return CNMKAPImgr.getMgr().getSearchMgr().poiSearch(param);
	}
	public int poiSearchById(CNMKPoiIdReqParam param) {
		return CNMKAPImgr.getMgr().getSearchMgr().poiSearchById(param);
	}
	public int poiSearchInCircle(CNMKPoiCircleReqParam param) {
		return CNMKAPImgr.getMgr().getSearchMgr().poiSearchInCircle(param);
	}
	public int poiSearchInRect(CNMKPoiRectReqParam param) {
		return CNMKAPImgr.getMgr().getSearchMgr().poiSearchInRect(param);
	}
	/**
	 * Compares with == rather than equals, so registering the same object twice is a no-op while
	 * two equal but distinct objects are both kept; reg(a), reg(a), reg(b) leaves [a, b].
	 */
	public void regListener(ICNMKSearchListener searchListener) {
		for (int i = 0; i <listeners.size(); i++) {
			if(searchListener==listeners.get(i)) {
				return;
			}
		}
		listeners.add(searchListener);
	}
	public int reverseGeocoding(CNMKReverseGeocodingReqParam param) {
		return CNMKAPImgr.getMgr().getSearchMgr().reverseGeocoding(param);
	}
	public int subCityListSearch(String city,int subType) {
		return CNMKAPImgr.getMgr().getSearchMgr().subCityListSearch(city, subType);
	}

	public int transitCityListSearch() {

		return CNMKAPImgr.getMgr().getSearchMgr().transitCityListSearch();
	}
	
	public int transitSearch(CNMKPlanNode start, CNMKPlanNode end, String city, int options) {

		return CNMKAPImgr.getMgr().getSearchMgr().transitSearch(start, end, city, options);
	}

	/**
	 * Removes the first entry identical to searchListener and stops; an unknown listener leaves
	 * the list unchanged. With [a, b, c], unreg(b) gives [a, c].
	 */
	public void unregListener(ICNMKSearchListener searchListener) {
		for (int i = 0; i <listeners.size(); i++) {
			if(searchListener==listeners.get(i)) {
				listeners.remove(i);
				return;
			}
		}
		
	}
}
