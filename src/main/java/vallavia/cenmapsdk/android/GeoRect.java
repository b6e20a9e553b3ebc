package vallavia.cenmapsdk.android;

/**
 * 指定自由矩形的显示范围
 */
public class GeoRect {
	
	public int leftLon;
    public int rightLon;
    public int topLat;
    public int bottomLat;

    /**
     * 构造方法
     * @param topLat: 上边界纬度，单位为度
     * @param bottomLat: 下边界纬度，单位为度
     * @param leftLon: 左边界经度，单位为度
     * @param rightLon: 右边界经度，单位为度
     */
	public GeoRect(double topLat, double bottomLat, double leftLon, double rightLon) {
		// Argument order is top, bottom, left, right, unlike the field order. Each value truncates
		// toward zero.
		this((int)(1e6 * topLat * AA.LV), (int)(1e6 * bottomLat * AA.LV),
				(int)(1e6 * leftLon * AA.LV), (int)(1e6 * rightLon * AA.LV));
	}
    
	/**
	 * 构造方法
	 * @param topLat: 上边界纬度，单位为10^(-6)度
	 * @param bottomLat: 下边界纬度，单位为10^(-6)度
	 * @param leftLon: 左边界经度，单位为10^(-6)度
	 * @param rightLon: 右边界经度，单位为10^(-6)度
     */
    public GeoRect (int topLat, int bottomLat, int leftLon, int rightLon) {
    	// There is no check that top >= bottom or left <= right. isCrossing assumes both.
    	this.leftLon = leftLon;
    	this.rightLon = rightLon;
    	this.topLat = topLat;
    	this.bottomLat = bottomLat;
    }
    
    /**
     * 判断两个GeoRect对象的边界是否都相等
     */
    public boolean equals(Object o) {
		if(o == null){
			return false;
		}else if(o.getClass() != this.getClass()){
			return false;
		}else if((this.topLat == ((GeoRect)o).topLat) && 
				(this.bottomLat == ((GeoRect)o).bottomLat) &&
				(this.leftLon == ((GeoRect)o).leftLon) &&
				(this.rightLon == ((GeoRect)o).rightLon)){
			return true;
		}else{
			return false;
		}
	}
    
    /**
     * 获得下边界纬度，单位为10^(-6)度
     * @return
     */
    public int getBottomLatitudeE6() {
    	return bottomLat;
    }
    
    /**
     * 获得左边界经度，单位为10^(-6)度
     * @return
     */
    public int getLeftLongitudeE6() {
    	return leftLon;
    }
    
    /**
     * 获得右边界经度，单位为10^(-6)度
     * @return
     */
    public int getRightLongitudeE6() {
    	return rightLon;
    }
    
    /**
     * 获得上边界纬度，单位为10^(-6)度
     * @return
     */
    public int getTopLatitudeE6() {
    	return topLat;
    }
    
    /**
     * 获取对象的哈希值
     * @return
     */
    public int hashCode(){
	    // Built from toString over all four bounds, which is consistent with equals.
	    return this.toString().hashCode();
	}
    
    /**
     * 判断两个矩形是否相交
     * @param r: 另一个自由矩形
     * @return
     */
    public boolean isCrossing(GeoRect r) {
    	// Bounds are inclusive, so rectangles that only share an edge or corner count as crossing.
    	// There is no wrap across the 180th meridian.
    	if ((r.rightLon >= this.leftLon) && (r.leftLon <= this.rightLon) && (r.topLat >= this.bottomLat)
    			&& (r.bottomLat <= this.topLat)) 
    		return true;
    	else
    		return false;
    }
    
    /**
     * 设置下边界
     * @param b
     */
    public void setBottomLatitudeE6(int b) {
    	bottomLat = b;
    }
    
    /**
     * 设置左边界
     * @param l
     */
    public void setLeftLongitudeE6(int l) {
    	leftLon = l;
    }
    
    /**
     * 设置右边界
     * @param r
     */
    public void setRightLongitudeE6(int r) {
    	rightLon = r;
    }
    
    /**
     * 设置上边界
     * @param t
     */
    public void setTopLatitudeE6(int t) {
    	topLat = t;
    }
    
    /**
     * 打印边界值
     */
    public String toString(){
    	return "GeoRect: Top: " + topLat + ", Bottom: " + bottomLat +
    	           ", Left: " + leftLon + ", Right: " + rightLon;
	}
	
}
