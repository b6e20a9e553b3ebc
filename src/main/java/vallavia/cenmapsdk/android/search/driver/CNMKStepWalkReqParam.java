/*
 * Carries the inputs of a walking-route request: start and end plan nodes, a distance unit and a
 * language code. The unit defaults to "km" and the language to 1; both end points stay null until
 * their setters are called.
 */
package vallavia.cenmapsdk.android.search.driver;

/**
 * 步行规划请求参数
 */
public class CNMKStepWalkReqParam {
	private CNMKPlanNode startPoint;
	private String unit;
	private int language;
	private CNMKPlanNode endPoint;
	
	public CNMKStepWalkReqParam(){
		// Defaults apply until setLanguage or setUnit overrides them.
		language = 1;
		unit = "km";
	}

	public CNMKPlanNode getEndPoint() {
		return endPoint;
	}

	public int getLanguage() {
		return language;
	}

	public CNMKPlanNode getStartPoint() {
		return startPoint;
	}

	public String getUnit() {
		return unit;
	}

	public void setEndPoint(CNMKPlanNode endPoint) {
		this.endPoint = endPoint;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public void setStartPoint(CNMKPlanNode startPoint) {
		this.startPoint = startPoint;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
	
}
