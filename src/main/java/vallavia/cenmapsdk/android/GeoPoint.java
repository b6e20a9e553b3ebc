package vallavia.cenmapsdk.android;

/**
 * 地理坐标点
 */
public class GeoPoint {
	
	/**
	 * Degrees times 10^6 times LV. The fields are public and mutable, so changing them while the
	 * point is a hash key breaks lookups.
	 */
	public int lat; // 纬度
	public int lon; // 经度
	
	/**
	 * 空构造方法
	 */
	public GeoPoint() {
	}

	/**
	 * 构造方法
	 * @param lat: 纬度ｘ10^6
	 * @param lon: 经度ｘ10^6
	 */
	public GeoPoint(int lat, int lon) {
		super();
		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * 构造方法
	 * @param lat: 纬度
	 * @param lon: 经度
	 */
	public GeoPoint(double lat, double lon) {
		// Truncates toward zero, so 39.9999999 becomes 39999999.
		this((int)(1e6 * lat * AA.LV), (int)(1e6 * lon * AA.LV));
	}
	
	/**
	 * 判断两个点的横纵坐标是否相同
	 */
	public boolean equals(Object o) {
		if(o == null){
			return false;
		}else if(o.getClass() != this.getClass()){
			return false;
		}else if((this.lat == ((GeoPoint)o).lat) && 
				(this.lon == ((GeoPoint)o).lon)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 获得纬度ｘ10^6
	 * @return
	 */
	public int getLatitudeE6() {
		return lat;
	}

	/**
	 * 获得经度ｘ10^6
	 * @return
	 */
	public int getLongitudeE6() {
		return lon;
	}
	
	/**
	 * 获取对象的哈希值
	 * @return
	 */
	public int hashCode(){
		// Built from toString over lat and lon, which is consistent with equals.
		return this.toString().hashCode();
	}

	/**
	 * 设置纬度ｘ10^6
	 * @param lat
	 */
	public void setLatitudeE6(int lat) {
		this.lat = lat;
	}

	/**
	 * 设置经度ｘ10^6
	 * @param lon
	 */
	public void setLongitudeE6(int lon) {
		this.lon = lon;
	}
	
	/**
	 * 打印经纬度
	 */
	public String toString(){
		return "GeoPoint: Latitude: " + this.lat + ", Longitude: " + this.lon;
	}

}
