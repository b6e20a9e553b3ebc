/*
 * Caches annotation tiles in two LRU tiers: bitmaps in memory, ordered by memoryLru, and PNG files
 * on disk, whose keys are ordered in diskIndex and saved as 12-byte records. init reads the saved
 * index, reconciles it with the directory and starts a repeating timer. refreshTraffic rebuilds
 * pendingTiles for the visible view and fills them first from memory, then from disk. addTile
 * stores a new tile bitmap, and flush saves the index before clearing everything. The static
 * fields are shared with the area lookup and the URL builder.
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
import java.util.Set;
import java.util.Timer;

class CNMKAnnoteCoreEngine {
    static boolean offlineMode = false;
    static String adcode = "";
    static String styleId = "";
    
    static String baseUrl = "";
    static String areaConfig = "";
    static CNMKManager manager;
    
    // number of bitmaps kept in the memory cache
    private static int cacheCapacity = (int)(24.0F * CNMKAPImgr.screenScale);
    
    /**
     * Keys of tiles cached on disk, most recently used first. syncDiskIndex and addToDiskCache cap
     * it at 256 and delete the file of any key they evict or refuse.
     */
    private ArrayList<TileKey> diskIndex = new ArrayList<TileKey>(256);
    /**
     * Keys of bitmapCache entries, most recently used first; the last element is evicted when
     * bitmapCache reaches cacheCapacity.
     */
    private ArrayList<TileKey> memoryLru = new ArrayList<TileKey>(cacheCapacity);
    
    private Map<TileKey, Bitmap> bitmapCache = new HashMap<TileKey, Bitmap>();
    
    /**
     * Tiles needed for the current view, rebuilt by refreshTraffic. Each entry's bitmap stays null
     * until it is found in memory or on disk, or is supplied through addTile.
     */
    private Map<TileKey, TileEntry> pendingTiles = new HashMap<TileKey, TileEntry>();
    private Iterator<TileKey> pendingIterator = null;
    
    /**
     * Read buffer taken from the map engine in init. Index and tile files are read into its
     * backing array, so init must run before loadFromDisk is used.
     */
    private ByteBuffer buffer = null;
    
    private String cacheRoot = null;
    
    CNMKAnnoteCoreEngine$GetCode areaFetcher;
    CNMKMapView mapView;
    
    CNMKAnnoteCoreEngine(CNMKMapView view, CNMKManager mgr) {
        this.mapView = view;
        // manager is static, so every instance and GetCode's task queue use the manager passed to
        // the most recent constructor.
        manager = mgr;
    }
    
    private void putToMemory(TileKey key, Bitmap value) {
        // When the cache is full, the tail of memoryLru (least recently used) is removed before
        // the new bitmap is inserted and moved to the front.
        if (bitmapCache.size() >= cacheCapacity) {
            TileKey lastKey = memoryLru.get(memoryLru.size() - 1);
            memoryLru.remove(memoryLru.size() - 1);
            bitmapCache.remove(lastKey);
        }
        bitmapCache.put(key, value);
        touchMemory(key);
    }
    
    static void setBaseUrl(String base) {
        baseUrl = base;
    }
    
    private void loadIndex(byte[] data, int size) {
        diskIndex.clear();
        // Drops a trailing partial record: a size of 40 gives a usize of 36, which is three keys
        // of zoom, tileX and tileY at four bytes each.
        int usize = size - size % 12;
        for (int ui = 0; ui < usize;) {
            TileKey key = new TileKey();
            
            key.zoom = CNMKCommon.byteToint(data[ui++], data[ui++], data[ui++], data[ui++]);
            key.tileX = CNMKCommon.byteToint(data[ui++], data[ui++], data[ui++], data[ui++]);
            key.tileY = CNMKCommon.byteToint(data[ui++], data[ui++], data[ui++], data[ui++]);
            
            // In offline mode with no styleId, no key is kept, so the index stays empty.
            if (!styleId.equals("") || !offlineMode) {
                diskIndex.add(key);
            }
        }
    }
    
    /**
     * The first pass removes index entries whose PNG is no longer listed. The second pass adopts
     * listed PNGs missing from the index until it holds 256 and deletes any beyond that.
     */
    private void syncDiskIndex(String[] files) {
        int isize = diskIndex.size();
        
        for (int i = 0; i < isize; ++i) {
            String file = toFileName(diskIndex.get(i));
            
            int fi = 0;
            for (; fi < files.length; ++fi) {
                if (files[fi].equals(file)) break;
            }
            if (fi == files.length) {
                // Decrementing i and isize keeps the loop on the element that shifted into the
                // removed slot.
                diskIndex.remove(i);
                --i;
                --isize;
            }
        }
        
        // Later lookups scan only the surviving entries, not keys appended in this pass.
        isize = diskIndex.size();
        
        for (int i = 0; i < files.length; i++) {
            if (files[i].indexOf(".png") != -1) {
                try {
                    String data = String.format("%s/%s/%s", cacheRoot, "annodatacache", files[i]);
                    
                    File tf = new File(data);
                    
                    if (tf.isFile()) {
                        // Opening the file checks that it can be read; if this throws, the catch
                        // skips the file.
                        FileInputStream fin = new FileInputStream(data);
                        fin.available();
                        fin.close();
                        
                        // A name such as "12_3_4.png" gives zoom 12, tileX 3 and tileY 4. A
                        // non-numeric part throws NumberFormatException, which is caught below.
                        TileKey key = parseTileKey(files[i]);
                        
                        int ii = 0;
                        for (; ii < isize; ii++) {
                            if (key.equals(diskIndex.get(ii))) break;
                        }
                        if (ii == isize) {
                            if (diskIndex.size() < 256) {
                                if (styleId.equals("") && offlineMode) continue;
                                
                                diskIndex.add(diskIndex.size(), key);
                            }
                            else {
                                // The index is already full at 256, so the untracked file is
                                // removed from disk.
                                tf.delete();
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Splits "zoom_tileX_tileY.ext" at the first two underscores and at the first dot after the
     * second one. It returns null if any separator is missing.
     */
    private TileKey parseTileKey(String name) {
        String zoom, tileX, tileY;
        
        int pos0 = name.indexOf("_");
        if (pos0 != -1) {
            int pos1 = name.indexOf("_", pos0 + 1);
            if (pos1 != -1) {
                int pos2 = name.indexOf(".", pos1);
                if (pos2 != -1) {
                    zoom = name.substring(0, pos0);
                    tileX = name.substring(pos0 + 1, pos1);
                    tileY = name.substring(pos1 + 1, pos2);
                }
                else {
                    return null;
                }
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
        
        TileKey k = new TileKey();
        k.zoom = Integer.parseInt(zoom);
        k.tileX = Integer.parseInt(tileX);
        k.tileY = Integer.parseInt(tileY);
        
        return k;
    }
    
    private String toFileName(TileKey key) {
        // Inverse of parseTileKey: zoom 14, tileX 13 and tileY 6 give "14_13_6.png".
        return String.format("%d_%d_%d", key.zoom, key.tileX, key.tileY) + ".png";
    }
    
    /**
     * Moves an existing key to the front by shifting the entries before it one slot right, and
     * inserts a new key at the front. This keeps memoryLru ordered most recent first.
     */
    private void touchMemory(TileKey key) {
        int ui = 0;
        
        for (; ui < memoryLru.size(); ui++) {
            if (memoryLru.get(ui).equals(key)) {
                // For [A,B,C] with the key C at index 2, B and A shift into slots 2 and 1, then C
                // goes into slot 0, giving [C,A,B].
                int i = ui - 1;
                for (; i >= 0; --i) {
                    memoryLru.set(i + 1, memoryLru.get(i));
                }
                memoryLru.set(0, key);
                
                break;
            }
        }
        
        if (ui == memoryLru.size()) {
            if (styleId.equals("") && offlineMode) return;
            
            memoryLru.add(0, key);
        }
    }
    
    /**
     * Applies the same move-to-front as touchMemory to diskIndex; no file is touched.
     */
    private void touchDisk(TileKey key) {
        int ui = 0;
        
        for (; ui < diskIndex.size(); ui++) {
            if (diskIndex.get(ui).equals(key)) {
                int i = ui - 1;
                for (; i >= 0; --i) {
                    TileKey k = diskIndex.get(i);
                    if (i + 1 < diskIndex.size()) {
                        diskIndex.set(i + 1, k);
                    }
                }
                if (styleId.equals("") && offlineMode) return;
                diskIndex.set(0, key);
                
                break;
            }
        }
        
        if (ui == diskIndex.size()) {
            if (styleId.equals("") && offlineMode) return;
            diskIndex.add(0, key);
        }
    }
    
    /**
     * Registers a tile only if its PNG already exists in the cache directory; nothing in this
     * class writes that file.
     */
    private void addToDiskCache(TileKey key) {
        String data = String.format("%s/%s/", cacheRoot, "annodatacache");
        File txt = new File(data + toFileName(key));
        
        if (!txt.exists())
            return;
        
        // At the 256 limit, the least recently used key is dropped and its file deleted before the
        // new key goes to the front.
        if (diskIndex.size() >= 256) {
            TileKey lastKey = diskIndex.get(diskIndex.size() - 1);
            diskIndex.remove(diskIndex.size() - 1);
            
            File tile = new File(String.format("%s/%s/", cacheRoot, "annodatacache") + toFileName(lastKey));
            tile.delete();
        }
        
        touchDisk(key);
    }
    
    /**
     * Writes diskIndex as consecutive 12-byte records (zoom, tileX, tileY via
     * CNMKCommon.intTobyte) to annodatatileaccess.info, in the layout that loadIndex reads.
     */
    private void saveIndex() {
        int size = diskIndex.size();
        int usize = 12 * size;
        byte[] ubyte = null;
        
        // An index larger than 65536 bytes gets its own array; a smaller one reuses the array of
        // the buffer set in init.
        if (usize > 65536) {
            ubyte = new byte[usize];
        }
        else {
            if (buffer != null) {
                buffer.clear();
                ubyte = buffer.array();
            }
        }
        
        int ui = 0; 
        
        for (; ui < usize;) {
            TileKey key;
            
            try {
                key = diskIndex.get(ui / 12);
                
                CNMKCommon.intTobyte(key.zoom, ubyte, ui);
                CNMKCommon.intTobyte(key.tileX, ubyte, ui + 4);
                CNMKCommon.intTobyte(key.tileY, ubyte, ui + 8);
                
                ui += 12;
            }
            catch (Exception e) {
                e.printStackTrace();
                
                return;
            }
        }
        
        try {
            FileOutputStream fout = new FileOutputStream(String.format("%s/%s/%s", cacheRoot, "annodatacache", "annodatatileaccess.info"));
            fout.write(ubyte, 0, usize);
            fout.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Nothing is collected below zoom 10. Otherwise MapTileCache lists the tile coordinates
     * covering the current view, and each is recorded with its pixel offset and a null bitmap.
     */
    private void collectPending() {
        MapTileCache cache = mapView.mMgr.getMapMgr().mapEngine;
        
        if (cache.zoom < 10)
            return;
        
        ArrayList<Point> tiles = MapTileCache.tilesInRange(
            MapTileCache.geoToDegrees(cache.center),
            cache.zoom,
            cache.viewWidth,
            cache.viewHeight,
            cache.originX,
            cache.originY
        );
        int size = tiles.size();
        for (int i = 0; i < size; ++i) {
            Point p = tiles.get(i);
            TileKey key = new TileKey();
            TileEntry value = new TileEntry();
            
            key.zoom = cache.zoom;
            key.tileX = p.x;
            key.tileY = p.y;
            
            value.bitmap = null;
            value.tilePoint = MapTileCache.pixelOffset(
                MapTileCache.geoToDegrees(cache.center),
                p,
                cache.zoom,
                cache.originX, cache.originY
            );
            
            // In offline mode with no styleId, no tile is queued.
            if (styleId.equals("") && offlineMode) continue;
            pendingTiles.put(key, value);
        }
    }
    
    /**
     * Fills each pending tile from bitmapCache; a hit moves the key to the front of memoryLru.
     */
    private void attachCached() {
        Iterator<TileKey> ki = pendingTiles.keySet().iterator();
        
        for (; ki.hasNext();) {
            TileKey key = ki.next();
            TileEntry holder = pendingTiles.get(key);
            
            if (holder == null || key == null) continue;
            
            holder.bitmap = bitmapCache.get(key);
            
            if (holder.bitmap != null) {
                if (styleId.equals("") && offlineMode) continue;
                touchMemory(key);
                // only a tile on disk is refreshed in the disk index
                if (diskIndex.contains(key)) touchDisk(key);
            }
        }
    }
    
    /**
     * Handles pending tiles that still lack a bitmap and are listed in diskIndex. It reads each
     * PNG into the buffer, draws it onto a square bitmap of 256 * MapScale.scale pixels, caches
     * that bitmap and moves its key to the front of both LRUs.
     */
    private void loadFromDisk() {
        Set<TileKey> keys = pendingTiles.keySet();
        Iterator<TileKey> iters = keys.iterator();
        
        for (; iters.hasNext();) {
            TileKey key = iters.next();
            TileEntry holder = pendingTiles.get(key);
            
            if (holder != null) {
                if (holder.bitmap != null)
                    continue;
                
                // search disk LRU
                int ui = 0;
                for (; ui < diskIndex.size(); ui++) {
                    if (diskIndex.get(ui).equals(key))
                        break;
                }
                
                if (ui == diskIndex.size())
                    continue;
                
                String data = String.format("%s/%s/", cacheRoot, "annodatacache");
                data += toFileName(key);
                
                try {
                    buffer.clear();
                    
                    File tf = new File(data);
                    
                    if (tf.exists()) {
                        FileInputStream fin = new FileInputStream(data);
                        int size = fin.available();
                        
                        // A single read is made of available() bytes. The buffer's array must be
                        // at least that large, or the read throws and the tile is skipped.
                        fin.read(buffer.array(), 0, size);
                        fin.close();
                        
                        // prepare to shift out exceeding cached bitmap
                        Bitmap bitmap;
                        // When memory is full, the least recently used bitmap is reused as the
                        // drawing target instead of allocating a new one; its old key leaves both
                        // bitmapCache and memoryLru.
                        if (bitmapCache.size() >= cacheCapacity) {
                            TileKey lastKey = memoryLru.get(memoryLru.size() - 1);
                            
                            bitmap = bitmapCache.get(lastKey);
                            
                            bitmapCache.remove(lastKey);
                            memoryLru.remove(memoryLru.size() - 1);
                        }
                        else {
                            bitmap = Bitmap.createBitmap(
                                (int)(256.0 * MapScale.scale),
                                (int)(256.0 * MapScale.scale),
                                Bitmap.Config.ARGB_4444
                            );
                        }
                        
                        // Clearing to transparent removes any pixels left from a previous tile
                        // before drawing.
                        bitmap.eraseColor(Color.argb(0, 0, 0, 0));
                        
                        Bitmap valueBitmap;
                        // clear resets only the position; the bytes just read stay in the array.
                        buffer.clear();
                        valueBitmap = BitmapFactory.decodeByteArray(buffer.array(), 0, size);
                        
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawBitmap(valueBitmap, 0, 0, null);
                        valueBitmap.recycle();
                        System.gc();
                        
                        holder.bitmap = bitmap;
                        bitmapCache.put(key, bitmap);
                        memoryLru.add(0, key);
                        touchDisk(key);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Empties the lists and maps without recycling any bitmap, unlike clearCache.
     */
    public void reset() {
        pendingTiles.clear();
        diskIndex.clear();
        memoryLru.clear();
        bitmapCache.clear();
    }
    
    /**
     * The index must be saved before clearCache empties diskIndex; in the other order an empty
     * index would be written.
     */
    int flush() {
		saveIndex();
		clearCache();
		
		return 0;
	}
	
	/**
	 * Returns RET_NO_PROC if the key is already in the disk index. Otherwise it caches the bitmap
	 * in memory, registers it on disk if its file exists, and passes the cached bitmap to a
	 * waiting pending entry.
	 */
	int addTile(TileKey key, Bitmap value, String downloadTime) {
        int ui = 0;
        
        for (; ui < diskIndex.size(); ui++) {
            if (key.equals(diskIndex.get(ui)))
                break;
        }
        
        if (ui != diskIndex.size())
            return CNMKCommon.RET_NO_PROC;
        
        if (!styleId.equals("") || !offlineMode) {
            putToMemory(key, value);
            addToDiskCache(key);
        }
        
        TileEntry holder = pendingTiles.get(key);
        
        if (holder == null)
            return 0;
        
        // The bitmap is read back from bitmapCache, so in offline mode with no styleId the entry
        // stays null.
        holder.bitmap = bitmapCache.get(key);
        
	    return 0;
	}
	
	/**
	 * Decodes the PNG bytes and copies them to the top-left of a transparent ARGB_4444 square of
	 * 256 * MapScale.scale pixels. It returns null if decoding throws or yields null, or if
	 * creating or drawing the copy fails.
	 */
	Bitmap decodeTile(TileKey key, byte data[], int size, String downloadTime) {
	    synchronized (this) {	        
	        Bitmap tempBitmap = null, result = null;
	        
	        try {
	            tempBitmap = BitmapFactory.decodeByteArray(data, 0, size);
	        }
	        catch (Exception e) {
	            System.gc();
	            return null;
	        }
	        
	        if (tempBitmap != null) {
	            try {
	                result = Bitmap.createBitmap(
	                    (int)(256.0 * MapScale.scale),
	                    (int)(256.0 * MapScale.scale),
	                    Bitmap.Config.ARGB_4444
	                );
	                
	                result.eraseColor(Color.argb(0, 0, 0, 0));
	                Canvas canvas = new Canvas(result);
	                canvas.drawBitmap(tempBitmap, 0, 0, null);
	            }
	            catch (Exception e) {
	                // On failure the partial copy is recycled and null is returned; in both
	                // outcomes the decoded source is recycled.
	                if (result != null) result.recycle();
	                result = null;
	            }
	            if (tempBitmap != null) tempBitmap.recycle();
	            
	            System.gc();
	        }
	        
	        return result;
	    }
	}
	
	TileEntry getTileHolder(TileKey key) {
		return pendingTiles.get(key);
	}
	
	int stop() {
	    return 0;
	}
	
	/**
	 * Must run before refreshTraffic and flush. It takes the buffer, parses areaConfig, schedules
	 * a TitleTimerTask every 300000 ms starting after that delay, then loads the saved index and
	 * reconciles it with the files present.
	 */
	int init(String path) {
	    buffer = manager.getMapMgr().mapEngine.getReadBuffer();
         
        // Handle area config
        areaFetcher = new CNMKAnnoteCoreEngine$GetCode(this);
        areaFetcher.parseAreas(areaConfig);
        
        new Timer().schedule(new TitleTimerTask(this), 300000L, 300000L);
	    
	    // Load disk index
	    cacheRoot = path;
	    
        String data = String.format("%s/%s/", cacheRoot, "annodatacache");
        File txt = new File(data);
        
        // A newly created directory holds no files and no index, so there is nothing to load.
        if (!txt.exists()) {
            txt.mkdir();
            return 0;
        }
        
        data += "annodatatileaccess.info";
        
        try {
            File tf = new File(data);
            
            if (tf.exists()) {
                FileInputStream fin = new FileInputStream(data);
                int size = fin.available();
                byte[] ubyte = null;
                
                // An index file larger than 65536 bytes gets its own array; a smaller one is read
                // into the buffer.
                if (size > 65536)
                    ubyte = new byte[fin.available()];
                else {
                    buffer.clear();
                    ubyte = buffer.array();
                }
                
                fin.read(ubyte, 0, size);
                fin.close();
                
                loadIndex(ubyte, size);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        File dir = new File(String.format("%s/%s/", cacheRoot, "annodatacache"));
        // Reconciling after loading drops entries whose files are gone and adopts untracked PNGs.
        syncDiskIndex(dir.list());
	    
	    return 0;
	}
	
	boolean hasBitmap(TileKey key) {
		TileEntry holder = pendingTiles.get(key);
		
		if (holder == null) return false;
		
		if (holder.bitmap == null) {
			return false;
		}
		else {
			return true;
		}
	}
	
	int release() {
		// The disk index is kept: its files stay on disk, and flush saves it.
		ArrayList<TileKey> keptIndex = new ArrayList<TileKey>(diskIndex);
		// clearCache recycles every bitmap and empties all structures, including diskIndex; the
		// copied keys are then put back.
		clearCache();
		diskIndex.addAll(keptIndex);
		return 0;
	}
	
	/**
	 * Above zoom 6, tiles are grouped into row and column folders by dividing by 2^(zoom-5). For
	 * example, zoom 10, tileX 700 and tileY 400 give a div of 32 and the path
	 * "10/R12/C21/10-700-400.png". Offline mode inserts adcode and styleId after baseUrl.
	 */
	String buildTileUrl(TileKey key) {
	    String url = "";
	    
	    if (key.zoom > 6) {
	        int div = (int)(Math.pow(2, key.zoom - 5));
	        
	        if (offlineMode) {
	            url = baseUrl + adcode + "/" + styleId + "/";
	            url += String.format(
	                "%d/R%d/C%d/%d-%d-%d.png",
	                key.zoom,
	                key.tileY / div,
	                key.tileX / div,
	                key.zoom,
	                key.tileX,
	                key.tileY
	            );
	        }
	        else {
	            url = baseUrl;
	            url += String.format(
	                "%d/R%d/C%d/%d-%d-%d.png",
	                key.zoom,
	                key.tileY / div,
                    key.tileX / div,
                    key.zoom,
                    key.tileX,
                    key.tileY
	            );
	        }
	    }
	    else {
	        if (offlineMode) {
    	        url = baseUrl + adcode + "/" + styleId + "/";
    	        url += String.format(
    	            "%d/%d-%d-%d.png",
    	            key.zoom,
    	            key.zoom,
    	            key.tileX,
    	            key.tileY
                );
    	    }
    	    else {
    	        url = baseUrl;
    	        url += String.format(
    	            "%d/%d-%d-%d.png",
    	            key.zoom,
    	            key.zoom,
    	            key.tileX,
    	            key.tileY
                );
    	    }
	    }
	    
	    return url;
	}
	
	/**
	 * Recycles the bitmaps held by pending entries and by bitmapCache, then empties every
	 * structure including diskIndex, so the index has to be saved first, as flush does.
	 */
	int clearCache() {
	    for (Iterator<TileKey> itor = pendingTiles.keySet().iterator(); itor.hasNext();) {
	        TileKey key = itor.next();
	        TileEntry holder = pendingTiles.get(key);
	        
	        if (holder.bitmap != null) {
	            holder.bitmap.recycle();
	            holder.bitmap = null;
	        }
	    }
        
        pendingTiles.clear();
        pendingIterator = null;
        
        diskIndex.clear();
        memoryLru.clear();
        
        for (Iterator<TileKey> itor = bitmapCache.keySet().iterator(); itor.hasNext();) {
            TileKey key = itor.next();
            Bitmap bitmap = bitmapCache.get(key);
            
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        
        bitmapCache.clear();
		
		return 0;
	}
	
	/**
	 * The order matters: collectPending creates the entries, attachCached fills those already in
	 * memory, and loadFromDisk reads only the rest. Nothing is queued when the map manager reports
	 * no traffic.
	 */
	int refreshTraffic() {
        pendingTiles.clear();
        
        if (manager.getMapMgr().hasTraffic()) {
            collectPending();
            attachCached();
            loadFromDisk();
        }
	    
		return 0;
	}
}
