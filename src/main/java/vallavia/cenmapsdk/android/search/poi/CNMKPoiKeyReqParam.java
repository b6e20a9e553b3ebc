/*
 * Describes a keyword search: keyword, administrative code, search type, category codes, paging
 * and language. The defaults are empty strings, "all", no categories, page 1, 10 per page and
 * language 0. The keyword is capped at 100 characters, the code must be six digits, and categories
 * are filtered into a new list. Language and paging are stored as given.
 */
package vallavia.cenmapsdk.android.search.poi;

import java.util.ArrayList;

/***
 * 关键字查询参数
 * 
 *
 */
public class CNMKPoiKeyReqParam {

    private  String adcode;
    {
        this.adcode = "";
    }
    private  String key;
    {
        this.key = "";
    }
    private  String searchtype;
    {
        this.searchtype = "all";
    }
    private ArrayList  category;
    {
        this.category = null;
    }
    private   int         pageNumber;
    {
        this.pageNumber=1;
    }
    private   int         pageCount;
    {
        this.pageCount=10;
    }
    private  int    language;
    {
        this.language=0;
    }

    public String getAdcode() {
        return adcode;
    }

    public ArrayList getCategory() {
        return category;
    }

    public String getKey() {
        return key;
    }

    public int getLanguage() {
        return language;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getSearchtype() {
        return searchtype;
    }

    public void setAdcode(String adcode) {
        // A non-numeric or null string leaves -1, which fails the check below, so only the message
        // prints and the stored code stays.
        int adcode2=-1;
        try{
            adcode2 = Integer.parseInt(adcode);
        }catch(NumberFormatException e){
            System.out.println("输入应该转换为数字！");
        }

        // 只接受六位数的行政区划代码
        boolean valid = (adcode2 > 99999&&adcode2<999999);

        if (valid){
            this.adcode=adcode;
        }else {
            System.out.println("输入不是adcode");
        }
    }

    public void setCategory(ArrayList category) {
        if (category!=null){
            // The lower bound here also admits five-digit values: 10000 to 999998 are kept, so
            // [12345, 999999] yields [12345]. Each element must be an Integer or the cast throws.
            ArrayList<Integer> filtered= new ArrayList<Integer>();
            for (int i = 0; i < category.size(); i++) {

                int value = (int) category.get(i);
                boolean inRange = (value > 9999&&value<999999);
                if(inRange) {
                    filtered.add(value);
                }
            }
            this.category = filtered;
        }else{
            this.category = null;

        }
    }

    /**
     * 超过100个字符时只保留前100个
     * @param key 关键字
     */
    public void setKey(String key) {

        // A null key throws NullPointerException on length(); a 150-character key keeps its first
        // 100 characters.
        if (key.length()>100){
            this.key=key.substring(0, 100);
        }else{
            this.key = key;
        }
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setSearchtype(String searchtype) {
        // Null or empty input leaves the previous type, which is "all" by default.
        if ((searchtype!=null)&&(!searchtype.equals(""))){
            this.searchtype = searchtype;
        }
    }
}
