/*
 * Holds an administrative-area query by rectangle, with geometry and language numbers. The
 * rectangle and geometry have no initializer, so they start as null and 0 by Java defaults.
 */
package vallavia.cenmapsdk.android.search.poi;

import vallavia.cenmapsdk.android.GeoRect;

/***
 * 根据矩形获得行政区
 * 
 *
 */
public class CNMKadminByRectReqParam {

    private GeoRect geoRect;
    private int         geometry;
    private	int         language;
    {
        this.language=0;
    }

    public GeoRect getGeoRect() {
        return geoRect;
    }

    public int getGeometry() {
        return geometry;
    }

    public int getLanguage() {
        return language;
    }

    public void setGeoRect(GeoRect geoRect) {
        this.geoRect = geoRect;
    }

    public void setGeometry(int geometry) {
        this.geometry = geometry;
    }

    public void setLanguage(int language) {
        // Only values above 10 reset to 0; all other values, including negatives, are kept.
        if(language>10){
            this.language=0;
        }else{
            this.language = language;
        }
    }
}
