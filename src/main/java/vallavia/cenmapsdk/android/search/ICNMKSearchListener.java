/*
 * Callback contract for search results: one method per result kind, each given the result object,
 * an int type, a success flag and an error string. ListenerDispatcher implements it to relay each
 * call to every listener registered with CNMKSearch, so implementers added by regListener receive
 * calls only once CNMKSearch.init has installed that dispatcher.
 */
package vallavia.cenmapsdk.android.search;

import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteResult;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteResult;

public interface ICNMKSearchListener {
	
	public void onGetAdminResult(CNMKAdminResult result, int type, boolean isSuccess, String error);
	
	public void onGetCategorySearchResult(CNMKCategoryResult result,  int type, boolean isSuccess, String error);
	
	/**
	 * onGetCityResult and onGetTransitCityResult both take a CNMKCityResult, so only the method
	 * called tells the two kinds of city result apart.
	 */
	public void onGetCityResult(CNMKCityResult result, int type, boolean isSuccess, String error);


	public void onGetDriverRouteResult(CNMKDriveRouteResult result, int type, boolean isSuccess, String error);
	
	public void onGetEncryptionResult(CNMKEncryptionResult result,  int type, boolean isSuccess, String error);
	
	public void onGetGeoCodingResult(CNMKGeocodingResult result,  int type, boolean isSuccess, String error);
	
	public void onGetNewDriverRouteResult(CNMKNewDriveRouteResult result, int type, boolean isSuccess, String error);
	
	public void onGetNewPoiResult(CNMKNewPoiResult result,  int type, boolean isSuccess, String error);
	
	public void onGetPOIAroundResult(CNMKPOIAroundResult result,  int type, boolean isSuccess, String error);
	
	public void onGetPoiResult(CNMKPoiResult result,  int type, boolean isSuccess, String error);
	
	public void onGetReverseGeoCodingResult(CNMKReverseGeocodingResult result,  int type, boolean isSuccess, String error);

	/**
	 * 返回步行结果
     */
	public void onGetStepWalkResult(CNMKStepWalkResult result,  int type, boolean isSuccess, String error);
	
	public void onGetTransitCityResult(CNMKCityResult result, int type, boolean isSuccess, String error);
	
}
