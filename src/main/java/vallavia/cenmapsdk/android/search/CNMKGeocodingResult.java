/*
 * Holds the list of geocoding matches, null until setmGeoCodeinfos is called; the getter returns
 * that same list.
 */
package vallavia.cenmapsdk.android.search;

import java.util.ArrayList;

public class CNMKGeocodingResult {


	private ArrayList<CNMKGeocodingInfo> mGeoCodeinfos;

	public ArrayList<CNMKGeocodingInfo> getGeoCodeinfos() {
		return mGeoCodeinfos;
	}

	public void setmGeoCodeinfos(ArrayList<CNMKGeocodingInfo> geoCodeinfos) {
		this.mGeoCodeinfos = geoCodeinfos;
	}

}
