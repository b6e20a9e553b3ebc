/*
 * Each click on the button this is attached to zooms the given map view in one level.
 */
package vallavia.cenmapsdk.android.map;

import android.view.View;

/**
 * 缩放控件的放大按钮：放大一级。
 */
class ZoomInClickListener implements View.OnClickListener {

	final CNMKMapView mapView;

	ZoomInClickListener(CNMKMapView view) {
		mapView = view;
	}

	@Override
	public void onClick(View v) {
		mapView.zoomIn();
	}
}
