/*
 * Holds a nearby-search request around a center point: search type, radius, result count and
 * language. The defaults are "poi", 1000, 5 and 0, and the center point stays null until set. The
 * radius and search-type setters ignore bad input instead of storing it.
 */
package vallavia.cenmapsdk.android.search.poi;

import vallavia.cenmapsdk.android.GeoPoint;

/***
 * 周边查询参数
 *
 *
 */
public class CNMKPoiAroundReqParam {

    private GeoPoint geoPoint;   //中心点坐标
    private String searchType;
    {
        this.searchType="poi";
    }
    private int radius;
    {
        this.radius=1000;
    }

    private int count;
    {
        this.count=5;
    }

    private  int language;
    {
        this.language=0;
    }
    public int getCount() {
        return count;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public int getLanguage() {
        return language;
    }

    public int getRadius() {
        return radius;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public void setLanguage(int language) {
        if (language>10){
            this.language=0;
        }else {
            this.language = language;
        }
    }

    public void setRadius(int radius) {
        // A radius outside 0..49999 is dropped and the previous value remains, which is 1000 by
        // default. For example, 50000 is ignored and 49999 is stored.
        if(radius<0||radius>=50000){
        }else{
            this.radius = radius;
        }
    }

    public void setSearchType(String searchType) {
        // A null or empty type leaves the current value, so the field keeps "poi" unless a
        // non-empty string is given.
        if ((searchType==null)||(searchType.equals(""))){
        }else {
            this.searchType = searchType;
        }

    }

}
