/*
 * Holds an administrative-area query by circle, with geometry and language numbers that both start
 * at 0.
 */
package vallavia.cenmapsdk.android.search.poi;

import vallavia.cenmapsdk.android.GeoCircle;

public class CNMKadminByCircleReqParam {

    private int         geometry;
    {
        this.geometry=0;
    }
    private	int         language;
    {
        this.language=0;
    }
    private	GeoCircle     geoCircle;

    public GeoCircle getGeoCircle() {
        return geoCircle;
    }

    public int getGeometry() {
        return geometry;
    }

    public int getLanguage() {
        return language;
    }

    public void setGeoCircle(GeoCircle geoCircle) {
        // A null circle throws here. A radius outside 0..50000 is rewritten to 300 on the caller's
        // circle before it is stored, so 60000 becomes 300.
        int  radius = geoCircle.getRadius();
        if(radius>50000||radius<0){
            geoCircle.setRadius(300);
        }
        this.geoCircle = geoCircle;
    }

    public void setGeometry(int geometry) {
        // Any value other than 0 or 1 is replaced by 0, so passing 2 stores 0.
        if(geometry>1||geometry<0){
            geometry=0;
        }
        this.geometry = geometry;
    }

    public void setLanguage(int language) {
        if(language>10){
            this.language=0;
        }else{
            this.language = language;
        }
    }
}
