/*
 * Plain holder for one category: name, code, English name and level, exposed under shorter
 * accessor names such as getName and getCode.
 */
package vallavia.cenmapsdk.android.search;

public class CNMKCategoryInfo {
	private String mTypeName;// 类别名称

	private String mTypeCode;// 类别编码

	private String mTypeENName;// 英文名称

	/**
	 * Defaults to 0 until setLevel is called.
	 */
	private int mLevel;// 层级信息
	
	public String getName() {
		return mTypeName;
	}

	public void setName(String a_sTypeName) {
		mTypeName = a_sTypeName;
	}

	public String getCode() {
		return mTypeCode;
	}

	public void setCode(String a_sTypeCode) {
		mTypeCode = a_sTypeCode;
	}

	public String getEnname() {
		return mTypeENName;
	}

	public void setEnname(String a_sTypeENName) {
		mTypeENName = a_sTypeENName;
	}

	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int a_iLevel) {
		mLevel = a_iLevel;
	}
}
