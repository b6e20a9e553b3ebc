/*
 * Holds one step of a driving route: a direction with a flag, a distance, road names in two
 * languages, an action with a flag, guide text and a list of GeoPoints tracing the step's shape.
 * Points are added to the list only through addClist, and the point count is stored separately.
 */
package vallavia.cenmapsdk.android.search.driver;

import vallavia.cenmapsdk.android.GeoPoint;

import java.util.ArrayList;

public class CNMKDriveRouteInfo{

	private	String	dir;
	private	int	dirFlag;
	private	Dist	dist;
	private	String	chiRoadName;
	private	String	engRoadName;
	private	String	action;
	private	int	actionFlag;
	private	String	guideContent;
	/**
	 * Set only through setClistcnt, so addClist does not change it and it can differ from
	 * clist.size().
	 */
	private	int	clistcnt;
	private	ArrayList	clist;
	
	/**
	 * Creates dist and clist here so that getDist and getClist return non-null objects before any
	 * setter runs.
	 */
	public CNMKDriveRouteInfo(){
		
		dist = new Dist();
		clist = new ArrayList();
	}

	public void addClist( GeoPoint point ){
		
		clist.add( point );
	}

	public String getAction() {
	
		return action;
	}

	public int getActionFlag() {
	
		return actionFlag;
	}

	public String getChiRoadName() {
	
		return chiRoadName;
	}

	/**
	 * Returns the internal list itself, so any change a caller makes to it changes this step.
	 */
	public ArrayList	getClist() {
	
		return clist;
	}

	public int getClistcnt() {
	
		return clistcnt;
	}

	public String getDir() {
	
		return dir;
	}

	public int getDirFlag() {
	
		return dirFlag;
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

	public void setAction(String action) {
	
		this.action = action;
	}

	public void setActionFlag(int actionFlag) {
	
		this.actionFlag = actionFlag;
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

	public void setDirFlag(int dirFlag) {
	
		this.dirFlag = dirFlag;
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
}
