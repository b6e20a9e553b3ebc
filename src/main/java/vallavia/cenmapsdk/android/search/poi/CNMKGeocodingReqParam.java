/*
 * Collects forward-geocoding input: an administrative code, the province, city, county and address
 * text, and a language number. Every field starts non-null, with empty strings and language 0, and
 * no setter can store null. The text setters cap input at 100 characters. The code setter keeps
 * only six-digit numeric strings. The language setter turns values above 10 back into 0.
 */
package vallavia.cenmapsdk.android.search.poi;

/***
 * 正地址编码
 *
 *
 */
public class CNMKGeocodingReqParam {


    private     String cityCode;
    {
        cityCode="";
    }
    private	    String province;
    {
        province="";
    }
    private 	String city;
    {
        city="";
    }
    private 	String county;
    {
        county="";
    }
    private 	String addr;
    {
        addr="";
    }
    private  int language;
    {
        language=0;
    }


    public String getAddr() {
        return addr;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getCounty() {
        return county;
    }

    public int getLanguage() {
        return language;
    }

    public String getProvince() {
        return province;
    }

    public void setAddr(String addr) {
        // A null argument throws NullPointerException here. Longer text is cut to its first 100
        // characters, so a 120-character address keeps characters 0 to 99.
        if (addr.length()>100){
            this.addr=addr.substring(0,100);
        }else{
            this.addr = addr;
        }

    }

    public void setCity(String city) {
        if(city.length()>100) {
            this.city = city.substring(0, 100);
        }else {
            this.city = city;
        }
    }

    public void setCityCode(String cityCode) {
        // The -1 remains when parsing fails on non-numeric or null input, so the range test below
        // rejects it and the old value is kept. For example, "110000" is stored, while "12345" and
        // "abc" only print a message.
        int adcode=-1;
        try{
            adcode = Integer.parseInt(cityCode);
        }catch(NumberFormatException e){
            System.out.println("输入应该转换为数字！");
        }

        // 只接受六位数的行政区划代码
        boolean valid = (adcode > 99999&&adcode<999999);

        if (valid){
            this.cityCode=cityCode;
        }else {
            System.out.println("输入不是adcode");
        }

    }

    public void setCounty(String county) {
        if (county.length()>100){
            this.county=county.substring(0,100);
        }else{
            this.county = county;
        }

    }

    public void setLanguage(int  language) {
        // Only values above 10 reset to 0; negative values are stored as given.
        if (language>10){
            this.language=0;
        }else {
            this.language = language;
        }
    }

    public void setProvince(String province) {
        if (province.length()>100){
            this.province = province.substring(0,100);
        }else{
            this.province = province;
        }

    }
}
