/*
 * Corrects map positions using downloaded offset grids and keeps a small cache of those grids. A
 * position maps to a grid key in three steps: latitude is scaled by 3/2, whole units are counted
 * west of 180 and south of 135, and eighths are counted inside that unit; finer eighths then pick
 * a cell and a fraction inside it. changePos looks up the grid for the point, interpolates the
 * corrected position from the cell's corners, and calls prefetchNeighbors to queue downloads for
 * the 3x3 block around it. handleMessage parses each finished download into the cache and chains
 * the next queued id, while loadCache and saveCache keep one grid in loc.info between sessions.
 */
package vallavia.cenmapsdk.android.control;

import android.os.Message;

import vallavia.cenmapsdk.android.MapScale;
import vallavia.cenmapsdk.android.CNMKCommon;
import vallavia.cenmapsdk.android.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CNMKLocationMgr {
	static String prefix = "";
	private LocationTask loader = new LocationTask(this);
	/**
	 * Maps grid key (as Integer) to GridState; once 16 grids are held, handleMessage evicts the
	 * oldest key listed in cachedKeys before adding another.
	 */
	private Map locationCache = new HashMap();
	private ArrayList cachedKeys = new ArrayList();
	private String cacheDir = null;
	/**
	 * Key of the grid holding the last changePos point, which saveCache writes out; loadedKey is
	 * the grid read from loc.info, so saveCache skips rewriting a grid that came from disk.
	 */
	private int currentKey = 0;
	private int loadedKey = 0;

	/**
	 * Example: lon 116.4, lat 39.9 gives rlat 59.85, c = ceil(63.6) = 64 and r = ceil(75.15) = 76;
	 * the remainders 0.4 and 0.85 times 8 give x1 = 3 and y1 = 6, so the key is 3 + 60 + 6400 +
	 * 7600000 = 7606463.
	 */
	private long computeGridKey(double lon ,double lat) {
		//计算区域
		double rlat = lat * 3 / 2;
		double right = 180;
		double bottom = 135;
		
		long c = (long)Math.ceil(right - lon);
		long r = (long)Math.ceil(bottom - rlat);

		// Subtracting (right - c) leaves the position inside its unit cell as a fraction in [0,1),
		// so x1 and y1 below fall in 0..7.
		lon -= right - c; //调整x
		rlat -= bottom - r; //调整y
		
		lon *= 8;
		rlat *= 8;
		
		long x1 = (long)lon;
		long y1 = (long)rlat;
		
		lon -= x1;
		rlat -= y1;
		
		lon *= 8;
		rlat *= 8;
		
		long x2 = (long)lon;
		long y2 = (long)rlat;

		return x1 + 10 * y1 + 100 * c + 100000 * r;
	}

	/**
	 * Same arithmetic as computeGridKey. It also returns the sub-cell (x2, y2 in 0..7) and the
	 * fractional position inside it (fracX, fracY), and gridKey carries the grid key.
	 */
	private LocationFix computeGridOffset(double lon ,double lat) {
		LocationFix result = new LocationFix(this);
		
		//计算区域
		double rlat = lat * 3 / 2;
		double right = 180;
		double bottom = 135;
		
		long c = (long)Math.ceil(right - lon);
		long r = (long)Math.ceil(bottom - rlat);

		lon -= right - c; //调整x
		rlat -= bottom - r; //调整y
		
		lon *= 8;
		rlat *= 8;
		
		long x1 = (long)lon;
		long y1 = (long)rlat;
		
		lon -= x1;
		rlat -= y1;
		
		lon *= 8;
		rlat *= 8;
		
		long x2 = (long)lon;
		long y2 = (long)rlat;

		// Continuing the 116.4/39.9 example: the remainders 0.2 and 0.8 times 8 give x = 1 and y =
		// 6, with fractions of about 0.6 and 0.4.
		result.x = (int)x2;
		result.y = (int)y2;
		result.fracX = lon - x2;
		result.fracY = rlat - y2;
		result.gridKey = (int)(x1 + 10 * y1 + 100 * c + 100000 * r);

		return result;
	}
	
	/**
	 * Called once permission is granted: grid downloads may run from now on, and a load queued
	 * before (left pending by LocationTask.run) is started.
	 */
	void grantPermission(){
		// Read before enabled is set: a loader marked running while still disabled has a load
		// waiting, and only that case is resubmitted.
		boolean pending = !loader.enabled && loader.running;
		loader.enabled = true;
		if(pending)
			CNMKAPImgr.getMgr().getTaskManager().addTask(loader);
	}

	int saveCache() {
		// Any pending download is cancelled before the cache is written and cleared.
		cancelLoading();
		try {			
			GridState cache = (GridState)locationCache.get(currentKey);

			// Writes only the grid for the last changePos point, and only when it differs from the
			// one read from loc.info.
			if(cache != null && loadedKey != currentKey) {
				String savepath = String.format("%s/%s/", cacheDir, "loc.info");
				new File(savepath).createNewFile();
				FileOutputStream out = new FileOutputStream(savepath);

				// Layout is a 4-byte key, then 64 cells row by row, each with lon and lat as 4
				// bytes and six offsets as 2 bytes: 20 bytes per cell, 1284 bytes in all, read
				// back in the same order by loadCache.
				byte[] data = new byte[4];
				
				CNMKCommon.intTobyte((int)cache.gridKey, data, 0);
				out.write(data, 0, 4);
				
				for(int r = 0; r < 8; r++)
					for(int c = 0; c < 8; c++)
					{
						CNMKCommon.intTobyte((int)cache.grid.matrix[r][c].lon, data, 0);
						out.write(data, 0, 4);
						CNMKCommon.intTobyte((int)cache.grid.matrix[r][c].lat, data, 0);
						out.write(data, 0, 4);
						
						CNMKCommon.shortTobyte(cache.grid.matrix[r][c].rightDx, data, 0);
						out.write(data, 0, 2);
						CNMKCommon.shortTobyte(cache.grid.matrix[r][c].rightDy, data, 0);
						out.write(data, 0, 2);
						CNMKCommon.shortTobyte(cache.grid.matrix[r][c].topRightDx, data, 0);
						out.write(data, 0, 2);
						CNMKCommon.shortTobyte(cache.grid.matrix[r][c].topRightDy, data, 0);
						out.write(data, 0, 2);
						CNMKCommon.shortTobyte(cache.grid.matrix[r][c].topDx, data, 0);
						out.write(data, 0, 2);
						CNMKCommon.shortTobyte(cache.grid.matrix[r][c].topDy, data, 0);
						out.write(data, 0, 2);
					}
				
				out.close();
			}
		} catch (Exception e) {
		}
		
		// The cache is emptied whether or not the write succeeded, since exceptions above are
		// swallowed.
		locationCache.clear();
		cachedKeys.clear();
		return 0;
	}
	
	int loadCache(String path) {
		// cacheDir is kept for saveCache even when no file exists yet.
		cacheDir = path;
		try {
			String cachepath = String.format("%s/%s/", cacheDir, "loc.info");
			if(new File(cachepath).exists()) {
				FileInputStream in = new FileInputStream(cachepath);
				
				int fs = in.available();
				byte[] data = new byte[fs];
				in.read(data, 0, fs);
				in.close();
				
				GridState cache = new GridState(this);
				int p = 0;
				
				// A file shorter than 1284 bytes throws during parsing, and the exception is
				// swallowed before anything is put into the cache.
				cache.gridKey = CNMKCommon.byteToint(data[p], data[p+1], data[p+2], data[p+3]);
				p += 4;
				
				for(int r = 0; r < 8; r++) {
					for(int c = 0; c < 8; c++) {
						cache.grid.matrix[r][c].lon = CNMKCommon.byteToint(data[p], data[p+1], data[p+2], data[p+3]);
						p += 4;
						cache.grid.matrix[r][c].lat = CNMKCommon.byteToint(data[p], data[p+1], data[p+2], data[p+3]);
						p += 4;
						
						cache.grid.matrix[r][c].rightDx = CNMKCommon.byteToshort(data[p], data[p+1]);
						p += 2;
						cache.grid.matrix[r][c].rightDy = CNMKCommon.byteToshort(data[p], data[p+1]);
						p += 2;
						cache.grid.matrix[r][c].topRightDx = CNMKCommon.byteToshort(data[p], data[p+1]);
						p += 2;
						cache.grid.matrix[r][c].topRightDy = CNMKCommon.byteToshort(data[p], data[p+1]);
						p += 2;
						cache.grid.matrix[r][c].topDx = CNMKCommon.byteToshort(data[p], data[p+1]);
						p += 2;
						cache.grid.matrix[r][c].topDy = CNMKCommon.byteToshort(data[p], data[p+1]);
						p += 2;
					}
				}
				
				locationCache.put((int)cache.gridKey, cache);
				cachedKeys.add((int)cache.gridKey);
				// Marks this grid as the one on disk, so saveCache skips it until changePos moves
				// to another grid.
				loadedKey = (int)cache.gridKey;
			}
		}
		catch(Exception e) {
		}
		return 0;
	}
	
	int getState() {
		return 0;
	}
	
	int cancelLoading() {
		// If the task manager still held the queued task, it is removed and running is cleared;
		// otherwise running stays true and handleMessage clears it once the queue is empty.
		loader.downloader.cancel();
		if (CNMKAPImgr.getMgr().getTaskManager().cancelTask(loader))
			loader.running = false;
		return 0;
	}
		
//	^
//    |  y    7 
//	V  ------------
//	  |\      \    \
//	  | \      \    \
//	  |  \      \    \
//	  |   \      x->   \
//	  |    \          \
//	  |     \          \ 
//	  |      \          \
//	  |       \          \
//	  |        ------------
//	  7        \          \
//	            \   \      \
//	             \   数据   \
//	              \ 区域范围 \
//	               \   图   \
//                  \        \|
//                   --------->
//                      180, 135

	void prefetchNeighbors(GeoPoint pt) {
		// Same key arithmetic as computeGridKey, applied to the point's scaled integer
		// coordinates.
		double x = pt.lon / (1E6 * MapScale.scale);
		double y = pt.lat / (1E6 * MapScale.scale);
		y = y * 3 / 2;

		double right = 180;
		double bottom = 135;
		
		int c = (int)Math.ceil(right - x);
		int r = (int)Math.ceil(bottom - y);

		x -= right - c; //调整x
		y -= bottom - r; //调整y
		
		x *= 8;
		y *= 8;
		
		int x1 = (int)x;
		int y1 = (int)y;
		
		x -= x1;
		y -= y1;
		
		x *= 8;
		y *= 8;
		
		int x2 = (int)x;
		int y2 = (int)y;
		
		long key = x1 + 10 * y1 + 100 * c + 100000 * r;
		// The grid under the point is queued first, ahead of its neighbours.
		if(locationCache.get((int)key) == null)
			loader.addId((int)key);	
		
		//加载周围3x3范围内尚未缓存的区域
		for(int dx=-1; dx<=1; dx++)
		{
			for(int dy=-1; dy<=1; dy++)
			{
				long X = (long)(x1+dx);
				long Y = (long)(y1+dy);
				
				long C = (long)c;
				long R = (long)r;
				
				// A neighbour step outside 0..7 carries into the adjacent unit cell, and c and r
				// grow westward and southward; for example, x1 = 0 with dx = -1 becomes X = 7 in
				// unit C = c + 1.
				if(X < 0){
					C += 1;
					X += 8;
				}
				if(X > 7) {
					C -= 1;
					X -= 8;
				}
				if(Y < 0){
					R += 1;
					Y += 8;
				}
				if(Y > 7){
					R -= 1;
					Y -= 8;
				}
				
				int key2 = (int)(X + 10 * Y + 100 * C + 100000 * R);
				
				// The centre grid is skipped here because it was queued above.
				if(locationCache.get(key2) == null && key2 != (int)key){
					loader.addId(key2);
				}
			}
		}
		
		// firstId returns 0 for an empty queue; a loader that is already running picks up the new
		// ids when handleMessage chains the next one.
		if(!loader.running && loader.firstId() != 0) {
			//将locationtask设为运行状态
			loader.running = true; 
			
			loader.currentId = loader.firstId();
			CNMKAPImgr.getMgr().getTaskManager().addTask(loader);
		}
	}
	
	/**
	 * Runs once per finished download. The result is stored under loader.currentId and the next
	 * queued id is chained.
	 */
	boolean handleMessage(Message msg) {
		if(msg.what == CNMKManager.MSG_LOCATION_LOAD) {
			if(loader.enabled) {
				byte[] data = loader.downloader.getData();
				loader.downloader.disconnect(); //线程结束时，connection.disconnect();								
						
				// A download needs 1280 bytes, 64 cells of 20 bytes; unlike loc.info it has no
				// leading key, which is taken from currentId instead.
				if(data != null && data.length >= 8 * 8 * 20) {
					int p = 0;
					
					GridState cache = new GridState(this);
					
					cache.gridKey = loader.currentId;
					
					for(int r = 0; r < 8; r++) {
						for(int c = 0; c < 8; c++) {
							cache.grid.matrix[r][c].lon = CNMKCommon.byteToint(data[p], data[p+1], data[p+2], data[p+3]);
							p += 4;
							cache.grid.matrix[r][c].lat = CNMKCommon.byteToint(data[p], data[p+1], data[p+2], data[p+3]);
							p += 4;
							
							cache.grid.matrix[r][c].rightDx = CNMKCommon.byteToshort(data[p], data[p+1]);
							p += 2;
							cache.grid.matrix[r][c].rightDy = CNMKCommon.byteToshort(data[p], data[p+1]);
							p += 2;
							cache.grid.matrix[r][c].topRightDx = CNMKCommon.byteToshort(data[p], data[p+1]);
							p += 2;
							cache.grid.matrix[r][c].topRightDy = CNMKCommon.byteToshort(data[p], data[p+1]);
							p += 2;
							cache.grid.matrix[r][c].topDx = CNMKCommon.byteToshort(data[p], data[p+1]);
							p += 2;
							cache.grid.matrix[r][c].topDy = CNMKCommon.byteToshort(data[p], data[p+1]);
							p += 2;
						}
					}
					
					// Once 16 grids are held, the oldest inserted one is dropped; remove(0) on the
					// list removes by index.
					if(cachedKeys.size() >= 16) {
						locationCache.remove(cachedKeys.get(0));
						cachedKeys.remove(0);				
					}
					
					locationCache.put(loader.currentId, cache);
					cachedKeys.add(loader.currentId);
				}

				// The id leaves the queue even when the data was null or short, so a failed grid
				// comes back only if prefetchNeighbors queues it again. While loading is disabled
				// the id stays queued, and firstId below returns it again.
				loader.removeId(loader.currentId);
			}
				
			//每次加载完一个locationcache，都执行下面的语句，
			//判断是否还有新增加入到队列中的locationcache，若有，则继续加载
			loader.downloader.reset();
			int id;
			if((id = loader.firstId()) != 0) {
				loader.currentId = id;
				CNMKAPImgr.getMgr().getTaskManager().addTask(loader);
			}
			else {
				loader.running = false;
			}
			
			return true;
		}		
		return false;
	}	

	public boolean changePos(GeoPoint pt, GeoPoint npt) {
		double px = pt.lon / (1E6 * MapScale.scale);
		double py = pt.lat / (1E6 * MapScale.scale);
		
		//计算区域
		currentKey = (int)computeGridKey(px, py);
		
		// currentKey is updated even when the grid is not cached, so saveCache always refers to
		// the latest point's grid.
		GridState cache = (GridState)locationCache.get(currentKey);

		if(cache != null) {
			LocationFix pos = computeGridOffset(px, py);
			
			// matrix is indexed row y, then column x; the cell's lon/lat is its corrected
			// lower-left corner, and the right, top and topRight offsets give the other three
			// corners in the same scaled integer units.
			GridCell cell = cache.grid.matrix[pos.y][pos.x];
			double ax = (double)(cell.lon)/ (1E6 * MapScale.scale);
			double ay = (double)(cell.lat) / (1E6 * MapScale.scale);
			double bx = (double)(cell.lon + cell.rightDx) / (1E6 * MapScale.scale);
			double by = (double)(cell.lat + cell.rightDy) / (1E6 * MapScale.scale);
			
			// Bilinear blend of the four corner offsets. First along x (pos.fracX) on the lower and
			// upper edges, then along y (pos.fracY) between them.
			double bottom_x = ax * (1 - pos.fracX) + bx * pos.fracX;
			double bottom_y = ay * (1 - pos.fracX) + by * pos.fracX;
			
			ax = (double)(cell.lon + cell.topDx) / (1E6 * MapScale.scale);
			ay = (double)(cell.lat + cell.topDy) / (1E6 * MapScale.scale);
			bx = (double)(cell.lon + cell.topRightDx) / (1E6 * MapScale.scale);
			by = (double)(cell.lat + cell.topRightDy) / (1E6 * MapScale.scale);
			
			double top_x = ax * (1 - pos.fracX) + bx * pos.fracX;
			double top_y = ay * (1 - pos.fracX) + by * pos.fracX;
			
			// With fracX 0.6 and fracY 0.4, each edge takes 0.4 of its left corner and 0.6 of its
			// right, and the result takes 0.6 of the lower edge and 0.4 of the upper.
			px = bottom_x * (1 - pos.fracY) + top_x * pos.fracY;
			py = bottom_y * (1 - pos.fracY) + top_y * pos.fracY;
			
			// Converted back to the scaled integer units of pt; the cast truncates toward zero.
			npt.lat = (int)(1E6 * py * MapScale.scale);
			npt.lon = (int)(1E6 * px * MapScale.scale);
			
			prefetchNeighbors(pt);
			return true;
		}
		else {
			// Without a cached grid the point passes through unchanged and false is returned; the
			// prefetch still queues this grid so a later call can correct it.
			npt.setLatitudeE6(pt.getLatitudeE6());
			npt.setLongitudeE6(pt.getLongitudeE6());
			prefetchNeighbors(pt);
			return false;
		}
	}
}
