/*
 * Keeps a two-level cache of hot point tile bitmaps for the map view. The memory level is
 * tileBitmaps, bounded by bitmapCacheLimit, with recentTiles as its recency list. The disk level
 * is a "hotdatacache" folder of PNG files tracked by tileIndex, capped at 512 entries and kept
 * most recent first. initCache must run first: it takes the shared read buffer, starts an hourly
 * update task, and loads the binary index, then reconciles it with the folder. refreshHotPoints
 * rebuilds tileEntries for the visible tiles and fills them from memory, then from disk;
 * downloaded bytes go through decodeTile and cacheBitmapTile. shutdown writes the index back and
 * recycles the bitmaps.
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
import java.util.Timer;

public class CNMKHotPointEngine {
	// if put hot point data to local
	public static boolean SAVEHOTPOINTFLAG = false;

	// hot point data url
	public static String HOTPOINT_API_URL = "";

	static String fallbackKey = "";

	// path segment put in front of the map code in tile urls
	static String apiPath = "";

	/**
	 * buildTileUrl puts this after apiPath in offline tile URLs. When it is empty in offline mode,
	 * tiles are kept out of the index, the recency list, the memory cache and the view entries.
	 */
	static String mapCode = "";

	/**
	 * Selects the URL form in buildTileUrl. Together with an empty mapCode, it turns off the
	 * recording of tiles throughout the engine.
	 */
	static boolean offlineMode = false;
	
	// maximum number of cached hot point bitmaps
	private static int bitmapCacheLimit = (int) (24.0F * CNMKAPImgr.screenScale);
	
	/**
	 * Only stores the view and the manager; initCache must run before the caches are used.
	 * mapManager is static, so the last engine built sets it for every instance.
	 */
	CNMKHotPointEngine(CNMKMapView mapView, CNMKManager manager) {
		this.mapView = mapView;
		mapManager = manager;
	}
	
	/**
	 * At the limit, the last key in recentTiles (the least recently used) is dropped from both the
	 * list and the map before the new bitmap is stored. touchRecent then moves the new key to the
	 * front. Example: with a limit of 24 and 24 bitmaps held, the 24th list entry is evicted.
	 */
	private void cacheBitmap(TileKey paramTileKey, Bitmap paramBitmap) {
		if (this.tileBitmaps.size() >= bitmapCacheLimit) {
			TileKey localTileKey = (TileKey) this.recentTiles.get(-1 + this.recentTiles.size());
			this.recentTiles.remove(-1 + this.recentTiles.size());
			this.tileBitmaps.remove(localTileKey);
		}
		this.tileBitmaps.put(paramTileKey, paramBitmap);
		touchRecent(paramTileKey);
	}
	
	/**
	 * Static, so it changes the base URL for every engine.
	 */
	static void setHotPointApiUrl(String url) {
		HOTPOINT_API_URL = url;
	}
	
	// each index record holds three 4-byte ints: level, tile x, tile y
	private void loadIndex(byte[] data, int size) {
		this.tileIndex.clear();
		// Rounds size down to whole records, so a trailing partial record is ignored. Example: 30
		// bytes gives 24, which is two records.
		int i = 12 * (size / 12);
		
		for (int k = 0; k < i; k += 12) {
			TileKey localTileKey = new TileKey();
			localTileKey.zoom = CNMKCommon.byteToint(data[k], data[(k + 1)], data[(k + 2)], data[(k + 3)]);
			localTileKey.tileX = CNMKCommon.byteToint(data[(k + 4)], data[(k + 5)], data[(k + 6)], data[(k + 7)]);
			localTileKey.tileY = CNMKCommon.byteToint(data[(k + 8)], data[(k + 9)], data[(k + 10)],  data[(k + 11)]);
			
			// In offline mode with no map code, records are read but not kept, which leaves the
			// index empty.
			if (mapCode.equals("") && offlineMode)
				continue;
			
			// Appending keeps the file order, most recent first.
			this.tileIndex.add(localTileKey);
		}
	}
	
	// drops index entries without a file, then adds cached files missing from the index
	private void syncTilesWithFiles(String[] fileNames) {
		// First pass. After a removal, j and i both step back, so the element shifted into slot j
		// is checked next and the bound follows the shorter list.
		int i = this.tileIndex.size();
		int j = 0;
		while (j < i) {
			String fileName = tileFileName((TileKey) this.tileIndex.get(j));
			int k = 0;
			while (k < fileNames.length && !fileNames[k].equals(fileName))
				k++;
			if (k == fileNames.length) {
				this.tileIndex.remove(j);
				j--;
				i--;
			}
			j++;
		}
		
		// i is fixed at the pruned size, so the duplicate search only scans entries that were
		// indexed before this loop.
		i = this.tileIndex.size();
		for (j = 0; j < fileNames.length; j++) {
			// Only names containing .png count, which skips the index file stored in the same
			// folder.
			if (fileNames[j].indexOf(".png") == -1)
				continue;
			try {
				String path = String.format("%s/%s/%s", new Object[] { this.cacheRoot, "hotdatacache", fileNames[j] });
				File localFile = new File(path);
				if (!localFile.isFile())
					continue;
				// Opening the stream checks that the file can be read. A failure throws and the
				// catch skips that file.
				FileInputStream localFileInputStream = new FileInputStream(path);
				localFileInputStream.available();
				localFileInputStream.close();
				TileKey localTileKey = parseTileName(fileNames[j]);
				int m = 0;
				while (m < i && !localTileKey.equals(this.tileIndex.get(m)))
					m++;
				if (m != i)
					continue;
				// New files go at the end, as least recent. Once the index holds 512 entries,
				// further files are deleted from disk instead.
				if (this.tileIndex.size() < 512) {
					if (!(mapCode.equals("") && offlineMode))
						this.tileIndex.add(this.tileIndex.size(), localTileKey);
				} else {
					localFile.delete();
				}
			} catch (Exception localException2) {
				localException2.printStackTrace();
			}
		}
	}
	
	/**
	 * Splits names of the form zoom_x_y.ext at the first two underscores and the next dot.
	 * Example: "12_3371_1552.png" gives zoom 12, x 3371, y 1552. Returns null when a separator is
	 * missing; non-numeric parts throw NumberFormatException.
	 */
	private TileKey parseTileName(String fileName) {
		int i = fileName.indexOf("_");
		if (i != -1) {
			int j = fileName.indexOf("_", i + 1);
			if (j != -1) {
				int k = fileName.indexOf(".", j);
				if (k != -1) {
					String zoomText = fileName.substring(0, i);
					String xText = fileName.substring(i + 1, j);
					String yText = fileName.substring(j + 1, k);
					TileKey localTileKey = new TileKey();
					localTileKey.zoom = Integer.parseInt(zoomText);
					localTileKey.tileX = Integer.parseInt(xText);
					localTileKey.tileY = Integer.parseInt(yText);
					return localTileKey;
				}
			}
		}
		return null;
	}
	
	/**
	 * Inverse of parseTileName: zoom 12, x 3371, y 1552 gives "12_3371_1552.png". Reads, writes
	 * and the folder scan all rely on this one naming.
	 */
	private String tileFileName(TileKey paramTileKey) {
		return String.format("%d_%d_%d", new Object[] { Integer.valueOf(paramTileKey.zoom), Integer.valueOf(paramTileKey.tileX), Integer.valueOf(paramTileKey.tileY) }) + ".png";
	}
	
	// moves the tile to the front of the recently used list
	private void touchRecent(TileKey paramTileKey) {
		int i;
		// When found at i, entries 0..i-1 shift one place toward the end over slot i, then the key
		// goes to slot 0, so the other entries keep their order. If not found, i ends equal to the
		// size and the key is inserted at the front.
		for (i = 0; i < this.recentTiles.size(); i++) {
			if (((TileKey) this.recentTiles.get(i)).equals(paramTileKey)) {
				for (int j = i - 1; j >= 0; j--)
					this.recentTiles.set(j + 1, (TileKey) this.recentTiles.get(j));
				this.recentTiles.set(0, paramTileKey);
				break;
			}
		}
		
		if (i == this.recentTiles.size() && (!mapCode.equals("") || !offlineMode))
			this.recentTiles.add(0, paramTileKey);
	}
	
	// moves the tile to the front of the file index
	private void touchTile(TileKey paramTileKey) {
		int i;
		// Same move-to-front as touchRecent, applied to the disk index. A key not yet present is
		// inserted at the front.
		for (i = 0; i < this.tileIndex.size(); i++) {
			if (((TileKey) this.tileIndex.get(i)).equals(paramTileKey)) {
				for (int j = i - 1; j >= 0; j--) {
					TileKey localTileKey = (TileKey) this.tileIndex.get(j);
					if (j + 1 < this.tileIndex.size())
						this.tileIndex.set(j + 1, localTileKey);
				}
				if (!(mapCode.equals("") && offlineMode))
					this.tileIndex.set(0, paramTileKey);
				break;
			}
		}
		
		if (i == this.tileIndex.size() && (!mapCode.equals("") || !offlineMode))
			this.tileIndex.add(0, paramTileKey);
	}
	
	private void writeIndex() {
		int j = 0;
		
		byte[] data = null;
		
		// Records are written in list order, so the file stays most recent first and loadIndex
		// restores the same order. Up to 65536 bytes the shared read buffer is reused; 512 entries
		// need only 6144 bytes.
		int i = 12 * this.tileIndex.size();
		
		if (i > 65536) {
			data = new byte[i];
		} else {
			if (null != this.tileBuffer) {
				this.tileBuffer.clear();
				data = this.tileBuffer.array();
			}
		}
		
		
		while (true){
			if (j >= i)
				break;
			
			try {
				// j counts bytes, so j / 12 is the record number; zoom, x and y fill bytes j to
				// j+11.
				TileKey localTileKey = (TileKey) this.tileIndex.get(j / 12);
				CNMKCommon.intTobyte(localTileKey.zoom, data, j);
				CNMKCommon.intTobyte(localTileKey.tileX, data, j+4);
				CNMKCommon.intTobyte(localTileKey.tileY, data, j+8);
				j += 12;
			} catch (Exception localException) {
				localException.printStackTrace();
				// A failed record ends the method before the file is opened, so no partial index
				// is written.
				return;
			}
		}
		
		try {
			// Overwrites the index file with exactly i bytes.
			FileOutputStream localFileOutputStream = new FileOutputStream(String.format("%s/%s/%s", new Object[] { this.cacheRoot, "hotdatacache", "hotdatatileaccess.info" }));
			localFileOutputStream.write(data, 0, i);
			localFileOutputStream.close();
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
	
	/**
	 * Only tiles whose PNG already exists in the cache folder enter the index. At 512 entries, the
	 * last (least recent) key is removed and its file deleted before touchTile puts the new key at
	 * the front.
	 */
	private void registerTile(TileKey paramTileKey) {
		String dir = String.format("%s/%s/", new Object[] { this.cacheRoot, "hotdatacache" });
		File localFile = new File(dir + tileFileName(paramTileKey));
		if (!localFile.exists())
			return;
		
		if (this.tileIndex.size() >= 512) {
			int i = -1 + this.tileIndex.size();
			TileKey localTileKey = (TileKey) this.tileIndex.get(i);
			this.tileIndex.remove(i);
			new File(String.format("%s/%s/", new Object[] { this.cacheRoot, "hotdatacache" })
							+ tileFileName(localTileKey)).delete();
		}

		touchTile(paramTileKey);
	}
	
	private void collectHotPoints() {
		MapTileCache localMapTileCache = this.mapView.mMgr.getMapMgr().mapEngine;
		// Below zoom 10 nothing is added, so tileEntries stays as empty as refreshHotPoints left
		// it.
		if (localMapTileCache.zoom < 10)
			return;
		
		// tilesInRange gives the x and y of each tile visible around the center. pixelOffset gives
		// each tile's screen position, which is stored with a null bitmap to be filled later.
		ArrayList localArrayList = MapTileCache.tilesInRange(MapTileCache.geoToDegrees(localMapTileCache.center), localMapTileCache.zoom, localMapTileCache.viewWidth, localMapTileCache.viewHeight, localMapTileCache.originX, localMapTileCache.originY);
		int j = localArrayList.size();
		
		for (int i = 0; i < j; i++) {
			Point localPoint = (Point) localArrayList.get(i);
			TileKey localTileKey = new TileKey();
			TileEntry localTileEntry = new TileEntry();
			localTileKey.zoom = localMapTileCache.zoom;
			localTileKey.tileX = localPoint.x;
			localTileKey.tileY = localPoint.y;
			localTileEntry.bitmap = null;
			localTileEntry.tilePoint = MapTileCache.pixelOffset(MapTileCache.geoToDegrees(localMapTileCache.center), localPoint, localMapTileCache.zoom, localMapTileCache.originX, localMapTileCache.originY);
			if (!mapCode.equals("") || !offlineMode)
				this.tileEntries.put(localTileKey, localTileEntry);
		}
	}
	
	private void attachBitmaps() {
		if (this.tileEntries.size() < 0)
			return;
		// Fills entries from the memory cache only. Entries that stay null are left for
		// loadTilesFromDisk.
		Iterator localIterator = this.tileEntries.keySet().iterator();
		while (localIterator.hasNext()) {
			TileKey localTileKey = (TileKey) localIterator.next();
			TileEntry localTileEntry = (TileEntry) this.tileEntries.get(localTileKey);
			if ((localTileEntry == null) || (localTileKey == null))
				continue;
			// A memory hit also refreshes the tile in the recency list, and in the file index when it is
			// on disk.
			localTileEntry.bitmap = ((Bitmap) this.tileBitmaps.get(localTileKey));
			if (localTileEntry.bitmap != null && (!mapCode.equals("") || !offlineMode)) {
				touchRecent(localTileKey);
				if (this.tileIndex.contains(localTileKey))
					touchTile(localTileKey);
			}
		}
	}
	
	/**
	 * For each entry still without a bitmap, scans the file index for its key, so only indexed
	 * tiles are read from disk. The break after a match ends the scan whether the read succeeded,
	 * failed or found no file.
	 */
	private void loadTilesFromDisk() {
		Iterator localIterator = this.tileEntries.keySet().iterator();
		
		while (localIterator.hasNext()) {
			TileKey localTileKey = (TileKey) localIterator.next();
			TileEntry localTileEntry = (TileEntry) this.tileEntries.get(localTileKey);
			if ((localTileEntry == null) || (localTileEntry.bitmap != null))
				continue;
			
			for (int j = 0; j < this.tileIndex.size(); j++) {
				if (!((TileKey) this.tileIndex.get(j)).equals(localTileKey))
					continue;
				
				String dir = String.format("%s/%s/", new Object[] { this.cacheRoot, "hotdatacache" });
				String path = dir + tileFileName(localTileKey);
				
				try {
					this.tileBuffer.clear();
					if (new File(path).exists()) {
						FileInputStream localFileInputStream = new FileInputStream(path);
						int k = localFileInputStream.available();
						
						localFileInputStream.read(this.tileBuffer.array(), 0, k);
						localFileInputStream.close();
						Bitmap tileBitmap;
						if (this.tileBitmaps.size() >= bitmapCacheLimit) {
							// reuse the bitmap of the least recently used tile
							int i = -1 + this.recentTiles.size();
							TileKey localOldTileKey = (TileKey) this.recentTiles.get(i);
							tileBitmap = (Bitmap) this.tileBitmaps.get(localOldTileKey);
							this.tileBitmaps.remove(localOldTileKey);
							this.recentTiles.remove(i);
						} else {
							// Tile size scales with MapScale.scale; for example, a scale of 1.5
							// gives 384 x 384 pixels.
							tileBitmap = Bitmap.createBitmap((int) (256.0D * MapScale.scale), (int) (256.0D * MapScale.scale), Bitmap.Config.ARGB_4444);
						}
						// Clearing to transparent removes the previous tile's pixels when a bitmap
						// is reused.
						tileBitmap.eraseColor(Color.argb(0, 0, 0, 0));
						// clear resets only position and limit, not the contents, so the bytes
						// just read are still decoded from the backing array.
						this.tileBuffer.clear();
						Bitmap decoded = BitmapFactory.decodeByteArray(this.tileBuffer.array(), 0, k);
						// Drawn at the origin, so a smaller image leaves the rest transparent and
						// a larger one is cropped.
						new Canvas(tileBitmap).drawBitmap(decoded, 0.0F, 0.0F, null);
						decoded.recycle();
						System.gc();
						localTileEntry.bitmap = tileBitmap;
						// In offline mode with no map code, the bitmap is shown but not cached or
						// indexed.
						if (mapCode.equals("") && offlineMode)
							break;
						
						this.tileBitmaps.put(localTileKey, tileBitmap);
						this.recentTiles.add(0, localTileKey);
						touchTile(localTileKey);
					}
					break;
				} catch (Exception localException) {
					localException.printStackTrace();
					break;
				}
			}
		}
	}
	
	/**
	 * Disk index of cached PNG tiles, most recent first. registerTile and syncTilesWithFiles cap
	 * it at 512, and writeIndex persists it.
	 */
	private ArrayList tileIndex = new ArrayList(512);
	/**
	 * Keys of tileBitmaps, most recent first. The last element is the one evicted or reused.
	 */
	private ArrayList recentTiles = new ArrayList(bitmapCacheLimit);
	/**
	 * Bitmaps held in memory, keyed by tile, with at most bitmapCacheLimit entries.
	 */
	private Map tileBitmaps = new HashMap();
	/**
	 * Tiles of the current view with their screen offsets, rebuilt on each refreshHotPoints.
	 */
	private Map tileEntries = new HashMap();
	private Iterator keyIterator = null;
	/**
	 * Shared read buffer taken from the map engine by initCache. It is reused for tile reads and
	 * for index reads and writes.
	 */
	private ByteBuffer tileBuffer = null;
	private String cacheRoot = null;
	CNMKMapView mapView;
	static CNMKManager mapManager;
	CNMKHotPointEngine$GetCode codeLoader;
 
	int shutdown() {
		// The index must be written before releaseAll, which empties tileIndex.
		writeIndex();
		releaseAll();
		return 0;
	}
	
	/**
	 * Returns RET_NO_PROC when the tile is already in the file index, leaving everything
	 * unchanged. Otherwise it caches the bitmap, indexes the file if one exists, and hands the
	 * cached bitmap to the visible entry. In offline mode with no map code that bitmap is null,
	 * because nothing was cached.
	 */
	int cacheBitmapTile(TileKey paramTileKey, Bitmap bitmap, String downloadTime) {
		int i = 0;
		while (i < this.tileIndex.size() && !paramTileKey.equals(this.tileIndex.get(i)))
			i++;
		
		if (i != this.tileIndex.size())
			return CNMKCommon.RET_NO_PROC;
		
		if (!mapCode.equals("") || !offlineMode) {
			cacheBitmap(paramTileKey, bitmap);
			registerTile(paramTileKey);
		}
		
		TileEntry localTileEntry = (TileEntry) this.tileEntries.get(paramTileKey);
		
		if (null != localTileEntry)
			localTileEntry.bitmap = ((Bitmap) this.tileBitmaps.get(paramTileKey));

		return 0;
	}
	
	/**
	 * size is the byte count to decode. Returns null when the bytes don't decode. The result is
	 * always a fixed-size transparent bitmap with the decoded image drawn at the origin.
	 */
	Bitmap decodeTile(TileKey paramTileKey, byte[] data, int size, String downloadTime) {
		
		Bitmap result = null;
		Bitmap decoded = null;
		// prevent others use this engine at the same time
		synchronized (this) {
			try {
				decoded = BitmapFactory.decodeByteArray(data, 0, size);
				if (null == decoded)
					return null;
				
				// When the flag is off, no file is written, so registerTile will not index this
				// tile unless its file was already on disk.
				if (SAVEHOTPOINTFLAG) {
					String dir = String.format("%s/%s/", new Object[] { this.cacheRoot, "hotdatacache" });
					// Stored in the cache folder, where the index and the reads look; an existing file is
					// never overwritten.
					File dstFile = new File(dir + tileFileName(paramTileKey));
					try {
						if (!dstFile.exists()) {
							dstFile.createNewFile();
							FileOutputStream fos = new FileOutputStream(dstFile);
							fos.write(data, 0, size);
							fos.close();
						}
					} catch (Exception localException1) {
						// saving the tile is optional
					}
				}
				
				result = Bitmap.createBitmap((int)(256.0 * MapScale.scale), (int)(256.0 * MapScale.scale), Bitmap.Config.ARGB_4444);
				result.eraseColor(Color.argb(0, 0, 0, 0));
				new Canvas(result).drawBitmap(decoded, 0.0F, 0.0F, null);
			} catch (Exception localException2) {
				// On failure the partly built result is recycled and null is returned. The decoded
				// source is recycled after both success and failure.
				if (result != null)
					result.recycle();
				System.gc();
				result = null;
			}
			
			if (decoded != null)
				decoded.recycle();
			System.gc();
		}
			
		return result;
	}
	
	TileEntry getTileEntry(TileKey tile) {
		return (TileEntry) this.tileEntries.get(tile);
	}
 
	int getStatus() {
		return 0;
	}
 
	/**
	 * Must run before any other call, because it sets tileBuffer, which the reads and writeIndex
	 * use. The timer runs HotPointUpdateTask first after one hour and then every hour.
	 */
	int initCache(String rootDir) {
		this.tileBuffer = mapManager.getMapMgr().mapEngine.getReadBuffer();
		this.codeLoader = new CNMKHotPointEngine$GetCode(this);
		this.codeLoader.loadCodeAreas(CNMKAnnoteCoreEngine.areaConfig);
		new Timer().schedule(new HotPointUpdateTask(this), 60 * 60 * 1000, 60 * 60 * 1000);	
		this.cacheRoot = rootDir;
		String dir = String.format("%s/%s/", new Object[] { this.cacheRoot, "hotdatacache" });
		File cacheFile = new File(dir);
		
		// A new folder has no index and no files, so loading is skipped. Otherwise the index file
		// is read and then reconciled with the folder listing.
		if (!cacheFile.exists()) {
			cacheFile.mkdir();
		} else {

		String indexPath = String.format("%s/%s/%s", new Object[] { this.cacheRoot, "hotdatacache", "hotdatatileaccess.info" });
		
			try {
				File indexFile = new File(indexPath);
				if (indexFile.exists()) {
					FileInputStream localFileInputStream = new FileInputStream(indexPath);
					int i = localFileInputStream.available();
					
					byte[] data = null;
					
					// Files over 65536 bytes get their own array; smaller ones reuse the shared
					// buffer.
					if (i > 65536) {
						data = new byte[localFileInputStream.available()];
					} else {
						this.tileBuffer.clear();
						data = this.tileBuffer.array();
					}

					localFileInputStream.read(data, 0, i);
					localFileInputStream.close();
					loadIndex(data, i);
				}
			} catch (Exception localException) {
				localException.printStackTrace();
				}
			// Runs even if reading the index failed, and adds the PNG files found to the index.
			syncTilesWithFiles(cacheFile.list());
		}
		return 0;
	}
	
	/**
	 * Returns false both for tiles outside the current view and for visible tiles whose bitmap is
	 * not loaded yet.
	 */
	boolean hasTileBitmap(TileKey paramTileKey) {
		TileEntry localTileEntry = (TileEntry) this.tileEntries.get(paramTileKey);
		if ((localTileEntry == null) || (localTileEntry.bitmap == null))
			return false;
		
		return true;
	}
	
	int reset() {
		// The file index is kept: its files stay on disk, and shutdown saves it.
		ArrayList keptIndex = new ArrayList(this.tileIndex);
		releaseAll();
		this.tileIndex.addAll(keptIndex);
		return 0;
	}
	
	String buildTileUrl(TileKey paramTileKey) {
		// Both branches build the same query, and offline mode puts apiPath and mapCode in front
		// of it. Example: online, zoom 12, x 3371, y 1552 gives HOTPOINT_API_URL followed by
		// level=12&tileX=3371&tileY=1552.
		if (paramTileKey.zoom <= 6) {
			Object[] arrayOfObject = new Object[3];
			arrayOfObject[0] = Integer.valueOf(paramTileKey.zoom);
			arrayOfObject[1] = Integer.valueOf(paramTileKey.tileX);
			arrayOfObject[2] = Integer.valueOf(paramTileKey.tileY);
			
			if (offlineMode)
				return HOTPOINT_API_URL + apiPath + "/" + mapCode + "/" + String.format("level=%d&tileX=%d&tileY=%d", arrayOfObject);
			
			return HOTPOINT_API_URL + String.format("level=%d&tileX=%d&tileY=%d", arrayOfObject);
		}

		int i = (int) Math.pow(2.0D, -5 + paramTileKey.zoom);
		
		Object[] arrayOfObject = new Object[3];
		arrayOfObject[0] = Integer.valueOf(paramTileKey.zoom);
		arrayOfObject[1] = Integer.valueOf(paramTileKey.tileX);
		arrayOfObject[2] = Integer.valueOf(paramTileKey.tileY);
		
		if (offlineMode)
			return HOTPOINT_API_URL + apiPath + "/" + mapCode + "/" + String.format("level=%d&tileX=%d&tileY=%d", arrayOfObject);
		
		return HOTPOINT_API_URL + String.format("level=%d&tileX=%d&tileY=%d", arrayOfObject);
	}

	/**
	 * Drops every reference without recycling bitmaps and leaves the files on disk. The index is
	 * emptied in memory, so a later shutdown writes an empty index file.
	 */
	public void clearHotPoint() {
		this.tileEntries.clear();
		this.tileIndex.clear();
		this.recentTiles.clear();
		this.tileBitmaps.clear();
	}
	
	/**
	 * Order matters: collectHotPoints creates the entries, attachBitmaps fills them from memory,
	 * and loadTilesFromDisk fills the rest from indexed files. When the map has no hot points, the
	 * entries stay empty.
	 */
	int refreshHotPoints() {
		this.tileEntries.clear();
		if (mapManager.getMapMgr().hasHotPoint()) {
			collectHotPoints();
			attachBitmaps();
			loadTilesFromDisk();
		}
		return 0;
	}
	 
	/**
	 * Recycles the entry bitmaps first, then every cached bitmap, and empties all lists including
	 * the file index. Files on disk are left in place.
	 */
	int releaseAll() {
		Iterator localIterator = this.tileEntries.keySet().iterator();
		while (localIterator.hasNext()) {
			TileEntry localTileEntry = (TileEntry) this.tileEntries.get(localIterator.next());
			if (localTileEntry.bitmap == null)
				continue;
			
			localTileEntry.bitmap.recycle();
			localTileEntry.bitmap = null;
		}
		
		this.tileEntries.clear();
		this.keyIterator = null;
		this.tileIndex.clear();
		this.recentTiles.clear();
		localIterator = this.tileBitmaps.keySet().iterator();
		while (localIterator.hasNext()) {
			Bitmap localBitmap = (Bitmap) this.tileBitmaps.get(localIterator.next());
			if (localBitmap != null)
				localBitmap.recycle();
		}
		this.tileBitmaps.clear();
		return 0;
	}
}
