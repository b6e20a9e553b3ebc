/*
 * Normalises strings: null, the empty string and the literal text "null" all become "".
 */
package vallavia.cenmapsdk.android;

/**
 * 提供字符串的相关操作
 */
public class CommonUtils {
	
	/**
	 * 如果参数为"",null,或者"null",则返回空字符串""
	 * @param text
	 * @return
	 */
	public static String convertString(String text){
		String result = text;
		if(result == null || result.equals("") || result.equals("null")){
			result = "";
		}
		return result;
	}

}
