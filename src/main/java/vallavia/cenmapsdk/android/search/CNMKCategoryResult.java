/*
 * Wraps a list of categories. setPoiTypes, setTypes, getPoiTypes and getTypeList all read or
 * replace the same single field.
 */
package vallavia.cenmapsdk.android.search;

import java.util.ArrayList;

public class CNMKCategoryResult {
	ArrayList<CNMKCategoryInfo> mPoiTypes;

	public ArrayList<CNMKCategoryInfo> getPoiTypes() {
		return mPoiTypes;
	}

	public void setPoiTypes(ArrayList<CNMKCategoryInfo> mPoiTypes) {
		this.mPoiTypes = mPoiTypes;
	}

	public CNMKCategoryResult()
	{
	}
	public void setTypes(ArrayList<CNMKCategoryInfo> a_oCategoryInfos)
	{
		mPoiTypes = a_oCategoryInfos;
	}
	
	/**
	 * Throws NullPointerException if no list has been set.
	 */
	public int getTypeCount(){
		return mPoiTypes.size();
	}
	
	/**
	 * Throws for an index outside 0 to size minus one.
	 */
	public CNMKCategoryInfo  getType(int a_iPosition)
	{
		return mPoiTypes.get(a_iPosition);
	}
	
	public ArrayList<CNMKCategoryInfo> getTypeList()
	{
		return mPoiTypes;
	}

}
