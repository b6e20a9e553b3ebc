/*
 * Holds a driving-route response: an ID, an integer status code and the routes appended in order
 * through addRoute.
 */
package vallavia.cenmapsdk.android.search.driver;

import java.util.ArrayList;

public class CNMKDriveRouteResult{
	
	public static final int ROUTE_TYPE_DRIVING = 1;

	private	String	responseID;
	
	private	int		statusCode;
	
	private ArrayList routes;
	
	public CNMKDriveRouteResult(){
		
		routes = new ArrayList();
	}
	
	public void addRoute( CNMKRoute route ) {
		
		routes.add( route );
	}

	public String getResponseID() {
	
	    return	responseID;
	}
	
	/**
	 * Casts the stored element to CNMKRoute; an index outside 0 to getRouteCount()-1 makes
	 * ArrayList throw IndexOutOfBoundsException.
	 */
	public CNMKRoute getRoute( int routeIndex ) {
		
		return (CNMKRoute)routes.get( routeIndex );
	}
	
	public int getRouteCount() {
	
		return routes.size();
	}

    public int getStatusCode() {

    	return statusCode;
    }
    
    
    public void setResponseID(String responseID) {
        
        this.responseID = responseID;
    }

    
    public void setStatusCode(int statuscode) {
        
        this.statusCode = statuscode;
    }
}
