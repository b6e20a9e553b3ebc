package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.search.CNMKEncryptionResult;
import vallavia.cenmapsdk.android.search.poi.CNMKEncryptionReqParam;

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

public class CNMKEncryptionMsg extends DefaultHandler implements Task {
	String	endpoint = null;
	String	requestBody = null;
	Map<String, String>		headers = new HashMap<String, String>();	// request headers
	
	int					requestId = 0;				// request identifier, for the callback
	
	// Results
	CNMKEncryptionResult result = null;
	boolean				failed = false;
	String				errorMessage = null;	
	
	// Response parsing states
	private String responseXml = null;
	private String currentTag = null;
	private boolean parsingResponse = true;
	private ArrayList<GeoPoint> points = null;
	private String buf = "";//临时保存每个节点数据（某些节点会因为转义字符回调多次）
	
	public boolean buildParam(CNMKEncryptionReqParam param) {
		boolean ret = false;
		if (param.getPt() == null || param.getPt().size() <= 0) {
			return ret;
		}
		
		String args = "";
		ArrayList pts = param.getPt();
		for (int i = 0; i < pts.size(); i++) {
			GeoPoint pt = (GeoPoint) pts.get(i);
			if (i == 0) {
				args = (float)(pt.lat / 1e6) + " " + (float)(pt.lon / 1e6d);
			} else {
				args += "," + (float)(pt.lat / 1e6) + " " + (float)(pt.lon / 1e6d);
			}
		}
		
		if (param.getType() >= 0 && param.getType() <= 1) { 
			String encodedArg = "";
			try {
				encodedArg = "point=" + URLEncoder.encode(args, "utf-8");
			} catch (UnsupportedEncodingException e) {
			}
			encodedArg = encodedArg + "&type=" + param.getType();
			
			requestBody = CNMKSearchMgr.buildXmlUrl(encodedArg, "coordinate", "encryption");
		} else {
			String encodedArg = "";
			try {
				encodedArg = "point=" + URLEncoder.encode(args, "utf-8");
			} catch (UnsupportedEncodingException e) {
			}
			
			requestBody = CNMKSearchMgr.buildXmlUrl(encodedArg, "coordinate", "encryption");
		}
		
		headers.put("Content-Type", CNMKSearchMgr.xmlContentType());
		headers.put("SOAPAction", CNMKSearchMgr.buildPathUrl("coordinate", "encryption"));
		ret = true;
		
		return ret;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {		
		String data = new String(ch, start, length);
		
		if (currentTag.equals("statusCode")) {
			buf += data;
		} else if (currentTag.equals("errorMsg")) {
			buf += data;
		} else if (currentTag.equals("point")) {
			buf += data;
		}
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (localName.equals("point")) {
			//解析坐标
			String[] point = buf.split(",");
			for (int i = 0; i < point.length; i++) {
				String[] pointArray = point[i].split(" ");
				double lon = Double.parseDouble(pointArray[0]);
				double lat = Double.parseDouble(pointArray[1]);
				GeoPoint geoPoint = new GeoPoint(lon, lat);
				points.add(geoPoint);
			}
			return;
		}
		
		if(localName.equals("result")){
			result = new CNMKEncryptionResult();
			result.setPt(points);
			return;
		}
		
		if(localName.equals("statusCode")){
			if (buf.equals("120000")) {
				failed = false;
			} else {
				failed = true;
			}
			buf = "";
			return;
		}
		
		if(localName.equals("errorMsg")){
			errorMessage = buf;
			buf = "";
			return;
		}
	}
	
	@Override
	public int run() {
		try {
			failed = false;			
			requestBody.getBytes("UTF-8");
			HttpDownloader downloader = new HttpDownloader();
			if (downloader.open(requestBody)) {
				downloader.readAll();
				downloader.disconnect();
				try {
					parsingResponse = true;
					String responseText = new String(downloader.getBuffer(), "UTF-8");
					int lastPos = responseText.indexOf("</response>");
					responseText = responseText.substring(0, lastPos + 11);
					responseXml = responseText;
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					xr.setContentHandler(this);
					InputSource isrc = new InputSource(new StringReader(responseText));
					isrc.setEncoding("UTF-8");
					xr.parse(isrc);
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
					errorMessage = e.toString();
				}
				
				parsingResponse = false;
				if (failed) {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					xr.setContentHandler(this);
					InputSource isrc = new InputSource(new StringReader(responseXml));
					isrc.setEncoding("UTF-8");
					xr.parse(isrc); // parse error message from response XML
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
			errorMessage = e.toString();
		}
		
		CNMKAPImgr.getMgr().sendMessage(CNMKManager.MSG_ENCRYPTION_RESULT, requestId);
		return 0;
	}
	

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		currentTag = qName;
		buf = "";
		
		if (localName.equals("result")) {
			points = new ArrayList<GeoPoint>();
			return;
		}
	}
}
