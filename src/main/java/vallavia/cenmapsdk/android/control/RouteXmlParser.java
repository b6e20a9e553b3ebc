package vallavia.cenmapsdk.android.control;

import android.util.Log;

import vallavia.cenmapsdk.android.CNMKCommon;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteInfo;
import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteReqParam;
import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteResult;
import vallavia.cenmapsdk.android.search.driver.CNMKPlanNode;
import vallavia.cenmapsdk.android.search.driver.CNMKRoute;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 驾车路线查询：构建请求 URL 并解析返回的 XML
 */
class RouteXmlParser extends DefaultHandler implements Task {
	/**
	 * Overwritten by buildRouteUrl with the request's cost model.
	 */
	int costModel = 1; // 路径计算模型
	int defaultCriteria = 3; // 默认路径原则
	int defaultShpflag = 2; // 默认返回坐标数据类型
	int defaultNumAlt = 1; // 默认备选路径条数
	String distanceUnit = "KM"; // 距离单位
	int defaultLangCode = 3; // 默认显示语言类型

	CNMKDriveRouteReqParam request; // 驾车查询请求参数
	String requestUrl = null;
	CNMKDriveRouteResult result = null;
    int resultCode = 0;
	boolean hasError = false;
	/*
	 * 解析路线响应参数
	 */
	String errorMsg = null; // 错误消息
	private String currentElement = null; // 当前解析到的XML Tag
	private CNMKRoute currentRoute = null; // 当前路线对象
	private CNMKDriveRouteInfo currentStep = null; // 当前路段对象

	String currentTag = ""; // 当前标签
	/**
	 * Shared by the EndPos, RoadName and SegPos contexts. It flips on each closing string tag, so
	 * false means the first string of a pair (longitude, or road-name index) and true means the
	 * second.
	 */
	boolean inStringElement = false; // 标志是否在string标签内部
	boolean parseEnabled = true;
	GeoPoint startPos = null, endPos = null;
	/**
	 * Longitude is held here until the matching latitude string closes.
	 */
	double lastLon = 0, lastLat = 0;
	/**
	 * The first string inside roadName. The value 1 stores the name as the Chinese road name and 2
	 * as the English one.
	 */
	int roadNameIndex = 0; // 表示路名组成部分
	StringBuffer roadNameBuffer = new StringBuffer();
	private String lastAction = ""; // 上一个转向动作
	String segPosText = ""; // 路段上坐标点(经度或纬度)

	int routeIndex = 0;

	/**
	 * Maps codes 0 to 8 for language 1 or 2. Any other code or language gives "".
	 */
	private String directionText(int direction, int langCode) {
		String dirName = "";
		if (langCode == 1) {
			switch (direction) {
			case 0:
				dirName = "无方向";
				break;
			case 1:
				dirName = "东";
				break;
			case 2:
				dirName = "东北";
				break;
			case 3:
				dirName = "北";
				break;
			case 4:
				dirName = "西北";
				break;
			case 5:
				dirName = "西";
				break;
			case 6:
				dirName = "西南";
				break;
			case 7:
				dirName = "南";
				break;
			case 8:
				dirName = "东南";
				break;
			default:
				dirName = "";
				break;
			}
		} else if (langCode == 2) {
			switch (direction) {
			case 0:
				dirName = " Invalid ";
				break;
			case 1:
				dirName = " East ";
				break;
			case 2:
				dirName = " Northeast ";
				break;
			case 3:
				dirName = " North ";
				break;
			case 4:
				dirName = " Northwest ";
				break;
			case 5:
				dirName = " West ";
				break;
			case 6:
				dirName = " Southwest ";
				break;
			case 7:
				dirName = " South ";
				break;
			case 8:
				dirName = " Southeast ";
				break;
			default:
				dirName = "";
				break;
			}
		}
		return dirName;

	}

