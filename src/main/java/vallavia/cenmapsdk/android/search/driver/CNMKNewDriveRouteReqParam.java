/*
 * Collects the inputs for a newer driving-route request: start, end and via nodes plus language,
 * avoid area, unit, cost model, alternative count and avoid kind. Via nodes can be appended one by
 * one or swapped for a whole list. After setViaPoint(ArrayList), this object and the caller share
 * that list.
 */
package vallavia.cenmapsdk.android.search.driver;

import java.util.ArrayList;

public class CNMKNewDriveRouteReqParam {
	private CNMKPlanNode startPoint;
	private CNMKPlanNode endPoint;
	private ArrayList viaPoint;
	private int langCode = 1;
	private String avoidArea;
	private String unit = "km";
	private int costModel;
	private int numAlt = 1;
	private int avoidKind;
	
	public CNMKNewDriveRouteReqParam() {
		viaPoint = new ArrayList();
	}

	public void clearViaPoint() {
		// The list can only be null after setViaPoint(ArrayList) is given null, and this check
		// covers that case.
		if (viaPoint != null)
			viaPoint.clear();
	}

	public String  getAvoidArea() {

		return avoidArea;
	}

	public void setAvoidArea(String avoidArea) {

		this.avoidArea = avoidArea;
	}
	
	public int  getAvoidKind() {

		return avoidKind;
	}

	public int getCostModel() {

		return costModel;
	}
	public void setCostModel(int costModel) {

		this.costModel = costModel;
	}

	public CNMKPlanNode getEndPoint() {

		return endPoint;
	}

	public void setEndPoint(CNMKPlanNode endPoint) {

		this.endPoint = endPoint;
	}
	public int getLangCode() {

		return langCode;
	}

	public void setLangCode(int langCode) {

		this.langCode = langCode;
	}
	public int getNumAlt() {

		return numAlt;
	}
	public void setNumAlt(int numAlt) {

		this.numAlt = numAlt;
	}
	public CNMKPlanNode getStartPoint() {

		return startPoint;
	}
	public void setStartPoint(CNMKPlanNode startPoint) {

		this.startPoint = startPoint;
	}
	public String getUnit() {

		return unit;
	}

	public void setUnit(String unit) {

		this.unit = unit;
	}
	public ArrayList getViaPoint() {

		return viaPoint;
	}

	public void setViaPoint(CNMKPlanNode via) {

		viaPoint.add(via);
	}
	
	/**
	 * Keeps the caller's reference, so later clearViaPoint or single-node setViaPoint calls change
	 * the caller's list too.
	 */
	public void setViaPoint(ArrayList via) {

		viaPoint = via;
	}
	
}
