/*
 * Static helpers for the map controls: converting between degrees, E6 integers and the map
 * service's unit, measuring angles and distances, and thinning polylines for a zoom level.
 * compressShapePointsByScale turns the level into a tolerance via CNMKMapMgr.getFactScale.
 * simplifyPolyline then flags all points as kept, simplifySegment recursively clears the flags of
 * points lying within the tolerance of their chord, and the flagged points are copied out in
 * order. Other helpers load asset bitmaps into Drawables, test a screen segment against a view
 * rectangle, pack and unpack little-endian integers, and append text to a file on external
 * storage. loadBmp and loadBmpRotate share a lazily filled, cached BitmapDrawable constructor.
 */
package vallavia.cenmapsdk.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;

import vallavia.cenmapsdk.android.control.CNMKMapMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * 
 * CNMKCommon类，提供控件依赖的公共方法
 */
public class CNMKCommon {
	final public static int RET_FAILED = -1;
	public static int RET_OK = 0;
	final public static int RET_NO_PROC = 2;
	final public static int RET_ITER_FINISH = 1;
	/** 当前无网络连接标志 */
	final public static int RET_NO_NETWORK = 3;
    /**
     * Read once at class load; it selects which BitmapDrawable constructor the bitmap loaders use.
     */
    final private static int sdkVersion; 
    /**
     * Shared by isNearZero, gt_zero and lt_zero; the distances they test are in units of E6/10.
     */
    private static double epsilon = 0.01;	

	
	// 地图服务中的度转换系数
	public static double DEGREE2UNIT = 46080d * 10d;
	// DPI适配系数
	public static double DENISTY = 1.5;
	
    static {
    	sdkVersion = Integer.parseInt(Build.VERSION.SDK);
    }
	
	/**
	 * 将E6经纬度坐标转换为度坐标
	 * @param degree
	 * @return
	 */
	public static double convertE62LonLat(int degree) {
		// Example with LV 1.0: 116397000 becomes 116.397.
		return degree / (1e6*AA.LV);
	}
	
	/**
	 * 将度坐标转换为E6经纬度坐标
	 * @param degree
	 * @return
	 */
	public static int convertLonLat2E6(double degree) {
		// The cast truncates toward zero: 39.9087654321 becomes 39908765.
		return (int) (1e6 * degree * AA.LV);
	}
	
	/**
	 * 将E6经纬度坐标转换为wgs84坐标
	 * @param deg
	 * @return
	 */
	public static int E6Towgs84(int deg) {
		// Degrees times 460800 units per degree: 116000000 E6 gives 116.0 degrees, which gives
		// 53452800.
		return (int)((deg / (1e6*AA.LV)) * DEGREE2UNIT);
	}
	
	/**
	 * 将wgs84坐标转换为E6经纬度坐标
	 * @param wgs84
	 * @return
	 */
	public static int wgs84ToE6(int wgs84) {
		double deg = (double)wgs84 / DEGREE2UNIT;
		// Both directions truncate, so a round trip can lose one unit.
		return (int)(deg * 1e6 * AA.LV);
	}
	                     
  
	/**
	 * 根据起止点的经纬度坐标，计算方向角
	 */
	public static double calcAngleBy2Point(int x1, int y1, int x2, int y2) {
		int Deltay = y2 - y1; // x1,y1 x2,y2中的y相减
		int Deltax = x2 - x1;
		double angle = 0;
		// if deltay = 0
		if (0 == Deltay) {
			if (Deltax > 0) {
				angle = 90;
			} else if (Deltax<0) {
				angle = -90;
			} else {
				return angle;
			}
		} else if (0 == Deltax) {
			if (Deltay > 0) {
				angle = 0;
			} else {
				return 180.0;
			}
		} else {
			angle = (Math.atan2((double) Deltax, (double) Deltay)) * 180 / 3.1415926;
		}
		return angle;
		
	}

	/**
	 * 快速求两点间的距离
	 */
	public static int calcFastDistance(GeoPoint point1, GeoPoint point2) {
		if (point1 == null || point2 == null) {
			return 0;
		}
		// Dividing E6 values by 10 gives a planar distance in 1e-5 degree steps, not metres: a
		// latitude difference of 1000 with an equal longitude gives 100.
		double Deltay = (point1.lat - point2.lat) / 10; // x1,y1 x2,y2中的y相减
		double Deltax = (point1.lon - point2.lon) / 10;

		return (int) java.lang.Math.sqrt(Deltay * Deltay + Deltax * Deltax); // distance的单位
	}