	/**
	 * Codes 18 to 37 and anything above 39 have no text and give "", as does any language other
	 * than 1 or 2.
	 */
	private String actionText(int action, int langCode) {
		String actionText = "";
		if (langCode == 1) {
			switch (action) {
			// 道路转向 以及指示
			case 0:
				actionText = "无动作";
				break;
			case 1:
				actionText = "左转";
				break;
			case 2:
				actionText = "右转";
				break;
			case 3:
				actionText = "靠左";
				break;
			case 4:
				actionText = "靠右";
				break;
			case 5:
				actionText = "偏左转";
				break;
			case 6:
				actionText = "偏右转";
				break;
			case 7:
				actionText = "左后转";
				break;
			case 8:
				actionText = "右后转";
				break;
			case 9:
				actionText = "左转掉头";
				break;
			case 10:
				actionText = "右转掉头";
				break;
			case 11:
				actionText = "并线";
				break;
			case 12:
				actionText = "减速行驶";
				break;
			case 13:
				actionText = "直行";
				break;
			case 14:
				actionText = "靠左直行";
				break;
			case 15:
				actionText = "靠右直行";
				break;
			case 16:
				actionText = "进入环岛";
				break;
			case 17:
				actionText = "退出环岛";
				break;
			case 38:
				actionText = "到达目的地.";
				break;
			case 39:
				actionText = "到达途径地";
				break;
			default:
				actionText = "";
				break;
			}
		} else if (langCode == 2) {
			switch (action) {
			// 道路转向 以及指示
			case 0:
				actionText = " Invalid ";
				break;
			case 1:
				actionText = " Turn Left ";
				break;
			case 2:
				actionText = " Turn Right ";
				break;
			case 3:
				actionText = " Keep Left ";
				break;
			case 4:
				actionText = " Keep Right ";
				break;
			case 5:
				actionText = " Turn Left ";
				break;
			case 6:
				actionText = " Turn Right ";
				break;
			case 7:
				actionText = " Turn Hard Left ";
				break;
			case 8:
				actionText = " Turn Hard Right ";
				break;
			case 9:
				actionText = " Left U-Turn ";
				break;
			case 10:
				actionText = " Right U-Turn ";
				break;
			case 11:
				actionText = " Pass a Mergence ";
				break;
			case 12:
				actionText = " Drive Slow ";
				break;
			case 13:
				actionText = " Stay Straight ";
				break;
			case 14:
				actionText = " Keep Left Stay Straight ";
				break;
			case 15:
				actionText = " Keep Right Stay Straight ";
				break;
			case 16:
				actionText = " Enter Roundabout ";
				break;
			case 17:
				actionText = " Leave Roundabout ";
				break;
			case 38:
				actionText = " Arrival Destination.";
				break;
			case 39:
				actionText = " Arrival Approach";
				break;
			default:
				actionText = "";
				break;
			}

		}
		return actionText;
	}

