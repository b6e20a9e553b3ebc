package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.GeoPoint;

/**
 * Holds one query's endpoints and adcode. The code callback is fixed at construction.
 */
class PassQuery
{
	PassQuery(CNMKIsPassEngine$GetCode getCode)
	{
		code = getCode;
	}
    	 
	 final CNMKIsPassEngine$GetCode code;
	 GeoPoint startPoint;
	 GeoPoint endPoint;
	 int adcode;
}
