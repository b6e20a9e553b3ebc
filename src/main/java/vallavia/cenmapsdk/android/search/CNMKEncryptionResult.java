/*
 * Holds a list of points, read and replaced through getPt and setPt.
 */
package vallavia.cenmapsdk.android.search;

import vallavia.cenmapsdk.android.GeoPoint;

import java.util.ArrayList;

public class CNMKEncryptionResult {
	
	private ArrayList<GeoPoint> mList;

	public ArrayList<GeoPoint> getPt() {
		return mList;
	}

	public void setPt(ArrayList<GeoPoint> pt) {
		this.mList = pt;
	}

}
