/*
 * Fetches the administrative-region metadata and turns the XML reply into a CNMKCityResult holding
 * a region tree. buildRequest must run first to set requestbody. run downloads the reply, trims it
 * at </response> and SAX-parses it with this object as the handler. The callbacks collect a flat
 * list in cities through the shared textBuffer and per-entry fields. After parsing, run links the
 * flat list into a tree with buildCityTree and picks which level to expose in result. It then
 * posts MSG_CITY_RESULT with requestId, whether or not an error occurred.
 */
package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.search.CNMKCityInfo;
import vallavia.cenmapsdk.android.search.CNMKCityResult;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Requests the administrative region metadata and parses the response.
 *
 */
class CityHandler extends DefaultHandler implements Task {
	// Resolves every external entity to empty content so nothing is loaded from outside.
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};
	CNMKCityResult result;
	String url = null;
	String requestbody = null;
	Map headers = new HashMap();
	int requestId = 0;
	/**
	 * Starts true, but run resets it to false before downloading. After that, only a statusCode
	 * other than 120000 or a caught exception sets it again.
	 */
	boolean hasError = true;
	String errorMsg = null;
	private String rawResponse = null;
	private boolean firstPass = true;
	/**
	 * These are never cleared after an entry is built. An entry lacking adcode, name, lon, enname
	 * or parentCode therefore takes the previous entry's value.
	 */
	private String adcode,name,lat,lon,enname,parentCode;
	private ArrayList<CNMKCityInfo> cities;
	
	/**
	 * Builds the request for the given region code; a null code asks for all regions.
	 * recursionDepth is the depth [0,2], any other value uses 2.
	 */
	public boolean buildRequest(String adcode,int recursionDepth){
		url = CNMKSearchMgr.buildURL(""); 
		String param = new String("");
		if(adcode==null){
			param = param+"language=0";
		}else{
			param = param+"adcode="+adcode+"&language=0";
		}
		// E.g. adcode "A" and recursionDepth 1 give "adcode=A&language=0&recursion=1";
		// null and 5 give "language=0&recursion=2".
		if(recursionDepth>=0 && recursionDepth<=2){
			param = param+"&recursion="+recursionDepth;
		}else {
			param = param+"&recursion=2";
		}
		requestbody = CNMKSearchMgr.buildXmlUrl(param, "metadataquery", "adcode");
		headers.put("Content-Type", CNMKSearchMgr.xmlContentType());
		headers.put("SOAPAction", CNMKSearchMgr.buildPathUrl("metadataquery", "adcode"));
		return true;
	}
	private String currentTag = null;
	private String textBuffer = "";
	@Override
	public void characters(char[] ch, int start, int length)
            throws SAXException {
		String strTagValue = new String(ch, start, length);
		if (currentTag.equals("statusCode")){
			textBuffer = textBuffer+strTagValue;
			return ;
		}else if(currentTag.equals("errorMsg")){
			textBuffer = textBuffer+strTagValue;;
			return ;
		}else if (currentTag.equals("adcode")){
			textBuffer = textBuffer+strTagValue;
			return ;
		}else if (currentTag.equals("name")){
			textBuffer =textBuffer+strTagValue;
			return ;
		}else if (currentTag.equals("lon")){
			textBuffer =textBuffer+strTagValue;
			return ;
		}else if (currentTag.equals("lat")){
			textBuffer = textBuffer+strTagValue;
			return ;
		}else if(currentTag.equals("enname")){
			textBuffer = textBuffer+strTagValue;
			return ;
		}else if(currentTag.equals("parentCode")){
			textBuffer = textBuffer+strTagValue;
			return ;
		}
		// Text under any other tag empties textBuffer, whereas CategoryHandler keeps it.
		textBuffer ="";
	}

	@Override
	public void endDocument() throws SAXException {
		
		 
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
		if (localName.equals("lat")){
			// lat is the last field of a region entry
			lat = textBuffer;
			// Fields that come after lat within an entry are applied to the next entry instead.
			CNMKCityInfo cityInfo = new CNMKCityInfo();
			cityInfo.setCode(adcode);
			cityInfo.setName(name);
			cityInfo.setLat(lat);
			cityInfo.setLon(lon);
			cityInfo.setEnname(enname);
			cityInfo.setParentcode(parentCode);
			cities.add(cityInfo);
			textBuffer="";
		}else if (localName.equals("result")){
			// This flat list is replaced by the level chosen from the tree at the end of run.
			result = new CNMKCityResult();
			result.setCitys(cities);
		}else if(localName.equals("statusCode")){
				if(textBuffer.equals("120000")){
					hasError = false;
				}else{
					hasError = true;
				}
				
				textBuffer = "";
			return ;
		}else if (localName.equals("errorMsg")){
			errorMsg = textBuffer;
			textBuffer = "";
			return;
		}else if (localName.equals("adcode")){
			adcode =textBuffer;
			textBuffer = "";
			return ;
		}else if (localName.equals("name")){
			name = textBuffer;
			textBuffer = "";
			return ;
		}else if (localName.equals("lon")){
			lon=textBuffer;
			textBuffer ="";
			return;
		}else if(localName.equals("enname")){
			enname = textBuffer;
			textBuffer = "";
			return ;
		}else if(localName.equals("parentCode")){
			parentCode = textBuffer;
			textBuffer="";
			return ;
		}
	}

	@Override
	public void startDocument() throws SAXException {
		
		 
	}

	@Override
	public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {	
		currentTag = qName;
		textBuffer = "";
		if (localName.equals("result")){
			cities = new ArrayList();
		}
	}

	/**
	 * 构建树形结构
	 * return ArrayList<cityInfo> return CityCode,CityName,CityEnName,Latitude,Longitude,ParentCode,citylist
	 */
	private static ArrayList<CNMKCityInfo> buildCityTree(ArrayList<CNMKCityInfo> citylist, String parentcode){
		ArrayList<CNMKCityInfo> newcitylist = new ArrayList();
		// Scans the whole list for entries whose parentcode equals parentcode and recursively
		// gives each one its own children. E.g. A(parent 0), B(parent A) and C(parent A) called
		// with "0" return [A], with A's list [B, C] and empty lists for B and C. Each entry needs
		// a non-null parentcode. The parent links must not form a cycle, since each match recurses
		// on its own code.
		for(int i = 0; i<citylist.size();i++){
			CNMKCityInfo cityInfo =citylist.get(i);
			if(cityInfo.getParentcode().equals(parentcode)){
				cityInfo.setCityList(buildCityTree(citylist,cityInfo.getCode()));
				newcitylist.add(cityInfo);
			}
		}
			
		return newcitylist;
	}

	@Override
	public int run() {
		try {
			// Cleared so the initial true and flags from an earlier run do not carry over. If open
			// fails, nothing is parsed and the message still goes out.
			hasError = false;
			requestbody.getBytes("UTF-8");
			HttpDownloader downloader = new HttpDownloader();
			if(downloader.open(requestbody)){
				downloader.readAll();
				
				try{
					firstPass = true;
					SAXParserFactory factory = null;
	                SAXParser parser = null;
	                XMLReader reader = null;
	                factory = SAXParserFactory.newInstance();
	                factory.setNamespaceAware(true);
                parser = factory.newSAXParser();
				reader = parser.getXMLReader();  
                reader.setContentHandler(this);
                reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
                String xml = new String(downloader.getBuffer(),"UTF-8");
                // only the part up to the closing </response> tag is parsed
                xml = xml.substring(0, xml.indexOf("</response>")+"</response>".length());
                // If </response> is missing, indexOf gives -1 and only the first 10 characters are
                // kept.
                rawResponse = xml;
                InputSource isource = new InputSource(new StringReader(xml));
            	isource.setEncoding("UTF-8"); 
            	reader.parse(isource);

				}catch (Exception e){
					e.printStackTrace();
					hasError = true;
					errorMsg = e.toString();
				}
				
				firstPass = false;
				// After an error the stored rawResponse is parsed again with this handler, which
				// sets hasError and errorMsg once more from its status and error elements.
				if(hasError){
					SAXParserFactory factory = null;
	                SAXParser parser = null;
	                XMLReader reader = null;
	                factory = SAXParserFactory.newInstance();
	                factory.setNamespaceAware(true);
	                parser = factory.newSAXParser();
			        reader = parser.getXMLReader();  
	                reader.setContentHandler(this);
	                reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
	                InputSource isource = new InputSource(new StringReader(rawResponse));
	            	isource.setEncoding("UTF-8"); 
	            	reader.parse(isource);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			hasError = true;
			errorMsg = e.toString();
		}
		// Runs only if a result element was parsed. With no entries, the empty flat list set in
		// endElement stays.
		if(cities!=null && result!=null){
			if(cities.size()>0){
				// The root is the first entry's parentcode, so entries that are not its
				// descendants drop out of the tree.
				cities = buildCityTree(cities,cities.get(0).getParentcode());
				// E.g. [A(parent 0), B(parent A)] gives tree [A] and exposes [B]. [X(parent 0),
				// Y(parent 0)] exposes [X, Y]. [A(parent P), D(parent P)] exposes only A's
				// children.
				if(cities.get(0).getParentcode().equals("0")&&cities.size()==1){
					result.setCitys(cities.get(0).getCityList());
				} else if(cities.get(0).getParentcode().equals("0")){
					result.setCitys(cities);
				}else{
					result.setCitys(cities.get(0).getCityList());
				}
			}
		}
		// Sent whether or not parsing succeeded; the outcome is carried only by result, hasError
		// and errorMsg.
		CNMKAPImgr.getMgr().sendMessage (
				CNMKManager.MSG_CITY_RESULT,
				requestId);
		return 0;
	}
}
