/*
 * Holds a detail lookup by POI id, with an optional administrative code, a search type that
 * defaults to "all", and a language. The id is stored without checks. The code setter accepts only
 * six-digit numbers, and the search-type setter ignores null or empty strings.
 */
package vallavia.cenmapsdk.android.search.poi;

/***
 * POIID查询，详细信息
 * 
 *
 */
public class CNMKPoiIdReqParam {

    private String poiId;//唯一可确定poi的id
    {
        poiId = "";
    }
    private String adcode;
    {
        adcode="";
    }
    private String searchtype;
    {
        searchtype="all";
    }
    private int language;
    {
        language=0;
    }





    public String getAdcode() {
        return adcode;
    }

    public int getLanguage() {
        return language;
    }

    public String getPOIid() {
        return poiId;
    }

    public String getSearchtype() {
        return searchtype;
    }

    public void setAdcode(String adcode) {
        // A parse failure, including null input, leaves -1, so the range check fails and the
        // stored code is unchanged.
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

    public void setLanguage(int language) {
        // Values above 10 become 0; negative values pass through unchanged.
        if (language>10){
            this.language=0;
        }else {
            this.language = language;
        }
    }

    public void setPOIid(String POIid) {
        this.poiId = POIid;
    }

    public void setSearchtype(String searchtype) {
        // Null or empty input keeps the current value, so this setter never makes the field null.
        if ((searchtype!=null)&&(!searchtype.equals(""))){
            this.searchtype = searchtype;
        }
    }
}