	/**
	 * Maps an addinfo code to text. Unlisted codes, and languages other than 1 or 2, give "".
	 */
	private String roadTransitionText(int transitionFlag, int langCode) {
		String transActText = "";
		if (langCode == 2) {
			switch (transitionFlag) {
			case 0:
				transActText = " Invalid";
				break;
			case 1:
				transActText = " Enter the main road";
				break;
			case 2:
				transActText = " Enter the auxiliary road";
				break;
			case 3:
				transActText = " Enter high speed";
				break;
			case 4:
				transActText = " Entry ramp";
				break;
			case 5:
				transActText = " Into the elevated";
				break;
			case 6:
				transActText = " Enter Bridge";
				break;
			case 7:
				transActText = " Enter tunnel";
				break;
			case 8:
				transActText = " Enter the city high speed";
				break;
			case 17:
				transActText = " Leave the main road";
				break;
			case 18:
				transActText = " Leave the auxiliary road";
				break;
			case 19:
				transActText = " Leave high speed";
				break;
			case 20:
				transActText = " Leave ramp";
				break;
			case 21:
				transActText = " Leave the viaduct";
				break;
			case 22:
				transActText = " Leave Bridge";
				break;
			case 23:
				transActText = " Leave tunnel";
				break;
			case 24:
				transActText = " Leave the city high speed";
				break;
			case 33:
				transActText = " Toll station";
				break;
			case 34:
				transActText = " Arrival service area";
				break;
			case 35:
				transActText = " To reach the exit";
				break;
			case 36:
				transActText = " Arrival at the entrance";
				break;
			case 37:
				transActText = " Arrival at the ferry";
				break;
			case 38:
				transActText = " Arrival Destination";
				break;
			case 39:
				transActText = " Arrival Approach";
				break;
			case 49:
				transActText = " Walk around the island first exit";
				break;
			case 50:
				transActText = " Walk around the island second exit";
				break;
			case 51:
				transActText = " Walk around the island third exit";
				break;
			case 52:
				transActText = " Walk around the island fourth exit";
				break;
			case 53:
				transActText = " Walk around the island fifth exit";
				break;
			case 54:
				transActText = " Walk around the island sixth exit";
				break;
			case 55:
				transActText = " Walk around the island seventh exit";
				break;
			case 56:
				transActText = " Go next an exit";
				break;
			case 57:
				transActText = " Go to the left side of the exit";
				break;
			case 58:
				transActText = " Go to the right side of the exit";
				break;
			case 59:
				transActText = " Go to the middle of the exit";
				break;
			case 60:
				transActText = " Take the left first exit";
				break;
			case 61:
				transActText = " Take the left second exit";
				break;
			case 62:
				transActText = " Take the left third exit";
				break;
			case 63:
				transActText = " Take the left fourth exit";
				break;
			case 64:
				transActText = " Take the left fifth exit";
				break;
			case 65:
				transActText = " Take the left sixth exit";
				break;
			case 66:
				transActText = " Take the left seventh exit";
				break;
			case 67:
				transActText = " Go to the right side of the first exit";
				break;
			case 68:
				transActText = " Go to the right side of the second exit";
				break;
			case 69:
				transActText = " Go to the right side of the third exit";
				break;
			case 70:
				transActText = " Go to the right side of the fourth exit";
				break;
			case 71:
				transActText = " Go to the right side of the fifth exit";
				break;
			case 72:
				transActText = " Go to the right side of the sixth exit";
				break;
			case 73:
				transActText = " Go to the right side of the seventh exit";
				break;
			case 80:
				transActText = " Beside a river";
				break;
			case 81:
				transActText = " Beside a service area";
			}
		} else if (langCode == 1) {
			switch (transitionFlag) {
			case 0:
				transActText = "无辅助动作";
				break;
			case 1:
				transActText = " 进入主路";
				break;
			case 2:
				transActText = " 进入辅路";
				break;
			case 3:
				transActText = " 进入高速";
				break;
			case 4:
				transActText = " 进入匝道";
				break;
			case 5:
				transActText = " 进入高架";
				break;
			case 6:
				transActText = " 进入桥梁";
				break;
			case 7:
				transActText = " 进入隧道";
				break;
			case 8:
				transActText = " 进入都市高速";
				break;
			case 17:
				transActText = " 驶出主路";
				break;
			case 18:
				transActText = " 驶出辅路";
				break;
			case 19:
				transActText = " 驶出高速";
				break;
			case 20:
				transActText = " 驶出匝道";
				break;
			case 21:
				transActText = " 驶出高架";
				break;
			case 22:
				transActText = " 驶出桥梁";
				break;
			case 23:
				transActText = " 驶出隧道";
				break;
			case 24:
				transActText = " 驶出都市高速";
				break;
			case 33:
				transActText = " 到达收费站";
				break;
			case 34:
				transActText = " 到达服务区";
				break;
			case 35:
				transActText = " 到达出口";
				break;
			case 36:
				transActText = " 到达入口";
				break;
			case 37:
				transActText = " 到达渡口";
				break;
			case 38:
				transActText = " 到达目的地";
				break;
			case 39:
				transActText = " 到达途经点";
				break;
			case 49:
				transActText = " 走环岛第1个出口";
				break;
			case 50:
				transActText = " 走环岛第2个出口";
				break;
			case 51:
				transActText = " 走环岛第3个出口";
				break;
			case 52:
				transActText = " 走环岛第4个出口";
				break;
			case 53:
				transActText = " 走环岛第5个出口";
				break;
			case 54:
				transActText = " 走环岛第6个出口";
				break;
			case 55:
				transActText = " 走环岛第7个出口";
				break;
			case 56:
				transActText = " 走下一个出口";
				break;
			case 57:
				transActText = " 走偏左的出口";
				break;
			case 58:
				transActText = " 走偏右的出口";
				break;
			case 59:
				transActText = " 走中间的出口";
				break;
			case 60:
				transActText = " 走左侧第1个出口";
				break;
			case 61:
				transActText = " 走左侧第2个出口";
				break;
			case 62:
				transActText = " 走左侧第3个出口";
				break;
			case 63:
				transActText = " 走左侧第4个出口";
				break;
			case 64:
				transActText = " 走左侧第5个出口";
				break;
			case 65:
				transActText = " 走左侧第6个出口";
				break;
			case 66:
				transActText = " 走左侧第7个出口";
				break;
			case 67:
				transActText = " 走右侧第1个出口";
				break;
			case 68:
				transActText = " 走右侧第2个出口";
				break;
			case 69:
				transActText = " 走右侧第3个出口";
				break;
			case 70:
				transActText = " 走右侧第4个出口";
				break;
			case 71:
				transActText = " 走右侧第5个出口";
				break;
			case 72:
				transActText = " 走右侧第6个出口";
				break;
			case 73:
				transActText = " 走右侧第7个出口";
				break;
			case 80:
				transActText = " 旁边有河流";
				break;
			case 81:
				transActText = " 旁边有服务区";
				break;
			}
		}
		return transActText;
	}

