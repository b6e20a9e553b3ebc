package vallavia.cenmapsdk.android.map;

import android.os.Message;

import vallavia.cenmapsdk.android.control.ICNMapUpdateListener;

class MapViewUpdateListener implements ICNMapUpdateListener {
	
	final CNMKMapView mapView;
	
	MapViewUpdateListener(CNMKMapView view) {
		mapView = view;
	}

	@Override
	public void onMapUpdated() {
		// Each map update during an animation advances it one step. A queued message with a target
		// takes precedence over the runnable; a Message can be sent only once, so each update sends
		// a copy of it.
		if (mapView.mMapMgr.isAnimate()) {
			if (mapView.animateMessage != null) {
				if (mapView.animateMessage.getTarget() != null) {
					mapView.animateMessage.getTarget().sendMessage(Message.obtain(mapView.animateMessage));
				}
			} else if (mapView.animateRunnable != null) {
				mapView.animateRunnable.run();
			}
		}
				
		mapView.map.mapUpdated = true;
		mapView.map.invalidate();
		mapView.invalidate();
	}
}