	/**
	 * 返回-1，失败；返回0，成功
	 * 
	 * @param polyline
	 * @param level
	 *            : 比例尺级别
	 * @param sparsePolyline
	 *            : 压缩后的形状点
	 * @return
	 */

	public static int compressShapePointsByScale(ArrayList<GeoPoint> polyline, int level,
			ArrayList<GeoPoint> sparsePolyline) {

		// On a null list nothing is cleared. When there are fewer than two points, sparsePolyline
		// is left empty after the clear.
		if (polyline == null || sparsePolyline == null) {
			return CNMKCommon.RET_FAILED;
		}

		sparsePolyline.clear();
		// Compared against perpendicularDistance results, so both are in the same E6/10 units.
		long tolerance = getToleranceByScale(level);
		if (simplifyPolyline(polyline, sparsePolyline, tolerance) < 0)
			return CNMKCommon.RET_FAILED;
		return 0;
	}


	private static int simplifyPolyline(ArrayList<GeoPoint> ppolyline,
			ArrayList<GeoPoint> psparsedpolyline, long tolerance) {
		int num = ppolyline.size();
		int numsampled = 0;
		if (num < 2)
			return -1;

		// Flags start at 1. simplifySegment only clears indexes strictly between its bounds, so
		// the first and last points always survive.
		int sampled[] = new int[num];
		for (int i = 0; i < num; i++) {
			sampled[i] = 1;
		}

		// / <summary>
		// / 以递归方式运行DP简化。
		// / </summary>
		simplifySegment(ppolyline, sampled, 0, num - 1, tolerance);
		for (int i = 0; i < num; i++) {
			if (sampled[i] <= 0)
				continue;

			psparsedpolyline.add(ppolyline.get(i));
			numsampled++;
		}

		return numsampled;
	}

	private static int simplifySegment(ArrayList<GeoPoint> ppolyline,
			int psampledpointindexes[], int iSIndex, int iEIndex, long tolerance) {
		// A span with no interior points has nothing to drop.
		if ((iEIndex - 1) <= iSIndex) {
			return 0;
		}

		long maxdist = -1; // 线段离点的最大距离
		int maxpos = 0; // index of point to compare to for maximum distance.
		long ds;

		// Finds the interior point farthest from the chord. The strict > keeps the first one on
		// ties.
		for (int i = iSIndex + 1; i < iEIndex; i++) {
			ds = perpendicularDistance(ppolyline.get(i), ppolyline.get(iSIndex), ppolyline.get(iEIndex));
			if (ds > maxdist) {
				maxpos = i;
				maxdist = ds;
			}
		}

		// If that farthest point is at or beyond the tolerance, it is kept and both halves are
		// refined with it as a shared endpoint. Otherwise every interior point is dropped. Because
		// distances are never negative, a tolerance of 0 keeps every point. Example: with
		// tolerance 100, a middle point 50 units off its chord is dropped.
		if (maxdist >= tolerance) {
			simplifySegment(ppolyline, psampledpointindexes, iSIndex, maxpos, tolerance);
			simplifySegment(ppolyline, psampledpointindexes, maxpos, iEIndex, tolerance);
		} else {
			for (int i = iSIndex + 1; i < iEIndex; i++)
				psampledpointindexes[i] = 0;// 将采样点设为不使用
		}

		return 0;
	}

