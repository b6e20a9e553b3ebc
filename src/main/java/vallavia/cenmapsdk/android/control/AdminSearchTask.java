package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.GeoCircle;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.GeoRect;
import vallavia.cenmapsdk.android.MapScale;
import vallavia.cenmapsdk.android.search.CNMKAdminInfo;
import vallavia.cenmapsdk.android.search.CNMKAdminResult;
import vallavia.cenmapsdk.android.search.poi.CNMKadminByCircleReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKadminByPointReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKadminByRectReqParam;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Admin-area lookup by circle, point or rectangle. It parses the reply as its own SAX handler and
 * always posts MSG_ADMIN_RESULT with requestId when run() ends.
 */
class AdminSearchTask extends DefaultHandler implements Task {


	int requestType = 0;
	String soapBody = null;
    String requestUrl = null; // 这次的url
    // 自定义要传的参数
    Map headers = new HashMap(); //http key value 对
    int requestId = 0;

    CNMKAdminResult result;//核心数据

    boolean failed = false;//解析运行状态
    String errorMessage = null;
    private String rawResponse  =  null;

    AdminSearchTask () {
    }
    
    
    //对圆形区域进行查找
    public boolean buildCircleRequest(CNMKadminByCircleReqParam reqParam ){
        String data = "";
        //language
        if (reqParam.getLanguage() < 0) {
             data += "language=" + 0;
           }  else {
            data += "language=" + reqParam.getLanguage();
        }
        
       if (reqParam.getGeoCircle() != null) {
            GeoCircle tempinfo = reqParam.getGeoCircle();
            // Centre coordinates are divided by 1e6 times MapScale.scale; with a scale of 1, a lon
            // of 116397000 is sent as 116.397.
            data += "&cenLon=" + tempinfo.getCenterPos().lon/(1e6*MapScale.scale)
                    + "&cenLat=" + tempinfo.getCenterPos().lat/(1e6*MapScale.scale);
            // radius
            if (tempinfo.getRadius() < 0 || tempinfo.getRadius() > 500000) {
                data += "&radius=" + 1000;
            } else {
                data += "&radius=" + tempinfo.getRadius();
            }
        }
       // Only geometry 0 or 1 is passed through; anything else is sent as 0.
       if(reqParam.getGeometry() < 0 || reqParam.getGeometry() > 1){
           data += "&geometry=" + 0;
       } else {
           data += "&geometry=" + reqParam.getGeometry();
       }
       // The URL and the SOAPAction header use the same service and operation pair and must stay
       // in step.
       requestUrl = CNMKSearchMgr.buildXmlUrl(data, "reversegeocoding", "adminbycircle");
       headers.put("Content-Type", CNMKSearchMgr.xmlContentType());
       headers.put("SOAPAction", CNMKSearchMgr.buildPathUrl("reversegeocoding", "adminbycircle")); // 软件名称服务名称
        return true;
    }
    
    //对点进行查找
    public boolean buildPointRequest( CNMKadminByPointReqParam reqParam ) {
        String data = "";
        //language
        if (reqParam.getLanguage() < 0) {
             data += "language=" + 0;
           } else {
            data += "language=" + reqParam.getLanguage();
        }
        
       // Without a point, lon and lat are left out of the query.
       if (reqParam.getGeoPoint() != null) {
            GeoPoint point = reqParam.getGeoPoint();
    
            data += "&lon=" + point.lon/(1e6*MapScale.scale)
                    + "&lat=" + point.lat/(1e6*MapScale.scale);
        }
       
       if(reqParam.getGeometry() < 0 || reqParam.getGeometry() > 1){
           data += "&geometry=" + 0;
       } else {
           data += "&geometry=" + reqParam.getGeometry();
       }
       
       //生成url
       requestUrl = CNMKSearchMgr.buildXmlUrl(data, "reversegeocoding", "adminbypoint");
       headers.put("Content-Type", CNMKSearchMgr.xmlContentType());
       headers.put("SOAPAction", CNMKSearchMgr.buildPathUrl("reversegeocoding", "adminbypoint")); // 软件名称服务名称
        return true;
    }
    
