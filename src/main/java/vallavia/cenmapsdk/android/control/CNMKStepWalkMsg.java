package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.search.CNMKStepWalk;
import vallavia.cenmapsdk.android.search.CNMKStepWalkInfo;
import vallavia.cenmapsdk.android.search.CNMKStepWalkResult;
import vallavia.cenmapsdk.android.search.driver.CNMKDistsum;
import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteInfo;
import vallavia.cenmapsdk.android.search.driver.CNMKNewJamInfo;
import vallavia.cenmapsdk.android.search.driver.CNMKStepWalkReqParam;
import vallavia.cenmapsdk.android.search.driver.Dist;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler and task for one walk-route request. buildParam must run first, since run() uses
 * requestUrl and the handlers read reqParam. All parse state lives in fields, so an instance
 * serves one request at a time.
 */
public class CNMKStepWalkMsg extends DefaultHandler implements Task {
	protected static String STEPWALK_CALC	= "http://www.routeservice.example/stepwalk/?";
	String requestUrl		= null;
	String pendingText      = null;
	Map tagValues	= new HashMap();
	int statusCode	= 0;
	CNMKStepWalkResult result;	
	boolean failed = false;
	String errorMessage = null;
	CNMKDriveRouteInfo routeInfo = null;
	GeoPoint firstPoint = null;
	GeoPoint secondPoint = null;
	
	private String textBuffer="";
	private String currentTag = null;
	private CNMKStepWalkReqParam reqParam;
	
	private ArrayList routes;
	private CNMKStepWalk step;
	private ArrayList steps;
	private CNMKStepWalkInfo stepInfo;
	private ArrayList clistPoints;
	private ArrayList jamInfos;
	
	private String totalDistance,distsumAttr,startX,startY,endX,endY,nameAttr,
	durationText,duration2Text,departureText,consumptionText,
	trafficText,envelopeText,via1DistanceText,via1SideText,segmentCount,partId,distText,dirText,actionText,
	addInfoText,passInfoText,categoryText,laneCountStartText,laneCountEndText,
	roadNameText,coordListCount,shapePoints,leftList,rightList, jamList, linkIndexList, chiRoadName, engRoadName,
	routeId,durationUnit,duration2Unit, consumptionUnit,distUnit;
	
	/**
	 * Maps direction codes 0 to 8 to text. languageCode 1 gives Chinese and 2 gives English padded
	 * with spaces; any other code or language yields an empty string.
	 */
	private String directionName(int data,int languageCode){
		String name="";
		if(languageCode==1){
			switch(data){
			case 0:
				name="无方向";
				break;
			case 1:
				name="东";
				break;
			case 2:
				name="东北";
				break;
			case 3:
				name="北";
				break;
			case 4:
				name="西北";
				break;
			case 5:
				name="西";
				break;
			case 6:
				name="西南";
				break;
			case 7:
				name="南";
				break;
			case 8:
				name="东南";
				break;
			}
		}else if(languageCode==2){
			switch(data){
			case 0:
				name=" Invalid ";
				break;
			case 1:
				name=" East ";
				break;
			case 2:
				name=" Northeast ";
				break;
			case 3:
				name=" North ";
				break;
			case 4:
				name=" Northwest ";
				break;
			case 5:
				name=" West ";
				break;
			case 6:
				name=" Southwest ";
				break;
			case 7:
				name=" South ";
				break;
			case 8:
				name=" Southeast ";
				break;
			}
		}
			
		return name;
	}
	
