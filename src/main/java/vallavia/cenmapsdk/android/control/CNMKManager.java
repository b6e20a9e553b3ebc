/*
 * Sets up and runs the map SDK's manager. The constructor records the storage path, device
 * identifiers and screen metrics, then builds the map manager for the view. init or handInit queue
 * a start task on a MsgThreadPool, start and stop resume or pause that pool together with the map
 * manager, and destroy tears both down. Messages posted through sendMessage go to a Handler, and
 * handleMessage here deals with permission and network results by marking the map manager ready
 * and telling the listener. The MSG_ codes are shared with other managers in the package, such as
 * the location manager's grid downloads.
 */
package vallavia.cenmapsdk.android.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import vallavia.cenmapsdk.android.CNMKCommon;
import vallavia.cenmapsdk.android.map.CNMKMapView;

import java.io.File;

public class CNMKManager {

	/**
	 * Message what codes for sendMessage and the handler; handleMessage here and in
	 * CNMKLocationMgr claim only their own codes and return false otherwise.
	 */
	static int MSG_NETWORK_STATE = 0;
	static int MSG_PERMISSION_STATE = 1;
	static int MSG_LOCATION_LOAD = 2;
	static int MSG_TASK_DONE = 3;
	static int MSG_POI_RESULT = 4;
	static int MSG_DRIVE_ROUTE_RESULT = 5;
	static int MSG_ROUTE_RESULT = 6;
	static int MSG_TRAFFIC_UPDATE = 7;
	static int MSG_ZOOM_CHANGE = 8;
	static int MSG_ANNOTE_RESET = 9;
	static int MSG_LAYER_CHANGE = 10;
	static int MSG_GEOCODING_RESULT = 11;
	static int MSG_REVERSE_GEOCODING_RESULT = 12;
	static int MSG_ADMIN_RESULT = 13;
	static int MSG_POI_AROUND_RESULT = 14;
	static int MSG_ENCRYPTION_RESULT = 16;
	static int MSG_HOTPOINT_CLEARED = 17;
	static int MSG_RETRY = 18;
	static int MSG_PASS_CLEARED = 19;
	static int MSG_CANCEL = 20;
	static int MSG_NEW_DRIVE_ROUTE_RESULT = 21;
	static int MSG_STEP_WALK_RESULT = 22;
	static int MSG_NEW_POI_RESULT = 23;
	static int MSG_CLEAR = 24;
	static int MSG_RESET = 25;
	static int MSG_CATEGORY_RESULT = 26;
	static int MSG_CITY_RESULT = 27;
	static int MSG_IGNORED_RESULT = 28;

	/**
	 * changeLanguage switches the cache directory and MAP_API_URL between the zh and en values
	 * together.
	 */
	protected static String MAP_CACHE_DIR_NAME = "zhmapcache";
	protected static String MAP_API_URL = "";
	protected static String ZH_MAP_API_URL = "";
	protected static String EN_MAP_API_URL = "";
	protected static String TRFFIC_MODE = "1";

	/**
	 * Makes start and stop idempotent: each one acts only when it changes this flag.
	 */
	private boolean started = false;
	
	private CNMKMapView mapView;
	CNMKMapMgr mapMgr;
	private CNMKSearchMgr searchMgr = new CNMKSearchMgr();
	private CNMKLocationMgr locationMgr = new CNMKLocationMgr();

	private int screenWidth = 0;
	private int screenHeight = 0;
	private float screenDensity = 1;
	private int screenDensityDpi = 0;
	private String deviceId = "";
	private String subscriberId = "";
	private String strModel = "";
	private String strSDK = "";
	private String absolutePath = "";

	private TelephonyManager telephonyManager = null;
	private String appLabel = null;
	private MsgThreadPool taskQueue = new MsgThreadPool();
	private ICNMKGeneralListener generalListener = null;
	private String appKey = null;
	/**
	 * Set by either a permission or a network success message, and cleared by destroy.
	 */
	boolean permissionOk = false;
	CNMKManager parentManager = null;
	
   String sdPath = null;
   
    /**
     * 构造
     * @param view CNMKMapView类的实例
     */
    public CNMKManager(CNMKMapView view) {
    	// initDeviceInfo reads CNMKAPImgr.mAppContext, which must be set before construction.
    	initDeviceInfo();
    	mapMgr = new CNMKMapMgr(view,this);
    	this.mapView = view;
    }

