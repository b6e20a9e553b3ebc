package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the areas parsed from the area configuration.
 */
public class CNMKHotPointEngine$GetCode {
	  public final List mcodeArea;
	  final CNMKHotPointEngine engine;

	  // entries are separated by ';', fields by ','
	  void loadCodeAreas(String config) {
		    // Each entry reads "adcode,a,b,c,d", where a,b is the start point and c,d the
		    // end point. An entry with fewer than five fields throws; a trailing ';' adds no
		    // entry.
		    String[] areaConfig = config.split(";");
		    
		    for (int j = 0; j < areaConfig.length; j ++) {
		    	String[] ranges = areaConfig[j].split(",");
		    	HotPointRequest hotPointRequest = new HotPointRequest(this);
			    hotPointRequest.adcode = Integer.valueOf(ranges[0]);
			    hotPointRequest.startPoint = new GeoPoint(Double.valueOf(ranges[1]).doubleValue(), Double.valueOf(ranges[2]).doubleValue());
			    hotPointRequest.endPoint = new GeoPoint(Double.valueOf(ranges[3]).doubleValue(), Double.valueOf(ranges[4]).doubleValue());
			    mcodeArea.add(hotPointRequest);  
		    }
		  }

		  public void getCurAdcode(GeoPoint code) {
		    
		  }

		  public CNMKHotPointEngine$GetCode(CNMKHotPointEngine engine) {
			this.engine = engine;
		    this.mcodeArea = new ArrayList();
		  }
		}