    //对矩形区域进行查找
    public boolean buildRectRequest( CNMKadminByRectReqParam reqParam ){
        String data = "";
        //language
        if (reqParam.getLanguage() < 0) {
             data += "language=" + 0;
           } else {
            data += "language=" + reqParam.getLanguage();
        }
        
       if (reqParam.getGeoRect() != null) {
            GeoRect geoRect = reqParam.getGeoRect();
            // The bottom-left corner comes from leftLon and bottomLat, and the top-right from
            // rightLon and topLat.
            data += "&lbLon=" + geoRect.leftLon/(1e6*MapScale.scale)
                    + "&lbLat=" + geoRect.bottomLat/(1e6*MapScale.scale)
                    +"&rtLon=" + geoRect.rightLon/(1e6*MapScale.scale)
                    +"&rtLat=" + geoRect.topLat/(1e6*MapScale.scale);
        }
       if(reqParam.getGeometry() < 0 || reqParam.getGeometry() > 1){
           data += "&geometry=" + 0;
       } else {
           data += "&geometry=" + reqParam.getGeometry();
       }
       
       //生成url
        requestUrl = CNMKSearchMgr.buildXmlUrl(data, "reversegeocoding", "adminbyrect");
        headers.put("Content-Type", CNMKSearchMgr.xmlContentType());
        headers.put("SOAPAction", CNMKSearchMgr.buildPathUrl("reversegeocoding", "adminbyrect")); // 软件名称服务名称
        return true;
    }
    
    
    private boolean running = true;
    
    
    private String currentTag = null;
   
    /**
     * Inside a coordinate, the first string value is taken as longitude and the second as
     * latitude.
     */
    private boolean expectingLon = true;
    private ArrayList adminInfos = null;
    private ArrayList geometry;
    private String adcode;
    private String areaName;
    private GeoPoint centerPoint;
    private String phonePrefix;
    /**
     * These fields are not cleared between areainfo records, so a record missing a child keeps the
     * previous record's value.
     */
    private String province, city;

    private double centerLon, centerLat;
    private Double firstCoord, secondCoord;
    private GeoPoint vertex;
    
    private String textBuffer = "";
    /**
     * Set false once any areainfo closes, so closing result does not add a second, duplicate
     * record. An empty result (no adcode read) adds none and keeps the empty list.
     */
    private boolean collecting = true;

    public void startDocument() {
    }
    
    //文档的元素开始
    public void startElement(String uri, String localName, String name,
            Attributes attributes) {
        currentTag = name;
        textBuffer = "";
        if(localName.equals("coordinate")) {
            expectingLon = true;
        }
        if(localName.equals("result")) {
            result = new CNMKAdminResult();
            adminInfos = new ArrayList();
            result.setAdminInfos(adminInfos);
        }
        // A new vertex list starts only at a geometry element; an areainfo without one shares the
        // previous list.
        if(localName.equals("geometry")) {
            geometry = new ArrayList();
        }
   }
    //文档的元素结束
    public void endElement(String uri, String localName, String name) {
        
        // Each closing areainfo turns the collected fields into one CNMKAdminInfo.
        if(localName.equals("areainfo")) {
            CNMKAdminInfo adminInfo = new CNMKAdminInfo();
            adminInfo.setAdcode(adcode);
            adminInfo.setAreaname(areaName);
            adminInfo.setGeoPoint(centerPoint);
            adminInfo.setGeometry(geometry);
            adminInfo.setProvince(province);
            adminInfo.setCity(city);
            adminInfo.setPhoneprefix(phonePrefix);
            adminInfos.add(adminInfo);
            result.setAdminInfos(adminInfos);
            collecting = false;
        } else if(localName.equals("result") && collecting == true && adcode != null) {
            CNMKAdminInfo adminInfo = new CNMKAdminInfo();
            adminInfo.setAdcode(adcode);
            adminInfo.setAreaname(areaName);
            adminInfo.setGeoPoint(centerPoint);
            adminInfo.setGeometry(geometry);
            adminInfo.setProvince(province);
            adminInfo.setCity(city);
            adminInfo.setPhoneprefix(phonePrefix);
            adminInfos.add(adminInfo);
            result.setAdminInfos(adminInfos);
        } else if(localName.equals("statusCode")) {
            // Only the text 120000 counts as success; any other statusCode marks the task failed.
            if(textBuffer.equals("120000") )
                failed = false;
            else
                failed = true;
            
             textBuffer ="";               
        } else if(localName.equals("errorMsg")) {
            errorMessage = textBuffer;
             textBuffer ="";               
        } else if(localName.equals("adcode")) {
            adcode = textBuffer;
             textBuffer ="";               
        }else if(localName.equals("areaname")) {
            areaName = textBuffer;
             textBuffer ="";               
        }else if(localName.equals("phoneprefix")) {
            phonePrefix = textBuffer;
             textBuffer ="";               
        }else if(localName.equals("centerlon")) {
            // Empty or non-numeric text makes Double.valueOf throw. The inner catch in run()
            // records it as a failure.
            centerLon = Double.valueOf(textBuffer);
             textBuffer ="";               
        }else if(localName.equals("centerlat")) {
            centerLat = Double.valueOf(textBuffer);
            // The point is built when centerlat closes, so centerlon must come before it. GeoPoint
            // takes latitude first.
            centerPoint = new GeoPoint(centerLat, centerLon);
             textBuffer ="";               
        }else if(localName.equals("province")) {
            province = textBuffer;
             textBuffer ="";               
        }else if(localName.equals("city")) {
            city = textBuffer;
             textBuffer ="";               
        }else if(localName.equals("string")) {
            // Values come in pairs: the pair 116.3 then 39.9 adds GeoPoint(39.9, 116.3). A vertex
            // is added only after the second value.
            if(expectingLon) {
                firstCoord = Double.valueOf(textBuffer);
                expectingLon = false;
            } else {
                secondCoord = Double.valueOf(textBuffer);
                vertex = new GeoPoint(secondCoord.doubleValue(), firstCoord.doubleValue());
                geometry.add(vertex);
            }
             textBuffer ="";               
        }
        
    }
    //针对文档中字符的处理
    public void characters(char[] ch, int start, 
            int length) {
        String characters = new String(ch, start, length);
        
        // SAX may split one text node over several calls, so each field's text is appended.
        if (currentTag.equals("statusCode"))
            textBuffer += characters;
        if(currentTag.equals("errorMsg"))
            textBuffer += characters;
        if(currentTag.equals("adcode")) {
            textBuffer += characters;
        }
        if(currentTag.equals("areaname")) {
            textBuffer += characters;
        }
        if(currentTag.equals("phoneprefix")) {
            textBuffer += characters;
        }
        if(currentTag.equals("centerlon")) {
            textBuffer += characters;
        }
        if(currentTag.equals("centerlat")) {
            textBuffer += characters;
        }
        if(currentTag.equals("province")) {
            textBuffer += characters;
        }
        if(currentTag.equals("city")) {
            textBuffer += characters;
        }
        if(currentTag.equals("string")) {
            textBuffer += characters;
        }
       
    }