	/**
	 * Covers turn codes 0 to 17, 38 and 39. Any other code, or a language other than 1 or 2,
	 * yields an empty string.
	 */
	private String actionName(int data,int languageCode){
		String name="";
		if(languageCode==1){
			switch(data){
			case 0:
				name="无动作";
				break;
			case 1:
				name="左转";
				break;
			case 2:
				name="右转";
				break;
			case 3:
				name="靠左";
				break;
			case 4:
				name="靠右";
				break;
			case 5:
				name="偏左转";
				break;
			case 6:
				name="偏右转";
				break;
			case 7:
				name="左后转";
				break;
			case 8:
				name="右后转";
				break;
			case 9:
				name="左转掉头";
				break;
			case 10:
				name="右转掉头";
				break;
			case 11:
				name="并线";
				break;
			case 12:
				name="减速行驶";
				break;
			case 13:
				name="直行";
				break;
			case 14:
				name="靠左直行";
				break;
			case 15:
				name="靠右直行";
				break;
			case 16:
				name="进入环岛";
				break;
			case 17:
				name="退出环岛";
				break;
			case 38:
				name="到达目的地.";
				break;
			case 39:
				name="到达途径地";
				break;
			}
		}else if(languageCode==2){
			switch(data){
			case 0:
				name=" Invalid ";
				break;
			case 1:
				name=" Turn Left ";
				break;
			case 2:
				name=" Turn Right ";
				break;
			case 3:
				name=" Keep Left ";
				break;
			case 4:
				name=" Keep Right ";
				break;
			case 5:
				name=" Turn Left ";
				break;
			case 6:
				name=" Turn Right ";
				break;
			case 7:
				name=" Turn Hard Left ";
				break;
			case 8:
				name=" Turn Hard Right ";
				break;
			case 9:
				name=" Left U-Turn ";
				break;
			case 10:
				name=" Right U-Turn ";
				break;
			case 11:
				name=" Pass a Mergence ";
				break;
			case 12:
				name=" Drive Slow ";
				break;
			case 13:
				name=" Stay Straight ";
				break;
			case 14:
				name=" Keep Left Stay Straight ";
				break;
			case 15:
				name=" Keep Right Stay Straight ";
				break;
			case 16:
				name=" Enter Roundabout ";
				break;
			case 17:
				name=" Leave Roundabout ";
				break;
			case 38:
				name=" Arrival Destination.";
				break;
			case 39:
				name=" Arrival Approach";
				break;
			}
		}
		
		return name;
	}
	