    /**
     * 初始化设备信息
     */
	private void initDeviceInfo() {
		sdPath = CNMKCommon.getSDPath();
		
		// With external storage the data root is its cenmapapi folder, created if absent;
		// otherwise it is the app's private files directory.
		if(sdPath != null) {
			this.absolutePath = sdPath + "/cenmapapi";
			File file = new File(sdPath + "/cenmapapi/");
			if(!file.exists())
				file.mkdir();
		}
		else
			this.absolutePath = CNMKAPImgr.mAppContext.getFilesDir().getAbsolutePath();//No sdcard
		
		telephonyManager = (TelephonyManager) CNMKAPImgr.mAppContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service, the ids, model and SDK strings stay empty.
		if (telephonyManager != null) {
			this.deviceId = telephonyManager.getDeviceId();
			this.subscriberId = telephonyManager.getSubscriberId();
			this.strModel = android.os.Build.MODEL;
			this.strSDK = android.os.Build.VERSION.SDK;
		}
		Display display = ((WindowManager) CNMKAPImgr.mAppContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		this.screenDensity = metrics.density;
		// densityDpi is read by reflection only on SDK levels above 3; older levels or a failed
		// lookup fall back to 160.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) > 3) { 
			try { 
				Class displayMetricsClass=Class.forName("android.util.DisplayMetrics"); 
				java.lang.reflect.Field densityDpi=displayMetricsClass.getField("densityDpi"); 
				this.screenDensityDpi = densityDpi.getInt(metrics);
			} catch (Exception e) { 
				e.printStackTrace();
				this.screenDensityDpi = 160;
			} 
		}
		else {
			this.screenDensityDpi = 160;
		}
		// A failed label lookup leaves appLabel null instead of aborting construction.
		try{
			appLabel = CNMKAPImgr.mAppContext.getPackageManager()
			   .getPackageInfo(
			        CNMKAPImgr.mAppContext.getPackageName(), 0)
			   .applicationInfo.loadLabel(CNMKAPImgr.mAppContext.getPackageManager())
			   .toString();
		} catch (Exception e){
			Log.d("vallavia", e.getMessage());
			appLabel = null;
		}
	}

	/**
	 * 向队列提交启动任务
	 */
	private void startTaskQueue() {
		taskQueue.addTask(new ManagerStartTask(this));
	}

	public static boolean isNetworkConn() {
		boolean bisConnFlag = false;
		ConnectivityManager conManager = (ConnectivityManager) CNMKAPImgr.mAppContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network counts as disconnected; otherwise the result is that network's
		// isAvailable.
		if (conManager.getActiveNetworkInfo() != null) {
			bisConnFlag = conManager.getActiveNetworkInfo().isAvailable();
		}
		return bisConnFlag;
	}

	/**
	 * 返回当前队列
	 * @return 当前执行线程队列
	 */
	MsgThreadPool getTaskQueue() {
		return taskQueue;
	}

	/**
	 * 发送消息
	 * @param what 消息的用户定义代码字段
	 * @param obj 消息的用户定义数据Object对象
	 */
	void sendMessage(int what, Object obj) {
		// The message is queued to handler and handled later on its looper, not on the calling
		// thread.
		handler.obtainMessage(what, obj).sendToTarget();
	}

	final Handler handler = new ManagerHandler(this);

	boolean handleMessage(Message msg) {
		// msg.obj must be an Integer, and values from 0 up count as success. Without a
		// generalListener the message is consumed, and neither permissionOk nor the map manager
		// changes.
		if (msg.what == MSG_PERMISSION_STATE) {
			if (generalListener != null) {
				if ((Integer) msg.obj > -1) {
					onPermissionGranted();
				}
				generalListener.onGetPermissionState((Integer) msg.obj);
			}
			return true;
		} else if (msg.what == MSG_NETWORK_STATE) {
			if (generalListener != null) {
				if ((Integer) msg.obj > -1) {
					onNetworkAvailable();
				}
				generalListener.onGetNetworkState((Integer) msg.obj);
			}
			return true;
		}
		return false;
	}

	void onPermissionGranted() {
		permissionOk = true;
		mapMgr.markReady();
	}
	
	void onNetworkAvailable() {
		// Same effect as onPermissionGranted: a network success also sets permissionOk.
		permissionOk = true;
		mapMgr.markReady();
	}
	
