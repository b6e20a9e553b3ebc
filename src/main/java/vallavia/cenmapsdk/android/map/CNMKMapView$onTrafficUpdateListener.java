/*
 * Callback for traffic updates, given an index, status and state-info code.
 */
package vallavia.cenmapsdk.android.map;

/**
 * 接口声明
 */
public interface CNMKMapView$onTrafficUpdateListener
{
	public void onUpdate(int index, int iStatus, int iStateInfo);
	
}