	/**
	 * Road-event codes fall in the ranges 1–8, 17–24, 33–39, 49–73 and 80–81. Codes in the gaps,
	 * and a language other than 1 or 2, yield an empty string.
	 */
	private String roadEventName(int data,int languageCode){
		String name="";
		if(languageCode==2){
			switch(data){
			case 0:
				name=" Invalid";
				break;
			case 1:
				name=" Enter the main road";
				 break;
			case 2:
				 name=" Enter the auxiliary road";
				 break;
			case 3:
				 name=" Enter high speed";
				 break;
			case 4:
				 name=" Entry ramp";
				 break;
			case 5:
				 name=" Into the elevated";
				break;
			case 6:
				 name=" Enter Bridge";
				 break;
			case 7:
				name=" Enter tunnel";
				 break;
			case 8:
				name=" Enter the city high speed";
				 break;


			case 17:
				name=" Leave the main road";
				 break;
			case 18:
				 name=" Leave the auxiliary road";
				 break;
			case 19:
				 name=" Leave high speed";
				 break;
			case 20:
				 name=" Leave ramp";
				 break;
			case 21:
				 name=" Leave the viaduct";
				 break;
			case 22:
				 name=" Leave Bridge";
				 break;
			case 23:
				name=" Leave tunnel";
				 break;
			case 24:
				 name=" Leave the city high speed";
				 break;


			case 33:
				name=" Toll station";
				 break;
			case 34:
				 name=" Arrival service area";
				 break;
			case 35:
				 name=" To reach the exit";
				 break;
			case 36:
				 name=" Arrival at the entrance";
				 break;
			case 37:
				 name=" Arrival at the ferry";
				 break;
			case 38:
				 name=" Arrival Destination";
				 break;
			case 39:
				 name=" Arrival Approach";
				 break;
			case 49:
				 name=" Walk around the island first exit";
				 break;
			case 50:
				 name=" Walk around the island second exit";
				 break;
			case 51:
				 name=" Walk around the island third exit";
				 break;
			case 52:
				 name=" Walk around the island fourth exit";
				 break;
			case 53:
				 name=" Walk around the island fifth exit";
				 break;
			case 54:
				name=" Walk around the island sixth exit";
				 break;
			case 55:
				name=" Walk around the island seventh exit";
				 break;
			case 56:
				 name=" Go next an exit";
				 break;
			case 57:
				 name=" Go to the left side of the exit";
				 break;
			case 58:
				 name=" Go to the right side of the exit";
				 break;
			case 59:
				 name=" Go to the middle of the exit";
				 break;
			case 60:
				 name=" Take the left first exit";
				 break;
			case 61:
				 name=" Take the left second exit";
				 break;
			case 62:
				 name=" Take the left third exit";
				 break;
			case 63:
				name=" Take the left fourth exit";
				 break;
			case 64:
				 name=" Take the left fifth exit";
				 break;
			case 65:
				 name=" Take the left sixth exit";
				 break;
			case 66:
				 name=" Take the left seventh exit";
				 break;
			case 67:
				 name=" Go to the right side of the first exit";
				 break;
			case 68:
				 name=" Go to the right side of the second exit";
				 break;
			case 69:
				 name=" Go to the right side of the third exit";
				 break;	
			case 70:
				 name=" Go to the right side of the fourth exit";
				 break;
			case 71:
				 name=" Go to the right side of the fifth exit";
				 break;
			case 72:
				 name=" Go to the right side of the sixth exit";
				 break;
			case 73:
				name=" Go to the right side of the seventh exit";
				 break;


			case 80:
				name=" Beside a river";
				 break;
			case 81:
				name=" Beside a service area";
				 break;
			default:
				name="";
			}
		}else if(languageCode==1){
			switch(data){
			case 0:
				name="无辅助动作";
				 break;
			case 1:
				name=" 进入主路";
				 break;
			case 2:
				 name=" 进入辅路";
				 break;
			case 3:
				 name=" 进入高速";
				 break;
			case 4:
				 name=" 进入匝道";
				 break;
			case 5:
				 name=" 进入高架";
				break;
			case 6:
				 name=" 进入桥梁";
				 break;
			case 7:
				name=" 进入隧道";
				 break;
			case 8:
				 name=" 进入都市高速";
				 break;

			case 17:
				name=" 驶出主路";
				 break;
			case 18:
				 name=" 驶出辅路";
				 break;
			case 19:
				 name=" 驶出高速";
				 break;
			case 20:
				 name=" 驶出匝道";
				 break;
			case 21:
				 name=" 驶出高架";
				 break;
			case 22:
				 name=" 驶出桥梁";
				 break;
			case 23:
				name=" 驶出隧道";
				 break;
			case 24:
				 name=" 驶出都市高速";
				 break;

			case 33:
				name=" 到达收费站";
				 break;
			case 34:
				 name=" 到达服务区";
				 break;
			case 35:
				 name=" 到达出口";
				 break;
			case 36:
				 name=" 到达入口";
				 break;
			case 37:
				 name=" 到达渡口";
				 break;
			case 38:
				 name=" 到达目的地";
				 break;
			case 39:
				 name=" 到达途经点";
				 break;
			case 49:
				 name=" 走环岛第1个出口";
				 break;
			case 50:
				 name=" 走环岛第2个出口";
				 break;
			case 51:
				 name=" 走环岛第3个出口";
				 break;
			case 52:
				 name=" 走环岛第4个出口";
				 break;
			case 53:
				 name=" 走环岛第5个出口";
				 break;
			case 54:
				name=" 走环岛第6个出口";
				 break;
			case 55:
				name=" 走环岛第7个出口";
				 break;
			case 56:
				 name=" 走下一个出口";
				 break;
			case 57:
				 name=" 走偏左的出口";
				 break;
			case 58:
				 name=" 走偏右的出口";
				 break;
			case 59:
				 name=" 走中间的出口";
				 break;
			case 60:
				 name=" 走左侧第1个出口";
				 break;
			case 61:
				 name=" 走左侧第2个出口";
				 break;
			case 62:
				 name=" 走左侧第3个出口";
				 break;
			case 63:
				name=" 走左侧第4个出口";
				 break;
			case 64:
				 name=" 走左侧第5个出口";
				 break;
			case 65:
				 name=" 走左侧第6个出口";
				 break;
			case 66:
				 name=" 走左侧第7个出口";
				 break;
			case 67:
				 name=" 走右侧第1个出口";
				 break;
			case 68:
				 name=" 走右侧第2个出口";
				 break;
			case 69:
				 name=" 走右侧第3个出口";
				 break;	
			case 70:
				 name=" 走右侧第4个出口";
				 break;
			case 71:
				 name=" 走右侧第5个出口";
				 break;
			case 72:
				 name=" 走右侧第6个出口";
				 break;
			case 73:
				name=" 走右侧第7个出口";
				 break;


			case 80:
				name=" 旁边有河流";
				 break;
			case 81:
				name=" 旁边有服务区";
				 break;
			default:
				name="";
			}
		}
		return name;
	}
	
