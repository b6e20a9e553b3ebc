/*
 * Holds one position fix as plain mutable fields: coordinates, altitude, speed, bearing, accuracy,
 * a time string and a location type. The client listener fills a fresh instance through the
 * setters for each fix. The manager then compares instances with distanceTo to decide whether a
 * new fix moved far enough to report.
 */
package vallavia.cenmapsdk.android.location;

public class CNMKLocation {
	private double speed;	
	private String time;	
	private double longitude;
	private double latitude;
	private double altitude;
	/**
	 * Set only through setAccuracyflag and read by hasAccuracy; it is not derived from the
	 * accuracy value, so a nonzero accuracy can sit beside a false flag.
	 */
	private boolean accuracyFlag;
	private float accuracy;
	private float bearing;	
	private float locType;
	
	
	public CNMKLocation(){
		
	}
	/**
	"""获得当前位置 和前一个位置的距离"""
	 */
	public int distanceTo(CNMKLocation dest){
		int i=0;
		double x,y;
		x=getLatitude()-dest.getLatitude();
		y=getLongitude()-dest.getLongitude();
		// Straight-line distance in the raw coordinate units, truncated toward zero: a latitude
		// difference of 3 and a longitude difference of 4 give 5, while any combined distance
		// under 1 gives 0. A null dest throws NullPointerException.
		i=(int)Math.sqrt(x*x+y*y);
		
		return i;
	}

	public float getAccuracy() {
		return accuracy;
	}
	
	public double getAltitude() {
		return altitude;
	}
	
	public float getBearing() {
		return bearing;
	}		
	
	public double getLatitude() {
		return latitude;
	}
	
	public float getLocType() {
		return locType;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public double getSpeed() {
		return speed;
	}
	

	public String getTime() {
		return time;
	}
	
	public boolean hasAccuracy() {
		
		return accuracyFlag;
	}
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}
	public void setAccuracyflag(boolean flag) {
		this.accuracyFlag = flag;
	}
	
	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
	
	public void setBearing(float bearing) {
		this.bearing = bearing;
	}
	
	
	public void setLatitude(double latitude) {
		
		this.latitude = latitude;
	}
	
	public void setLocType(float locType) {
		this.locType = locType;
	}
	
	public void setLongitude(double longitude) {
		
		this.longitude = longitude;
	}
	
	public void setSpeed(double speed) {
		this.speed = speed;
	}
	
	public void setTime(String time) {
		this.time = time;
	}	
	

}
