/*
 * Holds an administrative-area query by a single point, with geometry and language numbers that
 * start at 0. The point stays null until set.
 */
package vallavia.cenmapsdk.android.search.poi;

import vallavia.cenmapsdk.android.GeoPoint;

public class CNMKadminByPointReqParam {//传参方法

    private int         geometry;
    {
        this.geometry=0;
    }
    private	int         language;
    {
        this.language=0;
    }
private GeoPoint geoPoint;

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public int getGeometry() {
        return geometry;
    }

    public int getLanguage() {
        return language;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public void setGeometry(int geometry) {
        this.geometry = geometry;
    }

    public void setLanguage(int language) {
        // Values above 10 fall back to 0, while negative values are stored unchanged.
        if(language>10){
            this.language=0;
        }else{
            this.language = language;
        }
    }
}
