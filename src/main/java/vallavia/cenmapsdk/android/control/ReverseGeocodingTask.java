package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.MapScale;
import vallavia.cenmapsdk.android.search.CNMKReverseGeocodingInfo;
import vallavia.cenmapsdk.android.search.CNMKReverseGeocodingResult;
import vallavia.cenmapsdk.android.search.poi.CNMKReverseGeocodingReqParam;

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
 * Builds one reverse-geocoding request and parses the reply, acting as its own SAX handler. When
 * run() ends it always posts MSG_REVERSE_GEOCODING_RESULT with resultCode, whether the run succeeded or
 * failed.
 */
class ReverseGeocodingTask extends DefaultHandler implements Task {

   
    String lastUrl = null; // 上次的url
    String requestUrl = null; // 这次的url
    // 自定义要传的参数
    Map headers = new HashMap(); //http key value 对
    int resultCode = 0;

    CNMKReverseGeocodingResult result;//核心数据

    boolean failed = false;//解析运行状态
    String errorMessage = null;

    //生成反向查找任务请求
    public boolean prepareRequest(CNMKReverseGeocodingReqParam reqParam) {

        String data = "";
        
        //language
        if (reqParam.getLanguage() >= 0
                 && reqParam.getLanguage() <= 1) {
            data += "language=" + reqParam.getLanguage();
        } else {
            data += "language=" + 0;
        }
        if (reqParam.getSearchType() >= 0) {
        data += "&searchtype=" + reqParam.getSearchType();
       }
        //radius
        if (reqParam.getRadius() > 0 && reqParam.getRadius() <= 500000) {
            data += "&radius=" + reqParam.getRadius() + "&roadradius=" + reqParam.getRadius();
        } else{
            data += "&radius=" + "300" + "&roadradius=" + "300";
        }
        
        // Without a point, lon and lat are left out of the query. The stored E6 values are divided
        // by 1e6 times MapScale.scale; with a scale of 1, a latitudeE6 of 39908000 is sent as
        // 39.908.
        if (reqParam.getGeoPoint() != null) {
            GeoPoint tempGeoPoint = reqParam.getGeoPoint();
            data += "&lon=" + tempGeoPoint.getLongitudeE6() / (1e6 * MapScale.scale);
                    
            data += "&lat=" + tempGeoPoint.getLatitudeE6() / (1e6 * MapScale.scale);
            
        }
        
        // The SOAPAction header names the same service path as the URL, so both must change
        // together.
        requestUrl = CNMKSearchMgr.buildXmlUrl(data, "", "reversegeocoding");

        headers.put("Content-Type", CNMKSearchMgr.xmlContentType());
        headers.put("SOAPAction", CNMKSearchMgr.buildPathUrl("", "reversegeocoding"));
        return true;
    }

    private ArrayList infoList;
    private CNMKReverseGeocodingInfo currentInfo;
    
    //save the search result.
    private String responseXml = null;
    private boolean running = true;
    
    private String currentTag = null;
    private String currentText = "";
    
    public void startDocument() {
    }
    
