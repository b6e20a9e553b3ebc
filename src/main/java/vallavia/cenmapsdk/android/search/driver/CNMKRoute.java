/*
 * Describes one route in the original result format: distance summary, toll, road index, start,
 * end and via nodes, and an ordered list of CNMKDriveRouteInfo steps. It also holds cost model,
 * traffic, an envelope, two point lists with separate counts, via distance and side, duration and
 * consumption. The constructor creates every object field, so each getter returns non-null until a
 * setter is given null.
 */
package vallavia.cenmapsdk.android.search.driver;

import vallavia.cenmapsdk.android.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class CNMKRoute {
	private CNMKDistsum distsum;
	private int toll;
	private int roadIndex;
	private CNMKPlanNode startNode;
	private CNMKPlanNode endNode;

	private ArrayList stepList;

	private int langCode;

	private int costModel;
	private ArrayList viaNodeList;
	private int traffic;
	private CNMKEnvelope envelope;
	/**
	 * Set only through setClist1cnt; adding points with setClist1 leaves it unchanged.
	 */
	private int clist1cnt;
	private List clist1;
	/**
	 * Set only through setClist2cnt; adding points with setClist2 leaves it unchanged.
	 */
	private int clist2cnt;
	private List clist2;
	private int via1side;
	private int via1distance;
	
	/**
	 * Set only through setStepCount and independent of how many steps addStepList has added.
	 */
	private int stepCount;
	
	private Duration duration;
	private Consumption consumption;
	
	public CNMKRoute() {
		distsum = new CNMKDistsum();
		startNode = new CNMKPlanNode();
		endNode = new CNMKPlanNode();
		viaNodeList = new ArrayList();
		duration = new Duration();
		consumption = new Consumption();
		envelope = new CNMKEnvelope();
		stepList = new ArrayList();
		clist1 = new ArrayList();
		clist2 = new ArrayList();
		
	}

	public void addStepList( CNMKDriveRouteInfo step ){
		stepList.add( step );
	}
	
	public List getClist1() {
		return clist1;
	}

	public int getClist1cnt() {
		return clist1cnt;
	}

	public List getClist2() {
		return clist2;
	}

	public int getClist2cnt() {
		return clist2cnt;
	}

	public Consumption getConsumption() {
		return consumption;
	}

	public int getCostModel() {

		return costModel;
	}

	public CNMKDistsum getDistsum() {

		return distsum;
	}

	public Duration getDuration() {
		return duration;
	}

	public CNMKPlanNode getEndNode() {

		return endNode;
	}

	public CNMKEnvelope getEnvelope() {
		return envelope;
	}

	/**
	 * Casts the element; an index outside 0 to stepList.size()-1 makes ArrayList throw
	 * IndexOutOfBoundsException.
	 */
	public CNMKDriveRouteInfo getIndexRouteStep(int index) {

		return (CNMKDriveRouteInfo)stepList.get(index);

	}

	public int getLangCode() {

		return langCode;
	}

	public int getRoadIndex() {

		return roadIndex;
	}

	/**
	 * Builds a new outer list holding each step's own clist, in step order, so a route with three
	 * steps gives three lists. The inner point lists are the steps' own lists, not copies.
	 */
	public ArrayList getShapePoints() {

		ArrayList shapePoints = new ArrayList();
		for( int i = 0; i < stepList.size(); i++ ){
			shapePoints.add( ((CNMKDriveRouteInfo)stepList.get(i)).getClist() );
		}
		return shapePoints;

	}

	public CNMKPlanNode getStartNode() {

		return startNode;
	}

	public int getStepCount() {
		return stepCount;
	}

	public ArrayList getStepList(){
		return stepList;
	}
	
	public int getToll() {

		return toll;
	}

	public int getTraffic() {

		return traffic;
	}

	public int getVia1distance() {

		return via1distance;
	}

	public int getVia1side() {

		return via1side;
	}
	
	public ArrayList getViaNodeList(){
		return this.viaNodeList;
	}

	/**
	 * Appends one point instead of replacing the list.
	 */
	public void setClist1(GeoPoint gp) {
		this.clist1.add( gp );
	}

	public void setClist1cnt(int clist1cnt) {
		this.clist1cnt = clist1cnt;
	}

	/**
	 * Appends one point instead of replacing the list.
	 */
	public void setClist2(GeoPoint gp) {
		this.clist2.add( gp );
	}

	public void setClist2cnt(int clist2cnt) {
		this.clist2cnt = clist2cnt;
	}

	public void setConsumption(Consumption consumption) {
		this.consumption = consumption;
	}

	public void setCostModel(int costModel) {

		this.costModel = costModel;
	}

	public void setDistsum(CNMKDistsum distsum) {

		this.distsum = distsum;
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}

	public void setEndNode(CNMKPlanNode endNode) {

		this.endNode = endNode;
	}

	public void setEnvelope(CNMKEnvelope envelope) {
		this.envelope = envelope;
	}

	public void setLangCode(int langCode) {

		this.langCode = langCode;
	}

	public void setRoadIndex(int roadIndex) {

		this.roadIndex = roadIndex;
	}

	public void setStartNode(CNMKPlanNode startNode) {

		this.startNode = startNode;
	}

	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}

	public void setToll(int toll) {

		this.toll = toll;
	}

	public void setTraffic(int traffic) {
		this.traffic = traffic;
	}

	public void setVia1distance(int via1distance) {
		this.via1distance = via1distance;
	}

	public void setVia1side(int via1side) {
		this.via1side = via1side;
	}

	/**
	 * Appends one node to the via list.
	 */
	public void setViaNodeList( CNMKPlanNode node ){
		this.viaNodeList.add(node);
	}
}