	RouteXmlParser() {
		super();
		startPos = null;
		endPos = null;
		lastAction = "";
		routeIndex = 0;
	}

	/**
	 * 构建驾车搜索 URL 串(点串).
	 * 
	 * @param kParam
	 *            驾车查询请求参数
	 * @return 总是返回 true
	 */
	public boolean buildRouteUrl(CNMKDriveRouteReqParam kParam) {
		// Kept for run() and the SAX callbacks, which read the language code and the start, end
		// and via points from it.
		request = kParam;
		costModel = request.getCostModel();
		StringBuffer sbUrl = new StringBuffer();
		// The start and end points must be set on the request before this call.
		startPos = request.getStartPoint().getPos();
		endPos = request.getEndPoint().getPos();
		sbUrl.append("routequery/routequery.xml?");
		// 经过点
		sbUrl.append("point=0,").append(
				CNMKCommon.E6Towgs84(startPos.getLongitudeE6()))
				.append(",");
		sbUrl.append(
				CNMKCommon.E6Towgs84(startPos.getLatitudeE6()))
				.append(",");
		if (request.getViaPoint().size() > 0) {
			for (int i = 0; i < request.getViaPoint().size(); i++) {
				sbUrl.append("0,")
						.append(CNMKCommon.E6Towgs84(((CNMKPlanNode) request
								.getViaPoint().get(i)).getPos()
								.getLongitudeE6())).append(",");
				sbUrl.append(CNMKCommon.E6Towgs84(((CNMKPlanNode) request
						.getViaPoint().get(i)).getPos().getLatitudeE6()))
						.append(",");
			}
		}
		sbUrl.append("0,").append(
				CNMKCommon.E6Towgs84(endPos.getLongitudeE6()));
		sbUrl.append(",").append(
				CNMKCommon.E6Towgs84(endPos.getLatitudeE6()));
		// 其他参数
		sbUrl.append("&costmodel=").append(request.getCostModel());
		sbUrl.append("&shpflag=").append(request.getShpflag());
		sbUrl.append("&numalt=").append(request.getNumAlt());
		sbUrl.append("&criteria=").append(request.getCriteria());
		sbUrl.append("&unit=").append(request.getUnit());
		sbUrl.append("&lang=").append(request.getLangCode());
		// Always returns true; only the stored URL changes.
		requestUrl = CNMKSearchMgr.buildURL(sbUrl.toString());
		return true;
	}

