package vallavia.cenmapsdk.android;

/**
 * 绘制圆对象
 */
public class GeoCircle {
	
	private GeoPoint center;
	private int radius;

	/**
	 * 构造方法
	 * @param lat: 纬度
	 * @param lon: 经度
	 * @param radius: 半径
	 */
	public GeoCircle(double lat, double lon, int radius) {
		super();
		this.center = new GeoPoint(lat, lon);
		this.radius = radius;
	}
	
	/**
	 * 构造方法
	 * @param latE6: 纬度
	 * @param lonE6: 经度
	 * @param radius: 半径
	 */
	public GeoCircle(int latE6, int lonE6, int radius) {
		super();
		this.center = new GeoPoint(latE6, lonE6);
		this.radius = radius;
	}
	
	/**
	 * 构造方法
	 * @param center: 中心点经纬度
	 * @param radius: 半径
	 */
	public GeoCircle(GeoPoint center, int radius) {
		super();
		// Keeps the caller's GeoPoint itself, so setCenterPos later changes the caller's object
		// too.
		this.center = center;
		this.radius = radius;
	}
	
	/**
	 * 判断两个圆的中心点和半径是否都相同
	 */
	public boolean equals(Object o) {
		if(o == null){
			return false;
		}else if(o.getClass() != this.getClass()){
			return false;
		}else if((this.radius == ((GeoCircle)o).radius) && 
				(this.center.equals(((GeoCircle)o).center))){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 获得中心点经纬度
	 * @return
	 */
	public GeoPoint getCenterPos() {
		return center;
	}

	/**
	 * 获得半径
	 * @return
	 */
	public int getRadius() {
		return radius;
	}
	
	/**
	 * 获取对象的哈希值
	 * @return
	 */
	public int hashCode(){
		// Built from toString, which covers exactly the fields equals compares, so equal circles
		// hash equally.
		return this.toString().hashCode();
	}

	/**
	 * 设置中心点经纬度
	 * @param center
	 */
	public void setCenterPos(GeoPoint center) {
		// Copies coordinates into the existing center instead of keeping the argument, so holders
		// of the old center see the change.
		this.center.setLongitudeE6(center.getLongitudeE6()); 
		this.center.setLatitudeE6(center.getLatitudeE6());
	}

	/**
	 * 设置半径
	 * @param radius
	 */
	public void setRadius(int radius) {
		this.radius = radius;
	}
	
	/**
	 * 打印经纬度和半径
	 */
	public String toString(){
		return "GeoCircle: Latitude: " + center.getLatitudeE6() + 
				   ", Longitude: " + center.getLongitudeE6() + ", Radius: " +
				   radius;
	}

}
