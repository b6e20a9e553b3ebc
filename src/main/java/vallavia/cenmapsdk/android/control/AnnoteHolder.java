package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.GeoPoint;

/**
 * 注记框 局部变量
 *
 */
class AnnoteHolder {
	final CNMKAnnoteCoreEngine$GetCode codeCallback;
	GeoPoint startPoint;
	GeoPoint endPoint;
	int adcode;
	
	/**
	 * Only the callback is set here; points stay null and adcode 0.
	 */
	AnnoteHolder(CNMKAnnoteCoreEngine$GetCode callback) {
		codeCallback = callback;
	}
}
