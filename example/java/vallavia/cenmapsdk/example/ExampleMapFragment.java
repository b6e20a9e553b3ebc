/*
 * onCreateView builds the map view with zoom controls, a scale bar, zoom level 13 and one POI
 * overlay in its overlays, and returns it as the fragment's view. ExampleActivity calls showPois
 * with each search answer; showPois replaces the overlay's data and recentres the map.
 */
package vallavia.cenmapsdk.example;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import vallavia.cenmapsdk.android.map.CNMKMapFragment;
import vallavia.cenmapsdk.android.map.CNMKMapView;
import vallavia.cenmapsdk.android.map.CNMKOverlayPois;
import vallavia.cenmapsdk.android.search.CNMKPoiInfo;

/** The example's map: a CNMKMapView with zoom controls, scale bar and one POI marker overlay. */
public class ExampleMapFragment extends CNMKMapFragment {

	private CNMKMapView mapView;
	private CNMKOverlayPois poiOverlay;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new CNMKMapView(getActivity());
		setMapView(mapView);
		initMapActivity();
		mapView.setBuiltInZoomControls(true);
		mapView.setScale(true);
		mapView.getController().setZoomLevel(13);
		poiOverlay = new CNMKOverlayPois(getActivity(), mapView);
		mapView.getOverlays().add(poiOverlay);
		return mapView;
	}

	public CNMKMapView getMapView() {
		return mapView;
	}

	/** Puts the POIs on the map as markers (icons icon_marka..j, in list order), centred on the first. */
	public void showPois(ArrayList<CNMKPoiInfo> pois) {
		// Needs onCreateView to have run first, because before that poiOverlay is null.
		poiOverlay.setData(pois);
		// A null or empty list still reaches setData but leaves the centre where it was;
		// invalidate then redraws with the new markers.
		if (pois != null && !pois.isEmpty())
			mapView.getController().setCenter(pois.get(0).getGeoPoint());
		mapView.invalidate();
	}
}
