/*
 * Shows up to ten search-result POIs as map markers and handles taps on them. setData stores the
 * list and calls populate. size caps the count at ten, and createItem builds each marker from the
 * stored CNMKPoiInfo, picking an icon file by item index and by a density level fixed in the
 * constructor. Tapping an item focuses it and pans the map to it; when mUseToast is set, it also
 * shows the item's title in a toast.
 */
package vallavia.cenmapsdk.android.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import vallavia.cenmapsdk.android.CNMKCommon;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.search.CNMKPoiInfo;

import java.util.ArrayList;

public class CNMKOverlayPois extends CNMKItemizedOverlay {

	private CNMKMapView mapView = null;

	private Context context = null;

	private int densityLevel = 1; // 0: low, 1: medium, 2: high

	public ArrayList mPois = null;

	public boolean mUseToast = true;

	public CNMKOverlayPois(Activity context, CNMKMapView mapview) {
		super(null);
		this.context = context;
		this.mapView = mapview;
		// Example: 160 dpi is above 120 but not above 180, so the level is 1; 240 dpi gives level
		// 2.
		int density = this.mapView.mMgr.getScreenDesityDpi();
		if (density <= 120) {
			densityLevel = 0;
		} else if (density <= 180) {
			densityLevel = 1;
		} else {
			densityLevel = 2;
		}
	}

	public void animateTo() {
		if (this.size() > 0) {
			// Taps the first item, so the map pans to it and, if enabled, shows its toast.
			onTap(0);
		}
	}

	@Override
	protected CNMKOverlayItem createItem(int index) {
		char[] arrCh = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j' };
		char[] arrD = { 'l', 'm', 'h' };
		CNMKPoiInfo poi = (CNMKPoiInfo) mPois.get(index);
		CNMKOverlayItem item = new CNMKOverlayItem(poi.getGeoPoint(),
				poi.getName(), poi.getName());
		Drawable marker = null;
		// Example: index 2 at level 1 builds icon_markc_m.png; for index 10 or more no file is
		// loaded and marker stays null.
		if (index < 10) {
			StringBuffer strBuffer = new StringBuffer(32);

			strBuffer.append("icon_mark").append(arrCh[index]).append('_')
					.append(arrD[densityLevel]).append(".png");

			marker = CNMKCommon.loadBmp(this.context, strBuffer.toString());

		}

		item.setMarker(boundCenterBottom(marker));

		return item;
	}

	public CNMKPoiInfo getPoi(int index) {
		if (this.mPois == null) {
			return null;
		}
		return (CNMKPoiInfo) this.mPois.get(index);
	}

	@Override
	protected boolean onTap(int index) {
		CNMKOverlayItem item = getItem(index);
		setFocus(item);
		GeoPoint pt = item.getPoint();
		this.mapView.getController().animateTo(pt);

		if (this.mUseToast && item.getTitle() != null) {
			Toast toast = Toast.makeText(this.context, item.getTitle(),
					Toast.LENGTH_LONG);
			toast.show();
		}

		super.onTap(index);
		return true;
	}

	public void setData(ArrayList pois) {
		if (pois != null) {
			this.mPois = pois;
			// populate runs only after mPois is assigned, since size and createItem read it; a
			// null argument keeps the previous list.
			super.populate();
		}
	}

	@Override
	public int size() {
		int maxsize = 10;
		int count = 0;
		if (this.mPois == null) {
			return count;
		}

		// Returns the number of overlays in this list
		count = this.mPois.size();

		if (count <= maxsize) {
			return count;
		} else {
			return maxsize;
		}
	}

}