	/**
	 * 
	 * 解析返回的字符串
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node across several calls. Only errorMsg, road names and SegPos
		// text are accumulated across calls.
		String textContent = new String(ch, start, length);
		// 非特定节点内的标签
		if (currentElement.indexOf("statusCode") != -1) {
			result.setStatusCode(Integer.parseInt(textContent));
		} else if (currentElement.indexOf("errorMsg") != -1) {
			errorMsg = (errorMsg == null ? "" : errorMsg) + textContent;
			return;
		} else if (currentElement.indexOf("responseID") != -1) {
			result.setResponseID(textContent);
		}
		// <routeInfo>内部标签
		else if (currentElement.indexOf("distsum") != -1) {
			currentRoute.getDistsum().setValue(Float.parseFloat(textContent));
		} else if (currentElement.indexOf("string") != -1
				&& currentTag.indexOf("EndPos") != -1) {

			// The first string under endPoint is the longitude and the second is the latitude.
			if (!inStringElement) {
				currentRoute.getEndNode()
						.getPos()
						.setLongitudeE6(
								CNMKCommon.convertLonLat2E6(Double
										.parseDouble(textContent)));
			} else {
				currentRoute.getEndNode()
						.getPos()
						.setLatitudeE6(
								CNMKCommon.convertLonLat2E6(Double
										.parseDouble(textContent)));
			}
		} else if (currentElement.indexOf("duration") != -1) {
			currentRoute.getDuration().setValue(Float.parseFloat(textContent));
		} else if (currentElement.indexOf("consumption") != -1) {
			currentRoute.getConsumption().setValue(
					Float.parseFloat(textContent));
		} else if (currentElement.indexOf("costModel") != -1) {
			currentRoute.setCostModel(Integer.parseInt(textContent));
		} else if (currentElement.indexOf("roadIndex") != -1) {
			currentRoute.setRoadIndex(Integer.parseInt(textContent));
		} else if (currentElement.indexOf("toll") != -1) {
			currentRoute.setToll(Integer.parseInt(textContent));
		} else if (currentElement.indexOf("traffic") != -1) {
			currentRoute.setTraffic(Integer.parseInt(textContent));
		} else if (currentElement.indexOf("envelope") != -1) {
			// Needs at least four comma-separated values. Fewer throw, and run() catches that as
			// an error.
			String[] envelopeStr = textContent.split(",");
			// Each raw value is divided by 460800.0 before E6 conversion. For example, 53913600
			// becomes 117.0.
			currentRoute.getEnvelope().setLon1(
					CNMKCommon.convertLonLat2E6(Double
							.parseDouble(envelopeStr[0]) / 460800.0));
			currentRoute.getEnvelope().setLat1(
					CNMKCommon.convertLonLat2E6(Double
							.parseDouble(envelopeStr[1]) / 460800.0));
			currentRoute.getEnvelope().setLon2(
					CNMKCommon.convertLonLat2E6(Double
							.parseDouble(envelopeStr[2]) / 460800.0));
			currentRoute.getEnvelope().setLat2(
					CNMKCommon.convertLonLat2E6(Double
							.parseDouble(envelopeStr[3]) / 460800.0));
		} else if (currentElement.indexOf("via1side") != -1) {
			currentRoute.setVia1side(Integer.parseInt(textContent));
		} else if (currentElement.indexOf("via1distance") != -1) {
			currentRoute.setVia1distance(Integer.parseInt(textContent));
		} else if (currentElement.indexOf("segcnt") != -1) {
			currentRoute.setStepCount(Integer.parseInt(textContent));
		}
		// 处理<segmt>内部标签
		else if (currentElement.equals("dist")) {
			currentStep.getDist().setValue(Float.parseFloat(textContent));
		}
		// 路名
		else if (currentElement.indexOf("string") != -1
				&& currentTag.indexOf("RoadName") != -1) {
			if (!inStringElement) {
				roadNameIndex = Integer.parseInt(textContent);
			} else {
				// The buffer grows with every chunk, and the name is re-stored each time so that
				// the last call holds the full text.
				roadNameBuffer.append(textContent);
				if (roadNameIndex == 1) {
					currentStep.setChiRoadName(roadNameBuffer.toString());
				} else if (roadNameIndex == 2) { // 英文路名
					currentStep.setEngRoadName(roadNameBuffer.toString());
				}
			}
		} // 方向
		else if (currentElement.indexOf("dir") != -1) {
			currentStep.setDir(directionText(Integer.parseInt(textContent),
					request.getLangCode()));
			currentStep.setDirFlag(Integer.parseInt(textContent));
		} // 转向动作
		else if (currentElement.indexOf("action") != -1) {
			// Only stored here. addinfo reads it, so action must come before addinfo within a
			// segment.
			lastAction = textContent;
		}
		// 附加信息
		else if (currentElement.indexOf("addinfo") != -1) {
			// A nonzero addinfo takes precedence over the turn action. On "0" the last action code
			// supplies both the text and the flag.
			if (!textContent.equals("0")) {
				currentStep.setAction(roadTransitionText(
						Integer.parseInt(textContent), request.getLangCode()));
				currentStep.setActionFlag(Integer.parseInt(textContent));
			} else {
				currentStep.setAction(actionText(Integer.parseInt(lastAction),
						request.getLangCode()));
				currentStep.setActionFlag(Integer.parseInt(lastAction));
			}
			// An empty action becomes a single space, so the last field of the guide content is
			// never empty.
			if (currentStep.getAction() == null
					|| currentStep.getAction().equals("")) {
				currentStep.setAction(" ");
			}
		} else if (currentElement.indexOf("clistcnt") != -1) {
			currentStep.setClistcnt(Integer.parseInt(textContent));
		} else if (currentElement.indexOf("string") != -1
				&& currentTag.indexOf("SegPos") != -1) {
			segPosText += textContent; // 经（纬）度数值
		}
	}

	/**
	 * 
	 * 解析结束
	 */
	@Override
	public void endDocument() {
		Log.d("route", "解析完毕....");

	}

