/*
 * Hosts a CNMKMapView in a support Fragment and drives its CNMKMapMgr. setMapView must be called
 * once, then initMapActivity; onResume starts the manager and onDestroy releases the view. It also
 * keeps the screen size shared through CNMKOverlayRoute in step with orientation.
 */
package vallavia.cenmapsdk.android.map;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import vallavia.cenmapsdk.android.control.CNMKMapMgr;

import dalvik.system.VMRuntime;

/**
 * 继承于Fragment类，管理CNMKMapMgr的启动，提供地图使用接口。<br>
 */
public class CNMKMapFragment extends Fragment
{
	private CNMKMapView	mapView	= null;	// 地图控件
	private CNMKMapMgr	mapMgr	= null;	// 业务控制层
	
	/**
	 * 使用地图MapView前，必须初始化。
	 * 
	 * @return 初始化完成返回true
	 */
	public boolean initMapActivity()
	{
		boolean ret = true;
		if (mapView == null)
		{
			throw new RuntimeException("A mapview has not been created!!");
		}
		// mapMgr is assigned only here, so this must run before onResume calls start() on it.
		mapMgr = mapView.mMgr.getMapMgr();
		mapView.initMapView();
		return ret;
	}
	
	protected boolean isLocationDisplayed()
	{
		if (mapView != null)
		{
			return mapView.map.isLocationDisplayed();
		}
		return false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// 横竖屏切换时交换屏幕宽高
		// Swaps the static screen size shared by CNMKOverlayRoute only when its shape no longer
		// matches the new orientation, so other configuration changes leave it alone.
		if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) != (CNMKOverlayRoute.mScreenWidth > CNMKOverlayRoute.mScreenHeight))
		{
			// With a stored size of 800 by 480 and a new portrait orientation, landscape is false
			// but width > height is true, so the values become 480 by 800.
			int height = CNMKOverlayRoute.mScreenHeight;
			CNMKOverlayRoute.mScreenHeight = CNMKOverlayRoute.mScreenWidth;
			CNMKOverlayRoute.mScreenWidth = height;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		VMRuntime vmRtime = VMRuntime.getRuntime();
		vmRtime.setTargetHeapUtilization(0.75f);
		// Sets a 0.75 target heap utilisation and a minimum heap of 10 MiB.
		vmRtime.setMinimumHeapSize(10 * 1024 * 1024);
	}
	
	@Override
	public void onDestroy()
	{
		if (mapView != null)
			mapView.destory();
		mapView = null;
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		mapMgr.start();
		if (mapView != null)
			mapView.map.setViewBounds(mapView.getLeft(), mapView.getTop(), mapView.getRight(), mapView.getBottom());
		super.onResume();
	}
	
	protected boolean setMapView(CNMKMapView view)
	{
		boolean ret = true;
		if (mapView != null)
		{
			// Only one view per fragment; a second call throws.
			throw new RuntimeException("A mapview has been created!!");
		}
		mapView = view;
		return ret;
	}
}
