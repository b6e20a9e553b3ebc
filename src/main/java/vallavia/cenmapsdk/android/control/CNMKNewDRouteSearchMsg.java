package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.search.driver.CNMKDistsum;
import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteInfo;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteInfo;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteReqParam;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteResult;
import vallavia.cenmapsdk.android.search.driver.CNMKNewJamInfo;
import vallavia.cenmapsdk.android.search.driver.CNMKNewRoute;
import vallavia.cenmapsdk.android.search.driver.CNMKPlanNode;
import vallavia.cenmapsdk.android.search.driver.Dist;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CNMKNewDRouteSearchMsg extends DefaultHandler implements Task {
	protected static String ROUTE_CALC = "http://www.routeservice.example/rpe/?";
	int statusCode = 0;
	String requestUrl = null;
	StringBuffer textBuffer = new StringBuffer();
	CNMKNewDriveRouteReqParam reqParam;

	CNMKNewDriveRouteResult result = null;
	boolean hasError = false;
	String errorMessage = null;
	

	public CNMKNewDRouteSearchMsg() {
	startPoint = null;
	endPoint = null;
	textContent = "";
	}	
	/** --------------- parser 部分 ------------------ */
	private String currentTag = null;
	private CNMKDriveRouteInfo legacyRouteInfo = null;
	private ArrayList routes;//cnmkroute
	private ArrayList stepList;
	private String distsumValue;//distuanceinfo --route
	private String distsumUnit;//distuanceinfo --route
	private String distsumId;//distuanceinfo --route
	private String duration2Unit;//route
	private String consumptionUnit;//route
	private String routeId; // route
	private String textContent;	
	private String spx; //route
	private String spy; //route
	private String epx; //route
	private String epy; //route
	private String duration;//route
	private String duration2;//route
	private String departure;//route
    private String consumption;
    private String traffic; //route
    private String envelope; //route
    private String via1distance; //route
    private String via1side; //route
    private String segcnt; //以下是segment --route   
    private String partid; 
    private String dist;
    private String dir; //方向
    private String action; //动作
    private String addinfo; 
    private String passinfo;
    private String category;
    private String lanecntS;
    private String lanecntE;
    private String roadName; 
    private String nameType;
    private String clistcnt;
    private String clist;
    private String llist;
    private String rlist;
    private String jamlist;
    private String linkshpidxlist;
    private String distUnit;//segmtinfo
    private ArrayList jamList;//segmtinfo    
    private CNMKNewDriveRouteInfo currentSegment;
	private CNMKNewRoute currentRoute;
	private String  chiRoadName; 
	private String  engRoadName; 
	private GeoPoint startPoint;//保存起点数据，来自程序内部
	private GeoPoint endPoint; //保存终点数据，来自程序内部
	
	/**
	 * Codes 0 to 8 are supported; any other code, or a language other than 1 or 2, gives an empty
	 * string.
	 */
	private String directionName(int dir,int langCode) {
		if(langCode==1){
			switch(dir) {
    		case 0:
    			return "无方向";			
			case 1:
				return "东";
			case 2:				
				return "东北";
			case 3:				
				return "北";
			case 4:
				return "西北";
			case 5:
				return "西";
			case 6:
				return "西南";
			case 7:
				return "南";
			case 8:
				return "东南";
			}
		}else if(langCode==2){
			switch(dir){
			case 0:
				return " Invalid ";
			case 1:
				return " East ";
			case 2:				
				return " Northeast ";
			case 3:				
				return " North ";
			case 4:
				return " Northwest ";
			case 5:
				return " West ";
			case 6:
				return " Southwest ";
			case 7:
				return " South ";
			case 8:
				return " Southeast ";
			default:
				return "";				
			}
		}	
		return "";
	}
	/**
	 * Codes 18 to 37 have no entry, so they yield an empty string, as does any language other than
	 * 1 or 2.
	 */
	private String actionName(int action,int langCode) {
		
		if(langCode==1){
			switch(action){
			case 0:
				return "无动作";
			case 1:
				return "左转";
			case 2:				
				return "右转";
			case 3:				
				return "靠左";
			case 4:
				return "靠右";
			case 5:
				return "偏左转";
			case 6: 				
				return "偏右转";
			case 7: 				
				return "左后转";
			case 8:
				return "右后转";
			case 9: 				
				return "左转掉头";
			case 10:				
				return "右转掉头";
			case 11:
				return "并线";
			case 12: 				
				return "减速行驶";
			case 13:				
				return "直行";
			case 14: 				
				return "靠左直行";
			case 15: 				
				return "靠右直行";
			case 16: 				
				return "进入环岛";
			case 17:
				return "退出环岛";
			case 38: 				
				return "到达目的地.";
			case 39: 				
				return "到达途径地";
			}
		}else if(langCode==2){
			switch(action){
			case 0:
				return " Invalid ";
			case 1:
				return " Turn Left ";
			case 2:				
				return " Turn Right ";
			case 3:				
				return " Keep Left ";
			case 4:
				return " Keep Right ";
			case 5:
				return " Turn Left ";
			case 6: 				
				return " Turn Right ";
			case 7: 				
				return " Turn Hard Left ";
			case 8:
				return " Turn Hard Right ";
			case 9: 				
				return " Left U-Turn ";
			case 10:				
				return " Right U-Turn ";
			case 11:
				return " Pass a Mergence ";
			case 12: 				
				return " Drive Slow ";
			case 13:				
				return " Stay Straight ";
			case 14: 				
				return " Keep Left Stay Straight ";
			case 15: 				
				return " Keep Right Stay Straight ";
			case 16: 				
				return " Enter Roundabout ";
			case 17:
				return " Leave Roundabout ";
			case 38: 				
				return " Arrival Destination.";
			case 39: 				
				return " Arrival Approach";
			default:
				return "";
			}
			
		}
		
		return "";
	}
	/**
	 * Event codes are sparse, for example 9 to 16 and 25 to 32 have none, and unmatched codes give
	 * an empty string.
	 */
	private String roadEventName(int eventcode,int langCode) {
		
		if(langCode==2){
			switch(eventcode){
			case 0:
				return " Invalid";
			case 1:
				return " Enter the main road";
			case 2:				
				return " Enter the auxiliary road";
			case 3:				
				return " Enter high speed";
			case 4:
				return " Entry ramp";
			case 5:
				return " Into the elevated";
			case 6: 				
				return " Enter Bridge";
			case 7: 				
				return " Enter tunnel";
			case 8: 				
				return " Enter the city high speed";
			case 17:
				return " Leave the main road";
			case 18:				
				return " Leave the auxiliary road";
			case 19: 				
				return " Leave high speed";
			case 20:				
				return " Leave ramp";
			case 21:
				return " Leave the viaduct";
			case 22:
				return " Leave Bridge";
			case 23: 				
				return " Leave tunnel";
			case 24: 				
				return " Leave the city high speed";
			case 33:
				return " Toll station";
			case 34: 				
				return " Arrival service area";
			case 35: 				
				return " To reach the exit";
			case 36: 				
				return " Arrival at the entrance";
			case 37: 				
				return " Arrival at the ferry";			
			case 38: 				
				return " Arrival Destination";
			case 39: 				
				return " Arrival Approach";
			case 49:
				return " Walk around the island first exit";
			case 50:
				return " Walk around the island second exit";
			case 51: 				
				return " Walk around the island third exit";
			case 52:
				return " Walk around the island fourth exit";
			case 53: 				
				return " Walk around the island fifth exit";
			case 54: 				
				return " Walk around the island sixth exit";
			case 55: 				
				return " Walk around the island seventh exit";
			case 56:
				return " Go next an exit";
			case 57:
				return " Go to the left side of the exit";
			case 58:
				return" Go to the right side of the exit"; 
			case 59:
				return" Go to the middle of the exit"; 
			case 60: 				
				return " Take the left first exit";
			case 61:
				return " Take the left second exit";
			case 62: 				
				return " Take the left third exit";
			case 63: 				
				return " Take the left fourth exit";
			case 64: 				
				return " Take the left fifth exit";
			case 65:
				return " Take the left sixth exit";
			case 66: 				
				return " Take the left seventh exit";
			case 67:
				return " Go to the right side of the first exit";
			case 68:
				return " Go to the right side of the second exit";
			case 69: 				
				return " Go to the right side of the third exit";
			case 70: 				
				return " Go to the right side of the fourth exit";
			case 71: 				
				return " Go to the right side of the fifth exit";
			case 72:
				return " Go to the right side of the sixth exit";
			case 73:
				return " Go to the right side of the seventh exit";
			case 80: 				
				return " Beside a river";
			case 81: 				
				return " Beside a service area";
			default:
				return "";
			}
			
		}else if(langCode==1){
			switch(eventcode){
			case 0:
				return "无辅助动作";
			case 1:
				return " 进入主路";
			case 2:				
				return " 进入辅路";
			case 3:				
				return " 进入高速";
			case 4:
				return " 进入匝道";
			case 5:
				return " 进入高架";
			case 6: 				
				return " 进入桥梁";
			case 7: 				
				return " 进入隧道";
			case 8: 				
				return " 进入都市高速";
			case 17:
				return " 驶出主路";
			case 18:				
				return " 驶出辅路";
			case 19: 				
				return " 驶出高速";
			case 20:				
				return " 驶出匝道";
			case 21:
				return " 驶出高架";
			case 22:
				return " 驶出桥梁";
			case 23: 				
				return " 驶出隧道";
			case 24: 				
				return " 驶出都市高速";
			case 33:
				return " 到达收费站";
			case 34: 				
				return " 到达服务区";
			case 35: 				
				return " 到达出口";
			case 36: 				
				return " 到达入口";
			case 37: 				
				return " 到达渡口";			
			case 38: 				
				return " 到达目的地";
			case 39: 				
				return " 到达途经点";
			case 49:
				return " 走环岛第1个出口";
			case 50:
				return " 走环岛第2个出口";
			case 51: 				
				return " 走环岛第3个出口";
			case 52:
				return " 走环岛第4个出口";
			case 53: 				
				return" 走环岛第5个出口"; 
			case 54: 				
				return" 走环岛第6个出口"; 
			case 55: 				
				return " 走环岛第7个出口";
			case 56:
				return " 走下一个出口";
			case 57:
				return " 走偏左的出口";
			case 58:
				return" 走偏右的出口"; 
			case 59:
				return" 走中间的出口"; 
			case 60: 				
				return " 走左侧第1个出口";
			case 61:
				return " 走左侧第2个出口";
			case 62: 				
				return " 走左侧第3个出口";
			case 63: 				
				return " 走左侧第4个出口";
			case 64: 				
				return " 走左侧第5个出口";
			case 65:
				return " 走左侧第6个出口";
			case 66: 				
				return " 走左侧第7个出口";
			case 67:
				return " 走右侧第1个出口";
			case 68:
				return " 走右侧第2个出口";
			case 69: 				
				return " 走右侧第3个出口";
			case 70: 				
				return " 走右侧第4个出口";
			case 71: 				
				return " 走右侧第5个出口";
			case 72:
				return " 走右侧第6个出口";
			case 73:
				return " 走右侧第7个出口";
			case 80: 				
				return " 旁边有河流";
			case 81: 				
				return " 旁边有服务区";
			default:
				return "";
			}
			
		}		
		return "";
	}
	////////////////////////////////////////////////////////////////////////////////////
	public boolean buildParam(CNMKNewDriveRouteReqParam driveParam) {
		
		reqParam = driveParam;
		//收集请求参数
		GeoPoint currentPoint,shpCP;
		//start point
		currentPoint = reqParam.getStartPoint().getPos();
		// Multiplying an E6 value by 0.4608 gives degrees times 460800, the same scale the parser
		// divides by on the way back. Example: 39.9 degrees is 39900000 E6, which becomes
		// 18385920.
		int startLat =(int)(0.4608*currentPoint.getLatitudeE6());
		int startLon = (int)(0.4608*currentPoint.getLongitudeE6());
		// Each point is written as "0,lon,lat," with longitude first. Only the final end point
		// omits the trailing comma, so the list is start, then vias in request order, then end.
		String startStr = "0"+","+String.valueOf(startLon)+","+String.valueOf(startLat)+",";		
		//收集途径地参数
		String viaStr =startStr;
		currentPoint = reqParam.getEndPoint().getPos();
		int endLat = (int)(0.4608*currentPoint.getLatitudeE6());
		int endLon = (int)(0.4608*currentPoint.getLongitudeE6());
		
		ArrayList viaList= reqParam.getViaPoint();
		// A null or empty via list gives a request with only start and end.
		if(viaList != null) {
			int len=viaList.size();
			if(len>0) {
				for(int i=0;i<len;i++) {
					CNMKPlanNode viaPoint =(CNMKPlanNode)viaList.get(i);
					int viaLat,viaLon;
					 shpCP=viaPoint.getPos();
					viaLat = (int)(0.4608*shpCP.getLatitudeE6());
					viaLon = (int)(0.4608*shpCP.getLongitudeE6());
					viaStr = viaStr + "0"+","+String.valueOf(viaLon)+","+String.valueOf(viaLat)+",";
				}
			}
		}
		String endStr = "0"+","+String.valueOf(endLon)+","+String.valueOf(endLat);
		viaStr= viaStr+endStr;
		
		StringBuffer reqStr = new StringBuffer();
		reqStr.append("&callback=GetRouteCallback");
		reqStr.append("&bypass="+viaStr); // 起点坐标，途经点坐标，终点坐标，并放在一起
		reqStr.append("&costmodel="+reqParam.getCostModel()); // 规划模型
		reqStr.append("&avoidkind="+reqParam.getAvoidKind());
		reqStr.append("&language="+reqParam.getLangCode());
		reqStr.append("&retflag=2101");
		// Departure time is the device's local clock at build time, to the minute, not the time of
		// sending.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmm");
		Date currentTime= new Date();
		String departuretime = formatter.format(currentTime);
		reqStr.append("&departuretime="+departuretime);

		//重新构建请求URL
		requestUrl = ROUTE_CALC+reqStr.toString();
		return true;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		
		//将收集到的文本信息临时保存到textContent
		String s = new String(ch, start, length);
		// SAX may deliver one text node in several chunks, so text is appended, taken in endElement
		// and cleared when an element starts, which drops whitespace between elements. Text under
		// tags not listed here is dropped.
		if(currentTag.equals("distsum")) {
			if(s!=null) {
				textContent = textContent + s;
			}
		} else if(currentTag.equals("spx")) {
			if(s!=null) {
				textContent = textContent + s;
			}			
		} else if(currentTag.equals("spy")) {			
			if(s!=null) {
				textContent = textContent + s;
			}			
		} else if(currentTag.equals("epx")) {			
			if(s!=null) {
				textContent = textContent + s;
			}			
		} else if(currentTag.equals("epy")) {				
			if(s!=null) {
				textContent = textContent + s;
			}			
		} else if(currentTag.equals("duration")) {				
			if(s!=null) {
				textContent = textContent + s;
			}			
		} else if(currentTag.equals("duration2")) {				
			if(s!=null) {
				textContent = textContent + s;
			}			
		} else if(currentTag.equals("departure")) {				
			if(s!=null) {
				textContent = textContent + s;
			}			
		} else if(currentTag.equals("consumption")) {				
			if(s!=null) {
				textContent = textContent + s;
			}			
		} else if(currentTag.equals("traffic")) {				
			if(s!=null) {
				textContent = textContent + s;
			}			
		} else if(currentTag.equals("envelope")) {				
			if(s!=null) {
				textContent = textContent + s;
			}			
		} else if(currentTag.equals("via1distance")) {				
			if(s!=null) {
				textContent = textContent + s;
			}			
		} else if(currentTag.equals("via1side")) {				
			if(s!=null) {
				textContent = textContent + s;
			}			
		} else if(currentTag.equals("segcnt")) {				
			if(s!=null) {
				textContent = textContent + s;
			}			
		} 
		else if(currentTag.equals("partid")) {	
			
			if(s!=null) {
				textContent = textContent + s;
			}				
		}
		else if(currentTag.equals("dist")) {
			if(s!=null) {
				textContent = textContent + s;
			}				
		}
		else if(currentTag.equals("dir")) {
			if(s!=null) {
				textContent = textContent + s;
			}				
		}
		else if(currentTag.equals("action")) {
			if(s!=null) {
				textContent = textContent + s;
			}				
		}
		else if(currentTag.equals("addinfo")) {
			if(s!=null) {
				textContent = textContent + s;
			}				
		}
		else if(currentTag.equals("passinfo")) {
			if(s!=null) {
				textContent = textContent + s;
			}				
		}
		else if(currentTag.equals("category")) {
			if(s!=null) {
				textContent = textContent + s;
			}				
		}
		else if(currentTag.equals("lanecntS")) {
			if(s!=null) {
				textContent = textContent + s;
			}				
		}
		else if(currentTag.equals("lanecntE")) {
			if(s!=null) {
				textContent = textContent + s;
			}				
		}
		else if(currentTag.equals("name")) {
			if(s!=null) {
				textContent = textContent + s;
			}				
		}
		else if(currentTag.equals("clistcnt")) {
			if(s!=null) {
				textContent = textContent + s;
			}				
		}
		else if(currentTag.equals("clist")) {
			if(s!=null) {
				textContent = textContent + s;
			}				
		}
		else if(currentTag.equals("llist")) {
			if(s!=null) {
				textContent = textContent + s;
			}				
		}
		else if(currentTag.equals("rlist")) {
			if(s!=null) {
				textContent = textContent + s;
			}				
		}
		else if(currentTag.equals("jamlist")) {
			if(s!=null) {
				textContent = textContent + s;
			}				
		}
		else if(currentTag.equals("linkshpidxlist")) {
			if(s!=null) {
				textContent = textContent + s;
			}				
	    }	
	}
	
	
	@Override
	public void endDocument() {
	
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		// A result is only created when the root element closes, so a parse that fails earlier
		// leaves result unchanged.
		if(localName.equals("retinfo")) {
			result = new CNMKNewDriveRouteResult();
			result.setRoutes(routes);			
		} 		
		else if(localName.equals("route")) {
			// Steps for a route come from the stepList created when that route element opened.
			currentRoute = new CNMKNewRoute();
			currentRoute.setmStepList(stepList);			
			currentRoute.setStartNode(reqParam.getStartPoint());
			currentRoute.setEndNode(reqParam.getEndPoint());
			CNMKDistsum distsum = new CNMKDistsum();
			// distsumId holds distsum's own attribute, its unit.
			distsum.setUnit(distsumId);	
			currentRoute.setLangCode(reqParam.getLangCode());	
			distsum.setValue(Float.parseFloat(distsumValue));
			// Via nodes are added as start, end, then the intermediate points in request order,
			// not in travel order.
			currentRoute.setViaNodeList(reqParam.getStartPoint());
			currentRoute.setViaNodeList(reqParam.getEndPoint());
			// getViaPoint() must not return null here, although buildParam tolerates null.
			ArrayList tempList = reqParam.getViaPoint();
			if(tempList.size()>0)
			{
				for(int i=0;i<tempList.size();i++)
				{
					CNMKPlanNode tempViaPoint =(CNMKPlanNode)tempList.get(i);
					currentRoute.setViaNodeList(tempViaPoint);
				}				
			}
			currentRoute.setDistsum(distsum);
			routes.add(currentRoute);
			return;
		}
		else if (localName.equals("distsum")) {
			distsumValue= textContent;
			System.out.println("distsum=="+distsumValue);
			textContent = "";
			return;
		} 
		else if (localName.equals("segmt")) {
			// A segment is assembled when segmt closes, from fields its children set earlier. A
			// child missing from one segment leaves the previous segment's value in place, and a
			// null addinfo or dist throws here.
			currentSegment = new CNMKNewDriveRouteInfo();
			currentSegment.setRjam(jamList);
			Dist segDistText = new Dist();
			segDistText.setUnit(distUnit);
			segDistText.setValue(Float.parseFloat(dist));
			currentSegment.setDist(segDistText);
			currentSegment.setChiRoadName(chiRoadName);
			currentSegment.setEngRoadName(engRoadName);
			currentSegment.setDir(directionName(Integer.parseInt(dir),reqParam.getLangCode()));
			// Addinfo "0" means the plain action table is used. Any other value is looked up as a
			// road event instead, and the action code is ignored.
			if(addinfo.equals("0")){
				currentSegment.setAction(actionName(Integer.parseInt(action),reqParam.getLangCode()));	
			}else{
				currentSegment.setAction(roadEventName(Integer.parseInt(addinfo),reqParam.getLangCode()));
			}
			// A blank action is replaced with a single space, so the last field of the guide text
			// is never empty.
			if(currentSegment.getAction()==null||currentSegment.getAction().equals("")){
				currentSegment.setAction(" ");
			}
			// Guide text has the form chiRoad;engRoad;dir;dist;unit;action, e.g. "X;Y; East
			// ;120.0;m; Turn Left ".
			String tempStr = currentSegment.getChiRoadName()+";"+currentSegment.getEngRoadName()+";"+
			    currentSegment.getDir()+";"+currentSegment.getDist().getValue()+";"+
					currentSegment.getDist().getUnit()+";"+currentSegment.getAction();
			System.out.println(addinfo+"=="+action+"=="+tempStr);
			currentSegment.setGuideContent(tempStr);
			stepList.add(currentSegment);	
			return;
		} 
		else if (localName.equals("spx")) {
			spx= textContent;
			textContent = "";
			return;
		} 
		else if (localName.equals("spy")) {
			spy= textContent;
			textContent = "";
			return;
		} 
		else if (localName.equals("epx")) {
			epx= textContent;
			textContent = "";
			return;
		} 
		else if (localName.equals("epy")) {
			epy= textContent;
			textContent = "";
			return;
		} 
		else if (localName.equals("duration")) {
			duration= textContent;
			textContent = "";
			return;
		} 
		else if (localName.equals("duration2")) {
			duration2= textContent;
			textContent = "";
			return;
		} 
		else if (localName.equals("departure")) {
			departure= textContent;
			textContent = "";
			return;
		} 
		else if (localName.equals("consumption")) {
			consumption= textContent;
			textContent = "";
			return;
		} 
		else if (localName.equals("traffic")) {
			traffic= textContent;
			textContent = "";
			return;
		} 
		else if (localName.equals("envelope")) {
			envelope= textContent;
			textContent = "";
			return;
		} 
		else if (localName.equals("via1distance")) {
			via1distance= textContent;
			textContent = "";
			return;
		} 
		else if (localName.equals("via1side")) {
			via1side= textContent;
			textContent = "";
			return;
		} 
		else if (localName.equals("segcnt")) {
			segcnt= textContent;
			textContent = "";
			return;
		} 
		else if (localName.equals("partid")) {
			partid= textContent;
			textContent = "";
			return;
		} 
		else if (localName.equals("dist")) {
			dist= textContent;
			textContent = "";
			return;
		} 
		else if (localName.equals("dir")) {
			dir= textContent;
			textContent = "";		
			return;
		} 
		else if (localName.equals("action")) {
			action= textContent;
			textContent = "";		
			return;
		} 
		else if (localName.equals("addinfo")) {
			addinfo= textContent;
			textContent = "";		
			return;
		} 
		else if (localName.equals("passinfo")) {
			passinfo= textContent;
			textContent = "";		
			return;
		} 
		else if (localName.equals("category")) {
			category= textContent;
			textContent = "";		
			return;
		} 
		else if (localName.equals("lanecntS")) {
			lanecntS= textContent;
			textContent = "";		
			return;
		} 
		else if (localName.equals("lanecntE")) {
			lanecntE= textContent;
			textContent = "";		
			return;
		} 
		else if (localName.equals("name")) {
			roadName= textContent;
			textContent = "";	
			// The name's own type attribute, read when it opened, picks the field: type 1 goes to the
			// Chinese or English field depending on langCode, and type 2 always goes to the English
			// field.
			if(this.nameType.equals("1"))
			{
				if(reqParam.getLangCode()==1){
					this.chiRoadName = roadName;
					roadName = "";
				}else{
					this.engRoadName = roadName;
					roadName = "";
				}
			}			
			if(this.nameType.equals("2"))
			{
				this.engRoadName = roadName;
				roadName = "";
			}
			return;
		} 
		else if (localName.equals("clistcnt")) {
			clistcnt= textContent;
			textContent = "";		
			return;
		} 
		else if (localName.equals("clist")) {
			clist= textContent;
			textContent = "";		
			return;
		} 
		else if (localName.equals("llist")) {
			llist= textContent;
			textContent = "";		
			return;
		} 
		else if (localName.equals("rlist")) {
			rlist= textContent;
			textContent = "";		
			return;
		} 
		else if (localName.equals("jamlist")) {
			jamlist= textContent;
			textContent = "";		
			return;
		} 
		else if (localName.equals("linkshpidxlist")) {
			// This relies on clist and jamlist having closed before linkshpidxlist inside the same
			// segment. jamlist needs at least as many entries as linkshpidxlist, or the index
			// lookup throws.
			linkshpidxlist= textContent;
			jamList = new ArrayList();
			String[] linkshpidxArray = linkshpidxlist.split(",");
			String[] clistArray = clist.split(",");
			String[] jamlistArray = jamlist.split(",");
			for(int i=0;i<linkshpidxArray.length;i++)
			{
				// Point indexes become offsets into the flat clist by doubling, because clist
				// holds x,y pairs. Example: linkshpidxlist "0,3" with ten clist numbers gives the
				// first link offsets 0..6 (points 0 to 3) and the last link offsets 6..9 (points 3
				// and 4), so neighbouring links share their boundary point.
				int beginIndex = Integer.parseInt(linkshpidxArray[i])*2;
				int endIndex;
				if((i+1)>(linkshpidxArray.length-1))
				{
					endIndex = clistArray.length-1;
				}
				else{
					endIndex = Integer.parseInt(linkshpidxArray[i+1])*2;
				}			
				CNMKNewJamInfo legacyJamInfo = new CNMKNewJamInfo();
				// Only the first character of each jam entry is read. Levels 7 and 0 are both
				// stored as 1.
				int jamnumi=Integer.parseInt(jamlistArray[i].substring(0, 1));
				if(jamnumi==7||jamnumi==0){
					jamnumi=1;
				}
				legacyJamInfo.setJam(jamnumi);
				ArrayList tmpList = new ArrayList();
				for(int j=beginIndex;j<=endIndex;)
				{
					// clistArray[j+1] is used as latitude and clistArray[j] as longitude. Dividing
					// by 460800 reverses the request scaling, e.g. 18385920 / 460800 = 39.9.
					tmpList.add(new GeoPoint(Long.parseLong(clistArray[j+1])/460800d,
							Long.parseLong(clistArray[j])/460800d));
					j=j+2;
				}
				legacyJamInfo.setList(tmpList);
				jamList.add(legacyJamInfo);
			}
			textContent = "";		
			return;
		} 
	}
	
	
	@Override
	public int run() {
		//用HttpDownloader开始网络请求
		try {
			// The flag is cleared per run, while result and errorMessage keep values from earlier
			// runs.
			hasError = false;
			HttpDownloader httpDownloader = new HttpDownloader();
			// 开启网络连接
			if (httpDownloader.open(requestUrl)) {
				// 获取请求结果
				System.out.println("驾车====="+requestUrl);
				httpDownloader.readAll();
				String temt = new String(httpDownloader.getBuffer(),"UTF-8");
				// Anything after the closing root tag is dropped; 10 is the length of
				// "</retinfo>". If the tag is missing, indexOf returns -1 and only the first nine
				// characters remain. Parsing then throws and the catch sets hasError.
				String xmlString = temt.substring(0, temt.indexOf("</retinfo>")+10);
				System.out.println(xmlString);
				// 开始解析
				// 创建实例
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				// 创建XMLReader对象实例
				SAXParser parser = spf.newSAXParser();
				// 将解析器转化至XMLReader
				XMLReader reader = parser.getXMLReader();
				// 禁止解析外部实体
				try {
					// If the parser rejects these features, parsing still goes ahead with its
					// defaults.
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException ignored) {
					// 解析器不支持时保持默认设置
				}
				// 创建事件处理器
				reader.setContentHandler(this);
				// 开始解析
				InputSource xpp = new InputSource(new StringReader(xmlString));
				xpp.setEncoding("UTF-8");
				reader.parse(xpp);
			} else {
				hasError = true;
				errorMessage = "cannot open " + requestUrl;
			}
		} catch (Exception e) {
			e.printStackTrace();
			hasError = true;
			errorMessage = e.toString();
		}
		//发送通知, 调用回调
		CNMKAPImgr.getMgr().sendMessage(CNMKManager.MSG_NEW_DRIVE_ROUTE_RESULT,Integer.valueOf(statusCode));
		return 0;
	}
	
	@Override
	public void startDocument() {	
	}
	

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attributes) {
		//当前结点为结点起始,可抽取相关信息
		currentTag = qName;
		textContent = "";
		// The routes list is created afresh for every response, which discards routes from any
		// earlier parse.
		if(localName.equals("retinfo")) {
			routes = new ArrayList();
        } else if(localName.equals("route")){
        	// Ids and units are taken from attribute 0, so they depend on attribute order in the
        	// response.
        	this.routeId = attributes.getValue(0);
			this.stepList = new ArrayList();
		} else if(localName.equals("distsum")){
			this.distsumId = attributes.getValue(0);
		} else if(localName.equals("segmt")){
			//目前没有使用partid
		} else if(localName.equals("duration")){
			this.distsumUnit = attributes.getValue(0);
		} else if(localName.equals("duration2")){
			this.duration2Unit = attributes.getValue(0);
		} else if(localName.equals("consumption")){
			this.consumptionUnit = attributes.getValue(0);
		} else if(localName.equals("dist")){
			this.distUnit = attributes.getValue(0);
		} else if(localName.equals("name")){
			this.nameType = attributes.getValue(0);
		}
	}

	
}
