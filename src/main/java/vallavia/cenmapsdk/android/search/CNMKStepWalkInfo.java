/*
 * One instruction of a walking route: action, direction, road names in two languages, guidance
 * text, a distance and the instruction's waypoints in clist.
 */
package vallavia.cenmapsdk.android.search;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.search.driver.Dist;

import java.util.ArrayList;

public class CNMKStepWalkInfo {
	private String action;
	/**
	 * Set only through setClistcnt and never derived from clist, so it can differ from
	 * getClist().size().
	 */
	private int clistcnt;
	/**
	 * Starts as a fresh Dist, so getDist is non-null unless setDist(null) is called.
	 */
	private Dist dist = new Dist();
	private String dir;
	private String engRoadName;
	private String chiRoadName;
	private String guideContent;


	private ArrayList clist = new ArrayList(); //路点


	/**
	 * Appends to the current list; after setClist, points go into the list passed there, not the
	 * original one.
	 */
	public void addClist(GeoPoint point) {
		this.clist.add(point);
	}

	public String getAction() {
		return action;
	}

	public String getChiRoadName() {
		return chiRoadName;
	}

	public ArrayList getClist() {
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

	public void setAction(String action) {
		this.action = action;
	}

	public void setChiRoadName(String chiRoadName) {
		this.chiRoadName = chiRoadName;
	}

	public void setClist(ArrayList clist) {
		this.clist = clist;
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



}
