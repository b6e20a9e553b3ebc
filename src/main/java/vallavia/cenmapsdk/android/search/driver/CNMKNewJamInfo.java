/*
 * Pairs an integer jam value with a list, which starts empty and can be replaced whole through
 * setList.
 */
package vallavia.cenmapsdk.android.search.driver;

import java.util.ArrayList;

public class CNMKNewJamInfo {
	private int jam;
	private ArrayList list;
	
	public CNMKNewJamInfo(){
		list = new ArrayList();
	}

	public int getJam() {
		return jam;
	}
	
	public ArrayList getList(){
		return list;
	}

	public void setJam(int jam) {
		this.jam = jam;
	}
	
	public void setList( ArrayList list ){
		this.list = list;
	}
	
}
