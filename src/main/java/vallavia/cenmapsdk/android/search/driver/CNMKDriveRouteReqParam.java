/*
 * Collects the inputs for a driving-route request. These are the start and end nodes, an ordered
 * list of via nodes, and numeric options for language, unit, cost model, alternative count,
 * criteria and a shape flag, each with a default. Via nodes are appended one at a time and are
 * removed only all at once by clearViaPoint.
 */
package vallavia.cenmapsdk.android.search.driver;

import java.util.ArrayList;

public class CNMKDriveRouteReqParam{
    
    private CNMKPlanNode startPoint;
    private CNMKPlanNode endPoint;
    /**
     * Created in the constructor, and no method here replaces it, so the null check in
     * clearViaPoint always passes.
     */
    private ArrayList viaPoint;
    private int langCode = 1;
    private String unit = "km";
    private int costModel = 1;
    private int numAlt = 1;
    private int criteria = 0;
    private int shpflag = 3;
    
    public CNMKDriveRouteReqParam(){
    	
    	viaPoint = new ArrayList();
    }
    
    public void clearViaPoint(){
    	
    	if ( viaPoint != null ){
    		
    		viaPoint.clear();
    	}
    }

    public int getCostModel() {
    
        return costModel;
    }

    public int getCriteria() {
    
        return criteria;
    }

    public CNMKPlanNode getEndPoint() {
    
        return endPoint;
    }

    public int getLangCode() {
    
        return langCode;
    }

    public int getNumAlt() {
    
        return numAlt;
    }

    public int getShpflag() {
    
        return shpflag;
    }

    public CNMKPlanNode getStartPoint() {
    
        return startPoint;
    }

    public String getUnit() {
    
    	return unit;
    }


    public ArrayList getViaPoint() {
    	
    	return viaPoint;
    }
    
    public void setCostModel(int costModel) {
    
        this.costModel = costModel;
    }

    public void setCriteria(int criteria) {
    
        this.criteria = criteria;
    }

    public void setEndPoint(CNMKPlanNode endPoint) {
    
        this.endPoint = endPoint;
    }

    public void setLangCode(int langCode) {
    
        this.langCode = langCode;
    }

    public void setNumAlt(int numAlt) {
    
        this.numAlt = numAlt;
    }


    public void setStartPoint(CNMKPlanNode startPoint) {
    
        this.startPoint = startPoint;
    }

    public void setUnit(String unit) {
    
    	this.unit = unit;
    }

    
    /**
     * Appends instead of replacing, despite the name; passing the same node twice adds it twice.
     */
    public void setViaPoint( CNMKPlanNode via ){
    	
    	viaPoint.add( via );
    }

}
