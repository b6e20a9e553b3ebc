package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.MapScale;
import vallavia.cenmapsdk.android.GeoCircle;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.GeoRect;
import vallavia.cenmapsdk.android.search.CNMKPoiInfo;
import vallavia.cenmapsdk.android.search.CNMKPoiResult;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiCircleReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiIdReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiKeyReqParam;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiRectReqParam;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class PoiSearchHandler extends DefaultHandler implements Task {
	String url = null;
	String requestBody = null;
	Map headers = new HashMap();
	int requestId = 0;
	CNMKPoiResult poiResult = null;
	boolean hasError = false;
	String errorMessage = null;
	
	private Map searchTypes = new HashMap();
	
	private String responseText = null;
	private String currentElement = null;
	private boolean parseOk = true;
	private int coordIndex = 0;
	private ArrayList pois = null;
	private CNMKPoiInfo currentPoi = null;
	private CNMKPoiIdReqParam idParam;
	private CNMKPoiKeyReqParam keyParam;
	private CNMKPoiRectReqParam rectParam;
	private CNMKPoiCircleReqParam circleParam;
	private double lon;
	private double lat;
	
	public boolean isPageChanged(CNMKPoiResult result, int pageIndex){
		boolean isChanged = false;
		
		if(result.getPageIndex() == pageIndex){
			return isChanged;
		}
		
		isChanged = true;
		if(keyParam != null){
			CNMKPoiKeyReqParam param = result.getKeyParam();
			param.setPageNumber(pageIndex);
			buildKeyRequest(param);
		}
		if(rectParam != null){
			CNMKPoiRectReqParam param = result.getRectParam();
			param.setPageNumber(pageIndex);
			buildRectRequest(param);
		}
		if(circleParam != null){
			CNMKPoiCircleReqParam param = result.getCircleParam();
			param.setPageNumber(pageIndex);
			buildCircleRequest(param);
		}
		
		return isChanged;
	}
	
	public boolean buildCircleRequest(CNMKPoiCircleReqParam reqParam){
		url = CNMKSearchMgr.buildURL("");

		String xmlKeyQuery = "";
		
		if(!reqParam.getAdcode().equals(""))
			xmlKeyQuery = xmlKeyQuery + "adcode=" + reqParam.getAdcode();
		xmlKeyQuery = xmlKeyQuery + "&isresemble=" + 0 + "&areaoper=" + 1;
		
		if(! reqParam.getKey().equals("")){
			try {
				xmlKeyQuery = xmlKeyQuery + "&key=" + URLEncoder.encode(reqParam.getKey(), "utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		
		searchTypes.put("poi", "poi");
		searchTypes.put("road", "road");
		searchTypes.put("cross", "cross");
		searchTypes.put("apt", "apt");
		searchTypes.put("busline", "busline");
		searchTypes.put("busstation", "busstation");
		searchTypes.put("area", "area");
		
		if (! reqParam.getSearchtype().equals("")) {
			String types[] = reqParam.getSearchtype().split(",");
			Object ret = null;
			String typeP = "all";
			for(int i = 0; i < types.length; i++){
				ret = searchTypes.get(types[i]);
	            if(ret != null)
	            {
	            	if(i == 0)
	            		typeP = types[i];
	            	else
	            		typeP = typeP +","+types[i];
	            }
			}
			xmlKeyQuery = xmlKeyQuery + "&type=" + typeP;
		}
		
		if (reqParam.getCategory() != null && reqParam.getCategory().size() > 0) {
			ArrayList cate = reqParam.getCategory();
			String category = "";
			int len = cate.size();
			if(len >= 5) len = 5;
			for(int i = 0; i < len; i++){
				if(i == 0)
					category = category + String.valueOf(cate.get(i));
				else
					category = category + "," + String.valueOf(cate.get(i));
			}
			xmlKeyQuery = xmlKeyQuery + "&datatype=" + category;
		}
		
		if (reqParam.getPageNumber() < 0)
			xmlKeyQuery = xmlKeyQuery + "&pageNumber=" + 1;
		else
			xmlKeyQuery = xmlKeyQuery + "&pageNumber=" + reqParam.getPageNumber();
		
		if(reqParam.getPageCount() < 0 || reqParam.getPageCount() >= 200)
			xmlKeyQuery = xmlKeyQuery + "&pageCount=" + 10;
		else
			xmlKeyQuery = xmlKeyQuery + "&pageCount=" + reqParam.getPageCount();

		if(reqParam.getLanguage() < 0 || reqParam.getLanguage() > 1)
			xmlKeyQuery = xmlKeyQuery + "&language=" + 0;
		else
			xmlKeyQuery = xmlKeyQuery + "&language=" + reqParam.getLanguage();
		
		if(reqParam.getCircle() != null){
			GeoCircle circle = reqParam.getCircle();
			double tLong, tLat;
			tLong = circle.getCenterPos().lon / (1e6 * MapScale.scale);
			tLat = circle.getCenterPos().lat / (1e6 * MapScale.scale);
			xmlKeyQuery = xmlKeyQuery + "&centerlon=" + tLong;
			xmlKeyQuery = xmlKeyQuery + "&centerlat=" + tLat;
			if(circle.getRadius() <= 0 || circle.getRadius() > 500000)
				xmlKeyQuery = xmlKeyQuery + "&radius=" + 500;
			else
				xmlKeyQuery = xmlKeyQuery + "&radius=" + circle.getRadius();
		}
		
		if(reqParam.getInRadis() < 0)
			xmlKeyQuery = xmlKeyQuery + "&inradius=" + 0;
		else
			xmlKeyQuery = xmlKeyQuery + "&inradius=" + reqParam.getInRadis();
		
		if(reqParam.getSeq() < 0)
			xmlKeyQuery = xmlKeyQuery + "&seq=" + 0;
		else
			xmlKeyQuery = xmlKeyQuery + "&seq=" + reqParam.getSeq();
		
		circleParam = reqParam;
		
		requestBody = CNMKSearchMgr.buildXmlUrl(xmlKeyQuery, "keyquery", "surround");

		
		headers.put("Content-Type", CNMKSearchMgr.xmlContentType());
		headers.put("SOAPAction", CNMKSearchMgr.buildPathUrl("keyquery", "surround"));

		return true;
	}
	
	public boolean buildIdRequest(CNMKPoiIdReqParam reqParam){
		url = CNMKSearchMgr.buildURL("");
		
		String xmlKeyQuery = "";
		
		if(reqParam.getLanguage() < 0 || reqParam.getLanguage() > 1)
			xmlKeyQuery = xmlKeyQuery + "language=" + 0;
		else
			xmlKeyQuery = xmlKeyQuery + "language=" + reqParam.getLanguage();
		
		if(!reqParam.getAdcode().equals(""))
			xmlKeyQuery = xmlKeyQuery + "&adcode=" + reqParam.getAdcode();
		if(!reqParam.getPOIid().equals(""))
			xmlKeyQuery = xmlKeyQuery + "&id=" + reqParam.getPOIid();
		
		searchTypes.put("poi", "poi");
		searchTypes.put("road", "road");
		searchTypes.put("cross", "cross");
		searchTypes.put("apt", "apt");
		searchTypes.put("busline", "busline");
		searchTypes.put("busstation", "busstation");
		searchTypes.put("area", "area");
		
		if (! reqParam.getSearchtype().equals("")) {
			String types[] = reqParam.getSearchtype().split(",");
			Object ret = null;
			String typeP = "all";
			for(int i = 0; i < types.length; i++){
				ret = searchTypes.get(types[i]);
	            if(ret != null)
	            {
	            	if(i == 0)
	            		typeP = types[i];
	            	else
	            		typeP = typeP +","+types[i];
	            }
			}
			xmlKeyQuery = xmlKeyQuery + "&type=" + typeP;
		}
		
		requestBody = CNMKSearchMgr.buildXmlUrl(xmlKeyQuery, "keyquery", "idquery");

		
		headers.put("Content-Type", CNMKSearchMgr.xmlContentType());
		headers.put("SOAPAction", CNMKSearchMgr.buildPathUrl("keyquery", "idquery"));
		
		idParam = reqParam;
		return true;
	}
	
	public boolean buildKeyRequest(CNMKPoiKeyReqParam reqParam){
		url = CNMKSearchMgr.buildURL("");
		
		String xmlKeyQuery = "";
		
		if(! reqParam.getAdcode().equals(""))
			xmlKeyQuery = xmlKeyQuery + "adcode=" + reqParam.getAdcode();
		xmlKeyQuery = xmlKeyQuery + "&isresemble=" + 0 + "&areaoper=" + 1;
		
		if(!reqParam.getKey().equals("")){
			try {
				xmlKeyQuery = xmlKeyQuery + "&key=" + URLEncoder.encode(reqParam.getKey(), "utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		searchTypes.put("poi", "poi");
		searchTypes.put("road", "road");
		searchTypes.put("cross", "cross");
		searchTypes.put("apt", "apt");
		searchTypes.put("busline", "busline");
		searchTypes.put("busstation", "busstation");
		searchTypes.put("area", "area");
		
		if (! reqParam.getSearchtype().equals("")) {
			String types[] = reqParam.getSearchtype().split(",");
			Object ret = null;
			String typeP = "all";
			for(int i = 0; i < types.length; i++){
				ret = searchTypes.get(types[i]);
	            if(ret != null)
	            {
	            	if(i == 0)
	            		typeP = types[i];
	            	else
	            		typeP = typeP +","+types[i];
	            }
			}
			xmlKeyQuery = xmlKeyQuery + "&type=" + typeP;
		}
		
		if (reqParam.getCategory() != null && reqParam.getCategory().size() > 0) {
			ArrayList cate = reqParam.getCategory();
			String category = "";
			int len = cate.size();
			if(len >= 5) len = 5;
			for(int i = 0; i < len; i++){
				if(i == 0)
					category = category + String.valueOf(cate.get(i));
				else
					category = category + "," + String.valueOf(cate.get(i));
			}
			xmlKeyQuery = xmlKeyQuery + "&datatype=" + category;
		}
		
		if (reqParam.getPageNumber() < 0)
			xmlKeyQuery = xmlKeyQuery + "&pageNumber=" + 1;
		else
			xmlKeyQuery = xmlKeyQuery + "&pageNumber=" + reqParam.getPageNumber();
		
		if(reqParam.getPageCount() < 0 || reqParam.getPageCount() >= 200)
			xmlKeyQuery = xmlKeyQuery + "&pageCount=" + 10;
		else
			xmlKeyQuery = xmlKeyQuery + "&pageCount=" + reqParam.getPageCount();

		if(reqParam.getLanguage() < 0 || reqParam.getLanguage() > 1)
			xmlKeyQuery = xmlKeyQuery + "&language=" + 0;
		else
			xmlKeyQuery = xmlKeyQuery + "&language=" + reqParam.getLanguage();
		
		keyParam = reqParam;
		
		requestBody = CNMKSearchMgr.buildXmlUrl(xmlKeyQuery, "", "keyquery");
		
		headers.put("Content-Type", CNMKSearchMgr.xmlContentType());
		headers.put("SOAPAction", CNMKSearchMgr.buildPathUrl("keyquery", "bbox"));

		return true;
	}
	
	public boolean buildRectRequest(CNMKPoiRectReqParam reqParam){
		url = CNMKSearchMgr.buildURL("");
		
		String xmlKeyQuery = "";
		if(reqParam.getLanguage() < 0 || reqParam.getLanguage() > 1)
			xmlKeyQuery = xmlKeyQuery + "language=" + 0;
		else
			xmlKeyQuery = xmlKeyQuery + "language=" + reqParam.getLanguage();
		
		xmlKeyQuery = xmlKeyQuery + "&isresemble=" + 0 + "&areaoper=" + 1;
		
		if(! reqParam.getAdcode().equals(""))
			xmlKeyQuery = xmlKeyQuery + "&adcode=" + reqParam.getAdcode();

		if(!reqParam.getKey().equals("")){
			try {
				xmlKeyQuery = xmlKeyQuery + "&key=" + URLEncoder.encode(reqParam.getKey(), "utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		searchTypes.put("poi", "poi");
		searchTypes.put("road", "road");
		searchTypes.put("cross", "cross");
		searchTypes.put("apt", "apt");
		searchTypes.put("busline", "busline");
		searchTypes.put("busstation", "busstation");
		searchTypes.put("area", "area");
		
		if (! reqParam.getSearchtype().equals("")) {
			String types[] = reqParam.getSearchtype().split(",");
			Object ret = null;
			String typeP = "all";
			for(int i = 0; i < types.length; i++){
				ret = searchTypes.get(types[i]);
	            if(ret != null)
	            {
	            	if(i == 0)
	            		typeP = types[i];
	            	else
	            		typeP = typeP +","+types[i];
	            }
			}
			xmlKeyQuery = xmlKeyQuery + "&type=" + typeP;
		}
		
		if (reqParam.getCategory() != null && reqParam.getCategory().size() > 0) {
			ArrayList cate = reqParam.getCategory();
			String category = "";
			int len = cate.size();
			if(len >= 5) len = 5;
			for(int i = 0; i < len; i++){
				if(i == 0)
					category = category + String.valueOf(cate.get(i));
				else
					category = category + "," + String.valueOf(cate.get(i));
			}
			xmlKeyQuery = xmlKeyQuery + "&datatype=" + category;
		}
		
		if (reqParam.getPageNumber() < 0)
			xmlKeyQuery = xmlKeyQuery + "&pageNumber=" + 1;
		else
			xmlKeyQuery = xmlKeyQuery + "&pageNumber=" + reqParam.getPageNumber();
		
		if(reqParam.getPageCount() < 0 || reqParam.getPageCount() >= 200)
			xmlKeyQuery = xmlKeyQuery + "&pageCount=" + 10;
		else
			xmlKeyQuery = xmlKeyQuery + "&pageCount=" + reqParam.getPageCount();

		if(reqParam.getGeoRect() != null){
			GeoRect geoRect = reqParam.getGeoRect();
			double t1, t2, t3, t4;
			t1 = geoRect.leftLon / (1e6 * MapScale.scale);
			t2 = geoRect.rightLon / (1e6 * MapScale.scale);
			t3 = geoRect.topLat / (1e6 * MapScale.scale);
			t4 = geoRect.bottomLat / (1e6 * MapScale.scale);
			xmlKeyQuery = xmlKeyQuery + "&lon1=" + t1 + "&lon2=" + t2 + "&lat1=" + t3 + "&lat2=" + t4;
		}
		
		rectParam = reqParam;
		
		requestBody = CNMKSearchMgr.buildXmlUrl(xmlKeyQuery, "keyquery", "bbox");
		
		headers.put("Content-Type", CNMKSearchMgr.xmlContentType());
		headers.put("SOAPAction", CNMKSearchMgr.buildPathUrl("keyquery", "bbox"));	
		
		return true;
	}

	/**
	 * Asks for another page of an earlier key, rect or circle search: the request parameter kept in
	 * the result gets the page number and its request is built again. Other results build nothing.
	 */
	public boolean buildPageRequest(CNMKPoiResult result, int pageIndex){
		if(result.getKeyParam() != null){
			result.getKeyParam().setPageNumber(pageIndex);
			return buildKeyRequest(result.getKeyParam());
		}
		if(result.getRectParam() != null){
			result.getRectParam().setPageNumber(pageIndex);
			return buildRectRequest(result.getRectParam());
		}
		if(result.getCircleParam() != null){
			result.getCircleParam().setPageNumber(pageIndex);
			return buildCircleRequest(result.getCircleParam());
		}
		return false;
	}
		

	public void startDocument() {
	}
	
	public void endDocument() {
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		currentElement = qName;
		textBuffer = "";
		if (localName.equals("result")) {
			poiResult = new CNMKPoiResult();
			pois = new ArrayList();
		}
		else if (localName.equals("searchElement")) {
			currentPoi = new CNMKPoiInfo();
		}
	}
	
	public void endElement(String uri, String localName, String qName) {
		if (localName.equals("result")) {
			// set even when nothing matched, so an empty answer gives an empty list
			poiResult.setPois(pois);
			poiResult.setKeyParam(keyParam);
			if(keyParam != null)
				poiResult.setPageIndex(keyParam.getPageNumber());
			poiResult.setRectParam(rectParam);
			if(rectParam != null)
				poiResult.setPageIndex(rectParam.getPageNumber());
			poiResult.setCircleParam(circleParam);
			if(circleParam != null)
				poiResult.setPageIndex(circleParam.getPageNumber());
			poiResult.setSearchID(requestId);
		} else if (localName.equals("searchElement")) {
			pois.add(currentPoi);
		} else if (localName.equals("statusCode")) {
			if(textBuffer.equals("120000"))
				hasError = false;
			else
				hasError = true;
			textBuffer = "";
		} else if (localName.equals("errorMsg")) {
			errorMessage = textBuffer;
			textBuffer = "";
		} else if (localName.equals("pageCount")) {
			poiResult.setPageSize(Integer.parseInt(textBuffer));
			textBuffer = "";
		} else if (localName.equals("pageNumber")) {
			int cnt = Integer.parseInt(textBuffer);
			pois = new ArrayList(cnt);
			poiResult.setCurrentNumPois(cnt);
			textBuffer = "";
		} else if (localName.equals("totalCount")) {
			int numPois = Integer.parseInt(textBuffer);
			poiResult.setNumPois(numPois);
			if(poiResult.getPageSize() > 0){
				int pages = numPois / poiResult.getPageSize();
				if(numPois % poiResult.getPageSize() > 0)
					pages ++;				
				poiResult.setNumPages(pages);
			}
			textBuffer = "";
		} else if (localName.equals("id")) {
			currentPoi.setId(textBuffer);
			textBuffer = "";
		} else if (localName.equals("pid")) {
			currentPoi.setPid(textBuffer);
			textBuffer = "";
		} else if (localName.equals("name")) {
			currentPoi.setName(textBuffer);
			textBuffer = "";
		} else if (localName.equals("adcode")) {
			currentPoi.setAdcode(textBuffer);
			textBuffer = "";
		} else if (localName.equals("resultType")) {
			currentPoi.setResultType(textBuffer);
			textBuffer = "";
		} else if (localName.equals("dataType")) {
			currentPoi.setCategory(textBuffer);
			textBuffer = "";
		} else if (localName.equals("string")) {
			if(coordIndex == 0){
				lon = Double.valueOf(textBuffer);
				coordIndex ++;
			}else{
				if(coordIndex == 1){
					lat = Double.valueOf(textBuffer);
					GeoPoint pt = new GeoPoint(lat, lon);
					if(currentPoi.getGeoPoint() == null)
						currentPoi.setGeoPoint(pt);
				}
				coordIndex ++;
			}
			textBuffer = "";
		} else if (localName.equals("address")) {
			currentPoi.setAddress(textBuffer);
			textBuffer = "";
		} else if (localName.equals("tel")) {
			currentPoi.setTel(textBuffer);
			textBuffer = "";
		} else if (localName.equals("apttype")) {
			currentPoi.setApttype(Integer.valueOf(textBuffer));
			coordIndex = 0;
			textBuffer = "";
		}
	}

	private String textBuffer = "";
	public void characters(char[] ch, int start, int length) {
		String s = new String(ch, start, length);
		
		if (currentElement.equals("statusCode")) {
			textBuffer += s;
		} else if (currentElement.equals("errorMsg")) {
			textBuffer += s;
		} else if (currentElement.equals("pageCount")) {
			textBuffer += s;
		} else if (currentElement.equals("pageNumber")) {
			textBuffer += s;
		} else if (currentElement.equals("totalCount")) {
			textBuffer += s;
		} else if (currentElement.equals("id")) {
			textBuffer += s;
		} else if (currentElement.equals("pid")) {
			textBuffer += s;
		} else if (currentElement.equals("name")) {
			textBuffer += s;
		} else if (currentElement.equals("adcode")) {
			textBuffer += s;
		} else if (currentElement.equals("resultType")) {
			textBuffer += s;
		} else if (currentElement.equals("dataType")) {
			textBuffer += s;
		} else if (currentElement.equals("string")) {
			textBuffer += s;
		} else if (currentElement.equals("address")) {
			textBuffer += s;
		} else if (currentElement.equals("tel")) {
			textBuffer += s;
		} else if (currentElement.equals("apttype")) {
			textBuffer += s;
		}
	}

	public int run() {
		try {
			hasError = false;
			requestBody.getBytes("UTF-8");

	        HttpDownloader request = new HttpDownloader();
	        if (request.open(requestBody)) {
	            request.readAll();

	    	    try {
	        	    parseOk = true;
	        	
	        	    String text = new String(request.getBuffer(), "UTF-8");
	        	    // cut off anything after the closing response tag
	        	    int pos = text.indexOf("</response>") + "</response>".length();
	        	    text = text.substring(0, pos);
	        	    responseText = text;
	        	
	        	    SAXParserFactory factory = SAXParserFactory.newInstance();
	        	    factory.setNamespaceAware(true);
	        	    SAXParser parser = factory.newSAXParser();
	        	    XMLReader xmlReader = parser.getXMLReader();
	                xmlReader.setContentHandler(this);
	                InputSource is = new InputSource( new StringReader(text));
	                is.setEncoding("UTF-8");
	                xmlReader.parse(is);
	    	    }
	    	    catch (Exception e) {
	    		    e.printStackTrace();
	    		    parseOk = false;
	    		    hasError = true;
	    		    errorMessage = e.toString();
	    	    }
	    	
	            if (hasError) {
	                SAXParserFactory factory = SAXParserFactory.newInstance();
	                factory.setNamespaceAware(true);
	                SAXParser saxParser = factory.newSAXParser();
	    		    XMLReader xmlReader = saxParser.getXMLReader();
	                xmlReader.setContentHandler(this);
	                InputSource is = new InputSource( new StringReader( responseText));
	                is.setEncoding("UTF-8");
	                xmlReader.parse(is);
	            }
	        }
		} catch (Exception e) {
    		e.printStackTrace();
			hasError = true;
			errorMessage = e.toString();
		}
        responseText = null;
        
        CNMKAPImgr.getMgr().sendMessage(CNMKManager.MSG_POI_RESULT, Integer.valueOf(requestId));
        return -1;
	}

}
