/*
 * A ViewGroup that hosts a map: the constructor builds and starts a CNMKManager, takes its map
 * manager and creates the CNMKMap child, a projection and zoom controls, and initMapView must then
 * run to add the map, create the controller and copy zoom and layer flags from the manager. Zoom,
 * center, layer and animation calls are passed to the map manager. Local copies of zoom and layer
 * state are kept so the zoom buttons and getters can answer without asking it. Other children are
 * placed by layoutChild, either at fixed screen offsets or over a GeoPoint projected to pixels,
 * and key, touch and trackball events go to the map first.
 */
package vallavia.cenmapsdk.android.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ZoomControls;

import vallavia.cenmapsdk.android.MapScale;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNMKManager;
import vallavia.cenmapsdk.android.control.CNMKMapMgr;

import java.util.List;

/**
 * 地图显示的处理ViewGroup的实现类.
 */

public class CNMKMapView extends ViewGroup
{
	/*
	 * 地图配置
	 * mContext：上下文
	 * density：屏幕的缩放比例	
	 * densityDpi：屏幕的缩放比例	*/
	public static Context mContext = null;/* 上下文 */
	public static float density = 0;//设备屏幕缩放比例
	public static int densityDpi = 0;//设备屏幕缩放比例

	/**
	 * Values stored in CNMKMapView$LayoutParams.mode: the GeoPoint constructors set 0 and the
	 * offset-only constructor sets 1; layoutChild projects a point only for mode 0.
	 */
	public static int LayoutParams_MODE_MAP = 0;/* 地图模式 */
	public static int LayoutParams_MODE_VIEW = 1;/* 视图模式 */
	public static int LayoutParams_LEFT = Gravity.LEFT;
	public static int LayoutParams_RIGHT = Gravity.RIGHT;
	public static int LayoutParams_TOP = Gravity.TOP;
	public static int LayoutParams_BOTTOM = Gravity.BOTTOM;
	public static int LayoutParams_CENTER_HORIZONTAL = Gravity.CENTER_HORIZONTAL;
	public static int LayoutParams_CENTER_VERTICAL = Gravity.CENTER_VERTICAL;
	public static int LayoutParams_CENTER = Gravity.CENTER;
	/**
	 * layoutChild's switch matches alignment exactly, so among combined values only this one,
	 * BOTTOM_CENTER and CENTER have their own case; a mix such as RIGHT | BOTTOM falls to default
	 * and leaves the child's top-left corner on the anchor.
	 */
	public static int LayoutParams_TOP_LEFT = Gravity.LEFT | Gravity.TOP;
	public static int LayoutParams_BOTTOM_CENTER = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

	static int defaultSpan = 50;
	/* 地图视湖图 */
	public CNMKMapMgr mMapMgr = null;
	CNMKMap map;/* 地图 */
	MapProjection projection;/* 地图投影 */
	public static View mPopView = null;
	private CNMKMapControl mapController;
	private ZoomControls zoomControls;
	private boolean zoomShown = false;/* zoom controls shown when last detached */
	private ImageView logoView;
	/**
	 * zoomLevel is what getZoomLevel reports and getScaleFactor uses, while zoomScale is the
	 * counter that zoomIn and zoomOut step and updateZoomButtons checks; the two can differ after
	 * button zooms until setZoomLevel or setZoomScale sets both.
	 */
	private int zoomLevel = 12;/* 缩放等级 */
	private int zoomScale = 12;/* 缩放值 */
	MapViewUpdateListener mapUpdateListener;
	public int mScreenWidth = 0;/* 屏幕宽度 */
	public int mScreenHeight = 0;/* 屏幕高度 */

	/**
	 * Local copies of the layer switches, read from the manager in initMapView (all but satellite)
	 * and rewritten by each setter, so the getters need no call into the manager.
	 */
	private boolean traffic = false;
	private boolean hotPoint = false;
	private boolean satellite = false;
	private boolean passable = false;

	private CNMKScale scaleView;

	Message animateMessage = null;
	Runnable animateRunnable = null;
	public CNMKManager mMgr = null;
	