	/**
	 * Get Absolute Path
	 * @return absolutePath
	 */
	public String getAbsolutePath() {
		return absolutePath;
	}

	/**
	 * Get Device ID
	 * @return deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Get MapMgr
	 * @return mapMgr
	 */
	public CNMKMapMgr getMapMgr() {
		return mapMgr;
	}

	/**
	 * Get screenDensity
	 * @return screenDensity
	 */
	public float getScreenDensity() {
		return screenDensity;
	}

	/**
	 * Get screenDensityDpi
	 * @return screenDensityDpi
	 */
	public int getScreenDesityDpi() {
		return screenDensityDpi;
	}

	/**
	 * Get Screen Height
	 * @return screenHeight
	 */
	public int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Get screenWidth
	 * @return screenWidth
	 */
	public int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * Get strModel
	 * @return strModel
	 */
	public String getStrModel() {
		return strModel;
	}

	/**
	 * Get StrSdk
	 * @return strSDK
	 */
	public String getStrSDK() {
		return strSDK;
	}

	/**
	 * Get subscriberId
	 * */
	public String getSubscriberId() {
		return subscriberId;
	}

	/**
	 * 切换地图显示语言
	 * @param strLan 设置语言为中文或英文
	 * */
	public void changeLanguage(String strLan) {
		// Values other than en and zh change nothing, and a null strLan throws
		// NullPointerException.
		if (strLan.equals("en")) {
			MAP_CACHE_DIR_NAME = "enmapcache";
			MAP_API_URL = EN_MAP_API_URL;
		}
		if (strLan.equals("zh")) {
			MAP_CACHE_DIR_NAME = "zhmapcache";
			MAP_API_URL = ZH_MAP_API_URL;
		}
	}

	/**
	 * 移除资源
	 * @return 是否成功移除资源
	 */
	public int destroy() {
		// Stops first if running, then drops the listener and key, stops the pool threads and
		// releases the map manager; permissionOk has to be set again by a later message.
		if (started)
		{
			stop();
		}
		generalListener = null;
		appKey = null;
		
		taskQueue.stopThreads();
		mapMgr.release();
		permissionOk = false;
		return 0;
	}

	/**
	 * 初始化，不带启动引擎
	 * @param appKey 本应用的唯一ID标识
	 * @param generalListener 监听联网错误信息和key鉴权错误信息
	 * @return 是否初始化成功
	 */
	public int handInit(String appKey,
			ICNMKGeneralListener generalListener) {
		// A null key returns -1 without touching the queue.
		if (appKey == null) 
			return -1;
		// Unlike init, this neither initializes the map manager nor starts the pool threads; it
		// records the listener and queues the start task.
		started = false;
		this.generalListener = generalListener;
		startTaskQueue();
		return 0;
	}

	/**
	 * 初始化，不带启动引擎
	 * @return 是否初始化成功
	 */
	public int init() {
		started = false;
		// Order: the map manager is bound to the view, the pool threads are started, then the
		// start task is queued. No listener is set here, so permission and network messages change
		// nothing unless handInit set one earlier.
		mapMgr.initialize(mapView);
		taskQueue.startThreads();
		startTaskQueue();
		return 0;
	}
	
	public boolean isPermissionOk() {
		return permissionOk;
	}
	
	public void mMapMgrInit() {
		// Releasing and then reinitializing rebinds the map manager to the same view.
		mapMgr.release();
		mapMgr.initialize(mapView);
	}
	
	public void removeHistoryMap() {
		// Refreshes the three map engines held by the map manager.
		mapMgr.mapEngine.refresh();
		mapMgr.vectorCharEngine.reloadTiles();
		mapMgr.isPassEngine.refreshTiles();
	}

	/**
	 * 启动引擎
	 * @return 是否成功启动引擎
	 * */
	public int start() {
		// A second start returns 0 without touching the map manager or the pool; otherwise the
		// pool's resumeThreads result is returned.
		if (started) {
			return 0;
		}
		
	    mapMgr.start();
		int ret = taskQueue.resumeThreads();
		started = true;
		return ret;
	}
	
	/**
	 * 停止引擎
	 * @return 是否成功停止引擎
	 * */
	public int stop() {
		// Mirrors start: a stop while already stopped returns 0; otherwise pauseThreads' result is
		// returned.
		if (!started) {
			return 0;
		}

		mapMgr.stop();
		int ret = taskQueue.pauseThreads();
		started = false;
		return ret;
	}
	
}
