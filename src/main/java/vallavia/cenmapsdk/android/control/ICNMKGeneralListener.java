package vallavia.cenmapsdk.android.control;

/**
 * Callbacks that pass network and authorization error codes to the app.
 */
public interface ICNMKGeneralListener {
	/**
	 * 返回网络错误
	 * @param iError 错误号
	 */
	public void onGetNetworkState(int iError);
	
	/**
	 * 返回授权验证错误
	 * @param iError 错误号
	 */
	public void onGetPermissionState(int iError);
}