	private Activity activity = null;
	public boolean scaleflag = false;  //获取比例尺的标志
	/* 用户的手势动作监听 */
	private View.OnTouchListener touchListener = null;
	
	
	public CNMKMapView(Context context)
	{
		// The manager is created and started first because mMapMgr comes from it and bindActivity
		// below reads the screen size from it.
		super(context);
		mMgr = new CNMKManager(this);
		mMgr.init();
		mMgr.start();
		mMapMgr = mMgr.getMapMgr();
		// The map view is created here but is not yet a child; initMapView adds it.
		map = new CNMKMap(context, this);/* 初始化 */

		projection = new MapProjection(this);
		zoomControls = new ZoomControls(context);
		logoView = new ImageView(context);
		mapUpdateListener = new MapViewUpdateListener(this);
		bindActivity(context);
		// mContext is static, so each new map view replaces the context left by any earlier one.
		mContext = context;
	}

	public CNMKMapView(Context context, AttributeSet attrs)
	{
		// Same start-up order as the one-argument constructor; the three constructors need to stay
		// in step.
		super(context, attrs);
		mMgr = new CNMKManager(this);
		mMgr.init();
		mMgr.start();
		mMapMgr = mMgr.getMapMgr();
		map = new CNMKMap(context, this);/* 初始化 */
		projection = new MapProjection(this);
		zoomControls = new ZoomControls(context);
		logoView = new ImageView(context);
		mapUpdateListener = new MapViewUpdateListener(this);
		bindActivity(context);
		mContext = context;
	}

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            上下文
	 * @param attrs
	 *            地图指定的位置
	 * @param defStyle
	 *            默认的设置
	 */
	public CNMKMapView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mMgr = new CNMKManager(this);
		mMgr.init();
		mMgr.start();
		mMapMgr = mMgr.getMapMgr();
		map = new CNMKMap(context, this);/* 初始化 */
		projection = new MapProjection(this);
		zoomControls = new ZoomControls(context);
		logoView = new ImageView(context);
		mapUpdateListener = new MapViewUpdateListener(this);
		bindActivity(context);
		mContext = context;
	}
	
	/**
     * 地图绑定默认的activity.
     * @param activity 上下文
     * @return 是否绑定成功
     */
    private boolean bindActivity(Context activity)
    {
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException during construction. The stored activity is later used by
        // generateLayoutParams(AttributeSet).
        this.activity = (Activity) activity;
        // These starting sizes come from the manager and are replaced by the view's real size in
        // onSizeChanged and onLayout.
        mScreenWidth = mMgr.getScreenWidth();
		mScreenHeight = mMgr.getScreenHeight();
        mContext = activity;
        return true;
    }
    
    /**
     * layout()。
     * 
     * @param child 子视图
     */
    private void layoutChild(View child, ViewGroup.LayoutParams params){
        int x = 0;
        int y = 0;
        int width;
        int height;

        // The measured size is used only for WRAP_CONTENT dimensions below; explicit sizes are
        // taken as they stand and FILL_PARENT becomes the whole view size.
        child.measure(mScreenWidth, mScreenHeight);
        width = params.width;
        height = params.height;
        if (width == android.view.ViewGroup.LayoutParams.FILL_PARENT){
            width = mScreenWidth;
        }
        else if (width == android.view.ViewGroup.LayoutParams.WRAP_CONTENT){
            width = child.getMeasuredWidth();
        }

        if (height == android.view.ViewGroup.LayoutParams.FILL_PARENT){
            height = mScreenHeight;
        }
        else if (height == android.view.ViewGroup.LayoutParams.WRAP_CONTENT){
            height = child.getMeasuredHeight();
        }
        
    	// Only this map's own params carry offsets and alignment; a child with plain
    	// ViewGroup.LayoutParams is put at (0, 0) with its resolved size.
    	if (checkLayoutParams(params)){
    		CNMKMapView$LayoutParams lp = (CNMKMapView$LayoutParams) params;
    		x = lp.x;
    		y = lp.y;
    		
    		// In map mode the anchor is the point's pixel position plus the offset; with a null
    		// point the offset alone is used as a screen position, as in view mode.
    		if (lp.mode == 0/* 地图模式 */ && lp.point != null){
				Point mapCoords = getProjection().toPixels(lp.point, null);/* 地图坐标系转换为像素点坐标系 */
				
				x = mapCoords.x + lp.x;
				y = mapCoords.y + lp.y;
			}
    		
			// Alignment moves the child so the anchor sits on the named edge: e.g. BOTTOM_CENTER
			// with anchor (200, 300) and a 40×60 child gives x = 180, y = 240, so the child's
			// bottom centre touches the point.
			switch (lp.alignment)
			{
				case Gravity.LEFT:
					break;
				case Gravity.RIGHT:
					x = x - width;
					break;
				case Gravity.TOP:
					break;
				case Gravity.BOTTOM:
					y = y - height;
					break;
				case Gravity.CENTER_HORIZONTAL:
					x = x - width / 2;
					break;
				case Gravity.CENTER_VERTICAL:
					y = y - height / 2;
					break;
				case Gravity.CENTER:
					x = x - width / 2;
					y = y - height / 2;
					break;
				case Gravity.LEFT | Gravity.TOP:

					break;
				case Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM:
					x = x - width / 2;
					y = y - height;
					break;
				default:
					break;
			}
    	}
    	
        child.layout(x, y, x + width, y + height);
    	
    }
	
	/**
	 * Static, so one listener is shared by every map view in the process and is not cleared by
	 * destory.
	 */
	private static CNMKMapView$onTrafficUpdateListener trafficUpdateListener = null;

	public static CNMKMapView$onTrafficUpdateListener getTrafficUpdateListener()
	{
		return trafficUpdateListener;
	}
	
	/**
	 * View-mode params: the child is placed at screen offset (x, y) and does not follow the map.
	 */
	static public ViewGroup.LayoutParams newLayoutParams(int width, int height, int x, int y, int alignment)
	{
		return new CNMKMapView$LayoutParams(width, height, x, y, alignment);
	}

	/**
	 * Map-mode params with zero offset, so the aligned child sits exactly on the point.
	 */
	static public ViewGroup.LayoutParams newLayoutParams(int width, int height, GeoPoint point, int alignment)
	{
		return new CNMKMapView$LayoutParams(width, height, point, alignment);
	}

	static public ViewGroup.LayoutParams newLayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment)
	{
		return new CNMKMapView$LayoutParams(width, height, point, x, y, alignment);
	}

	static public ViewGroup.LayoutParams newLayoutParams(Context context, AttributeSet attrs)
	{
		return new CNMKMapView$LayoutParams(context, attrs);
	}

	static public ViewGroup.LayoutParams newLayoutParams(ViewGroup.LayoutParams source)
	{
		return new CNMKMapView$LayoutParams(source);
	}
	 
	 static public void setTrafficUpdateListener(CNMKMapView$onTrafficUpdateListener listener)
		{
			trafficUpdateListener = listener;
		}
	 
	/**
	 * Both counters get the same value so the reported zoom and the button state agree.
	 */
	void setZoomScale(int scale){
		zoomLevel = scale;/* 缩放等级 */
		zoomScale = scale;		         
		updateZoomButtons();
	}
	 
	void zoomToSpan(int nSpanLatitudeE6, int nSpanLongitudeE6)
	{
		// The manager picks the scale that fits the span; its mCurScale is then read back so the
		// local zoom state follows it.
		mMapMgr.zoomToSpan(nSpanLatitudeE6, nSpanLongitudeE6);
		setZoomScale(mMapMgr.mCurScale);
	}

	void autoZoom(int minLatitude, int minLongitude, int maxLatitude, int maxLongitude)
	{
		mMapMgr.autoZoomLevel(minLatitude, minLongitude, maxLatitude, maxLongitude);
		setZoomScale(mMapMgr.mCurScale);
		return;
	}

	/**
	 * 设置地图中心
	 * @param pt 位置点
	 */
	void setMapCenter(GeoPoint pt)
	{
		mMapMgr.setMapCenter(pt);
	}

	/**
	 * Must run once after construction before the map is shown: until then the map is not a child
	 * and getController returns null. A second call would add the map again, and addView throws
	 * IllegalStateException for a view that already has a parent.
	 */
	boolean initMapView()
	{
		mMapMgr = mMgr.getMapMgr();

		mapController = new CNMKMapControl(this);
		addView(map);
		zoomControls.setOnZoomOutClickListener(new ZoomOutClickListener(this));
		zoomControls.setOnZoomInClickListener(new ZoomInClickListener(this));
		zoomControls.setFocusable(true);
		zoomControls.setVisibility(View.VISIBLE);
		zoomControls.measure(0, 0);
		map.setFocusable(true);
		map.setFocusableInTouchMode(true);
		mMapMgr.setMapUpdateListener(mapUpdateListener);
		traffic = mMapMgr.hasTraffic();
		hotPoint = mMapMgr.hasHotPoint();
		passable = mMapMgr.hasPASS();
		zoomLevel = mMapMgr.getZoom();
		zoomScale = zoomLevel;
		return true;
	}

	public void animateTo(GeoPoint geoPoint, Message msg, Runnable run)
	{
		// The manager runs the animation; msg and run are only stored on this view.
		mMapMgr.animateTo(geoPoint);
		animateMessage = msg;
		animateRunnable = run;
		// This invalidate also sends the current center back to the manager; see the invalidate
		// override.
		invalidate();
	}

	/**
	 * Re-places only map-mode children, whose pixel position depends on the current projection;
	 * the three built-in children and view-mode children are skipped.
	 */
	void layoutOverlays()
	{
		View view = null;
		for (int i = 0, j = getChildCount(); i < j; i++)
		{
			view = super.getChildAt(i);
			if (view == logoView)
				continue;
			if (view == zoomControls)
				continue;
			if (view == map)
				continue;
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (params instanceof CNMKMapView$LayoutParams)
			{
				CNMKMapView$LayoutParams lp = (CNMKMapView$LayoutParams) params;
				if (lp.mode == 0/* 地图模式 */)
					layoutChild(view, params);
			}
		}
	}

	void moveMapCenter(int deltaX, int deltaY)
	{
		mMapMgr.moveMapCenter(deltaX, deltaY);
	}

	/**
	 * Returns false at the maximum scale; otherwise steps zoomScale by one and zooms the map one
	 * level, leaving zoomLevel unchanged. E.g. with a maximum of 18, a zoomScale of 18 returns
	 * false.
	 */
	boolean zoomIn()
	{
		if (zoomScale >= mMapMgr.mMaxScale)
			return false;
		zoomScale += 1;
		map.zoom(1, 0, 0);
		updateZoomButtons();
		return true;
	}

	/**
	 * 改变显示语言.
	 */
	public void changeLanguage(String language)
	{	
		// The manager switches language, the map is reinitialised and refreshed, then redrawn.
		mMgr.changeLanguage(language);
		mMgr.getMapMgr().reInitMap();
		mMapMgr.flashMap();
		invalidate();		
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
	{
		// Also decides in layoutChild whether a child's offsets and alignment are read at all.
		return (p instanceof CNMKMapView$LayoutParams);
	}

	public void computeScroll()
	{
		super.computeScroll();
	}

	public Point convertMap2Scr(GeoPoint pt)
	{
		// The manager takes longitude first, then latitude.
		return mMgr.getMapMgr().convertMap2Scr(pt.getLongitudeE6(), pt.getLatitudeE6());
	}
	
	public GeoPoint convertScr2Map(int x, int y)
	{
		// Screen coordinates are multiplied by MapScale.scale and truncated before conversion;
		// e.g. with a factor of 1.5, (100, 200) becomes (150, 300).
		return mMgr.getMapMgr().convertScr2Map((int) (x * MapScale.scale), (int) (y * MapScale.scale));
	}

	/**
	 * Mirror of zoomIn: returns false at the minimum scale, otherwise steps zoomScale down by one.
	 */
	boolean zoomOut()
	{
		if (zoomScale <= mMapMgr.mMinScale)
			return false;
		zoomScale -= 1;
		map.zoom(-1, 0, 0);
		updateZoomButtons();
		return true;
	}

	public void destory()
	{
		// Each location overlay has its location feature disabled before the overlay list is
		// cleared and the manager and map are torn down.
		for (int i = getOverlays().size() - 1; i >= 0; i--)
		{
			CNMKOverlay overlay = (CNMKOverlay) getOverlays().get(i);
			if (overlay instanceof CNMKOverlayMyLocation)
			{
				CNMKOverlayMyLocation myLocation = (CNMKOverlayMyLocation) overlay;
				myLocation.disableMyLocation();
			}
		}
		getOverlays().clear();
		mMgr.destroy();
		getMap().destory();
		mapUpdateListener = null;
		touchListener = null;
		// The static context must not keep this view's activity once it is gone.
		if (mContext == getContext())
			mContext = null;
		System.gc();
	}

	public void displayZoomControls(boolean takeFocus)
	{
		// Removing first keeps a single copy and, added last, the controls draw above the other
		// children; addView on a view that still has this parent would throw
		// IllegalStateException.
		removeView(zoomControls);
		addView(zoomControls);
		if (takeFocus)
		{
			requestChildFocus(zoomControls, zoomControls);
		}
	}

	boolean isScaled()
	{
		// True whenever the map's scale field is anything other than 1.
		return map.scale == 1 ? false : true;
	}

	double getScaleFactor()
	{
		// E.g. maximum scale 18 and zoomLevel 12 give 2^6 = 64; at the maximum the factor is 1.
		return Math.pow(2.0, mMapMgr.mMaxScale - zoomLevel);
	}

	protected void finalize() throws Throwable
	{
		map.destroyDrawingCache();
		super.finalize();
	}

	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return super.generateDefaultLayoutParams();
	}

	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		// Uses the activity kept by bindActivity so children inflated from XML get this map's
		// params type.
		return new CNMKMapView$LayoutParams(activity, attrs);
	}

	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
	{
		return new CNMKMapView$LayoutParams(p);
	}

	public boolean isTraffic()
	{
		return traffic;
	}
	
	public boolean isHotPoint()
	{
		return hotPoint;
	}

	public boolean isSatellite()
	{
		return satellite;
	}

	public boolean isPass()
	{
		return passable;
	}

	public boolean isStreetView()
	{
		return false;
	}

	public GeoPoint getCenter()
	{
		return mMapMgr.getMapCenter();
	}

	public CNMKMapControl getController()
	{
		return mapController;
	}

	public int getLatitudeSpan()
	{
		// Both span methods turn the top-left and bottom-right pixels into GeoPoints and return
		// the absolute difference in E6 units.
		MapProjection projection = (MapProjection) getProjection();
		GeoPoint pt1 = projection.fromPixels(0, 0);
		GeoPoint pt2 = projection.fromPixels(mScreenWidth - 1, mScreenHeight - 1);
		return Math.abs(pt1.getLatitudeE6() - pt2.getLatitudeE6());
	}

	public int getLongitudeSpan()
	{
		MapProjection projection = (MapProjection) getProjection();
		GeoPoint pt1 = projection.fromPixels(0, 0);
		GeoPoint pt2 = projection.fromPixels(mScreenWidth - 1, mScreenHeight - 1);
		return Math.abs(pt1.getLongitudeE6() - pt2.getLongitudeE6());
	}

	public CNMKMap getMap()
	{
		return map;
	}

	public int getMaxZoomLevel()
	{
		return mMapMgr.mMaxScale;
	}
	
	public final List getOverlays()
	{
		return map.getOverlays();
	}

	public ICNMKProjection getProjection()
	{
		return projection;
	}

	public View getZoomControls()
	{
		return zoomControls;
	}

	public int getZoomLevel()
	{
		return zoomLevel;
	}

	/**
	 * Every invalidate, including those from animateTo and changeLanguage, also sets the manager's
	 * center to the center it already reports.
	 */
	public void invalidate()
	{
		super.invalidate();
		setMapCenter(getCenter());
	}

	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Detaching removed the map and the zoom controls; they come back when the view does.
		if (mapController != null && map.getParent() == null)
			addView(map, 0);
		if (zoomShown && zoomControls.getParent() == null)
			addView(zoomControls);
	}

	protected void onDetachedFromWindow()
	{
		// Recorded before removal so onAttachedToWindow restores the controls only if they were
		// showing.
		zoomShown = zoomControls.getParent() == this;
		removeView(zoomControls);
		removeView(map);
		removeView(logoView);
		super.onDetachedFromWindow();
	}

	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// The map is told about the focus change before the base class handles it.
		map.onFocusChanged(focused, direction, previouslyFocusedRect);
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The map gets each key first; the base class sees it only when the map does not consume
		// it.
		if (map.onKeyDown(keyCode, event))
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (map.onKeyUp(keyCode, event))
			return true;
		else
			return super.onKeyUp(keyCode, event);
	}

	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Children are laid out in local coordinates starting at 0, so only the box's width and
		// height matter.
		mScreenWidth = r - l;
		mScreenHeight = b - t;

		map.setLayoutParams(new ViewGroup.LayoutParams(mScreenWidth, mScreenHeight));
		map.setVisibility(android.view.View.VISIBLE);
		map.layout(0, 0, mScreenWidth, mScreenHeight);

		zoomControls.setLayoutParams(new ViewGroup.LayoutParams(mScreenWidth, mScreenHeight));
		zoomControls.setVisibility(android.view.View.VISIBLE);
		zoomControls.measure(r - l, b - t);
		int zw = zoomControls.getMeasuredWidth();
		int zh = zoomControls.getMeasuredHeight();
		// The zoom controls sit 10 px from the right edge and 5 px above the bottom; e.g. a
		// 480×800 view with 100×50 controls gets (370, 745, 470, 795).
		zoomControls.layout(r - l - 10 - zw, b - 5 - zh - t, r - l - 10, b - 5 - t);

		logoView.setLayoutParams(new ViewGroup.LayoutParams(mScreenWidth, mScreenHeight));
		logoView.setVisibility(android.view.View.VISIBLE);
		logoView.measure(r - l, b - t);
		int lw = logoView.getMeasuredWidth();
		int lh = logoView.getMeasuredHeight();

		// The logo box takes the taller of the two heights so its bottom lines up with the
		// controls; with lw 60, lh 30 and zh 50 it is (10, 745, 70, 795).
		int h = zh > lh ? zh : lh;
		logoView.layout(10, b - 5 - h - t, lw + 10, b - 5 - t);

		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			View view = super.getChildAt(i);

			if (view == logoView)
				continue;
			if (view == zoomControls)
				continue;
			if (view == map)
				continue;
			// Every other child, of either mode, is placed through layoutChild.
			layoutChild(view, view.getLayoutParams());
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void onRestoreInstanceState(Bundle state)
	{
		// getInt gives 0 for a missing key, so the center is restored only when both values are
		// present and non-zero; a center with a zero latitude or longitude is skipped as well.
		int lat = state.getInt("lat");
		int lon = state.getInt("lon");
		if (lat != 0 && lon != 0)
			setMapCenter(new GeoPoint(lat, lon));
		// A zoom of 0 is skipped; other values are clamped by setZoomLevel. A missing traffic key
		// reads as false and turns traffic off.
		int zoom = state.getInt("zoom");
		if (zoom != 0)
			setZoomLevel(zoom);
		setTraffic(state.getBoolean("traffic"));
	}

	public void onSaveInstanceState(Bundle state)
	{
		// These keys are the ones onRestoreInstanceState reads back.
		GeoPoint pt = getCenter();
		state.putInt("lat", pt.getLatitudeE6());
		state.putInt("lon", pt.getLongitudeE6());
		state.putInt("zoom", getZoomLevel());
		state.putBoolean("traffic", isTraffic());
	}

	// 屏幕大小改变
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the sizes current for layoutChild and the span methods before the next onLayout.
		mScreenWidth = w;
		mScreenHeight = h;
	}

	//用于监听用户的手势动作
    protected void onTouch(View v, MotionEvent event) 
    {
    	// The event is forwarded with this map view as its source, not v; without a listener only
    	// a message is printed.
    	if(touchListener!=null) 
    	{
    		touchListener.onTouch(this, event);
    	}
    	else
    	{
    		System.out.println("mMapView mOnTouchListener 为空");
    	}
    }
	
	public boolean onTouchEvent(MotionEvent event)
	{
		// The map gets each touch first; the base class sees it only when the map does not consume
		// it.
		if (map.onTouchEvent(event))
			return true;
		else
			return super.onTouchEvent(event);
	}

	public boolean onTrackballEvent(MotionEvent event)
	{
		if (map.onTrackballEvent(event))
			return true;
		else
			return super.onTrackballEvent(event);
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	public void preLoad()
	{
	}

	/**
	 * 注册CNMKMap事件监听者
	 * 
	 * **/
	public void regCNMKMapTouchListener(View.OnTouchListener touchListener)
	{
		this.touchListener = touchListener;
		if(this.touchListener==null) System.out.println("listener为空！");
	}

	public void scrollBy(int x, int y)
	{
		// A zero move is skipped; otherwise the map is panned through the manager instead of
		// scrolling the view's own contents.
		if ((x == 0) && (y == 0))
		{
			return;
		} else
		{
			moveMapCenter(x, y);
			return;
		}
	}

	public void setBuiltInZoomControls(boolean on)
	{
		// Removing before adding keeps the controls a single child, drawn on top.
		if (on)
		{
			removeView(zoomControls);
			addView(zoomControls);
		} else
		{
			removeView(zoomControls);
		}
	}

	public void setDrawOverlayWhenZooming(boolean drawOverlayWhenZooming)
	{
		map.setDrawOverlayWhenZooming(drawOverlayWhenZooming);
	}

	/**
	 * 设置热点
	 * **/
	public void setHotPoint(boolean isHotPoint)
	{
		// Same pattern as the other layer setters: the manager is told, the local flag is updated
		// for the getter, and the map is refreshed.
		mMapMgr.setHotPoint(isHotPoint);
		hotPoint = isHotPoint;
		mMgr.getMapMgr().flashMap();
	}

	/**
	 * 设置收费道路
	 * **/
	public void setPassableRoadInfo(boolean isPassable)
	{
		mMapMgr.setPass(isPassable);
		passable = isPassable;
		mMgr.getMapMgr().flashMap();
	}

	public void setReticleDrawMode(ReticleDrawMode reticleDrawMode)
	{
		throw new RuntimeException("this feature is not implemented!!");
	}

	/**
	 * 
	 * 设置卫星功效
	 */
	public void setSatellite(boolean isSatellite)
	{
		mMapMgr.setSatellite(isSatellite);
		satellite = isSatellite;
		mMgr.getMapMgr().flashMap();
	}
	
	
	/**
	 * 设置是否显示比例尺
	 * @param isScale
	 */
	public void setScale(boolean isScale) {
		// The scale view is created once, on first request; later calls only toggle its
		// visibility.
		if (isScale) {
			scaleflag = true;
			if (scaleView == null) {
				scaleView = new CNMKScale(mContext,this);
				// Mode 1 at (0, 0) with alignment 0 hits layoutChild's default case, so the scale
				// view's top-left sits at this view's top-left.
				CNMKMapView$LayoutParams lp = new CNMKMapView$LayoutParams(mScreenWidth, mScreenHeight, 0, 0, 0);
				addView(scaleView,lp);
			} 
			scaleView.setVisibility(View.VISIBLE);
		}else
		{
			scaleflag = false;
			if (scaleView == null){
				return;
			}else
			{
				scaleView.setVisibility(View.GONE);
			}
		}
	}

	public void setStreetView(boolean isStreetView)
	{
		throw new RuntimeException("this feature is not implemented!!");
	}

	public void setTraffic(boolean isTraffic)
	{
		mMapMgr.setTraffic(isTraffic);
		traffic = isTraffic;
		mMgr.getMapMgr().flashMap();
	}

	public boolean setZoomLevel(int zoomLevel)
	{
		int level = 0;
		// Clamped to the manager's range: e.g. with range 3–18, a request of 25 becomes 18 and 1
		// becomes 3. The method returns true even when clamped or unchanged.
		if (zoomLevel < mMapMgr.mMinScale)	//小于最小缩放等级
		{
			level = mMapMgr.mMinScale;
		} else if (zoomLevel > mMapMgr.mMaxScale)	//大于最大缩放等级
		{
			level = mMapMgr.mMaxScale;
		} else	//没有超出范围
		{
			level = zoomLevel;
		}
		// The manager and buttons are touched only when the level actually changes.
		if (this.zoomLevel != level)
		{
			this.zoomLevel = level;
			this.zoomScale = level;
			mMapMgr.setZoom(level);
			updateZoomButtons();
		}
		return true;
	}

	public void stopAnimation(boolean jumpToFinish) {
		// True lets the manager finish at the end point; false stops the animation where it is.
		if (jumpToFinish) 	//跳到终点停止滑动
		{
			mMapMgr.finishAnimate();
		} else	//直接停止
		{
			mMapMgr.stopAnimate();
		}
	}

	// 是否显示缩放控件
    private void updateZoomButtons()
    {
        // Each button is enabled only while zoomScale can still move that way; e.g. with range
        // 3–18 and zoomScale 18, zoom-in is off and zoom-out on.
        zoomControls.setIsZoomOutEnabled(zoomScale > mMapMgr.mMinScale);
        zoomControls.setIsZoomInEnabled(zoomScale < mMapMgr.mMaxScale);
    }
}
