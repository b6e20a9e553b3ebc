/*
 * Wraps a walking-route response: a response ID, a status code and the list of CNMKStepWalk
 * routes.
 */
package vallavia.cenmapsdk.android.search;

import java.util.ArrayList;

public class CNMKStepWalkResult {
	private String responseID;
	/**
	 * Has no default, so setRoutes must run before getRouteCount or getRoute, which otherwise
	 * throw NullPointerException.
	 */
	private ArrayList routes;
	private String statusCode;

	public String getResponseID() {
		return responseID;
	}

	public CNMKStepWalk getRoute(int index) {
		return (CNMKStepWalk) routes.get(index);
	}

	public int getRouteCount() {
		return routes.size();
	}

	public ArrayList getRoutes() {
		return routes;
	}


	public String getStatusCode() {
		return statusCode;
	}

	public void setResponseID(String responseID) {
		this.responseID = responseID;
	}

	public void setRoutes(ArrayList routes) {
		this.routes = routes;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

}
