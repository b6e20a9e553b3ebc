package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.search.CNMKGeocodingInfo;
import vallavia.cenmapsdk.android.search.CNMKGeocodingResult;
import vallavia.cenmapsdk.android.search.poi.CNMKGeocodingReqParam;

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

/**
 * Sends a geocoding query, parses the XML reply with itself as the SAX handler, then posts
 * MSG_GEOCODING_RESULT with requestId.
 */
class GeocodingXmlParser extends DefaultHandler implements Task
{
	String lastRequest = null;
	private String rawResponse = null;
	String requestUrl = null;
	Map requestHeaders = new HashMap();
	int requestId = 0;

	
	CNMKGeocodingResult geocodingResult = null;
	boolean hasError = false;
	String errorMessage = null;
	private String currentTag = null;
	private boolean firstPass = true;
	private String textBuffer = "";

	// Data we collected from the response

	private ArrayList geoInfoList = null;
	private String placeName;
	private String address;
	private String adcode;
	private String geoType;
	private double longitude;
	private double latitude;
	private GeoPoint geoPoint;

	/**
	 * Turns off external entities and external DTD loading where the parser supports it;
	 * unsupported features are skipped.
	 */
	private static SAXParser newParser() throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (int i = 0; i < features.length; i++)
		{
			try
			{
				factory.setFeature(features[i], false);
			}
			catch (Exception e)
			{
				// feature not available on this parser
			}
		}
		return factory.newSAXParser();
	}
	
	/**
	 * Language outside 0..1 falls back to 0. Empty fields are left out, and text fields are
	 * URL-encoded as UTF-8 while adcode is not. Every getter must return non-null because equals
	 * is called on it. For example, language 5 with address "a b" gives "language=0&querystr=a+b".
	 */
	public boolean buildRequest(CNMKGeocodingReqParam geoParam)
	{	
		String queryParams = "";
	
		if (geoParam.getLanguage()>=0 && geoParam.getLanguage()<=1){
			queryParams += "language=" + geoParam.getLanguage();
			
		}else{
			queryParams += "language=" + 0;
			
		}
		if(!geoParam.getAddr().equals("")){
			try {
				queryParams += "&querystr=" + URLEncoder.encode(geoParam.getAddr(), "utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
		if(!geoParam.getCityCode().equals("")){	
			queryParams += "&adcode=" + geoParam.getCityCode();
		}
		
		if(!geoParam.getProvince().equals("")){
			try {
				queryParams += "&province=" + URLEncoder.encode(geoParam.getProvince(), "utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		

		if(!geoParam.getCity().equals("")){
			try {
				queryParams += "&city=" + URLEncoder.encode(geoParam.getCity(), "utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
		if(!geoParam.getCounty().equals("")){
			try {
				queryParams += "&district=" + URLEncoder.encode(geoParam.getCounty(), "utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
		
		final String service = "geocodingquery";
		final String layer = "geo";
		requestUrl = CNMKSearchMgr.buildXmlUrl(queryParams, service,
				layer);
		requestHeaders.put("Content-Type", CNMKSearchMgr.xmlContentType());
		requestHeaders.put("SOAPAction", CNMKSearchMgr.buildPathUrl(service, layer));

		return true;
	}
	
	@Override
	public void startDocument() {
		
	}

    @Override
	public void startElement(final String namespaceURI,final String localName,final String qualifiedName,final Attributes atts)
	{
		currentTag = qualifiedName;
		textBuffer = "";
		// Each result element starts a fresh list, and later geoPointInfo entries are added to it.
		if(localName.equals("result")){
			geoInfoList = new ArrayList();
		}
	}
	
	@Override
	public void endDocument()
	{
		
	}

    @Override
	public void endElement(final String uri, final String localName, final String qualifiedName) 
	{
		// Fields carry over between entries, so a geoPointInfo that lacks a child reuses the
		// previous entry's value.
		if(localName.equals("geoPointInfo")){
			CNMKGeocodingInfo geoinfo = new CNMKGeocodingInfo();
			geoinfo.setName(placeName);
			geoinfo.setAdcode(adcode);
			geoinfo.setGeoType(geoType);
			geoinfo.setAddr(address);
			geoinfo.setGeoPoint(geoPoint);
			geoInfoList.add(geoinfo);
		}else if(localName.equals("result")){
			geocodingResult = new CNMKGeocodingResult();
			geocodingResult.setmGeoCodeinfos(geoInfoList);
		}else if(localName.equals("statusCode")){	
			// Only status code 120000 counts as success; any other value sets hasError.
			if(textBuffer.equals("120000")){
				hasError = false;
			}else{
				hasError = true;
			}
			textBuffer = "";
		}else if(localName.equals("errorMsg")){
			errorMessage = textBuffer;
			textBuffer = "";
		}else if(localName.equals("name")){
			placeName = textBuffer;
			textBuffer = "";
		}else if(localName.equals("address")){
			address = textBuffer;
			textBuffer = "";
		}else if(localName.equals("adcode")){
			adcode = textBuffer;
			textBuffer = "";
		}else if(localName.equals("geotype")){
			geoType = textBuffer;
			textBuffer = "";
		}else if(localName.equals("lon")){

			// lon must close before lat, because the GeoPoint is built when lat ends, with
			// latitude passed first.
			longitude = Double.valueOf(textBuffer);
			textBuffer = "";
		}else if(localName.equals("lat")){
			latitude = Double.valueOf(textBuffer);
			geoPoint = new GeoPoint(latitude,longitude);
			textBuffer = "";
		}
		
		return;
	}

    /**
     * Text can arrive in several chunks, so it is appended until the matching end tag resets
     * textBuffer; each start tag clears it, so whitespace between elements is dropped. Text under
     * other tags is ignored.
     */
    @Override
	public void characters(final char ch[],final int start,final int length)
	{
		String s = new String(ch,start,length);
		if(currentTag.equals("statusCode")){
			textBuffer += s;
		}else if(currentTag.equals("errorMsg")){
			textBuffer += s;
		}else if(currentTag.equals("name")){
			textBuffer += s;
		}else if(currentTag.equals("address")){
			textBuffer += s;
		}else if(currentTag.equals("adcode")){
			textBuffer += s;
		}else if(currentTag.equals("geotype")){
			textBuffer += s;
		}else if(currentTag.equals("lon")){
			textBuffer += s;
		}else if(currentTag.equals("lat")){
			textBuffer += s;
		}

		
	}
	
    @Override
	public int run() {

		try
		{
			hasError = false;
			requestUrl.getBytes("UTF-8");
			HttpDownloader downloader = new HttpDownloader();
			boolean success = downloader.open(requestUrl);
			if (success)
			{
				downloader.readAll();
				downloader.disconnect();

				try
				{
					firstPass = true;
					String response = new String(downloader.getBuffer(),"UTF-8");
					// Drops anything after the closing tag; 11 is the length of "</response>". If
					// the tag is missing, indexOf gives -1, only the first 10 characters remain,
					// and parsing fails into the catch below.
					response = response.substring(0,response.indexOf("</response>") + 11);
					rawResponse = response;
					SAXParser parser = newParser();
					XMLReader xmlreader = parser.getXMLReader();
					xmlreader.setContentHandler(this);
					InputSource insrc = new InputSource(new StringReader(response));
					insrc.setEncoding("UTF-8");
					xmlreader.parse(insrc);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					hasError = true;
					errorMessage = ex.toString();
				}
				firstPass = false;
				if (hasError)
				{
					SAXParser parser = newParser();
					XMLReader xmlreader = parser.getXMLReader();
					xmlreader.setContentHandler(this);
					InputSource insrc = new InputSource(new StringReader(rawResponse));
					insrc.setEncoding("UTF-8");
					xmlreader.parse(insrc);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			hasError = true;
			errorMessage = ex.toString();
		}
		// Sent whether or not the request succeeded, so receivers must check hasError.
		CNMKAPImgr.getMgr().sendMessage(CNMKManager.MSG_GEOCODING_RESULT, Integer.valueOf(this.requestId));
		return 0;
	}
	
}
