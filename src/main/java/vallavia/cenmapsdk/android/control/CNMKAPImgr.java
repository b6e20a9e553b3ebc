/*
 * Keeps one shared manager for a map SDK: it holds the application context, screen size and
 * density, device identifiers and a storage root, and copies settings from the
 * cnmk_conf.properties asset into static fields of other engine classes. The expected order is
 * createMgr, then init or handInit, then start and stop as needed, and finally destroy. Init
 * queues a StatusNotifyTask on the task pool, and status results come back as Integer messages
 * that handleMessage turns into listener callbacks and the permissionOk flag. Static members such
 * as isNetworkConn read mAppContext, which is set only once the constructor has run.
 */
package vallavia.cenmapsdk.android.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import vallavia.cenmapsdk.android.CNMKCommon;
import vallavia.cenmapsdk.android.location.CNMKLocationManager;
import vallavia.cenmapsdk.android.search.CNMKSearch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

public class CNMKAPImgr {

	/**
	 * Static and shared by every instance. Each construction recomputes it from the current
	 * display metrics.
	 */
	static float screenScale;
	public static Context mAppContext = null;
	public static String mAbsolutePath;

	// Status constants
	static int MSG_NETWORK_STATE = 0;
	static int MSG_PERMISSION_STATE = 1;
	static int MSG_CODE_2 = 2;
	static int MSG_CODE_3 = 3;
	static int MSG_CODE_4 = 4;
	static int MSG_CODE_5 = 5;
	static int MSG_CODE_6 = 6;
	static int MSG_CODE_7 = 7;
	static int MSG_CODE_8 = 8;
	static int MSG_CODE_9 = 9;
	static int MSG_CODE_10 = 10;
	static int MSG_CODE_11 = 11;
	static int MSG_CODE_12 = 12;
	static int MSG_CODE_13 = 13;
	static int MSG_CODE_14 = 14;
	static int MSG_CODE_16 = 16;

	/**
	 * The single instance. createMgr fills it, and getMgr returns null until then.
	 */
	static CNMKAPImgr mInstance = null;
	private boolean started = false;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private float screenDensity = 1.0f;// 屏幕密度
	private int screenDensityDpi = 0;
	private String deviceId = "";
	private String subscriberId = "";
	private String strModel = "";
	private String strSDK = "";
	private String absolutePath = "";
	private TelephonyManager telephonyManager = null;
	private String appName = null;
	private MsgThreadPool taskQueue = new MsgThreadPool();
	private ICNMKGeneralListener permissionListener = null;
	private String appKey = null;
	/**
	 * Set to true by onPermissionGranted and onNetworkAvailable, and reset to false by destroy.
	 * isPermissionOk reports it.
	 */
	boolean permissionOk = false;
	
	private CNMKLocationManager locationManager = new CNMKLocationManager();
	private CNMKSearch searcher = new CNMKSearch();

	String sdPath = null;

	/**
	 * Private, so the only way to build the manager is createMgr. It computes screenScale, then
	 * loads the config and reads device info, in that order.
	 */
	private CNMKAPImgr(Context appContext) {
		mAppContext = appContext;

		DisplayMetrics dm = mAppContext.getApplicationContext().getResources().getDisplayMetrics();
		int widthPixel = dm.widthPixels;
		int heightPixel = dm.heightPixels;
		// Integer division: the pixel product is divided by the 800x480 area before the result is
		// stored as a float, so screenScale is always a whole number. For example, 1080x1920 gives
		// 2073600 / 384000 = 5, 480x800 gives 1, and anything smaller is raised to 1.
		screenScale = (widthPixel * heightPixel) / (800 * 480);
		// Only values above 1 are damped. For example, 5 becomes 3.5, while 1 stays unchanged.
		if (screenScale > 1) {
			screenScale = (float) (screenScale * 0.7);
		}
		if (screenScale < 1) {
			screenScale = 1;
		}
		loadConfig(); // cnmk_conf.properties导入
		initDeviceInfo();
	}

