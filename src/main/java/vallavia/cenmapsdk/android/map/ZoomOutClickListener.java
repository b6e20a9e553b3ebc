/*
 * Each click on the button this is attached to zooms the given map view out one level.
 */
package vallavia.cenmapsdk.android.map;

import android.view.View;

/**
 * 缩放控件的缩小按钮：缩小一级。
 */
class ZoomOutClickListener implements View.OnClickListener {

	final CNMKMapView mapView;

	ZoomOutClickListener(CNMKMapView view) {
		mapView = view;
	}

	@Override
	public void onClick(View v) {
		mapView.zoomOut();
	}
}