	public CNMKStepWalkMsg() {
	}


	/** Builds the HTTP request URL from the walk request parameters.
	 * @param walkParam the request parameters
	 * @return always true */
	public boolean buildParam(CNMKStepWalkReqParam walkParam){
		reqParam = walkParam;
		// Coordinates are sent in 1/460800-degree units, the same unit clist is parsed back from:
		// E6 times 0.4608 equals degrees times 460800, truncated toward zero. For a latitude of
		// 39.9 degrees, 39900000 * 0.4608 = 18385920.
		int item = (int)(0.4608 * walkParam.getStartPoint().getPos().getLatitudeE6());
		// The sequence is longitude before latitude, start point then end point:
		// "lonS,latS,lonE,latE". The trailing comma on start joins the two halves.
		String start = (int)(0.4608 * walkParam.getStartPoint().getPos().getLongitudeE6()) + "," + item + ",";
		item=(int)(0.4608 * walkParam.getEndPoint().getPos().getLatitudeE6());
		String end = (int)(0.4608 * walkParam.getEndPoint().getPos().getLongitudeE6()) + "," + item;
		String coordsequence = start + end;
		StringBuffer sb = new StringBuffer();
		sb.append("&callback=GetRouteCallback");
		sb.append("&coordsequence="+coordsequence);
		sb.append("&language="+walkParam.getLanguage());
		// Only the exact string "km" selects rpunit=0. Every other unit, including a different
		// case, sends rpunit=1.
		if (walkParam.getUnit().equals("km")) {
			sb.append("&rpunit=0");
		}else{
			sb.append("&rpunit=1");
		}
		sb.append("&retflag=1&zipflag=0&collectlen=5000");
		// STEPWALK_CALC already ends in "?" and every appended pair starts with "&", so the query
		// begins "?&callback=".
		requestUrl = "" + STEPWALK_CALC + sb.toString();
		return true;
		
	}

