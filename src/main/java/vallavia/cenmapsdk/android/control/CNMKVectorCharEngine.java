/*
 * Keeps map tile bitmaps in three tiers: the tiles on screen (tileEntries), an in-memory bitmap
 * cache ordered by bitmapLruKeys, and .map files under cacheRoot/gpsmapcache listed in
 * recentTileKeys. init must run first. It borrows the shared read buffer and rebuilds the disk
 * list from the saved index file and the folder listing. updateTiles recomputes the visible tiles,
 * fills them from memory, then reads the rest from disk. decodeAndStore turns raw tile bytes into
 * a bitmap and writes the file, putTile records a new bitmap, and flushTiles saves the disk list
 * before recycling everything.
 */
package vallavia.cenmapsdk.android.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import vallavia.cenmapsdk.android.MapScale;
import vallavia.cenmapsdk.android.CNMKCommon;
import vallavia.cenmapsdk.android.map.CNMKMapView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CNMKVectorCharEngine {
	/**
	 * Static, so the manager passed to the most recently built engine is the one every instance
	 * uses.
	 */
	private static CNMKManager manager;
	CNMKMapView mapView;
	/**
	 * Tiles that have a .map file in the cache folder, most recent first; cacheTileFile and
	 * pruneTileFiles stop it growing past 1024, and saveTileIndex writes it in this order.
	 */
	private ArrayList recentTileKeys;
	/**
	 * Keys of bitmapCache, most recently used first; the last one is evicted when the cache
	 * reaches bitmapCacheCapacity.
	 */
	private ArrayList bitmapLruKeys;
	private Map bitmapCache;
	/**
	 * Tiles in the current view, keyed by TileKey; rebuilt by updateTiles and reloadTiles.
	 */
	private Map tileEntries;
	private Iterator tileIterator;
	/**
	 * Borrowed from the map engine in init; its backing array is reused for file reads and index
	 * writes.
	 */
	private ByteBuffer scratchBuffer;
	private String cacheRoot;
	static String tileUrlPrefix;
	static String regionKey;
	static String styleKey;
	static String trafficMode;
	static boolean offlineOnly;
	private static int bitmapCacheCapacity;

	/**
	 * When the cache is full, the least recently used bitmap is evicted before the insert, then
	 * key moves to the front; with capacity 48 and 48 entries, the key at index 47 goes first.
	 */
	private void cacheBitmap(TileKey key, Bitmap bitmap) {
		if (bitmapCache.size() >= bitmapCacheCapacity) {
			int lastIdx = bitmapLruKeys.size() - 1;
			TileKey evictedKey = (TileKey) bitmapLruKeys.get(lastIdx);
			bitmapLruKeys.remove(lastIdx);
			bitmapCache.remove(evictedKey);
		}
		bitmapCache.put(key, bitmap);
		touchBitmap(key);
	}

	private void loadTileIndex(byte[] data, int length) {
		recentTileKeys.clear();
		// Each record is 12 bytes, three 4-byte ints for zoom, x and y; a trailing partial record
		// is ignored, so 30 bytes yield 2 keys.
		int entryCount = length / 12;
		int limit = 12 * entryCount;
		int pos = 0;
		while (pos < limit) {
			TileKey key = new TileKey();
			key.zoom = CNMKCommon.byteToint(data[pos], data[pos + 1],
					data[pos + 2], data[pos + 3]);
			pos += 4;
			key.tileX = CNMKCommon.byteToint(data[pos], data[pos + 1],
					data[pos + 2], data[pos + 3]);
			pos += 4;
			key.tileY = CNMKCommon.byteToint(data[pos], data[pos + 1],
					data[pos + 2], data[pos + 3]);
			pos += 4;

			// When trafficMode is empty and offlineOnly is set, records are read but none are
			// kept.
			if (trafficMode.equals("") && offlineOnly) {
				continue;
			}
			// Appending keeps the file order, most recent first.
			recentTileKeys.add(key);
		}
	}

	/**
	 * Names with no file behind them are skipped.
	 */
	private void deleteCachedFiles(String[] fileNames) {
		for (int i = 0; i < fileNames.length; i++) {
			String filePath = String.format("%s/%s/%s", cacheRoot,
					"gpsmapcache", fileNames[i]);
			File f = new File(filePath);
			if (f.exists()) {
				f.delete();
			}
		}
	}

	/**
	 * Reads "zoom_x_y.ext" back into a key; a name lacking either underscore, or a dot after the
	 * second, gives null, and a non-numeric part makes Integer.parseInt throw.
	 */
	private TileKey parseTileKey(String fileName) {
		int p1 = fileName.indexOf("_");
		if (p1 == -1) {
			return null;
		}
		int p2 = fileName.indexOf("_", p1 + 1);
		if (p2 == -1) {
			return null;
		}
		int p3 = fileName.indexOf(".", p2);
		if (p3 == -1) {
			return null;
		}
		String zoomStr = fileName.substring(0, p1);
		String xStr = fileName.substring(p1 + 1, p2);
		String yStr = fileName.substring(p2 + 1, p3);
		TileKey key = new TileKey();
		key.zoom = Integer.parseInt(zoomStr);
		key.tileX = Integer.parseInt(xStr);
		key.tileY = Integer.parseInt(yStr);
		return key;
	}

	/**
	 * Reconciles the disk list with the folder listing in two passes: first drop keys whose file
	 * is not listed, then append .map files the list lacks.
	 */
	private void pruneTileFiles(String[] fileNames) {
		int trimmedLen = recentTileKeys.size();
		for (int i = 0; i < trimmedLen;) {
			String expectedName = tileFileName((TileKey) recentTileKeys.get(i));
			int j = 0;
			while (true) {
				if (j < fileNames.length) {
					if (fileNames[j].equals(expectedName)) {
						break;
					}
					j = j + 1;
					continue;
				}
				break;
			}
			if (j == fileNames.length) {
				// The decrement keeps i on the same slot, since the next key has shifted into it;
				// trimmedLen shrinks to match.
				recentTileKeys.remove(i--);
				trimmedLen--;
			}
			i++;
		}

		// Only keys that survived the first pass are searched, so files appended below are not
		// checked against each other.
		trimmedLen = recentTileKeys.size();
		for (int i = 0; i < fileNames.length; i++) {
			if (fileNames[i].indexOf(".map") == -1) {
				continue;
			}
			try {
				String fullPath = String.format("%s/%s/%s", cacheRoot,
						"gpsmapcache", fileNames[i]);
				File f = new File(fullPath);
				if (!f.isFile()) {
					continue;
				}
				// Opening and closing the file checks it can be read; a failure goes to the catch
				// and the file is left alone.
				FileInputStream fis = new FileInputStream(fullPath);
				fis.available();
				fis.close();
				TileKey parsed = parseTileKey(fileNames[i]);
				int k = 0;
				while (true) {
					if (k < trimmedLen) {
						if (parsed.equals(recentTileKeys.get(k))) {
							break;
						}
						k = k + 1;
						continue;
					}
					break;
				}
				if (k == trimmedLen) {
					// Once the list holds 1024 keys, an unlisted file is deleted instead of
					// tracked.
					if (recentTileKeys.size() < 1024) {
						if (trafficMode.equals("") && offlineOnly) {
							continue;
						}
						recentTileKeys.add(recentTileKeys.size(), parsed);
					} else {
						f.delete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gives names like "12_3370_1552.map", the form parseTileKey reads back.
	 */
	private String tileFileName(TileKey key) {
		return String.format("%d_%d_%d", key.zoom, key.tileX, key.tileY) + ".map";
	}

	/**
	 * Moves key to index 0 by shifting each earlier key down one slot, so touching C in [A,B,C]
	 * gives [C,A,B]; a key not yet listed is inserted at the front.
	 */
	private void touchBitmap(TileKey key) {
		int i = 0;
		while (i < bitmapLruKeys.size()) {
			if (((TileKey) bitmapLruKeys.get(i)).equals(key)) {
				for (int j = i - 1; j >= 0; j--) {
					bitmapLruKeys
							.set(j + 1, (TileKey) bitmapLruKeys.get(j));
				}
				bitmapLruKeys.set(0, key);
				break;
			}
			i++;
		}
		if (i == bitmapLruKeys.size()) {
			if (trafficMode.equals("") && offlineOnly) {
				return;
			}
			bitmapLruKeys.add(0, key);
		}
	}

	/**
	 * The same move-to-front as touchBitmap, applied to the disk list.
	 */
	private void touchTileKey(TileKey key) {
		int i = 0;
		while (i < recentTileKeys.size()) {
			if (((TileKey) recentTileKeys.get(i)).equals(key)) {
				for (int j = i - 1; j >= 0; j--) {
					TileKey temp = (TileKey) recentTileKeys.get(j);
					if (j + 1 < recentTileKeys.size()) {
						recentTileKeys.set(j + 1, temp);
					}
				}
				if (!trafficMode.equals("") || !offlineOnly) {
					recentTileKeys.set(0, key);
				}
				break;
			}
			i++;
		}
		if (i == recentTileKeys.size()) {
			if (trafficMode.equals("") && offlineOnly) {
				return;
			}
			recentTileKeys.add(0, key);
		}
	}

	/**
	 * Writes the disk list as 12-byte records in list order, the form loadTileIndex reads; 1024
	 * keys need 12288 bytes, under 131072, so the scratch buffer's array is reused.
	 */
	private void saveTileIndex() {
		int bufLen = 12 * recentTileKeys.size();
		byte[] buf = null;
		if (bufLen > 131072) {
			buf = new byte[bufLen];
		} else if (scratchBuffer != null) {
			scratchBuffer.clear();
			buf = scratchBuffer.array();
		}
		int pos = 0;
		while (pos < bufLen) {
			try {
				TileKey key = (TileKey) recentTileKeys.get(pos / 12);
				CNMKCommon.intTobyte(key.zoom, buf, pos);
				pos += 4;
				CNMKCommon.intTobyte(key.tileX, buf, pos);
				pos += 4;
				CNMKCommon.intTobyte(key.tileY, buf, pos);
				pos += 4;
			} catch (Exception e) {
				e.printStackTrace();
				// After a failed record only the pos bytes already encoded are written.
				break;
			}
		}
		try {
			FileOutputStream fos = new FileOutputStream(String.format("%s/%s/%s",
					cacheRoot, "gpsmapcache", "vectorChardatatileaccess.info"));
			fos.write(buf, 0, pos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists key only if its .map file exists; at 1024 keys the oldest key is dropped and its file
	 * deleted before key moves to the front.
	 */
	private void cacheTileFile(TileKey key) {
		String dir = String.format("%s/%s/", cacheRoot, "gpsmapcache");
		File f = new File(dir + tileFileName(key));
		if (!f.exists()) {
			return;
		}
		if (recentTileKeys.size() >= 1024) {
			TileKey lastKey = (TileKey) recentTileKeys.get(recentTileKeys
					.size() - 1);
			recentTileKeys.remove(recentTileKeys.size() - 1);
			String evictPath = String.format("%s/%s/", cacheRoot,
					"gpsmapcache");
			new File(evictPath + tileFileName(lastKey)).delete();
		}
		touchTileKey(key);
	}

	/**
	 * Adds an entry for each tile MapTileCache.tilesInRange returns for the map engine's zoom,
	 * center, view size and origin, with its pixel offset from pixelOffset and no bitmap yet.
	 */
	private void collectVisibleTiles() {
		MapTileCache cache = mapView.mMgr.getMapMgr().mapEngine;

		// A negative zoom leaves tileEntries as it is.
		if (cache.zoom >= 0) {
			ArrayList tiles = MapTileCache.tilesInRange(
					MapTileCache.geoToDegrees(cache.center),
					cache.zoom, cache.viewWidth, cache.viewHeight,
					cache.originX, cache.originY);
			int count = tiles.size();
			for (int i = 0; i < count; i++) {
				Point tilePt = (Point) tiles.get(i);
				TileKey key = new TileKey();
				TileEntry entry = new TileEntry();
				key.zoom = cache.zoom;
				key.tileX = tilePt.x;
				key.tileY = tilePt.y;
				entry.bitmap = null;
				entry.tilePoint = MapTileCache.pixelOffset(
						MapTileCache.geoToDegrees(cache.center),
						tilePt, cache.zoom, cache.originX, cache.originY);
				tileEntries.put(key, entry);
			}
		}
	}

	/**
	 * Fills each visible entry from the bitmap cache and refreshes that tile in both recency
	 * lists; entries with no cached bitmap stay null for loadTilesFromDisk.
	 */
	private void attachCachedBitmaps() {
		Iterator it = tileEntries.keySet().iterator();
		do {
			if (!it.hasNext()) {
				return;
			}
			TileKey key = (TileKey) it.next();
			TileEntry entry = (TileEntry) tileEntries.get(key);
			if (entry == null || key == null) {
				continue;
			}
			entry.bitmap = (Bitmap) bitmapCache.get(key);
			if (entry.bitmap != null) {
				if (trafficMode.equals("") && offlineOnly) {
					continue;
				}
				touchBitmap(key);
				// only a tile on disk is refreshed in the disk list
				if (recentTileKeys.contains(key)) {
					touchTileKey(key);
				}
			}
		} while (true);
	}

	/**
	 * For each visible entry still without a bitmap whose key is on the disk list, reads its .map
	 * file and draws it into a new or reused bitmap.
	 */
	private void loadTilesFromDisk() {
		Iterator it = tileEntries.keySet().iterator();
		while (it.hasNext()) {
			TileKey key = (TileKey) it.next();
			TileEntry entry = (TileEntry) tileEntries.get(key);
			if (entry == null || entry.bitmap != null) {
				continue;
			}
			for (int idx = 0; idx < recentTileKeys.size(); idx++) {
				if (!((TileKey) recentTileKeys.get(idx)).equals(key)) {
					continue;
				}
				String dir = String.format("%s/%s/", cacheRoot,
						"gpsmapcache");
				String path = dir + tileFileName(key);
				try {
					scratchBuffer.clear();
					if (!new File(path).exists()) {
						break;
					}
					FileInputStream fis = new FileInputStream(path);
					int size = fis.available();
					// The whole file must fit in the scratch buffer's array; a larger one makes
					// the read throw and the entry keeps no bitmap.
					fis.read(scratchBuffer.array(), 0, size);
					fis.close();

					Bitmap bmp;
					// When the cache is full, the least recently used bitmap is taken over rather
					// than allocated, and erased below before reuse.
					if (bitmapCache.size() >= bitmapCacheCapacity) {
						int lastIdx = bitmapLruKeys.size() - 1;
						TileKey evictedKey = (TileKey) bitmapLruKeys
								.get(lastIdx);
						bmp = (Bitmap) bitmapCache.get(evictedKey);
						bitmapCache.remove(evictedKey);
						bitmapLruKeys.remove(lastIdx);
					} else {
						// The side is 256 times MapScale.scale, so a scale of 1.5 gives 384 by 384
						// pixels.
						bmp = Bitmap.createBitmap(
								(int) (256.0 * MapScale.scale),
								(int) (256.0 * MapScale.scale),
								Bitmap.Config.ARGB_4444);
					}
					bmp.eraseColor(Color.argb(0, 0, 0, 0));

					// ByteBuffer.clear only resets position and limit, so the bytes read above are
					// still in the array.
					scratchBuffer.clear();
					Bitmap decoded = BitmapFactory.decodeByteArray(
							scratchBuffer.array(), 0, size);
					Canvas canvas = new Canvas(bmp);
					canvas.drawBitmap(decoded, 0.0F, 0.0F, null);
					decoded.recycle();
					System.gc();

					entry.bitmap = bmp;
					// When the guard holds, the entry shows the bitmap but neither cache list
					// records it.
					if (trafficMode.equals("") && offlineOnly) {
						break;
					}

					bitmapCache.put(key, bmp);
					bitmapLruKeys.add(0, key);
					touchTileKey(key);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only the first matching disk key is used.
				break;
			}
		}
	}

	/**
	 * Saving first matters: recycleAll clears the disk list, so saving afterwards would write an
	 * empty index.
	 */
	int flushTiles() {
		saveTileIndex();

		recycleAll();
		return 0;
	}

	/**
	 * Returns CNMKCommon.RET_NO_PROC, touching nothing, when key is already on the disk list;
	 * otherwise caches the bitmap, lists the tile if its file exists, and attaches the bitmap to
	 * the visible entry, returning 0 even when the tile is off screen.
	 */
	int putTile(TileKey key, Bitmap bitmap, String downloadTime) {
		int idx = 0;
		while (true) {
			if (idx < recentTileKeys.size()) {
				if (key.equals(recentTileKeys.get(idx))) {
					break;
				}
				idx = idx + 1;
				continue;
			}
			break;
		}
		if (idx != recentTileKeys.size()) {
			return CNMKCommon.RET_NO_PROC;
		}
		cacheBitmap(key, bitmap);

		cacheTileFile(key);

		TileEntry entry = (TileEntry) tileEntries.get(key);
		if (entry == null) {
			return 0;
		}
		entry.bitmap = (Bitmap) bitmapCache.get(key);

		return 0;
	}

	/**
	 * Must run before any disk read or index write, since it sets scratchBuffer and cacheRoot; a
	 * missing cache folder is created and the method returns with the disk list empty.
	 */
	int init(String rootDir) {
		scratchBuffer = manager.getMapMgr().mapEngine.getReadBuffer();

		cacheRoot = rootDir;
		String cacheDir = String.format("%s/%s/", cacheRoot, "gpsmapcache");
		File f = new File(cacheDir);

		if (!f.exists()) {
			f.mkdir();
			return 0;
		}

		String indexPath = String.format("%s/%s/%s", cacheRoot, "gpsmapcache",
				"vectorChardatatileaccess.info");
		try {
			File indexFile = new File(indexPath);
			if (indexFile.exists()) {
				FileInputStream fis = new FileInputStream(indexPath);
				int available = fis.available();
				byte[] buf = null;
				// An index of up to 131072 bytes is read into the scratch buffer's array; a larger
				// one gets its own array.
				if (available > 131072) {
					buf = new byte[fis.available()];
				} else {
					scratchBuffer.clear();
					buf = scratchBuffer.array();
				}
				fis.read(buf, 0, available);
				fis.close();
				loadTileIndex(buf, available);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs after loadTileIndex, so the saved order is kept and only files missing from it are
		// appended.
		pruneTileFiles(f.list());
		return 0;
	}

	/**
	 * Redraws the decoded bytes onto an RGB_565 bitmap sized 256 times MapScale.scale and returns
	 * it, also writing rawBytes to the tile's .map file if none exists. Returns null when decoding
	 * gives nothing or decoding or drawing throws; the decoded bitmap is always recycled.
	 */
	Bitmap decodeAndStore(TileKey key, byte[] rawBytes, int rawLen,
			String downloadTime) {
		synchronized (this) {
			Bitmap decoded = null;
			Bitmap canvasTarget = null;
			boolean failed = false;
			try {
				decoded = BitmapFactory.decodeByteArray(rawBytes, 0, rawLen);
			} catch (Exception e) {
				failed = true;
			}
			if (!failed) {
				if (decoded == null) {
					return null;
				}
				File cacheFile = null;
				try {
					String dir = String.format("%s/%s/", cacheRoot, "gpsmapcache");
					cacheFile = new File(dir + tileFileName(key));
					canvasTarget = Bitmap.createBitmap(
							(int) (256.0 * MapScale.scale),
							(int) (256.0 * MapScale.scale),
							Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(canvasTarget);
					canvas.drawBitmap(decoded, 0.0F, 0.0F, null);
				} catch (Exception e) {
					failed = true;
				}
				if (!failed) {
					try {
						if (!cacheFile.exists()) {
							cacheFile.createNewFile();
							FileOutputStream fos = new FileOutputStream(cacheFile);
							fos.write(rawBytes, 0, rawLen);
							fos.close();
						}
					} catch (Exception e) {
						// a failed cache write still returns the drawn bitmap
					}
				}
			}
			if (failed) {
				if (canvasTarget != null) {
					canvasTarget.recycle();
				}
				System.gc();
				canvasTarget = null;
			}
			if (decoded != null) {
				decoded.recycle();
			}
			System.gc();
			return canvasTarget;
		}
	}

	TileEntry getTileEntry(TileKey key) {
		return (TileEntry) tileEntries.get(key);
	}

	int stop() {
		return 0;
	}

	/**
	 * True only for a visible tile that already has its bitmap.
	 */
	boolean hasBitmap(TileKey key) {
		TileEntry entry = (TileEntry) tileEntries.get(key);
		if (entry != null && entry.bitmap != null) {
			return true;
		}
		return false;
	}

	int release() {
		// The disk list is kept: its files stay on disk, and flushTiles saves it.
		ArrayList keptKeys = new ArrayList(recentTileKeys);
		recycleAll();
		recentTileKeys.addAll(keptKeys);
		return 0;
	}

	/**
	 * The tile's center pixel is projected through MapTileCache to latitude and longitude, then
	 * back to a 256-pixel Web Mercator column and row at the same zoom.
	 */
	String buildTileUrl(TileKey key) {
		int baseX = 256 * key.tileX;
		int baseY = 256 * key.tileY;
		Point center = new Point();
		center.x = baseX + 128;
		center.y = baseY + 128;
		GeoCoordinate mercPt = MapTileCache.pixelToMercator(center,
				key.zoom);
		mercPt.lon = mercPt.lon;
		mercPt.lat = mercPt.lat;
		GeoCoordinate fwd = MapTileCache.fromMercator(mercPt);

		double lat = fwd.lat;
		double lng = fwd.lon;
		double scale = 256;
		double lngRatio = (180 + lng) / 360;
		double siny = Math.sin(lat * Math.PI / 180);
		double latRatio = 0.5 - Math.log((1 + siny) / (1 - siny)) / (4 * Math.PI);
		int zoom = key.zoom;
		int ex = (int) (0.5 + lngRatio * scale * Math.pow(2, zoom));
		int ey = (int) (0.5 + latRatio * scale * Math.pow(2, zoom));
		// ex / 256 is integer division, so Math.floor receives an already truncated value.
		int tileCol = (int) Math.floor(ex / 256);
		int tileRow = (int) Math.floor(ey / 256);

		// one directory level per four bits of the tile position
		int levels = (int) Math.ceil((zoom - 3.0) / 4.0);
		double prevDiv = 0.0;
		String path = "" + zoom + "/";
		int tx1 = 0;
		int ty1 = 0;
		for (int step = 0; step < levels; step++) {
			double div = 1 << 4 * (levels - step);
			// Each level divides what the previous level left over: zoom 11, column 1000, row 500
			// give 03 and 01 with div 256, then 232/16=14 and 244/16=15 with div 16, so
			// "11/0301/1415/".
			tx1 = (int) Math.floor((1.0 * tileCol - prevDiv * tx1) / div);
			int ty = (int) Math.floor((1.0 * tileRow - prevDiv * ty1) / div);
			// Values under 10 get a leading zero.
			path += (tx1 > 9 ? String.valueOf(tx1) : "0" + tx1);
			path += (ty > 9 ? String.valueOf(ty) : "0" + ty);
			path += "/";
			ty1 = ty;
			prevDiv = div;
		}

		// column, row and zoom packed into one number
		long kfull = (long) ((tileCol & 0xfffff) + (tileRow & 0xfffff) * Math.pow(2, 20)
				+ (zoom & 0xff) * Math.pow(2, 40));
		// kfull holds the column in bits 0 to 19, the row in bits 20 to 39 and the zoom in bits 40
		// to 47, each masked to its width first.
		return tileUrlPrefix + path + kfull + ".jpg";
	}

	/**
	 * Empties every list and map without recycling bitmaps, unlike recycleAll.
	 */
	public void clearTraffic() {
		tileEntries.clear();
		recentTileKeys.clear();
		bitmapLruKeys.clear();
		bitmapCache.clear();
	}

	/**
	 * Entries must exist before bitmaps attach, and the disk is read only for what memory did not
	 * fill; without a satellite layer the view stays empty.
	 */
	int updateTiles() {
		tileEntries.clear();
		if (!manager.getMapMgr().hasSatellite()) {
			return 0;
		}
		collectVisibleTiles();

		attachCachedBitmaps();

		loadTilesFromDisk();
		return 0;
	}

	/**
	 * Deletes every file in the cache folder, index included, then rebuilds the view; the disk
	 * list is kept, so keys whose files are gone get no bitmap.
	 */
	void reloadTiles() {
		String cacheDir = String.format("%s/%s/", cacheRoot, "gpsmapcache");
		File f = new File(cacheDir);
		if (f.exists()) {
			deleteCachedFiles(f.list());
		}

		tileEntries.clear();
		collectVisibleTiles();

		attachCachedBitmaps();

		loadTilesFromDisk();
	}

	/**
	 * Each value in tileEntries must be non-null, since its bitmap is read without a check.
	 */
	int recycleAll() {
		Iterator iterTile = tileEntries.keySet().iterator();
		while (iterTile.hasNext()) {
			Object key = iterTile.next();
			TileEntry entry = (TileEntry) tileEntries.get(key);
			if (entry.bitmap != null) {
				entry.bitmap.recycle();
				entry.bitmap = null;
			}
		}
		tileEntries.clear();
		tileIterator = null;
		recentTileKeys.clear();
		bitmapLruKeys.clear();
		Iterator iterCache = bitmapCache.keySet().iterator();
		while (iterCache.hasNext()) {
			Object key = iterCache.next();
			Bitmap bmp = (Bitmap) bitmapCache.get(key);
			if (bmp != null) {
				bmp.recycle();
			}
		}
		bitmapCache.clear();
		return 0;
	}

	static {
		// A screenScale of 2.0 allows 48 bitmaps.
		bitmapCacheCapacity = (int) (24.0F * CNMKAPImgr.screenScale);
		tileUrlPrefix = "";
		regionKey = "";
		styleKey = "";
		// With these defaults the guard on an empty trafficMode plus offlineOnly is off.
		trafficMode = "";
		offlineOnly = false;
	}

	/**
	 * The lists start with room for their caps, 1024 disk keys and bitmapCacheCapacity bitmaps;
	 * scratchBuffer and cacheRoot stay null until init.
	 */
	CNMKVectorCharEngine(CNMKMapView mapView, CNMKManager manager) {
		this.recentTileKeys = new ArrayList(1024);
		this.bitmapLruKeys = new ArrayList(bitmapCacheCapacity);
		this.bitmapCache = new HashMap();
		this.tileEntries = new HashMap();

		this.tileIterator = null;
		this.scratchBuffer = null;
		this.cacheRoot = null;
		this.mapView = mapView;
		CNMKVectorCharEngine.manager = manager;
	}

}