	private static long perpendicularDistance(GeoPoint p, GeoPoint l1, GeoPoint l2) {
		double dx = 0;
		double dy = 0;
		// The integer division by 10 happens before widening to double, so coordinates are
		// truncated to 1e-5 degree steps.
		double x0 = l1.getLongitudeE6() / 10;
		double x1 = p.getLongitudeE6() / 10;
		double x2 = l2.getLongitudeE6() / 10;
		double y0 = l1.getLatitudeE6() / 10;
		double y1 = p.getLatitudeE6() / 10;
		double y2 = l2.getLatitudeE6() / 10;
		double le;
		double x3 = 0;
		double y3 = 0;
		double maxdist = 0;
		double l12x = x2 - x0; // l12
		double l12y = y2 - y0; // l12

		// 算 le
		le = Math.sqrt(l12x * l12x + l12y * l12y);

		// 当l1等于l2, distance = d1 或 d2
		if (isNearZero(le)) {
			dx = x1 - x0;
			dy = y1 - y0;
			maxdist = Math.sqrt(dx * dx + dy * dy);
			if (isNearZero(maxdist)) {
				maxdist = 0;
			}

		} else {
			// 方向矢量
			l12x = l12x / le; // l12/le
			l12y = l12y / le; // l12/le

			// 点到root点对应的经线的投影长度
			double dproduct = (x1 - x0) * l12x + (y1 - y0) * l12y;

			// 如果投影为负，点到root点对应的经线的投影长度即为距离
			if (!gt_zero(dproduct)) {
				dx = x1 - x0;
				dy = y1 - y0;

				maxdist = Math.sqrt(dx * dx + dy * dy);
			} else {

				// When the projection ends before l2, the foot of the perpendicular lies inside
				// the segment.
				if (lt_zero(dproduct - le)) // dx < le
				{

					// 算重点坐标 x3, y3
					x3 = x0 + dproduct * l12x;
					y3 = y0 + dproduct * l12y;

					// 算距离
					dx = x1 - x3;
					dy = y1 - y3;

					maxdist = Math.sqrt(dx * dx + dy * dy);

				} else { // 投影大于 le(l1pNear长度), 点到root点对应的经纬线的投影长度即为l2的距离

					dx = x1 - x2;
					dy = y1 - y2;
					maxdist = Math.sqrt(dx * dx + dy * dy);
				}
			}
		}
		
		// Truncated to whole units before the comparison with the tolerance.
		return (long) maxdist;
		

	}

	/**
	 * True only inside the open interval (-epsilon, epsilon).
	 */
	private static boolean isNearZero(double d) {
		if (d < epsilon && d > -epsilon) {
			return true;
		}

		return false;
	}

	/**
	 * Values within ±epsilon count as neither positive (here) nor negative (lt_zero).
	 */
	public static boolean gt_zero(double d) {
		if (d > epsilon) {
			return true;
		}

		return false;
	}

	public static boolean lt_zero(double d) {
		if (d < -epsilon) {
			return true;
		}

		return false;
	}

	
	private static long getToleranceByScale(int level) {
		// Integer division, so any scale below 100 yields tolerance 0 and keeps every point.
		return CNMKMapMgr.getFactScale(level) / 100L;
	}

	/**
	 * Sums the truncated calcFastDistance of each consecutive pair; a list of zero or one point
	 * gives 0.
	 */
	public static int calcPolylineDistance(ArrayList<GeoPoint> path) {
		int i;
		int dist = 0;
		for (i=0; i<path.size()-1; i++) {
			dist += calcFastDistance(path.get(i), path.get(i+1));
		}
		
		return dist;
	}
	
