/*
 * Holds one step of a route in the newer result format: direction, distance, road names, action,
 * guide text, a GeoPoint shape list and a second list, rjam. Shape points are only appended
 * through addClist, while rjam can be replaced as a whole through setRjam.
 */
package vallavia.cenmapsdk.android.search.driver;

import vallavia.cenmapsdk.android.GeoPoint;

import java.util.ArrayList;

public class CNMKNewDriveRouteInfo {

	private String dir;
	private	Dist dist;
	private	String	chiRoadName;
	private	String	engRoadName;
	private	String	action;
	private	String	guideContent;
	/**
	 * Separate from clist: addClist leaves it unchanged.
	 */
	private	int	clistcnt;
	private	ArrayList clist;
	private ArrayList rjam;

	/**
	 * Creates dist, clist and rjam so that their getters return non-null objects before any setter
	 * runs.
	 */
	public CNMKNewDriveRouteInfo(){
		dist = new Dist();
		clist = new ArrayList();
		rjam = new ArrayList();
	}

	public void addClist( GeoPoint point ){
		clist.add( point );
	}


	public String getAction() {

		return action;
	}


	public String getChiRoadName() {

		return chiRoadName;
	}

	public ArrayList	getClist() {

		return clist;
	}

	public int getClistcnt() {

		return clistcnt;
	}

	public String getDir() {

		return dir;
	}


	public Dist getDist() {

		return dist;
	}

	public String getEngRoadName() {

		return engRoadName;
	}

	public String getGuideContent() {

		return guideContent;
	}
	
	public ArrayList getRjam(){
		return rjam;
	}

	public void setAction(String action) {

		this.action = action;
	}


	public void setChiRoadName(String chiRoadName) {

		this.chiRoadName = chiRoadName;
	}


	public void setClistcnt(int clistcnt) {

		this.clistcnt = clistcnt;
	}

	public void setDir(String dir) {

		this.dir = dir;
	}


	public void setDist(Dist dist) {

		this.dist = dist;
	}

	public void setEngRoadName(String engRoadName) {

		this.engRoadName = engRoadName;
	}

	public void setGuideContent(String guideContent) {

		this.guideContent = guideContent;
	}
	
	public void setRjam(ArrayList rjam) {
		this.rjam = rjam;
	}

	
}
