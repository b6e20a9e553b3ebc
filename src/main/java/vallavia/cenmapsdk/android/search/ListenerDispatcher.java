/*
 * Relays each search callback to CNMKSearch's registered listeners. CNMKSearch.init creates one
 * bound to that instance and sets it as the search manager's listener. Every method then walks
 * search.listeners by index, casts each entry and makes the same call with the same arguments. The
 * list is read at call time, so each callback sees the latest regListener and unregListener
 * changes.
 */
package vallavia.cenmapsdk.android.search;

import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteResult;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteResult;

class ListenerDispatcher implements ICNMKSearchListener {

	/**
	 * Held only for its listeners list; the dispatcher keeps no listener state of its own.
	 */
	final CNMKSearch search;

	ListenerDispatcher(CNMKSearch search) {
		this.search = search;
	}

	/**
	 * Every method below follows this pattern, so the notes on this loop apply to all of them.
	 */
	@Override
	public void onGetAdminResult(CNMKAdminResult result, int type, boolean isSuccess,String error) {
		// size() is re-read on each pass: a listener registered during a callback is called in the
		// same loop, and one that unregisters itself shifts the list; with [a, b, c], if a
		// unregisters, b moves to index 0 and the loop continues at index 1 with c, skipping b.
		for (int i = 0; i < search.listeners.size(); i++) {
			ICNMKSearchListener listener = (ICNMKSearchListener) (search.listeners
					.get(i));
			// Calls run one after another on the calling thread; an exception thrown by one
			// listener ends the loop, so later listeners miss that result.
			listener.onGetAdminResult(result, type, isSuccess,error);
		}
	}

	@Override
	public void onGetCategorySearchResult(CNMKCategoryResult result, int type, boolean isSuccess,String error) {
		for (int i = 0; i < search.listeners.size(); i++) {
			ICNMKSearchListener listener = (ICNMKSearchListener) (search.listeners
					.get(i));
			// Every listener gets the same result reference, so a change one listener makes to it
			// is seen by those called after it.
			listener.onGetCategorySearchResult(result, type, isSuccess,error);
		}
	}

	@Override
	public void onGetCityResult(CNMKCityResult result,int type, boolean isSuccess, String error) {
		for (int i = 0; i < search.listeners.size(); i++) {
			ICNMKSearchListener listener = (ICNMKSearchListener) (search.listeners
					.get(i));
			// With no listeners registered the loop body never runs and the result goes nowhere.
			listener.onGetCityResult(result, type, isSuccess,error);
		}
	}

	@Override
	public void onGetDriverRouteResult(
			CNMKDriveRouteResult result,  int type, boolean isSuccess,String error) {
		// The cast holds for entries added through regListener, whose parameter type is
		// ICNMKSearchListener; listeners is a raw list, so the compiler does not check it.
		for (int i = 0; i < search.listeners.size(); i++) {
			ICNMKSearchListener listener = (ICNMKSearchListener) (search.listeners
					.get(i));
			listener.onGetDriverRouteResult(result,  type, isSuccess,error);
		}
	}

	@Override
	public void onGetEncryptionResult(CNMKEncryptionResult result,
			 int type, boolean isSuccess,String error) {
		for (int i = 0; i < search.listeners.size(); i++) {
			ICNMKSearchListener listener = (ICNMKSearchListener) (search.listeners
					.get(i));
			listener.onGetEncryptionResult(result,type, isSuccess,error);
		}
	}

	@Override
	public void onGetGeoCodingResult(CNMKGeocodingResult result, int type,
			boolean isSuccess,String error) {
		for (int i = 0; i < search.listeners.size(); i++) {
			ICNMKSearchListener listener = (ICNMKSearchListener) (search.listeners
					.get(i));
			listener.onGetGeoCodingResult(result,  type, isSuccess,error);
		}
	}

	@Override
	public void onGetNewDriverRouteResult(CNMKNewDriveRouteResult result,
			 int type, boolean isSuccess, String error) {
		for (int i = 0; i < search.listeners.size(); i++) {
			ICNMKSearchListener listener = (ICNMKSearchListener) (search.listeners
					.get(i));
			// Relayed separately from onGetDriverRouteResult; a listener gets only the callback
			// the manager actually invokes.
			listener.onGetNewDriverRouteResult(result, type, isSuccess,error);
		}
	}

	@Override
	public void onGetNewPoiResult(CNMKNewPoiResult result,  int type,
			boolean isSuccess,String error) {
		for (int i = 0; i < search.listeners.size(); i++) {
			ICNMKSearchListener listener = (ICNMKSearchListener) (search.listeners
					.get(i));
			listener.onGetNewPoiResult(result, type, isSuccess,error);
		}
	}

	@Override
	public void onGetPOIAroundResult(CNMKPOIAroundResult result,  int type,
			boolean isSuccess,String error) {
		for (int i = 0; i < search.listeners.size(); i++) {
			ICNMKSearchListener listener = (ICNMKSearchListener) (search.listeners
					.get(i));
			listener.onGetPOIAroundResult(result, type, isSuccess,error);
		}
	}

	@Override
	public void onGetPoiResult(CNMKPoiResult result,  int type,
			boolean isSuccess, String error) {
		for (int i = 0; i < search.listeners.size(); i++) {
			ICNMKSearchListener listener = (ICNMKSearchListener) (search.listeners
					.get(i));
			listener.onGetPoiResult(result, type, isSuccess,error);
		}
	}

	@Override
	public void onGetReverseGeoCodingResult(CNMKReverseGeocodingResult result, int type, boolean isSuccess,String error) {
		for (int i = 0; i < search.listeners.size(); i++) {
			ICNMKSearchListener listener = (ICNMKSearchListener) (search.listeners
					.get(i));
			listener.onGetReverseGeoCodingResult(result,type, isSuccess,error);
		}
	}

	@Override
	public void onGetStepWalkResult(CNMKStepWalkResult result, int type, boolean isSuccess, String error) {
		for (int i = 0; i < search.listeners.size(); i++) {
			ICNMKSearchListener listener = (ICNMKSearchListener) (search.listeners
					.get(i));
			listener.onGetStepWalkResult(result,type, isSuccess,error);
		}
	}

	@Override
	public void onGetTransitCityResult(CNMKCityResult result, int type, boolean isSuccess, String error) {
		for (int i = 0; i < search.listeners.size(); i++) {
			ICNMKSearchListener listener = (ICNMKSearchListener) (search.listeners
					.get(i));
			// Transit-city results keep their own callback even though they share CNMKCityResult
			// with onGetCityResult.
			listener.onGetTransitCityResult(result, type, isSuccess, error);
		}
	}
}
