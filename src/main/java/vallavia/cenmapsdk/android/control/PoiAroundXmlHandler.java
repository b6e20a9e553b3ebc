/*
 * Runs a nearby-POI search: buildRequest turns the search parameters into requestBody and headers,
 * then run downloads the reply from requestBody and parses it with this object as SAX content and
 * entity handler. The SAX callbacks gather element text in textBuffer and copy it into per-entry
 * fields when each element ends. One CNMKPOIAroundInfo is built for each aroundInfo element and
 * added to a list, which becomes result when the result element closes. buildRequest must be
 * called before run, and run ends by sending the manager this object's requestId so the caller can
 * read result, hasError and errorMessage.
 */
package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.MapScale;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.search.CNMKPOIAroundInfo;
import vallavia.cenmapsdk.android.search.CNMKPOIAroundResult;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiAroundReqParam;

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

class PoiAroundXmlHandler extends DefaultHandler implements Task{
	String endpoint = null;
	String requestBody = null;

	Map headers = new HashMap();

	int requestId = 0;
	public CNMKPOIAroundResult result = null;

	boolean hasError = false;
	String errorMessage = null;

	private String pendingText = null;

	private String currentTag = null;
	private boolean atStart = true;
	/**
	 * Created fresh when a result element starts; endElement adds to it for each aroundInfo and
	 * hands it to result.
	 */
	private ArrayList aroundInfos = null;

	/**
	 * True until the first string inside a coordinate element has been read, so coordinate strings
	 * alternate longitude then latitude.
	 */
	private boolean expectingLon = true;
	private double lon;
	private double lat;
	/**
	 * Whitelist of accepted search types, filled by buildRequest; a type not in it is dropped from
	 * the request.
	 */
	private Map searchTypes = new HashMap();
	
	private String poiId;
	private String poiName;
	private String poiType;
	private String address;
	private String tel;
	private GeoPoint geoPoint = null;
	private int distance;
	private int direction;
	/**
	 * Reset on every element start and after each element end that consumes it, so it holds only
	 * the text of the current listed tag.
	 */
	private String textBuffer = "";
	/**
	 * Set when an entry's type is "link"; every completed coordinate pair is then also kept in
	 * linkPoints.
	 */
	private boolean inLink = false;

	private ArrayList linkPoints;
	
	/**
	 * Builds the request body and headers from the search parameters.
	 * 
	 * @param reqParam
	 *            search parameters
	 * @return always true
	 */
	public boolean buildRequest(CNMKPoiAroundReqParam reqParam) {
		searchTypes.put("poi", "poi");
		searchTypes.put("road", "road");
		searchTypes.put("cross", "cross");
		searchTypes.put("apt", "apt");
		String postData = "";
		// Only language 0 or 1 is sent as given; any other value is sent as 0.
		if (reqParam.getLanguage() >= 0 && reqParam
				.getLanguage() <= 1)
			postData += "language=" + reqParam.getLanguage();
		else
			postData += "language=0";
		if (reqParam.getGeoPoint() != null) {
			GeoPoint currentPoint = reqParam.getGeoPoint();
			// Both coordinates are divided by 1E6 times MapScale.scale before being written as
			// text.
			postData += "&lon=" + currentPoint.lon / (1E6 * MapScale.scale) + "&lat=" + currentPoint.lat / (1E6 * MapScale.scale);
		}

		if (!reqParam.getSearchType().equals("")) {
			String[] types = reqParam.getSearchType().split(",");
			// falls back to "poi" when no listed type is known
			String strReqType = "poi";
			// Known types are joined in input order, for example "road,cross" gives "road,cross",
			// while "foo" alone leaves the "poi" default.
			for (int i = 0; i < types.length; i++) {
				String reqType = searchTypes.get(types[i]) == null ? null
						: (String) searchTypes.get(types[i]);
				if (reqType != null)
					if (i == 0)
						strReqType = types[i];
					else
						strReqType = strReqType + "," + types[i];
			}
			postData += "&type=" + strReqType;
		}
		// Radius is sent only for values from 1 to 99999, and count only from 1 to 100;
		// out-of-range values are omitted so the server applies its own defaults.
		if (reqParam.getRadius() > 0 && reqParam.getRadius() < 100000)
			postData +=  "&radius=" + reqParam.getRadius();
		if (reqParam.getCount() > 0 && reqParam.getCount() <= 100)
			postData += "&count=" + reqParam.getCount();
		this.requestBody = CNMKSearchMgr.buildXmlUrl(postData, "reversegeocoding", "poiaround");

		this.headers.put("Content-Type", CNMKSearchMgr.xmlContentType());
		this.headers.put("SOAPAction", CNMKSearchMgr.buildPathUrl("reversegeocoding", "poiaround"));

		return true;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String s = new String(ch, start, length);

		// SAX may deliver one element's text in several chunks, so text is appended and cleared
		// when an element starts or ends; text of unlisted tags is dropped.
		if (this.currentTag.equals("statusCode")) {
			this.textBuffer = this.textBuffer + s;
		} else if (this.currentTag.equals("errorMsg")) {
			this.textBuffer = this.textBuffer + s;
		}  else if (this.currentTag.equals("id")) {
			this.textBuffer = this.textBuffer + s;
		} else if (this.currentTag.equals("type")) {
			this.textBuffer = this.textBuffer + s;
		} else if (this.currentTag.equals("name")) {
			this.textBuffer = this.textBuffer + s;
		}
		else if (this.currentTag.equals("address")) {
			this.textBuffer = this.textBuffer + s;
		}
		else if (this.currentTag.equals("tel")) {
			this.textBuffer = this.textBuffer + s;
		}
		else if (this.currentTag.equals("distance")) {
			this.textBuffer = this.textBuffer + s;
		}
		else if (this.currentTag.equals("mDirection")) {
			this.textBuffer = this.textBuffer + s;
		}
		else if (this.currentTag.equals("geometry")) {
			this.textBuffer = this.textBuffer + s;
		}
		else if (this.currentTag.equals("geotype")) {
			this.textBuffer = this.textBuffer + s;
		}
		else if (this.currentTag.equals("string")) {
			this.textBuffer = this.textBuffer + s;
		}
	}