	/**
	 * Returns null when external storage is not mounted, and the path string otherwise.
	 */
	public static String getSDPath(){ 
		 File sdDir = null; 
		 boolean sdCardExist = Environment.getExternalStorageState()   
		                     .equals(android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
		 if   (sdCardExist)   
		  {                               
		     sdDir = Environment.getExternalStorageDirectory();//获取根目录 
		     System.out.println(sdDir.toString());	    
		 }   
		 if (sdDir == null) {
			 return null;
		 }
		   return sdDir.toString(); 
	 }
	
	/*
	 * put bmp to Drawable
	 * 
	 * @param Context: mapview context
	 * @param path: Bmp File path in assets directory
	 * @return Drawable
	 */

	private static Constructor bitmapDrawableConstructor = null;
	
	/**
	 * Below API level 4 the single-argument BitmapDrawable constructor is used. Otherwise the
	 * (Resources, Bitmap) constructor is looked up by reflection once and cached for loadBmpRotate
	 * too. Any exception, such as a missing asset or a failed reflection step, is printed and
	 * yields null.
	 */
	public static Drawable loadBmp(Context mapCtx, String path) {
		BitmapDrawable bmpDrawable = null;
		try {
			InputStream is = mapCtx.getAssets().open(path);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			if (sdkVersion < 4) {			
				bmpDrawable = new BitmapDrawable(bmp);
			} else {
				Resources res = mapCtx.getResources();
				if (bitmapDrawableConstructor == null) {
					Class c = Class.forName("android.graphics.drawable.BitmapDrawable");
					bitmapDrawableConstructor = c.getConstructor(new Class[]{Resources.class, Bitmap.class});
				}
				
				bmpDrawable = (BitmapDrawable) bitmapDrawableConstructor.newInstance(new Object[]{res, bmp});
			}		

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return bmpDrawable;
	}

	/**
	 * Returns the decoded bitmap without wrapping it, or null if opening or decoding throws.
	 */
	public static Bitmap loadBmpFromAsset(Context ctxt, String fileName) {
		Bitmap bmp = null;
		try {
			InputStream is = ctxt.getAssets().open(fileName);
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return bmp;
	}
	
	public static Drawable loadBmpRotate(Context mapCtx, String path, float angle) {
		BitmapDrawable bmpDrawable = null;

		try {
			InputStream is = mapCtx.getAssets().open(path);
			Bitmap orgBmp = BitmapFactory.decodeStream(is);
			is.close();
			
			Matrix matrix = new Matrix();   
			matrix.reset();
			matrix.setRotate(angle);   
			// An undecodable asset leaves orgBmp null, so getWidth throws and the catch returns
			// null. A 90-degree rotation swaps width and height.
			Bitmap newBmp = Bitmap.createBitmap(orgBmp, 0, 0, orgBmp.getWidth(), orgBmp.getHeight(), matrix, true); 
			if (sdkVersion < 4) {			
				bmpDrawable = new BitmapDrawable(newBmp);
			} else {
				Resources res = mapCtx.getResources();
				if (bitmapDrawableConstructor == null) {
					Class c = Class.forName("android.graphics.drawable.BitmapDrawable");
					bitmapDrawableConstructor = c.getConstructor(new Class[]{Resources.class, Bitmap.class});
				}
				
				bmpDrawable = (BitmapDrawable) bitmapDrawableConstructor.newInstance(new Object[]{res, newBmp});
			}		

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return bmpDrawable;
	}
	
	/**
	 * Returns false only when both endpoints are beyond the same edge, with the edges themselves
	 * counting as outside. It can still return true for segments that miss the rectangle, e.g.
	 * (-10,5) to (5,-10).
	 */
	public static boolean isLineCrossingRect(Point p1, Point p2, int width, int height) {
		if ((p1.x <= 0 && p2.x <=0) ||
				(p1.x >= width && p2.x >= width) ||
				(p1.y <=0 && p2.y <= 0) ||
				(p1.y >= height && p2.y >= height))
			return false;
		else 
			return true;
	}
	
    /**
     * Little-endian, with a as the lowest byte: (1,0,0,0) gives 1, and d supplies the sign.
     */
    public static int byteToint(byte a, byte b, byte c, byte d) {
        return (a & 0xff) | ((b & 0xff) << 8) |
               ((c & 0xff) << 16) | (d << 24);
    }
    
    /**
     * The same int expression is widened to long, so bytes ff ff ff ff give -1 rather than
     * 4294967295.
     */
    public static long byteTolong(byte a, byte b, byte c, byte d) {
        return (a & 0xff) | ((b & 0xff) << 8) |
               ((c & 0xff) << 16) | (d << 24);
    }
    
    public static short byteToshort(byte a, byte b) {
        return (short)((a & 0xff) | ((b & 0xff) << 8));
    }
    
    /**
     * Inverse of byteToint: writes the lowest byte first into offset through offset+3.
     */
    public static void intTobyte(int i, byte[] bytes, int offset) {
    	bytes[offset] = (byte)(0xff & i);
    	bytes[offset+1] = (byte)(0xff & (i>>8));
    	bytes[offset+2] = (byte)(0xff & (i>>16));
    	bytes[offset+3] = (byte)(0xff & (i>>24));
    }

    public static void shortTobyte(short i, byte[] bytes, int offset) {
    	bytes[offset] = (byte)(0xff & i);
    	bytes[offset+1] = (byte)(0xff & (i>>8));
    }

    /**
     * Appends data in the platform default charset to a file in a cenmapapi folder at the storage
     * root. It does nothing when storage is unmounted, and prints any exception. mkdir creates
     * only that one folder level.
     */
    public static void printToFile(String filePath, String data) {
    	
    	String sdpath = getSDPath();
    	if (sdpath == null) {
    		return;
    	}
    	try {
    		String path = sdpath + "/cenmapapi";
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdir();
			} 
			
			path = sdpath + "/cenmapapi/" + filePath;
			File file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			}
			
			// The true argument opens in append mode, and the finally block closes the stream even
			// when the write fails.
			FileOutputStream fs = new FileOutputStream(file, true);
			byte []buf = data.getBytes();
			try {
				fs.write(buf, 0, buf.length);
			} finally {
				fs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
    
    
}
