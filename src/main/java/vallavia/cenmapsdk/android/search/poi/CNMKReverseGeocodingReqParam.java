/*
 * Holds a reverse-geocoding request: a center point, search type, radius and language. The
 * defaults are type 0, radius 300 and language 0, and the point is null until set.
 */
package vallavia.cenmapsdk.android.search.poi;

import vallavia.cenmapsdk.android.GeoPoint;

/***
 * 逆地址编码参数集
 * 
 *
 */
public class CNMKReverseGeocodingReqParam {

    private int searchType;
    {
        this.searchType=0;
    }
    private	int         radius;
    {
        this.radius=300;
    }

    private GeoPoint geoPoint;   //中心点坐标

    private   int    language;
    {
        this.language=0;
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

    public int getSearchType() {
        return searchType;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public void setLanguage(int language) {
        // Values above 10 become 0; negative values pass through.
        if(language>10){
            this.language = 0;
        }else {
            this.language = language;
        }
    }

    public void setRadius(int radius) {
        // Only 1 to 4999999 is stored. Zero, negative or larger values keep the old radius, so
        // passing 0 leaves 300.
        if (radius>0&&radius<5000000) {
            this.radius = radius;
        }
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }
}