	/**
	 * 
	 * 处理结束标签
	 */
	@Override
	public void endElement(String uri, String localName, String name) {
		// Text after a closing tag, such as indentation, belongs to no element.
		currentElement = "";
		// 结束关闭<endPoint>
		if (localName.indexOf("endPoint") != -1) {
			currentTag = "";
		} else if (localName.indexOf("string") != -1
				&& currentTag.indexOf("EndPos") != -1) {
			// Early return so that no other closing-tag branch runs for end-point strings.
			inStringElement = !inStringElement;
			return;
		}
		// 结束关闭 <clist>
		else if (localName.equals("clist")) {
			currentTag = "";
		}
		// 结束关闭 <roadName>
		else if (localName.indexOf("roadName") != -1) {
			currentTag = "";
		}// 结束关闭 <segmt>
		else if (localName.indexOf("segmt") != -1) {
			// 将一个路段的导航信息拼接为引导内容
			String guideContent = currentStep.getChiRoadName() + ";"
					+ currentStep.getEngRoadName() + ";"
					+ currentStep.getDir() + ";"
					+ currentStep.getDist().getValue() + ";"
					+ currentStep.getDist().getUnit() + ";"
					+ currentStep.getAction();
			currentStep.setGuideContent(guideContent);
			currentRoute.addStepList(currentStep);
		} else if (localName.indexOf("string") != -1
				&& currentTag.indexOf("RoadName") != -1) {
			// Reset after every string, so the index text never leaks into the name.
			roadNameBuffer = new StringBuffer();
			inStringElement = !inStringElement;
		} else if (localName.indexOf("string") != -1
				&& currentTag.indexOf("SegPos") != -1) {
			// 经度与纬度交替出现，凑齐一对后生成一个点
			if (!inStringElement) {
				// Coordinates alternate longitude then latitude. A point is only added once the
				// latitude closes.
				lastLon = Double.parseDouble(segPosText);
			} else {
				lastLat = Double.parseDouble(segPosText);
				// GeoPoint takes latitude first.
				GeoPoint point = new GeoPoint(lastLat, lastLon);
				currentStep.getClist().add(point);
			}
			inStringElement = !inStringElement;
			// Cleared after each string so that the next value starts empty.
			segPosText = "";
		}
		// 结束一条路线
		else if (localName.indexOf("routeInfo") != -1) {
			// The start node always copies the request start, whatever the response holds.
			currentRoute.getStartNode().getPos()
					.setLongitudeE6(startPos.getLongitudeE6());
			currentRoute.getStartNode().getPos()
					.setLatitudeE6(startPos.getLatitudeE6());
			// Route中添加start和end参数
			currentRoute.setViaNodeList(request.getStartPoint());
			currentRoute.setViaNodeList(request.getEndPoint());
			// Route中添加途径点viaNodeList
			if (request.getViaPoint().size() > 0) {
				for (int i = 0; i < request.getViaPoint().size(); i++) {
					currentRoute.setViaNodeList((CNMKPlanNode) request.getViaPoint().get(i));
				}
			}
			result.addRoute(currentRoute);
			currentTag = "";
		}

	}

