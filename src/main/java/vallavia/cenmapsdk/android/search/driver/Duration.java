package vallavia.cenmapsdk.android.search.driver;

/**
 * 相对应该段路线的消耗时间
 */
public class Duration {
	/**
	 * The value carries no unit of its own; read it together with getUnit().
	 */
	private String unit;
	private float value;
	
	/**
	 * 相对应该段路线的消耗时间单位
	 */
	public String getUnit() {
		return unit;
	}
	/**
	 * 相对应该段路线的消耗时间
	 */
	public float getValue() {
		return value;
	}
	/**
	 * 设置相对应该段路线的消耗时间单位
	 * @param unit 相对应该段路线的消耗时间单位
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}
	/**
	 * 相对应该段路线的消耗时间
	 * @param value 相对应该段路线的消耗时间
	 */
	public void setValue(float value) {
		this.value = value;
	}
	
}
