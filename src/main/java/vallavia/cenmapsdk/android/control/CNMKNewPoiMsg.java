package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.search.CNMKNewPoiInfo;
import vallavia.cenmapsdk.android.search.CNMKNewPoiResult;
import vallavia.cenmapsdk.android.search.poi.CNMKNewPoiKeyReqParam;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CNMKNewPoiMsg extends DefaultHandler implements Task {
	protected static String NEWPOI_SEARCH = "http://api.map.baidu.com"
			+ "/place/v2/search" + "?&ak=YOUR_BAIDU_AK&output=xml";
	/**
	 * Works out to about 52.36; it scales the small sine and cosine corrections in bd_decrypt.
	 */
	double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
	String requestUrl = null;
	String statusText= null;
	Map extras = new HashMap();
	int resultCode = 0;
	CNMKNewPoiResult result;
	boolean failed = false;
	String errorMessage = null;
	private String tempText = null;
	private boolean active = true;
	private String currentTag = null;
	private String textBuffer = "";
	private String poiName = "";
	private String latText = "";
	private String lngText = "";
	private String poiAddress = "";
	private String totalText;
	private CNMKNewPoiKeyReqParam reqParam;
	private ArrayList pois;

	/**
	 * Callers pass latitude as x and longitude as y. Because theta is atan2(x, y), the cosine part
	 * comes out as longitude and the sine part as latitude, so the result string is "lng,lat".
	 */
	public String bd_decrypt(double x, double y) {
		y = y - 0.0065;
		x = x - 0.0060;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(x * x_pi);
		double theta = Math.atan2(x, y) - 0.000003 * Math.cos(y * x_pi);
		double gg_lng = z * Math.cos(theta);
		double gg_lat = z * Math.sin(theta);
		return gg_lng+","+gg_lat;
		}
	
	public boolean buildParam(CNMKNewPoiKeyReqParam param) {
		this.reqParam = param;
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("&query=" + URLEncoder.encode(String.valueOf(param.getKey()), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Every search uses this fixed centre and a 10000 m radius; only the key and paging come
		// from param.
		sb.append("&location=30.751422,120.761541");
		sb.append("&radius=10000");
		sb.append("&page_size=" + param.getPage_size());
		sb.append("&page_num=" + param.getPage_num());
		requestUrl = NEWPOI_SEARCH + sb.toString();
		return true;

	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		String a = new String(ch, start, length);
		if(currentTag.equals("total")){
			// SAX may split one text node across several calls, so text is appended and cleared
			// only in endElement.
			textBuffer += a;
		}else if(currentTag.equals("name")){
			textBuffer += a;
		}else if(currentTag.equals("lat")){
			textBuffer += a;
		}else if(currentTag.equals("lng")){
			textBuffer += a;
		}else if(currentTag.equals("address")){
			textBuffer += a;
		}
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if(localName.equals("total")){
			totalText = textBuffer;
			textBuffer = "";
		}else if(localName.equals("results")){
			result = new CNMKNewPoiResult();
			result.setmPois(pois);
			// Paging is copied from the request, so buildParam must run before parsing.
			result.setPage_num(reqParam.getPage_num());
			result.setPage_size(reqParam.getPage_size());
			// A missing total leaves totalText null, so parseInt throws here and run records the
			// failure.
			result.setTotal(Integer.parseInt(totalText));
		}else if(localName.equals("result")){
			CNMKNewPoiInfo poi = new CNMKNewPoiInfo();
			poi.setName(poiName);
			poi.setAddress(poiAddress);
			String newPoi = bd_decrypt(Double.parseDouble(latText),Double.parseDouble(lngText));
			if(newPoi==null||newPoi.equals("")){
				return;
			}
			String[] aa = newPoi.split(",");
			if(aa.length!=2||aa[0].equals("")||aa[1].equals("")){
				return;
			}
			// Index 1 holds latitude and index 0 longitude, matching the "lng,lat" order from
			// bd_decrypt.
			poi.setGp(new GeoPoint(Double.parseDouble(aa[1]), Double.parseDouble(aa[0])));
			pois.add(poi);
		}else if(localName.equals("name")){
			poiName = textBuffer.replaceAll("\r", "");
			poiName = poiName.replaceAll("\n", "");
			poiName = poiName.trim();
			textBuffer = "";
			textBuffer = textBuffer.trim();
		}else if(localName.equals("lat")){
			latText = textBuffer;
			// Double.parseDouble ignores surrounding whitespace, so this value does not need
			// trimming.
			textBuffer = "";
		}else if(localName.equals("lng")){
			lngText = textBuffer;
			lngText = lngText.trim();
			textBuffer = "";
		}else if(localName.equals("address")){
			poiAddress = textBuffer;
			poiAddress = poiAddress.replaceAll("\r", "");
			poiAddress = poiAddress.replaceAll("\n", "");
			poiAddress = poiAddress.trim();
			textBuffer = "";
		}
		
	}

	@Override
	public int run() {
		try {
			this.failed = false;
			// 根据指定URL读取POI信息
			// 启动httpClient
			HttpGet get = new HttpGet(this.requestUrl);// Get方式请求
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(get); // 执行get请求获取响应
			int responseStatus = response.getStatusLine()
					.getStatusCode(); // 请求状态
			// 正确检索出结果
			if (responseStatus == HttpStatus.SC_OK) {
				String res = EntityUtils.toString(response.getEntity()); // 得到响应实体内容
				System.out.println(res);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				// Do not resolve external entities from the response
				try {
					xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException ignored) {
				}
				xmlReader.setContentHandler(this);
				InputSource source = new InputSource(new StringReader(res));
				source.setEncoding("UTF-8");
				xmlReader.parse(source);
			} else {
				this.failed = true;
				this.errorMessage = response.getStatusLine().toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
			this.failed = true;
			this.errorMessage = e.toString();
		}
		// This is sent on success, on a non-200 reply and on an exception alike; the receiver has
		// to check failed and errorMessage.
		CNMKAPImgr.getMgr().sendMessage(CNMKManager.MSG_NEW_POI_RESULT,
				Integer.valueOf(this.resultCode));
		return 0;
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		this.currentTag = qName;
		if(localName.equals("results")){
			// The list exists only after this tag, so each result must sit inside results.
			pois = new ArrayList();
		}
	}


}
