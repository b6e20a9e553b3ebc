/*
 * Issues map and geocoding searches over the network as numbered asynchronous tasks, and routes
 * their results back to one listener. Each public search method checks the permission flag and
 * then network connectivity. It takes the next request id, has a task object build its request,
 * files the task under that id in one of three maps, and queues it with the shared task manager.
 * When a task reports back, dispatchResult looks the id up in the map that matches the message
 * type, hands the task's result and error state to the listener, and removes the entry. The static
 * helpers build the request URLs, each stamped with the current time.
 */
package vallavia.cenmapsdk.android.control;

import android.os.Message;
import android.util.Log;

import vallavia.cenmapsdk.android.search.CNMKPoiResult;
import vallavia.cenmapsdk.android.search.ICNMKSearchListener;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CNMKSearchMgr {
	/**
	 * Leading part of every URL built here. It is static and package-visible, so one value serves
	 * all instances.
	 */
	static String urlPrefix = "";
	/**
	 * Gate for every search method. Only grantPermission sets it, and no method here sets it back
	 * to false. While it is false, searches return -1 and log a line.
	 */
	private boolean permissionGranted = false;
	/**
	 * Receives each result in dispatchResult. If it is null, results are still removed from their
	 * maps and never delivered.
	 */
	private ICNMKSearchListener searchListener = null;
	private static String servicePrefix = "IPV6LBS_";
	private static String gisPath = "/gis/";
	/**
	 * Page size for POI searches, shared by all instances through the static accessors.
	 */
	static int poiPageCapacity = 20;

	/**
	 * Last id handed out. It is pre-incremented before use, so the first request gets 101, and ids
	 * never collide with the -1 and 3 status codes until the int wraps around.
	 */
	private int requestSeq = 100;



	/**
	 * Joins the parts with no checks. For ("route", "drive") the result is urlPrefix + "IPV6LBS_"
	 * + a 14-character timestamp + "/gis/route/drive". Empty arguments still leave the "/" in
	 * place, unlike buildXmlUrl.
	 */
	static String buildPathUrl(String strServ, String strPath) {
		return urlPrefix + servicePrefix + currentTimestamp() + gisPath + strServ
				+ "/" + strPath;
	}   

	/**
	 * Empty parts are skipped; strPath and strFile are trimmed but query is not. For ("a=1",
	 * "poi", "search") the URL ends in "/gis/poi/search.xml?a=1". A null argument throws on
	 * equals.
	 */
	static String buildXmlUrl(String query, String strPath, String strFile) {
		String url;
		url = urlPrefix + servicePrefix + currentTimestamp() + gisPath;	   
		if(!strPath.equals("")){
			url += strPath.trim()+ "/";
		}
		if(!strFile.equals("")){
			url += strFile.trim() ;
		}
		// query goes after ".xml?"; with an empty strFile, ".xml?" directly
		// follows the path's slash.
		if(!query.equals("")){
			url += ".xml?" + query ;
		}
		return url;
		
	}

	/**
	 * strPath is appended exactly as given after "/gis/", with no trimming and no ".xml" suffix.
	 */
	public static String buildURL(String strPath) {
		return urlPrefix + servicePrefix + currentTimestamp() + gisPath + strPath;
	}

	/**
	 * Builds a new formatter on every call. The pattern yields 14 digits with no separators, and
	 * each URL builder calls it once, so every URL carries the time at which it was built.
	 */
	static String currentTimestamp() {
		Date date = new Date();

		return new SimpleDateFormat(
		"yyyyMMddhhmmss")
		.format(date);
	}

	/**
	 * Returns a new String instance on each call. Its content is always the same UTF-8 XML content
	 * type.
	 */
	static String xmlContentType() {
		return new String("text/xml;charset=utf-8");
	}

	public static int getPoiPageCapacity() {
		return poiPageCapacity;
	}

	// Cancels every pending request and empties all request maps.
	private void clearPendingRequests() {
		for (Object intId : poiRequests.keySet()) {
			PoiSearchHandler handler = (PoiSearchHandler)poiRequests.get(intId);
			CNMKAPImgr.getMgr().getTaskManager().cancelTask(handler);
		}
		poiRequests.clear();

		for (Object intId : routeRequests.keySet()) {
			Task  handler = (Task) routeRequests.get(intId);
			CNMKAPImgr.getMgr().getTaskManager().cancelTask(handler);
		}
		routeRequests.clear();

		for (Object intId : otherRequests.keySet()) {
			Task handler = (Task ) otherRequests.get(intId);
			CNMKAPImgr.getMgr().getTaskManager().cancelTask(handler);
		}
		otherRequests.clear();
	}

	/**
	 * The value is stored with no range check, so zero or a negative number is kept as given. It
	 * affects every instance, because the field is static.
	 */
	public static void setPoiPageCapacity(int capacity) {
		poiPageCapacity = capacity;
	}

	/**
	 * Every search method follows the same contract: it returns -1 without permission, 3 when the
	 * network is down, and otherwise the new request id. The id is the key that the later result
	 * message and cancelSearchById use.
	 */
	public int adminByCircle(CNMKadminByCircleReqParam param) {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				// The id is taken only after both checks pass, so refused calls use up no ids.
				ret = ++requestSeq;

				AdminSearchTask msg = new AdminSearchTask();
				msg.requestId = ret;
				msg.buildCircleRequest(param);

				// The task is stored before it is queued, so a result message for this id can
				// always find its entry in the map.
				otherRequests.put(ret, msg);

				CNMKAPImgr.getMgr().getTaskManager().addTask(msg);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}

	/**
	 * Same flow as adminByCircle, except the request is built from a point. Its result also
	 * arrives as MSG_ADMIN_RESULT.
	 */
	public int adminByPoint(CNMKadminByPointReqParam param) {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				AdminSearchTask msg = new AdminSearchTask();
				msg.requestId = ret;
				msg.buildPointRequest(param);

				otherRequests.put(ret, msg);

				CNMKAPImgr.getMgr().getTaskManager().addTask(msg);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}

	/**
	 * Rectangle variant of the admin search. It shares otherRequests and the admin result path.
	 */
	public int adminByRect(CNMKadminByRectReqParam param) {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				AdminSearchTask msg = new AdminSearchTask();
				msg.requestId = ret;
				msg.buildRectRequest(param);

				otherRequests.put(ret, msg);

				CNMKAPImgr.getMgr().getTaskManager().addTask(msg);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}
	/**
	 * Delegates to cancelAllSearches, so both entry points cancel every pending task and always
	 * return 0.
	 */
	int cancelAll (){
		return cancelAllSearches();
	}
	/**
	 * Always returns 0. No state is read.
	 */
	int getSearchStatus (){
		return 0;
	}
	/**
	 * Always returns 0. No state is changed.
	 */
	int resetStatus(){
		return 0;
	}
	/**
	 * The three maps are checked in order: POI, then route, then other. A match is cancelled with
	 * the task manager and removed from its map. On the connected path the method returns 0,
	 * whether or not any map held the id.
	 */
	public int cancelSearchById(int searchId) { 
		int ret = 0;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				if (ret == 0) {
					Task hdl = (Task) poiRequests.get(searchId);

					if (hdl != null) {
						CNMKAPImgr.getMgr().getTaskManager().cancelTask(hdl);
						poiRequests.remove(searchId);
						ret = 0;
					}
				}

				if (ret == 0) {
					Task hdl = (Task) routeRequests.get(searchId);

					if (hdl != null) {
						CNMKAPImgr.getMgr().getTaskManager().cancelTask(hdl);
						routeRequests.remove(searchId);
						ret = 0;
					}
				}

				if (ret == 0) {
					Task hdl = (Task) otherRequests.get(searchId);

					if (hdl != null) {
						CNMKAPImgr.getMgr().getTaskManager().cancelTask(hdl);
						otherRequests.remove(searchId);
						ret = 0;
					}
				}
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
			ret = -1;
		}

		return ret;
	}

	/**
	 * Category request with no level. The result comes back as MSG_CATEGORY_RESULT, and
	 * dispatchResult casts the stored entry to CategoryHandler.
	 */
	public int categoryListSearch() {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				CategoryHandler hdl = new CategoryHandler();
				hdl.requestId = ret;
				hdl.buildRequest();

				otherRequests.put(ret, hdl);

				CNMKAPImgr.getMgr().getTaskManager().addTask(hdl);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}

	/**
	 * Same as the method above, except the request carries the given category level.
	 */
	public int categoryListSearch(int category) {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				CategoryHandler hdl = new CategoryHandler();
				hdl.requestId = ret;
				hdl.buildRequestWithLevel(category);

				otherRequests.put(ret, hdl);

				CNMKAPImgr.getMgr().getTaskManager().addTask(hdl);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}

	/**
	 * Network state is read from CNMKAPImgr here, not from CNMKManager as in the other searches.
	 * The request is built with an empty code and level 0, which is the same builder
	 * subCityListSearch uses.
	 */
	public int cityListSearch() {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKAPImgr.isNetworkConn()) {
				ret = ++requestSeq;

				CityHandler hdl = new CityHandler();
				hdl.requestId = ret;
				hdl.buildRequest("",0);

				otherRequests.put(ret, hdl);

				CNMKAPImgr.getMgr().getTaskManager().addTask(hdl);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}

	/**
	 * Always returns -1. No task is created and no id is used up.
	 */
	public int transitCityListSearch() {
		return -1;
	}

	int cancelAllSearches() {
		clearPendingRequests();
		return 0;
	}

	/**
	 * Route tasks go into routeRequests. dispatchResult delivers this one only if the stored task
	 * is a RouteXmlParser.
	 */
	public int drivingSearch(CNMKDriveRouteReqParam param) {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				RouteXmlParser hdl = new RouteXmlParser();
				hdl.requestId = ret;
				hdl.buildRouteUrl(param);

				routeRequests.put(ret, hdl);

				CNMKAPImgr.getMgr().getTaskManager().addTask(hdl);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}

	/**
	 * Package-private. Until it is called, every search method returns -1.
	 */
	void grantPermission() {
		permissionGranted = true;
	}
	
	/**
	 * The request is filed in otherRequests. Its result arrives as MSG_ENCRYPTION_RESULT.
	 */
	public int entryptionSearch(CNMKEncryptionReqParam param){
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				CNMKEncryptionMsg msg = new CNMKEncryptionMsg();
				msg.requestId = ret;
				msg.buildParam(param);

				otherRequests.put(ret, msg);

				CNMKAPImgr.getMgr().getTaskManager().addTask(msg);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}

	/**
	 * The result is read from the task's geocodingResult field when MSG_GEOCODING_RESULT arrives.
	 */
	public int geocoding(CNMKGeocodingReqParam param) {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				GeocodingXmlParser hdl = new GeocodingXmlParser();
				hdl.requestId = ret;
				hdl.buildRequest(param);

				otherRequests.put(ret, hdl);

				CNMKAPImgr.getMgr().getTaskManager().addTask(hdl);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}

	/**
	 * Builds the request from a previous CNMKPoiResult and a page index, and files it with the
	 * other POI searches. The result therefore comes back through MSG_POI_RESULT like a fresh
	 * search.
	 */
	public int goToPoiPage(CNMKPoiResult poiResult, int index) {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				PoiSearchHandler hdl = new PoiSearchHandler();
				hdl.requestId = ret;
				hdl.buildPageRequest(poiResult, index);

				poiRequests.put(ret, hdl);

				CNMKAPImgr.getMgr().getTaskManager().addTask(hdl);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}

	/**
	 * Stored in routeRequests next to the older driving search. The two are told apart by message
	 * type and an instanceof check in dispatchResult.
	 */
	public int newdrivingSearch(CNMKNewDriveRouteReqParam param) {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				CNMKNewDRouteSearchMsg msg = new CNMKNewDRouteSearchMsg();
				msg.requestId = ret;
				msg.buildParam(param);
				
				routeRequests.put(ret, msg);

				CNMKAPImgr.getMgr().getTaskManager().addTask(msg);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}
	
	/**
	 * Kept in otherRequests, not poiRequests, so cancelling it goes through the last map that
	 * cancelSearchById checks.
	 */
	public int newpoiSearch(CNMKNewPoiKeyReqParam param) {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				CNMKNewPoiMsg msg = new CNMKNewPoiMsg();
				msg.requestId = ret;
				msg.buildParam(param);

				otherRequests.put(ret, msg);

				CNMKAPImgr.getMgr().getTaskManager().addTask(msg);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
		

	}

	/**
	 * The result is delivered on MSG_POI_AROUND_RESULT, using the handler's hasError flag.
	 */
	public int poiAround(CNMKPoiAroundReqParam param) {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				PoiAroundXmlHandler hdl = new PoiAroundXmlHandler();
				hdl.requestId = ret;
				hdl.buildRequest(param);

				otherRequests.put(ret, hdl);

				CNMKAPImgr.getMgr().getTaskManager().addTask(hdl);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}

	/**
	 * Keyword POI search. It and the id, circle, rect and page searches are the only entries in
	 * poiRequests.
	 */
	public int poiSearch(CNMKPoiKeyReqParam param) {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				PoiSearchHandler hdl = new PoiSearchHandler();
				hdl.requestId = ret;
				hdl.buildKeyRequest(param);

				poiRequests.put(ret, hdl);

				CNMKAPImgr.getMgr().getTaskManager().addTask(hdl);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}

	/**
	 * Same POI flow as poiSearch, except the request is built from an id parameter.
	 */
	public int poiSearchById(CNMKPoiIdReqParam param) {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				PoiSearchHandler hdl = new PoiSearchHandler();
				hdl.requestId = ret;
				hdl.buildIdRequest(param);

				poiRequests.put(ret, hdl);

				CNMKAPImgr.getMgr().getTaskManager().addTask(hdl);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}

	/**
	 * Circle-area POI search. It shares poiRequests and the MSG_POI_RESULT path.
	 */
	public int poiSearchInCircle(CNMKPoiCircleReqParam param) {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				PoiSearchHandler hdl = new PoiSearchHandler();
				hdl.requestId = ret;
				hdl.buildCircleRequest(param);

				poiRequests.put(ret, hdl);

				CNMKAPImgr.getMgr().getTaskManager().addTask(hdl);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}

	/**
	 * Rectangle-area POI search. It shares poiRequests and the MSG_POI_RESULT path.
	 */
	public int poiSearchInRect(CNMKPoiRectReqParam param) {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				PoiSearchHandler hdl = new PoiSearchHandler();
				hdl.requestId = ret;
				hdl.buildRectRequest(param);

				poiRequests.put(ret, hdl);

				CNMKAPImgr.getMgr().getTaskManager().addTask(hdl);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}

	/**
	 * The success flag passed on later is !failed, not !hasError as in the POI handlers.
	 */
	public int reverseGeocoding(CNMKReverseGeocodingReqParam param) {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				ReverseGeocodingTask hdl = new ReverseGeocodingTask();
				hdl.requestId = ret;
				hdl.prepareRequest(param);

				otherRequests.put(ret, hdl);

				CNMKAPImgr.getMgr().getTaskManager().addTask(hdl);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}

	/**
	 * Replaces any earlier listener. Results already queued are delivered to whichever listener is
	 * set when they are dispatched.
	 */
	public void setSearchListener(ICNMKSearchListener listener) {
		searchListener = listener;
	}

	/**
	 * Always returns 0, and no task is queued. Its arguments are not used.
	 */
	public int transitSearch(CNMKPlanNode start, CNMKPlanNode end,
			String itineNum, int cityId) {
		return 0;
	}
	
	/**
	 * The walking task is stored with the route tasks, so it is found only through routeRequests.
	 */
	public int stepWalkSearch(CNMKStepWalkReqParam param){
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				CNMKStepWalkMsg msg = new CNMKStepWalkMsg();
				msg.requestId = ret;
				msg.buildParam(param);
				
				routeRequests.put(ret, msg);

				CNMKAPImgr.getMgr().getTaskManager().addTask(msg);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}




	/**
	 * cityCode and cityLevel go straight to the builder. Unlike cityListSearch, this method checks
	 * CNMKManager for network state.
	 */
	public int subCityListSearch(String cityCode, int cityLevel) {
		int ret = -1;

		if (permissionGranted) {
			if (CNMKManager.isNetworkConn()) {
				ret = ++requestSeq;

				CityHandler hdl = new CityHandler();
				hdl.requestId = ret;
				hdl.buildRequest(cityCode, cityLevel);

				otherRequests.put(ret, hdl);

				CNMKAPImgr.getMgr().getTaskManager().addTask(hdl);
			} else {
				ret = 3;
			}
		} else {
			Log.i("cennavisdk_search", "mPermissionFailed");
		}

		return ret;
	}

	// Delivers a finished request to the listener and drops it from its map.
	boolean dispatchResult(Message msg) {
		// msg.obj must hold the Integer request id. The unboxing cast fails if obj is null or of
		// another type. This branch and the city and POI branches cast the stored entry without an
		// instanceof check. The later branches skip delivery when the type does not match. Every
		// handled type removes its id even if no entry or no listener was found, and returns true.
		// Unknown types return false, so the caller can handle them.
		if (msg.what == CNMKManager.MSG_CATEGORY_RESULT) {
			int requestId = (Integer) msg.obj;

			CategoryHandler t = (CategoryHandler) otherRequests.get(requestId);

			if (t != null) {
				if (searchListener != null) {
					searchListener.onGetCategorySearchResult(t.result, requestId,
							!t.hasError, t.errorMsg);
				}
			}
			otherRequests.remove(requestId);
			return true;
		} else if (msg.what == CNMKManager.MSG_CITY_RESULT) {
			int requestId = (Integer) msg.obj;

			CityHandler t = (CityHandler) otherRequests.get(requestId);

			if (t != null) {
				if (searchListener != null) {
					searchListener.onGetCityResult(t.result, requestId, !t.hasError, t.errorMsg);
				}
			}
			otherRequests.remove(requestId);
			return true;
		} else if (msg.what == CNMKManager.MSG_IGNORED_RESULT) {

			// Returns true without touching any map, so an id tied to this message type stays
			// stored until it is cancelled.
			return true;
		} else if (msg.what == CNMKManager.MSG_POI_RESULT) {
			int requestId = (Integer) msg.obj;

			PoiSearchHandler t = (PoiSearchHandler ) poiRequests.get(requestId);

			if (t != null) {
				if (searchListener != null) {					
					searchListener.onGetPoiResult(t.poiResult, requestId, !t.hasError, t.errorMessage);
				}
			}
			 poiRequests.remove(requestId);
			return true;
		} else if (msg.what == CNMKManager.MSG_DRIVE_ROUTE_RESULT) {
			int requestId = (Integer) msg.obj;

			Task task = (Task) routeRequests.get(requestId);

			if (task != null) {
				// A task of another type stored under this id is removed here without any
				// callback.
				if (searchListener != null && task instanceof RouteXmlParser) {
					RouteXmlParser t = (RouteXmlParser) task;
					
					searchListener.onGetDriverRouteResult(t.result, requestId, !t.hasError, t.errorMsg);
				}
			}
			 routeRequests.remove(requestId);
			return true;
		}else if (msg.what == CNMKManager.MSG_NEW_DRIVE_ROUTE_RESULT) {
			int requestId = (Integer) msg.obj;

			Task task = (Task) routeRequests.get(requestId);

			if (task != null) {
				if (searchListener != null && task instanceof CNMKNewDRouteSearchMsg) {
					CNMKNewDRouteSearchMsg t = (CNMKNewDRouteSearchMsg) task;
					
					searchListener.onGetNewDriverRouteResult(t.result, requestId, !t.hasError, t.errorMessage);
				}
			}
			 routeRequests.remove(requestId);
			return true;
		}else if (msg.what == CNMKManager.MSG_STEP_WALK_RESULT){
			int requestId = (Integer) msg.obj;

			Task task = (Task) routeRequests.get(requestId);

			if (task != null) {
				if (searchListener != null && task instanceof CNMKStepWalkMsg ) {
					CNMKStepWalkMsg  t = (CNMKStepWalkMsg ) task;
					
					// This task reports failure through its failed field, which is negated into
					// the success argument.
					searchListener.onGetStepWalkResult(t.result, requestId, !t.failed, t.errorMessage);	
				}
			}
			 routeRequests.remove(requestId);
			return true;
		}else if (msg.what == CNMKManager.MSG_GEOCODING_RESULT) {
			int requestId = (Integer) msg.obj;

			Task task = (Task) otherRequests.get(requestId);

			if (task != null) {
				if (searchListener != null && task instanceof GeocodingXmlParser) {
					GeocodingXmlParser t = (GeocodingXmlParser) task;
					searchListener.onGetGeoCodingResult(t.geocodingResult, requestId, !t.hasError, t.errorMessage);
				}
			}
			 otherRequests.remove(requestId);
			return true;
		} else if (msg.what == CNMKManager.MSG_REVERSE_GEOCODING_RESULT) {
			int requestId = (Integer) msg.obj;

			Task task = (Task) otherRequests.get(requestId);

			if (task != null) {
				if (searchListener != null
						&& task instanceof ReverseGeocodingTask) {
					ReverseGeocodingTask t = (ReverseGeocodingTask) task;
					searchListener.onGetReverseGeoCodingResult(t.result, requestId,
							!t.failed, t.errorMessage);
				}
			}
			 otherRequests.remove(requestId);
			return true;
		} else if (msg.what == CNMKManager.MSG_NEW_POI_RESULT) {
			int requestId = (Integer) msg.obj;

			Task task = (Task) otherRequests.get(requestId);

			if (task != null) {
				if (searchListener != null
						&& task instanceof CNMKNewPoiMsg) {
					CNMKNewPoiMsg t = (CNMKNewPoiMsg) task;
					searchListener.onGetNewPoiResult(t.result, requestId,
							!t.failed, t.errorMessage);
				}
			}
			 otherRequests.remove(requestId);
			return true;
		}else if (msg.what == CNMKManager.MSG_ADMIN_RESULT) {
			int requestId = (Integer) msg.obj;

			Task task = (Task) otherRequests.get(requestId);

			if (task != null) {
				if (searchListener != null
						&& task instanceof AdminSearchTask) {
					AdminSearchTask t = (AdminSearchTask) task;
					searchListener.onGetAdminResult(t.result, requestId,
							!t.failed, t.errorMessage);
				}
			}
			 otherRequests.remove(requestId);
			return true;
		}else if (msg.what == CNMKManager.MSG_POI_AROUND_RESULT) {
			int requestId = (Integer) msg.obj;

			Task task = (Task) otherRequests.get(requestId);

			if (task != null) {
				if (searchListener != null
						&& task instanceof PoiAroundXmlHandler) {
					PoiAroundXmlHandler t = (PoiAroundXmlHandler) task;
					searchListener.onGetPOIAroundResult(t.result, requestId,
							!t.hasError, t.errorMessage);
				}
			}
			otherRequests.remove(requestId);
			return true;
		}else if(msg.what==CNMKManager.MSG_ENCRYPTION_RESULT){
			int requestId = (Integer) msg.obj;
			Task task = (Task) otherRequests.get(requestId);
			if (task != null) {
				if (searchListener != null
						&& task instanceof CNMKEncryptionMsg) {
					CNMKEncryptionMsg t = (CNMKEncryptionMsg) task;
					searchListener.onGetEncryptionResult(t.result, requestId,
							!t.failed, t.errorMessage);
				}
			}
			otherRequests.remove(requestId);
			return true;
		}
		return false;
	}

	/**
	 * The keys are autoboxed request ids. The three maps split tasks so that clearPendingRequests
	 * and dispatchResult know which map to search and what type to cast to.
	 */
	private Map poiRequests = new HashMap();
	private Map routeRequests = new HashMap();
	private Map otherRequests = new HashMap();
}
