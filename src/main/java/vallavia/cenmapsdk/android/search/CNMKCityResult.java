/*
 * Wraps a list of city entries with a count and indexed access.
 */
package vallavia.cenmapsdk.android.search;

import java.util.ArrayList;

public class CNMKCityResult {
	
	ArrayList<CNMKCityInfo> mCitys;

	public ArrayList<CNMKCityInfo> getCitys() {
		return mCitys;
	}
	public void setCitys(ArrayList<CNMKCityInfo> citys) {
		this.mCitys = citys;
	}
	
	/**
	 * Both the count and the lookup throw when no list has been set.
	 */
	public int getCityCount(){
		return mCitys.size();
	}
	
	public CNMKCityInfo  getCity(int position)
	{
		return mCitys.get(position);
	}
}