	/**
	 * Any later call returns the first instance and ignores the new context.
	 */
	public static CNMKAPImgr createMgr(Context appContext) {
		if (mInstance != null) {
			return mInstance;
		}
		DisplayMetrics dm = appContext.getApplicationContext().getResources()
				.getDisplayMetrics();

		int widthPixel = dm.widthPixels;
		int heightPixel = dm.heightPixels;
		screenScale = (widthPixel * heightPixel) / (800 * 480);
		mInstance = new CNMKAPImgr(appContext);
		return mInstance;
	}

	// cnmk_conf.properties导入
	private void loadConfig() {
		Properties prop = new Properties();
		InputStream ins = null;
		try {
			ins = mAppContext.getAssets().open("cnmk_conf.properties");
			prop.load(ins);
			CNMKAnnoteCoreEngine.baseUrl = prop
					.getProperty("TRAFFIC_TILE_API_URL");// 交通URL
			CNMKHotPointEngine.HOTPOINT_API_URL = prop
					.getProperty("HOTPOINT_API_URL");// 热度URL
			CNMKIsPassEngine.PASS_API_URL = prop.getProperty("PASS_API_URL");// 道路通行状态URL
			// The cache directory name decides which language URL MAP_API_URL starts with. Both
			// per-language fields are loaded below, so changeLanguage finds each.
			if (CNMKManager.MAP_CACHE_DIR_NAME.equals("zhmapcache")) {
				CNMKManager.MAP_API_URL = prop.getProperty("ZH_MAP_API_URL");// 中文模式UTL
				CNMKManager.ZH_MAP_API_URL = CNMKManager.MAP_API_URL;
			} else {
				CNMKManager.MAP_API_URL = prop.getProperty("EN_MAP_API_URL");// 英文模式URL
				CNMKManager.EN_MAP_API_URL = CNMKManager.MAP_API_URL;
			}
			CNMKManager.ZH_MAP_API_URL = prop.getProperty("ZH_MAP_API_URL");
			CNMKManager.EN_MAP_API_URL = prop.getProperty("EN_MAP_API_URL");

			// Integer.parseInt turns the zoom bounds into numbers. For example, MAXLV=18 gives
			// defaultMaxZoom 18.
			MapTileCache.defaultMaxZoom = Integer//地图等级设置
					.parseInt(prop.getProperty("MAXLV"));
			MapTileCache.defaultMinZoom = Integer
					.parseInt(prop.getProperty("MINLV"));

			CNMKVectorCharEngine.tileUrlPrefix = prop
					.getProperty("GPS_MAP_API_URL");// GPS模式UTL

			// Flags are switched on only for the exact text "1". Any other value leaves them at
			// their existing value.
			if (prop.getProperty("SAVEHOTOVERLAY").equals("1")) {
				CNMKHotPointEngine.SAVEHOTPOINTFLAG = true;
			}

			if (prop.getProperty("PASS_SAVE").equals("1")) {
				CNMKIsPassEngine.SAVEPASSFLAG = true;
			}
			CNMKSearchMgr.urlPrefix = prop.getProperty("SERVICE_API_URL");
			CNMKLocationMgr.prefix = prop.getProperty("LOCATION_API_URL");
			CNMKManager.TRFFIC_MODE = prop.getProperty("TRFFIC_MODE");
			CNMKNewDRouteSearchMsg.ROUTE_CALC = prop.getProperty("ROUTE_CALC");
			CNMKNewPoiMsg.NEWPOI_SEARCH = prop.getProperty("NEWPOI_SEARCH");
			CNMKStepWalkMsg.STEPWALK_CALC = prop.getProperty("STEPWALK_CALC");
			CNMKMapMgr.apiBase = prop.getProperty("DTM_API_URL");
			DtmTileCache.pathPrefix = prop.getProperty("DTM_TILE_URL");
			
			/***************************区域配置***************************/
			CNMKAnnoteCoreEngine.areaConfig = "110000,39.525275607639,115.875013020833,40.384767795139,116.999995659722";
			/***************************区域配置***************************/
			
			CNMKAnnoteCoreEngine.offlineMode = false;

			if (ins != null) {
				ins.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The storage root prefers the SD card path and falls back to the app's internal files
	 * directory when getSDPath returns null.
	 */
	private void initDeviceInfo() {
		sdPath = CNMKCommon.getSDPath();
		if (sdPath != null) {
			absolutePath = sdPath + "/" + "cenmapapi";
			
			// File.mkdir creates one level only, so the cenmapapi folder is made before its three
			// cache subfolders.
			File dir = new File(sdPath + "/cenmapapi/");
			if(!dir.exists()) {
				dir.mkdir();
			}
			
			dir = new File(sdPath + "/cenmapapi/zhmapcache/");//中文瓦片缓存目录
			if(!dir.exists()) {
				dir.mkdir();
			}
			
			dir = new File(sdPath + "/cenmapapi/enmapcache/");//英文瓦片缓存目录
			if(!dir.exists()) {
				dir.mkdir();
			}
			
			dir = new File(sdPath + "/cenmapapi/gpsmapcache/");//gps矢量瓦片缓存目录
			if(!dir.exists()) {
				dir.mkdir();
			}
		} else {
			absolutePath = mAppContext.getFilesDir().getAbsolutePath();
		}

		telephonyManager = (TelephonyManager) mAppContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		// The model and SDK strings are filled only when a telephony service exists. Otherwise all
		// four keep their empty-string defaults.
		if (telephonyManager != null) {
			deviceId = telephonyManager.getDeviceId();
			subscriberId = telephonyManager.getSubscriberId();
			strModel = Build.MODEL;
			strSDK = Build.VERSION.SDK;
		}
		
		Display display = ((WindowManager) mAppContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		screenDensity = dm.density;
        //获得dpi
        if(Integer.parseInt(Build.VERSION.SDK) > 3){
 		    try {
 			    Class<?> cDisplayMetrics = Class.forName("android.util.DisplayMetrics");
 			    Field dpi = cDisplayMetrics.getField("densityDpi");
 			    screenDensityDpi = dpi.getInt(dm);
 		    } catch (Exception e) {
 			    e.printStackTrace();
 			    screenDensityDpi = 160;
 		    }
        }else{
        		screenDensityDpi = 160;
        }

		try {
			appName = mAppContext.getPackageManager().getPackageInfo(
					mAppContext.getPackageName(), 0).applicationInfo.loadLabel(
					mAppContext.getPackageManager()).toString();
		} catch (Exception e) {
			Log.d("vallavia", e.getMessage());
			appName = null;
		}
	}

	private void initPermissionCheck() {
		taskQueue.addTask(new StatusNotifyTask(this));
	}

	public static CNMKAPImgr getMgr() {
		return mInstance;
	}

	/**
	 * Returns false when there is no active network. It uses the static context, so it needs
	 * createMgr to have run.
	 */
	public static boolean isNetworkConn() {
		ConnectivityManager connectivity = (ConnectivityManager) mAppContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity.getActiveNetworkInfo() != null)
			return connectivity.getActiveNetworkInfo().isAvailable();
		else
			return false;
	}

	Context getContext() {
		return mAppContext;
	}

	/**
	 * Wraps the code and payload in a Message for the handler field, which delivers it on that
	 * handler's thread rather than the caller's.
	 */
	void sendMessage(int what, Object obj) {
		handler.obtainMessage(what, obj).sendToTarget();
	}

	// Handles permission and network state messages
	boolean handleMessage(Message msg) {
		if (msg.what == MSG_PERMISSION_STATE) {
			if (permissionListener != null) {
				if (((Integer) msg.obj).intValue() > -1) {
					onPermissionGranted();
				}
				permissionListener.onGetPermissionState(((Integer) msg.obj)
						.intValue());
			}
			return true;
		} else if (msg.what == MSG_NETWORK_STATE) {
			if (permissionListener != null) {
				if (((Integer) msg.obj).intValue() > -1) {
					onNetworkAvailable();
				}
				permissionListener.onGetNetworkState(((Integer) msg.obj)
						.intValue());
			}
			return true;
		}
		return false;
	}

	/**
	 * Instance initialisers run before the constructor body, so the handler exists before any
	 * status task can post to it.
	 */
	final Handler handler = new ImgrHandler(this);

	MsgThreadPool getTaskManager() {
		return taskQueue;
	}

	CNMKSearchMgr searchMgr = new CNMKSearchMgr();
	CNMKLocationMgr locationMgr = new CNMKLocationMgr();

	/**
	 * Sets the flag and tells both the search and location managers they may proceed.
	 */
	void onPermissionGranted() {
		permissionOk = true;
		searchMgr.grantPermission();
		locationMgr.grantPermission();
	}

	void onNetworkAvailable() {
		permissionOk = true;
	}

	/**
	 * Stops first if running, then drops the listener and key, stops the pool threads, cancels
	 * searches, saves the location cache and tears down the location manager and searcher. It
	 * always returns 0.
	 */
	public int destroy() {
		if (started)
			stop();

		permissionListener = null;
		appKey = null;
		taskQueue.stopThreads();

		searchMgr.cancelAll();
		locationMgr.saveCache();
		
		//注销定位管理类
		locationManager.unInit();
		searcher.destory();
		permissionOk = false;
		return 0;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public CNMKLocationManager getLocationManager() {
		return locationManager;
	}

	public CNMKLocationMgr getLocationMgr() {
		return locationMgr;
	}

	public float getScreenDensity() {
		return screenDensity;
	}

	public int getScreenDesityDpi() {
		return screenDensityDpi;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public CNMKSearchMgr getSearchMgr() {
		return searchMgr;
	}

	public CNMKSearch getSearcher() {
		return searcher;
	}

	public String getStrModel() {
		return strModel;
	}

	public String getStrSDK() {
		return strSDK;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	/**
	 * Unlike init, this does not initialise the search and location components. It only stores
	 * the key and listener, starts the task threads and queues the status check.
	 */
	public int handInit(String appKey, ICNMKGeneralListener listener) {
		// A null key returns -1 without touching any state.
		if (appKey == null)
			return -1;

		this.started = false;
		this.permissionListener = listener;
		this.appKey = appKey;
		taskQueue.startThreads();
		initPermissionCheck();
		return 0;
	}

	/**
	 * Returns -1 for a null key. Otherwise it starts the threads, prepares search, location cache,
	 * location manager and searcher, and only then queues the status check, so the callbacks find
	 * these parts ready.
	 */
	public int init(String appKey, ICNMKGeneralListener listener) {
		if (appKey == null)
			return -1;

		this.started = false;
		this.permissionListener = listener;
		this.appKey = appKey;

		taskQueue.startThreads();

		searchMgr.resetStatus();
		locationMgr.loadCache(getAbsolutePath());
		locationManager.init(mAppContext);
		//初始化单播检索
		searcher.init();

		initPermissionCheck();

		return 0;
	}

	public boolean isPermissionOk() {
		return permissionOk;
	}

	//启动接口
	public int start() {
		// Calling start again is a no-op that returns 0. Otherwise the result of
		// taskQueue.resumeThreads() is returned.
		if (started)
			return 0;

		searchMgr.getSearchStatus();//获取检索状态
		locationMgr.getState();
		int result = taskQueue.resumeThreads();
		locationManager.start(CNMKLocationManager.MK_PROVIDER_ALL);
		
		started = true;

		return result;
	}

	/**
	 * A no-op returning 0 when not started. Otherwise it cancels pending work before pausing the
	 * threads, then stops location updates and returns the pause result.
	 */
	public int stop() {
		if (!started) {
			return 0;
		}

		searchMgr.cancelAllSearches();//取消所有检索
		locationMgr.cancelLoading();
		int result = taskQueue.pauseThreads();//暂停线程
		locationManager.stop();
		started = false;

		return result;
	}
}
