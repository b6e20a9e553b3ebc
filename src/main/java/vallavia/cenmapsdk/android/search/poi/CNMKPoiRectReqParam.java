/*
 * Describes a rectangle-bounded search: a rectangle plus keyword, administrative code, search
 * type, category codes, paging and language. The defaults are empty strings, "all", null
 * categories, page 1, 10 per page and language 0, and the rectangle is null until set. Only the
 * code, category and search-type setters check their input. The keyword, language, paging and
 * rectangle are stored as given.
 */
package vallavia.cenmapsdk.android.search.poi;

import vallavia.cenmapsdk.android.GeoRect;

import java.util.ArrayList;

/***
 * 高级矩形区域查询参数
 * 
 *
 */
public class CNMKPoiRectReqParam {


    private String adcode;
    {
        this.adcode = "";
    }
    private String key;
    {
        this.key = "";
    }
    private String searchtype;
    {
        this.searchtype = "all";
    }
    private ArrayList category;
    {
        this.category = null;
    }
    private int pageNumber;
    {
        this.pageNumber=1;
    }
    private int pageCount;
    {
        this.pageCount=10;
    }
    private int language;
    {
        this.language=0;
    }
    private GeoRect geoRect;



    public String getAdcode() {
        return adcode;
    }

    public ArrayList getCategory() {
        return category;
    }

    public GeoRect getGeoRect() {
        return geoRect;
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
        // A parse failure keeps -1, which fails the six-digit test, so invalid or null input
        // leaves the field as it was.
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
            // Copies accepted values into a new list. Each element must be an Integer, and only
            // 10000 to 999998 are kept, so [9999, 10000] yields [10000]. Passing null clears the
            // categories.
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

    public void setGeoRect(GeoRect geoRect) {
        this.geoRect = geoRect;
    }

    public void setKey(String key) {
        this.key = key;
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
        // Null or empty input is ignored, leaving "all" or the last value set.
        if ((searchtype!=null)&&(!searchtype.equals(""))){
            this.searchtype = searchtype;
        }
    }
}