    public void endDocument() {
    }

    // 不加载外部实体
    public InputSource resolveEntity(String publicId, String systemId) {
        // External entities resolve to empty input, so nothing outside the response is fetched.
        return new InputSource(new StringReader(""));
    }

    public int run() {

        try {
            
            failed = false;
            requestUrl.getBytes("UTF-8");
            HttpDownloader dw = new HttpDownloader();
            boolean readOpenResult = dw.open(requestUrl);
            
            if (readOpenResult) {
                	dw.readAll();
                // A parse error sets failed and keeps the exception text, as the outer catch does.
                try {
                	// 开始解析
                	running = true;
                	String xmlsoap = new String(dw.getBuffer(),"UTF-8");   
                	// 11 is the length of "</response>". If it is missing, only the first 10
                	// characters are kept.
                	String tempsoap = xmlsoap.substring(0,xmlsoap.indexOf("</response>") + 11);
                	rawResponse = tempsoap;
                    //解析
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    SAXParser saxParser = factory.newSAXParser();
                    XMLReader xmlReader = saxParser.getXMLReader();
                    
                    xmlReader.setContentHandler(this);
                    xmlReader.setEntityResolver(this);
                    InputSource input_source = new InputSource(
                            new StringReader(tempsoap));
                    input_source.setEncoding("UTF-8");
                    xmlReader.parse(input_source);

                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                    errorMessage = e.toString();
                }
                running = false;
                // 状态码不对时再解析一次原始返回
                if (failed) {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    SAXParser saxParser = factory.newSAXParser();
                    XMLReader xmlReader = saxParser.getXMLReader();

                    xmlReader.setContentHandler(this);
                    xmlReader.setEntityResolver(this);
                    InputSource input_source = new InputSource(
                            new StringReader(rawResponse));
                    input_source.setEncoding("UTF-8");
                    xmlReader.parse(input_source);
                }
            }
            
        } catch (Exception e) {
            // Any error reaching here sets failed and keeps the exception text as errorMessage.
            e.printStackTrace();
            failed = true;
            errorMessage = e.toString();
        }
        
         
        //运行完成，返回查找结果。
         CNMKAPImgr apiMgr = CNMKAPImgr.getMgr();
         apiMgr.sendMessage(CNMKManager.MSG_ADMIN_RESULT, requestId);
        return 0;
    }
}
