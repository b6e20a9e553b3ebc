/*
 * On a tap, looks up the plan node whose index equals the ImageView's id in the owner's planNodes
 * and shows its Chinese name in a long toast.
 */
package vallavia.cenmapsdk.android.search.driver;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

class RouteMarkerClickListener implements OnClickListener {
    private final ImageView view;
	final CNMKRouteMarkerPoint owner;

	RouteMarkerClickListener(CNMKRouteMarkerPoint pt, ImageView view) {
		this.owner = pt;
		this.view = view;
	}

	public void onClick(View v) {
		String chiname = 
			((CNMKPlanNode) owner.planNodes.get(this.view.getId()))
					.getChiName();
		// Nothing is shown when the node has no Chinese name.
		if (chiname != null) {
			Toast.makeText(owner.mapView.getContext(), chiname, Toast.LENGTH_LONG)
					.show();
		}
	}
}