	/**
	 * 
	 * 下载数据并解析
	 */
	@Override
	public int run() {
		try {
			// Cleared per run. If open() fails, nothing is parsed, result keeps its previous value
			// and hasError is set.
			hasError = false;
			HttpDownloader downloader = new HttpDownloader();
			if (downloader.open(requestUrl)) {
				System.out.println("驾车====="+requestUrl);
				downloader.readAll();
				String responseStr = new String(downloader.getBuffer(),"UTF-8");

				//截取响应中的<response>部分
				responseStr = responseStr.substring(0,
						responseStr.indexOf("</response>")+11);

				SAXParserFactory saxParserFactory = SAXParserFactory
						.newInstance();
				saxParserFactory.setNamespaceAware(true);
				SAXParser parser = saxParserFactory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				xmlReader.setContentHandler(this);
				// 不加载外部实体
				xmlReader.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				
				InputSource inputSource = new InputSource(
						new StringReader(responseStr));
				inputSource.setEncoding("UTF-8");
				xmlReader.parse(inputSource);
			} else {
				hasError = true;
				errorMsg = "cannot open " + requestUrl;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any parse, number or index failure ends here with the exception text as the message.
			hasError = true;
			errorMsg = e.toString();
		}

		// Sent whether or not parsing succeeded. resultCode is not changed anywhere in this
		// method.
		CNMKAPImgr.getMgr().sendMessage(CNMKManager.MSG_DRIVE_ROUTE_RESULT, resultCode);

		return 0;
	}

	/**
	 * 
	 * 开始解析
	 */
	@Override
	public void startDocument() {
		// 创建驾车规划结果对象
		Log.d("route", "开始解析....");
		// A fresh result per parse, so routes from an earlier run are not mixed in.
		result = new CNMKDriveRouteResult();

	}

	/**
	 * 
	 * 解析开始时标签
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {
		currentElement = localName;

		if (localName.indexOf("errorMsg") != -1) {
			// The presence of an errorMsg element alone marks the response as failed.
			hasError = true;
		}
		// 构造一条路线对象
		if (localName.indexOf("routeInfo") != -1) {
			// Nested route tags such as distsum assume routeInfo opened first, since currentRoute
			// is only created here.
			currentRoute = new CNMKRoute();
			currentRoute.setLangCode(request.getLangCode()); // 设置路线显示语言
		}
		// 构造路线内部对象-----
		else if (localName.indexOf("distsum") != -1) {
			// The unit is taken from the first attribute by position, not by name.
			currentRoute.getDistsum().setUnit(attributes.getValue(0));
		} else if (localName.indexOf("endPoint") != -1) {
			currentTag = "EndPos";
		} else if (localName.indexOf("duration") != -1) {
			currentRoute.getDuration().setUnit(attributes.getValue(0));
		} else if (localName.indexOf("consumption") != -1) {
			currentRoute.getConsumption().setUnit(attributes.getValue(0));
		}
		// 构造路段 --- <segmt>(路段开始)
		else if (localName.indexOf("segmt") != -1) {
			currentStep = new CNMKDriveRouteInfo();
		} else if (localName.equals("dist")) {
			currentStep.getDist().setUnit(attributes.getValue(0));
		}
		// 标记路名开始
		else if (localName.indexOf("roadName") != -1) {
			currentTag = "RoadName";
		}
		// 标记坐标串开始
		else if (localName.equals("clist")) {
			currentTag = "SegPos";
		}
	}
}