	@Override
	public void characters(char[] arg0, int arg1, int arg2) {
		// SAX may split one element's text across several calls, so text is appended here, taken in
		// endElement and cleared when an element starts, which drops whitespace between elements.
		// Text of tags not listed is ignored.
		String _str=new String(arg0,arg1,arg2);
		if(currentTag.equals("distsum")){
			textBuffer+=_str;
		}else if(currentTag.equals("spx")){
			textBuffer+=_str;
		}else if(currentTag.equals("spy")){
			textBuffer+=_str;
		}else if(currentTag.equals("epx")){
			textBuffer+=_str;
		}else if(currentTag.equals("epy")){
			textBuffer+=_str;
		}else if(currentTag.equals("duration")){
			textBuffer+=_str;
		}else if(currentTag.equals("duration2")){
			textBuffer+=_str;
		}else if(currentTag.equals("departure")){
			textBuffer+=_str;
		}else if(currentTag.equals("consumption")){
			textBuffer+=_str;
		}else if(currentTag.equals("traffic")){
			textBuffer+=_str;
		}else if(currentTag.equals("envelope")){
			textBuffer+=_str;
		}else if(currentTag.equals("via1distance")){
			textBuffer+=_str;
		}else if(currentTag.equals("via1side")){
			textBuffer+=_str;
		}else if(currentTag.equals("segcnt")){
			textBuffer+=_str;
		}else if(currentTag.equals("partid")){
			textBuffer+=_str;
		}else if(currentTag.equals("dist")){
			textBuffer+=_str;
		}else if(currentTag.equals("dir")){
			textBuffer+=_str;
		}else if(currentTag.equals("action")){
			textBuffer+=_str;
		}else if(currentTag.equals("addinfo")){
			textBuffer+=_str;
		}else if(currentTag.equals("passinfo")){
			textBuffer+=_str;
		}else if(currentTag.equals("category")){
			textBuffer+=_str;
		}else if(currentTag.equals("lanecntS")){
			textBuffer+=_str;
		}else if(currentTag.equals("lanecntE")){
			textBuffer+=_str;
		}else if(currentTag.equals("name")){
			textBuffer+=_str;
		}else if(currentTag.equals("clistcnt")){
			textBuffer+=_str;
		}else if(currentTag.equals("clist")){
			textBuffer+=_str;
		}else if(currentTag.equals("llist")){
			textBuffer+=_str;
		}else if(currentTag.equals("rlist")){
			textBuffer+=_str;
		}else if(currentTag.equals("jamlist")){
			textBuffer+=_str;
		}
		else if(currentTag.equals("linkshpidxlist")){
			textBuffer+=_str;
		}
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String parm1, String parm2, String parm3) {
		if(parm2.equals("retinfo")){
			// result is only set when retinfo closes, so a document that ends before that leaves
			// it unset.
			result=new CNMKStepWalkResult();
			result.setRoutes(routes);
			
		}else if(parm2.equals("route")){
			step=new CNMKStepWalk();
			step.setmStepList(steps);
			step.setStartNode(reqParam.getStartPoint());
			step.setEndNode(reqParam.getEndPoint());
			CNMKDistsum sum=new CNMKDistsum();
			sum.setUnit(distsumAttr);
			step.setLangCode(reqParam.getLanguage());
			// totalDistance holds the text of the last distsum. If none was seen,
			// Float.parseFloat(null) throws NullPointerException.
			sum.setValue(Float.parseFloat(totalDistance));
			step.setViaNodeList(reqParam.getStartPoint());
			step.setViaNodeList(reqParam.getEndPoint());
			step.setDistsum(sum);
			routes.add(step);
			
		}else if(parm2.equals("distsum")){
			totalDistance=textBuffer;
			System.out.println("distsum=="+totalDistance);
			textBuffer="";
		}else if(parm2.equals("segmt")){
			// This runs when segmt closes, so its dist, dir, action, addinfo and clist children
			// must already have closed and filled their fields. A missing child leaves the
			// previous segment's value, or null for the first segment, which makes the parse calls
			// throw.
			stepInfo=new CNMKStepWalkInfo();
			Dist _dist=new Dist();
			_dist.setUnit(distUnit);
			_dist.setValue(Float.parseFloat(distText));
			stepInfo.setClist(clistPoints);
			stepInfo.setDist(_dist);
			stepInfo.setChiRoadName(chiRoadName);
			stepInfo.setEngRoadName(engRoadName);
			stepInfo.setDir(directionName(Integer.parseInt(dirText), reqParam.getLanguage()));
			// A nonzero addinfo code takes precedence: the action text then comes from
			// roadEventName and the action code is ignored.
			if(addInfoText.equals("0")){
				stepInfo.setAction(actionName(Integer.parseInt(actionText), reqParam.getLanguage()));
			}else{
				stepInfo.setAction(roadEventName(Integer.parseInt(addInfoText), reqParam.getLanguage()));
			}
			// Codes without a name map to "", which is replaced by a single space so the last
			// field of guideContent is never empty.
			if(stepInfo.getAction()==null||stepInfo.getAction().equals("")){
				stepInfo.setAction(" ");
			}
			// Six fields joined by ";": Chinese name, English name, direction, distance, unit,
			// action. A name not yet seen prints as "null", and the distance is a float, so a dist
			// of 120 prints as 120.0.
			String guideContent=stepInfo.getChiRoadName()+";"+stepInfo.getEngRoadName()+";"+stepInfo.getDir()+";"+stepInfo.getDist().getValue()+";"+stepInfo.getDist().getUnit()+";"+stepInfo.getAction();
			stepInfo.setGuideContent(guideContent);
			steps.add(stepInfo);
			
		}else if(parm2.equals("spx")){
			startX=textBuffer;
			textBuffer="";
		}else if(parm2.equals("spy")){
			startY=textBuffer;
			textBuffer="";
		}else if(parm2.equals("epx")){
			endX=textBuffer;
			textBuffer="";
		}else if(parm2.equals("epy")){
			endY=textBuffer;
			textBuffer="";
		}else if(parm2.equals("duration")){
			durationText=textBuffer;
			textBuffer="";
		}else if(parm2.equals("duration2")){
			duration2Text=textBuffer;
			textBuffer="";
		}else if(parm2.equals("departure")){
			departureText=textBuffer;
			textBuffer="";
		}else if(parm2.equals("consumption")){
			consumptionText=textBuffer;
			textBuffer="";
		}else if(parm2.equals("traffic")){
			trafficText=textBuffer;
			textBuffer="";
		}else if(parm2.equals("envelope")){
			envelopeText=textBuffer;
			textBuffer="";
		}else if(parm2.equals("via1distance")){
			via1DistanceText=textBuffer;
			textBuffer="";
		}else if(parm2.equals("via1side")){
			via1SideText=textBuffer;
			textBuffer="";
		}else if(parm2.equals("segcnt")){
			segmentCount=textBuffer;
			textBuffer="";
		}else if(parm2.equals("partid")){
			partId=textBuffer;
			textBuffer="";
		}else if(parm2.equals("dist")){
			distText=textBuffer;
			textBuffer="";
		}else if(parm2.equals("dir")){
			dirText=textBuffer;
			textBuffer="";
		}else if(parm2.equals("action")){
			actionText=textBuffer;
			textBuffer="";
		}else if(parm2.equals("addinfo")){
			addInfoText=textBuffer;
			textBuffer="";
		}else if(parm2.equals("passinfo")){
			passInfoText=textBuffer;
			textBuffer="";
		}else if(parm2.equals("category")){
			categoryText=textBuffer;
			textBuffer="";
		}else if(parm2.equals("lanecntS")){
			laneCountStartText=textBuffer;
			textBuffer="";
		}else if(parm2.equals("lanecntE")){
			laneCountEndText=textBuffer;
			textBuffer="";
		}else if(parm2.equals("name")){

			roadNameText=textBuffer;
			
			textBuffer="";
			// The name's own attribute, read when it opened: 1 goes to the Chinese or the English
			// field depending on the request language; 2 always goes to English.
			if(nameAttr.equals("1")){
				
				if(reqParam.getLanguage()==1){
					chiRoadName=roadNameText;
					roadNameText="";
				}
				else{
					engRoadName=roadNameText;
					roadNameText="";
				}
					
					
			}
			if(nameAttr.equals("2")){
				engRoadName=roadNameText;
				roadNameText="";
			}
		}else if(parm2.equals("clistcnt")){
			coordListCount=textBuffer;
			textBuffer="";
		}else if(parm2.equals("clist")){
			// pairs of longitude,latitude in 1/460800 degree units
			shapePoints=textBuffer;
			String[] dts=textBuffer.split(",");
			// Each pass consumes two numbers through the extra i++ below. An odd count makes
			// dts[i+1] throw ArrayIndexOutOfBoundsException, which run() records as a failure. For
			// example "4608000,1843200" gives longitude 10.0 and latitude 4.0.
			for(int i=0;i<dts.length;i++){
				double longitude=(double)Long.parseLong(dts[i])/460800.0;
				double latitude=(double)Long.parseLong(dts[i+1])/460800.0;
				// The arguments go latitude first, the reverse of the order in the list.
				GeoPoint _point=new GeoPoint(latitude,longitude);
				clistPoints.add(_point);
				i++;
			}
			
			textBuffer="";
		}else if(parm2.equals("llist")){
			leftList=textBuffer;
			
			textBuffer="";
		}else if(parm2.equals("rlist")){
			rightList=textBuffer;
			
			textBuffer="";
		}else if(parm2.equals("jamlist")){
			jamList=textBuffer;
			
			textBuffer="";
		}else if(parm2.equals("linkshpidxlist")){
			linkIndexList=textBuffer;
			jamInfos=new ArrayList();
			String[] dts=linkIndexList.split(",");
			String[] dtsPoints=shapePoints.split(",");
			String[] dtsJams=jamList.split(",");
			for(int i=0;i<dts.length;i++){
				// Link indexes count points, and each point is two numbers in the flat list, so
				// index times two is its position. With indexes "0,3", the first link reads points
				// 0 through 3 (positions 0 to 7) and the next link starts at point 3 again, so
				// adjacent links share their boundary point.
				int _start=Integer.parseInt(dts[i])*2;
				int _end;
				// The last link runs to the end of the shape list; with an even list length the
				// loop's final pass reads the last two numbers.
				if((i+1)>(dts.length-1)){
					_end=(dtsPoints.length-1);
				}else{
					_end=Integer.parseInt(dts[i+1])*2;
				}
				CNMKNewJamInfo jamInfo=new CNMKNewJamInfo();
				// Only the first character of each jam entry is read as the status, and 7 and 0
				// are both stored as 1. jamlist must have closed before this element and needs at
				// least as many entries as there are link indexes.
				int status=Integer.parseInt(dtsJams[i].substring(0, 1));
				if(status==7||status==0)
					status=1;
				jamInfo.setJam(status);
				ArrayList linkPoints=new ArrayList();
				for(int j=_start;j<=_end;){
					
					double longitude=(double)Long.parseLong(dtsPoints[j])/460800.0;
					double latitude=(double)Long.parseLong(dtsPoints[j+1])/460800.0;
					GeoPoint _point=new GeoPoint(latitude,longitude);
					linkPoints.add(_point);
					j++;
					j++;
				}
				
				jamInfo.setList(linkPoints);
				jamInfos.add(jamInfo);
			}
			
			textBuffer="";
		}
	}

