/*
 * Holds a response in the newer format: an ID, a string status code and a list of CNMKNewRoute
 * objects supplied whole through setRoutes.
 */
package vallavia.cenmapsdk.android.search.driver;

import java.util.ArrayList;

public class CNMKNewDriveRouteResult {

	private	String	responseID;

	private	String	statusCode;

	private ArrayList routes;

	/**
	 * Leaves routes null, so setRoutes must be called before getRoute or getRouteCount.
	 */
	public CNMKNewDriveRouteResult(){

	}

	public void setRoutes( ArrayList routes ) {

		this.routes = routes;
	}

	public String getResponseID() {

		return	responseID;
	}

	public CNMKNewRoute getRoute( int routeIndex ) {

		return (CNMKNewRoute)routes.get( routeIndex );
	}

	public int getRouteCount() {

		return routes.size();
	}
	
	public ArrayList getRoutes(){
		return routes;
	}

	public String getStatusCode() {

		return statusCode;
	}


	public void setResponseID(String responseID) {

		this.responseID = responseID;
	}



	public void setStatusCode(String statuscode) {

		this.statusCode = statuscode;
	}

}
