/*
 * Shows the Chinese name of a tapped marker's plan node as a long toast, finding the node through
 * the ImageView's id used as an index into the owner's planNodes.
 */
package vallavia.cenmapsdk.android.search.driver;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

class NewRouteMarkerClickListener implements OnClickListener {
    private final ImageView view;
	final CNMKNewRouteMarkerPoint owner;

	NewRouteMarkerClickListener(CNMKNewRouteMarkerPoint pt, ImageView view) {
		this.owner = pt;
		this.view = view;
	}

	public void onClick(View v) {
		String chiname = 
			((CNMKPlanNode) owner.planNodes.get(this.view.getId())).getChiName();
		// A node without a Chinese name produces no toast.
		if (chiname != null) {
			Toast.makeText(owner.mapView.getContext(), chiname, Toast.LENGTH_LONG)
					.show();
		}
	}
}