	@Override
	public void startDocument() {
		
	}

	@Override
	public void startElement(String parm1, String parm2, String parm3,
			Attributes parm4) {
		currentTag = parm3;
		textBuffer="";
		if(parm2.equals("retinfo")){
			// Starting retinfo discards routes collected by any earlier parse with this handler.
			routes=new ArrayList();
			
		}
		else if(parm2.equals("route")){
			routeId=parm4.getValue(0);
			// Each route gets its own step list, and segmt elements append to it until the route
			// closes.
			steps=new ArrayList();
		}else if(parm2.equals("distsum")){
			distsumAttr=parm4.getValue(0);
		}else if(parm2.equals("segmt")){
		}else if(parm2.equals("duration")){
			durationUnit=parm4.getValue(0);
		}else if(parm2.equals("duration2")){
			duration2Unit=parm4.getValue(0);
		}else if(parm2.equals("consumption")){
			consumptionUnit=parm4.getValue(0);
		}else if(parm2.equals("dist")){
			distUnit=parm4.getValue(0);			
		}else if(parm2.equals("clist")){
			// A fresh list per clist keeps each segment's points separate; the segment keeps a
			// reference to this list.
			clistPoints=new ArrayList();
		}else if(parm2.equals("name")){
			
			
			
			nameAttr=parm4.getValue(0);
		}
		
		
	}
	/** Downloads and parses the route, then notifies the manager. */
	@Override
	public int run() {
		try {
			failed = false;
			HttpDownloader hd = new HttpDownloader();
			if (hd.open(requestUrl)) {
				System.out.println("驾车====="+requestUrl);
				hd.readAll();
				String recXml = new String(hd.getBuffer(), "UTF-8");
				// "</retinfo>" is ten characters, so _pos+10 keeps the closing tag and drops
				// whatever follows it. If the tag is missing, indexOf gives -1 and only the first
				// nine characters remain; parsing then throws and the catch below records the
				// failure.
				int _pos=recXml.indexOf("</retinfo>");
				recXml=recXml.substring(0, _pos+10);
				System.out.println(recXml);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setContentHandler(this);
				// never resolve external entities from the downloaded document
				xr.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				InputSource input = new InputSource(new StringReader(recXml));
				input.setEncoding("UTF-8");
				xr.parse(input);

			} else {
				failed = true;
				errorMessage = "cannot open " + requestUrl;
			}
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
			errorMessage = e.toString();
		}
		// The message goes out on success, after any exception, and also when open() returns
		// false, which sets failed as an exception does.
		CNMKAPImgr.getMgr().sendMessage(CNMKManager.MSG_STEP_WALK_RESULT, Integer.valueOf(statusCode));
		return 0;
	}
}