    //文档的元素开始
    public void startElement(String uri, String localName, String name,
            Attributes attributes) {
        // characters() reads currentTag to decide which text to keep, so it must be set before any
        // text arrives.
        currentTag = name;
        currentText = "";
        if (localName != null) {
            // Each result element starts a fresh result holding a single info record; every field
            // below it fills that one record.
            if (localName.equals("result")) {
                // 开始解析result
                result = new CNMKReverseGeocodingResult();
                infoList = new ArrayList();
                currentInfo = new CNMKReverseGeocodingInfo();
            }
        }
        
    }
    //文档的元素结束
    public void endElement(String uri, String localName, String name) {
        if (localName != null) { 
            if (localName.equals("result")) {
                //将值全部传给result
                infoList.add(currentInfo);
                result.setReverseGeoCodeinfos(infoList);
                running = false;
            }
            else if (localName.equals("id")) {
                // currentText is cleared after each field so the next field's text does not run on
                // from this one.
                currentInfo.setId(currentText);
                currentText = "";
            }
            else if (localName.equals("adcode")) {
                currentInfo.setAdcode(currentText );
                currentText = "";
            }
            else if (localName.equals("restName")) {
                currentInfo.setRestname(currentText);
                currentText = "";
            }
            else if (localName.equals("roadName")) {
                currentInfo.setRoadname(currentText);
                currentText = "";
            }
            else if (localName.equals("type")) {
                currentInfo.setType(currentText);
                currentText = "";
            }
            else if (localName.equals("distance")) {
                // Empty or non-numeric distance text makes Double.valueOf throw; run() catches
                // that and marks the run failed.
                currentInfo.setDistance(Double.valueOf(currentText));
                currentText = "";
            }   
            else if (localName.equals("statusCode")) {
                // Only 120000 counts as success; any other status marks the run failed.
                failed = !currentText.equals("120000");
                currentText = "";
            }
            else if (localName.equals("errorMsg")) {
                errorMessage = currentText;
                currentText = "";
            }
        }
        
        
    }
    //针对文档中字符的处理
    public void characters(char[] ch, int start, 
            int length) {
        // No element has opened yet, so there is no field to collect text into.
        if (currentTag == null) {
            return;
        }
        // SAX may split one text node over several calls, so text is appended rather than
        // assigned.
        String characters = new String(ch, start, length);
        if (currentTag.equals("id")) {
            currentText += characters;
        }
        else if (currentTag.equals("adcode")) {
            currentText += characters;
        }
        else if (currentTag.equals("roadName")) {
            currentText += characters;
        }
        else if (currentTag.equals("restName"))  {
            currentText += characters;
        }
        else if (currentTag.equals("type")) {
            currentText += characters;
        }
        else if (currentTag.equals("distance")) {
            currentText += characters;
        }
        else if (currentTag.equals("statusCode") || currentTag.equals("errorMsg")) {
            currentText += characters;
        }
       
    }

    public void endDocument() {
    }

    // 不加载外部实体
    public InputSource resolveEntity(String publicId, String systemId) {
        // External entities resolve to empty input, so the parser never fetches anything outside
        // the response.
        return new InputSource(new StringReader(""));
    }

    /**
     * Downloads the reply, cuts it after </response>, unescapes a ns1:out payload if there is one,
     * then SAX-parses that payload or else the cut text.
     */
    public int run() {

        try {
            
            failed = false;
            requestUrl.getBytes("UTF-8");
            HttpDownloader dw = new HttpDownloader();
            boolean readOpenResult = dw.open(requestUrl);
            
            if (readOpenResult) {
                    dw.readAll();
                    dw.disconnect();
                    // 解析出错时算失败
                    try {
                    running = true;
                    String xmlsoap = new String(dw.getBuffer(), "UTF-8");
                    // 11 is the length of "</response>". If that tag is missing, indexOf gives -1
                    // and only the first 10 characters are kept.
                    String tempsoap = xmlsoap.substring(0, xmlsoap.indexOf(
                            "</response>") + 11);
                    // 开始截取 ns:out 中的内容 1-把标签内内容复制 2-把标签直接内容替换
                    int startNum = tempsoap.indexOf("<ns1:out>");
                    int endNum = tempsoap.indexOf("</ns1:out>");  
                    // 9 is the length of "<ns1:out>". The escaped payload is unescaped, and its
                    // encoding declaration is rewritten to match the UTF-8 decoding above.
                    if (startNum != -1 && endNum != -1) {
                        responseXml = tempsoap.substring(startNum + 9, endNum);
                        responseXml = responseXml.replaceAll("&lt;", "<");
                        responseXml = responseXml.replaceAll("&gt;", ">");
                        responseXml = responseXml.replaceAll("gb2312", "utf-8");
                        tempsoap = responseXml;
                    }
                    	 //解析
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        SAXParser saxParser = factory.newSAXParser();
                        XMLReader xmlReader = saxParser.getXMLReader();
                    
                    // This object is both the content handler and the entity resolver.
                    xmlReader.setContentHandler(this);
                    xmlReader.setEntityResolver(this);
                    InputSource input_source = new InputSource(
                            new StringReader(tempsoap));
                    input_source.setEncoding("UTF-8");
                    xmlReader.parse(input_source);
                    } catch (Exception e) {
                        running = true;
                        e.printStackTrace();
                        failed = true;
                        errorMessage = e.toString();
                    }
                    
                    running = false;

            }
            
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
            errorMessage = e.toString();
        }
        
         
        
        //运行完成，返回查找结果。
         CNMKAPImgr apiMgr = CNMKAPImgr.getMgr();
         apiMgr.sendMessage(CNMKManager.MSG_REVERSE_GEOCODING_RESULT, resultCode);        
        return 0;
    }
}
