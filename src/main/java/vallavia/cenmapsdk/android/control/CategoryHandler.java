/*
 * Fetches the POI category metadata and turns the XML reply into a CNMKCategoryResult. A build
 * method must run first to set requestbody. run then downloads and trims the reply, and SAX-parses
 * it with this object as the content handler. The SAX callbacks fill shared fields: textBuffer,
 * the per-entry strings, types, hasError and errorMsg. run posts MSG_CATEGORY_RESULT with
 * requestId after both success and failure, so the outcome is carried only by result, hasError and
 * errorMsg.
 */
package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.search.CNMKCategoryInfo;
import vallavia.cenmapsdk.android.search.CNMKCategoryResult;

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
 * Requests the POI category metadata and parses the response.
 *
 */
class CategoryHandler extends DefaultHandler implements Task {
	// Resolves every external entity to empty content so nothing is loaded from outside.
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		// Returning an empty source for every public or system id makes any DOCTYPE or entity
		// reference resolve to nothing instead of being fetched.
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};
	/**
	 * Set only when a result end tag is parsed; run never clears it, so it keeps whatever an
	 * earlier run left.
	 */
	CNMKCategoryResult result;
	String url = null;
	String requestbody = null;
	Map headers = new HashMap();
	int requestId = 0;
	boolean hasError = false;
	String errorMsg = null;
	private String rawResponse = null;
	private boolean firstPass = true;
	/**
	 * These hold the text of the current poiType entry. They are reset to null after each entry,
	 * so an entry lacking a field gets null rather than the previous entry's value.
	 */
	private String typeCode,typeName,typeEnName,level;
	private ArrayList<CNMKCategoryInfo> types;
	
	/**
	 * Builds the request for all category levels.
	 */
	public boolean buildRequest(){
		// Sends only language=0, so no level is chosen. Each put replaces any header value left by
		// an earlier build.
		requestbody = CNMKSearchMgr.buildXmlUrl("language=0", "metadataquery", "poitype");
		headers.put("Content-Type", CNMKSearchMgr.xmlContentType());
		headers.put("SOAPAction", CNMKSearchMgr.buildPathUrl("metadataquery", "poitype"));
		return true;
	}

	/**
	 * Builds the request for one category level.
	 * level [0,3]
	 */
	public boolean buildRequestWithLevel(int level){
		String param = "language=0";
		// E.g. level 2 gives "language=0&level=2". Level 5 or -1 leaves just "language=0", the
		// same body as buildRequest.
		if(level>=0 && level<=3){
			param = param+"&level="+level;
		}
		requestbody = CNMKSearchMgr.buildXmlUrl(param, "metadataquery", "poitype");
		headers.put("Content-Type", CNMKSearchMgr.xmlContentType());
		headers.put("SOAPAction", CNMKSearchMgr.buildPathUrl("metadataquery", "poitype"));
		return true;
	}
	private String currentTag = null;
	private String textBuffer = "";
	@Override
	public void characters(char[] ch, int start, int length)
            throws SAXException {
		// SAX may deliver one text node in several calls, so field text is appended to textBuffer and
		// taken at the end tag; each start tag clears it.
		String strTagValue = new String(ch, start, length);
		// Text under tags not listed here is dropped, and textBuffer is left as it was.
		if (currentTag.equals("statusCode")){
			textBuffer = textBuffer+strTagValue;
		}else if(currentTag.equals("errorMsg")){
			textBuffer = textBuffer+strTagValue;;
			return ;
		}else if(currentTag.equals("typeCode")){
			textBuffer = textBuffer+strTagValue;
			return ;
		}else if(currentTag.equals("typeName")){
			textBuffer = textBuffer+strTagValue;
			return ;
		}else if(currentTag.equals("typeEnName")){
			textBuffer = textBuffer+strTagValue;
			return ;
		}else if(currentTag.equals("level")){
			textBuffer = textBuffer+strTagValue;
			return ;
		}
		
	}

	@Override
	public void endDocument() throws SAXException {
		
		 
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
		if (localName.equals("poiType")){
			CNMKCategoryInfo categoryInfo = new CNMKCategoryInfo();
			categoryInfo.setCode(typeCode);
			categoryInfo.setName(typeName);
			categoryInfo.setEnname(typeEnName);
			// Integer.valueOf throws on a missing or non-numeric level. That stops the parse and
			// lands in the catch in run, which sets hasError.
			categoryInfo.setLevel(Integer.valueOf(level));
			types.add(categoryInfo);
			typeCode=null;
			typeName=null;
			typeEnName=null;
			level = null;
		}else if (localName.equals("result")){
			// types was created at the result start tag, so the result holds every poiType entry
			// parsed inside it.
			result = new CNMKCategoryResult();
			result.setTypes(types);
		}else if(localName.equals("statusCode")){
				// Only 120000 counts as success; any other status sets hasError, and errorMsg
				// comes from its own element.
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
		}else if(localName.equals("typeCode")){
			typeCode = textBuffer;
			textBuffer = "";
			return ;
		}else if(localName.equals("typeName")){
			typeName = textBuffer;
			textBuffer = "";
			return ;
		}else if(localName.equals("typeEnName")){
			typeEnName = textBuffer;
			textBuffer="";
			return ;
		}else if(localName.equals("level")){
			level = textBuffer;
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
			types = new ArrayList();
		}
	}

	@Override
	public int run() {
		try {
			// Cleared first so a flag from an earlier run does not leak. If open fails, nothing is
			// parsed and the message is still posted with hasError false.
			hasError = false;
			requestbody.getBytes("UTF-8");
			HttpDownloader downloader = new HttpDownloader();
			if(downloader.open(requestbody)){
				downloader.readAll();
				
				try{
					firstPass = true;
					String response = new String(downloader.getBuffer(),"UTF-8");
					// only the part up to the closing </response> tag is parsed
					String xml = response.substring(0, response.indexOf("</response>")+"</response>".length());
					rawResponse = xml;
					SAXParserFactory factory = null;
	                SAXParser parser = null;
	                XMLReader reader = null;
	                factory = SAXParserFactory.newInstance();
	                factory.setNamespaceAware(true);
                    parser = factory.newSAXParser();
    				reader = parser.getXMLReader();  
                    reader.setContentHandler(this);
                    reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
                    InputSource isource = new InputSource(new StringReader(xml));
                	isource.setEncoding("UTF-8"); 
                	reader.parse(isource);

				}catch (Exception e){
					e.printStackTrace();
					hasError = true;
					errorMsg = e.toString();
				}
				
				firstPass = false;
				// After an error the stored rawResponse is parsed again with this same handler, so
				// its status and error elements set hasError and errorMsg once more.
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
		}catch (Exception e){
			e.printStackTrace();
			hasError = true;
			errorMsg = e.toString();
		}
					
		// Posted whether or not parsing succeeded.
		CNMKAPImgr.getMgr().sendMessage (
				CNMKManager.MSG_CATEGORY_RESULT,
				requestId);
		return 0;
	}
}
