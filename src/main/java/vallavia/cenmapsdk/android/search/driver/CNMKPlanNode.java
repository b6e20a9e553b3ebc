/*
 * Names a route point in two languages and holds its position. The constructors that take a
 * GeoPoint copy its lat and lon into a new GeoPoint, so later changes to the argument do not move
 * the node. setPos, by contrast, keeps the given object itself.
 */
package vallavia.cenmapsdk.android.search.driver;

import vallavia.cenmapsdk.android.GeoPoint;

public class CNMKPlanNode{
	
	private String chiName;
	
	private String engName;
	
	private GeoPoint pos;
	
	/**
	 * Starts with a new GeoPoint and null names.
	 */
	public CNMKPlanNode(){
		
		pos = new GeoPoint();
	}
	
	public CNMKPlanNode( GeoPoint point ){
		
		pos = new GeoPoint();
		this.pos.lat = point.lat;
		this.pos.lon = point.lon;
	}
	
	public CNMKPlanNode( String chiName, GeoPoint point ){
		
		pos = new GeoPoint();
		this.chiName = chiName;
		this.pos.lat = point.lat;
		this.pos.lon = point.lon;
	}
	
	public CNMKPlanNode( String chiName, String engName, GeoPoint point ){
		
		pos = new GeoPoint();
		this.chiName = chiName;
		this.engName = engName;
		this.pos.lat = point.lat;
		this.pos.lon = point.lon;
	}

	public String getChiName() {
	
		return chiName;
	}

	public String getEngName() {
	
		return engName;
	}

	public GeoPoint getPos() {
	
		return pos;
	}

	public void setChiName(String chiName) {
	
		this.chiName = chiName;
	}

	public void setEngName(String engName) {
	
		this.engName = engName;
	}

	public void setPos(GeoPoint pos) {
	
		this.pos = pos;
	}
}