	@Override
	public void endDocument() {
		// Nothing to do
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		// Builds result only when the result element closes, so it stays null if the reply has no
		// result element.
		if (localName.equals("result")) {
			result = new CNMKPOIAroundResult();
			if (aroundInfos != null)
				result.setPoiByAroundInfo(aroundInfos);
		}
		else if (localName.equals("aroundInfo")) {
			// Entry fields are not cleared between entries, so an entry missing a tag takes that
			// value from the previous entry.
			CNMKPOIAroundInfo aroundInfo = new CNMKPOIAroundInfo();
			aroundInfo.setId(poiId);
			aroundInfo.setName(poiName);
			aroundInfo.setType(poiType);
			if (inLink) {
				aroundInfo.setGeoPointList(linkPoints);
				inLink = false;
			}
			else
				aroundInfo.setGeoPoint(geoPoint);
			aroundInfo.setDistance(distance);
			aroundInfo.setDirection(direction);
			aroundInfo.setAddr(address);
			aroundInfo.setTel(tel);
			aroundInfos.add(aroundInfo);
		}
		else if (localName.equals("statusCode")) {
			// Only the exact text "120000" counts as success; any other status text sets hasError.
			if (textBuffer.equals("120000"))
				hasError = false;
			else
				hasError = true;
			textBuffer = "";
		} else if (localName.equals("errorMsg")) {
			errorMessage = textBuffer;
			textBuffer = "";
		} else if (localName.equals("id")) {
			poiId = textBuffer;
			textBuffer = "";
		} else if (localName.equals("type")) {
			poiType = textBuffer;
			textBuffer = "";
			if (poiType.equals("link")) {
				inLink = true;
				linkPoints = new ArrayList();
			}
		} else if (localName.equals("name")) {
			poiName = textBuffer;
			textBuffer = "";
		}
		else if (localName.equals("distance")) {
			// A non-numeric value throws NumberFormatException, which run catches and reports as
			// an error.
			distance = Integer.valueOf(textBuffer);
			textBuffer = "";
		}
		else if (localName.equals("mDirection")) {
			direction = Integer.valueOf(textBuffer);
			textBuffer = "";
		}
		else if (localName.equals("address")) {
			address = textBuffer;
			textBuffer = "";
		}
		else if (localName.equals("tel")) {
			tel = textBuffer;
			textBuffer = "";
		}
		else if (localName.equals("string")) {
			if (expectingLon) {
				lon = Double.valueOf(textBuffer);
				expectingLon = false;
			}
			else {
				// The second string completes the pair; GeoPoint takes latitude first, so the two
				// values are passed in reverse of their read order.
				lat = Double.valueOf(textBuffer);
				geoPoint = new GeoPoint(lat, lon);
				if (inLink)
					linkPoints.add(geoPoint);
			}
			textBuffer = "";
		}
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// external entities are never loaded
		return new InputSource(new StringReader(""));
	}

	@Override
	public int run() {
		try {
			hasError = false;
			String xmlString;

			// send the request and read the XML reply
			this.requestBody.getBytes("UTF-8");
			HttpDownloader downloader = new HttpDownloader();
			if (downloader.open(this.requestBody)) {
				downloader.readAll();
				try {
					xmlString = new String(downloader.getBuffer(), "UTF-8");
					int pos = xmlString.indexOf("</response>");
					// The 11 added to pos is the length of "</response>", so the closing tag is
					// kept and anything after it is cut off before parsing.
					xmlString = xmlString.substring(0, pos + 11);

					// parse the XML reply
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					xr.setContentHandler(this);
					xr.setEntityResolver(this);
					InputSource input = new InputSource(new StringReader(xmlString));
					input.setEncoding("UTF-8");
					xr.parse(input);
				} catch (Exception ex) {
					ex.printStackTrace();
					this.hasError = true;
					this.errorMessage = ex.toString();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			this.hasError = true;
			this.errorMessage = ex.toString();
		}
		// Sent after both success and failure, so the receiver must check hasError and result
		// instead of treating the message as success.
		CNMKAPImgr.getMgr().sendMessage(CNMKManager.MSG_POI_AROUND_RESULT, requestId);
		return 0;
	}

	@Override
	public void startDocument() {
		// Nothing to do inside
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) {
		// currentTag holds the qualified name for characters, while the checks below and
		// endElement use the local name.
		currentTag = qName;
		textBuffer = "";
		if (localName.equals("result")) {
			aroundInfos = new ArrayList();
		} else if (localName.equals("coordinate")) {
			// Each coordinate element restarts the longitude-then-latitude order for its string
			// children.
			expectingLon = true;
		}
	}
}
