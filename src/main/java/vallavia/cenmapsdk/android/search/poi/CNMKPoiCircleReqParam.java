/*
 * Gathers a circular-area search: a circle, an administrative code, keyword, search type, category
 * codes, paging, language and two more integers, inRadis and seq. Most setters validate before
 * storing. The code and the categories must be six-digit numbers, the circle radius is forced into
 * range, and inRadis takes only 0 or 1. Other out-of-range input is either ignored or replaced by
 * a default. Search type starts as an empty string and category starts as null until set.
 */
package vallavia.cenmapsdk.android.search.poi;

import vallavia.cenmapsdk.android.GeoCircle;

import java.util.ArrayList;

/***
 * 高级圆形区域查询
 * 
 *
 */
public class CNMKPoiCircleReqParam {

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
        this.searchtype = "";
    }
    private ArrayList category;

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
    public GeoCircle getCircle() {
        return circle;
    }

    public void setCircle(GeoCircle circle) {
        // A null circle throws NullPointerException here. The radius check changes the caller's
        // own object: a radius outside 10..500000 is set to 500, so a radius of 5 becomes 500.
        int radius = circle.getRadius();
        if((radius>500000)||(radius<10)){
            circle.setRadius(500);
        }
        this.circle = circle;
    }

    private GeoCircle circle;

    private int inRadis;
    {
        this.inRadis = 0;
    }
    private int seq;
    {
        this.seq = 0;
    }




    public String getAdcode() {
        return adcode;
    }

    public ArrayList getCategory() {
        return category;
    }

    public int getInRadis() {
        return inRadis;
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

    public int getSeq() {
        return seq;
    }

    public void setAdcode(String adcode) {
        // A failed parse, including null input, leaves -1, which fails the six-digit range test,
        // so the field keeps its old value and only a message prints.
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
            // Builds a new list instead of keeping the caller's list. Each element must be an
            // Integer or the cast throws. Only values from 100000 to 999998 survive, so [110000,
            // 5] keeps [110000]. An empty input gives an empty list, not null.
            ArrayList<Integer> filtered= new ArrayList<Integer>();
            for (int i = 0; i < category.size(); i++) {

                int value = (int) category.get(i);
                boolean inRange = (value > 99999&&value<999999);
                if(inRange) {
                    filtered.add(value);
                }
            }
            this.category = filtered;
        }else{
            this.category = null;
        }
    }


    public void setInRadis(int inRadis) {
        // Only 0 or 1 is stored; any other value leaves the current one, which is 0 by default.
        if((inRadis<0)||(inRadis>=2)){
        }else{
            this.inRadis = inRadis;
        }

    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLanguage(int language) {
        if (language>10){
            this.language=0;
        }else {
            this.language = language;
        }
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setSearchtype(String searchtype) {
        // A null or empty string is ignored, so the field keeps its empty default or the last
        // value set.
        if ((searchtype!=null)&&(!searchtype.equals(""))){
            this.searchtype = searchtype;
        }
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
