/*
 * Caches raster pass-layer tiles for the map view in memory and on disk under passdatacache, keyed
 * by zoom and tile coordinates. initCacheDir must run first: it binds the shared read buffer,
 * restores the disk order from passdatatileaccess.info and reconciles it with the directory.
 * reloadPassTiles and refreshTiles compute the visible tiles into tileRequests, then fill them
 * first from the bitmap cache and then from disk files. decodeTile and addTile feed downloaded
 * tiles in. Two most-recent-first orders are kept: recentTiles for in-memory bitmaps and tileList
 * for files, capped at 512. saveAndRelease writes the disk order back and recycles everything.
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

public class CNMKIsPassEngine
{
	/**
	 * Area records parsed in initCacheDir; it is only created there.
	 */
	CNMKIsPassEngine$GetCode codeLoader;
	/**
	 * Shared by all instances, and each constructor call overwrites it; initCacheDir and
	 * reloadPassTiles reach the map engine through it.
	 */
	static CNMKManager manager;
	/**
	 * Disk order of tiles that have a .map file, most recent first; capped at 512, and on overflow
	 * the tail entry's file is deleted.
	 */
	private ArrayList tileList;
	private static int maxCachedTiles;
	/**
	 * Keys of bitmapCache, most recent first; eviction always takes the last element.
	 */
	private ArrayList recentTiles;
	private Map bitmapCache;
	/**
	 * Tiles visible in the current view mapped to their entries; rebuilt on every reload and read
	 * by hasBitmap and getTileRequest.
	 */
	private Map tileRequests;
	private Iterator pendingIterator;
	/**
	 * The map engine's shared read buffer, bound in initCacheDir; used for tile file reads and, up
	 * to 131072 bytes, for the list file.
	 */
	private ByteBuffer buffer;
	private String cacheRoot;
	CNMKMapView mapView;
	/**
	 * Works with useVersionedPath: whenever useVersionedPath is set and mapStyle is empty, each
	 * add to the lists and caches is skipped.
	 */
	static String mapStyle;
	static boolean useVersionedPath;
	static String mapVersion;
	static String pathPrefix;
	/**
	 * When set, decodeTile writes the raw downloaded bytes into the cache directory.
	 */
	public static boolean SAVEPASSFLAG;
	public static String PASS_API_URL;

	CNMKIsPassEngine(CNMKMapView map, CNMKManager mgr)
	{
		// The buffer and cache root stay null until initCacheDir runs.
		this.tileList = new ArrayList(512);
		this.pendingIterator = null;
		this.buffer = null;
		this.cacheRoot = null;
		this.recentTiles = new ArrayList(CNMKIsPassEngine.maxCachedTiles);
		this.bitmapCache = new HashMap();
		this.tileRequests = new HashMap();
		this.mapView = map;
		CNMKIsPassEngine.manager = mgr;
	}

	/**
	 * Evicts the least recent bitmap when the cache is full, then moves tk to the front of
	 * recentTiles. Example with capacity 2 and order [B, A]: adding C drops A and gives [C, B].
	 */
	private void cacheBitmap(TileKey tk, Bitmap bmp)
	{
		if (this.bitmapCache.size() >= CNMKIsPassEngine.maxCachedTiles) {
			int lastIndex = this.recentTiles.size() - 1;
			TileKey key = (TileKey) this.recentTiles.get(lastIndex);
			this.recentTiles.remove(lastIndex);
			this.bitmapCache.remove(key);
		}
		this.bitmapCache.put(tk, bmp);
		promoteRecent(tk);
	}

	static void setPassApiUrl(String url)
	{
		CNMKIsPassEngine.PASS_API_URL = url;
	}

	// Each record is 12 bytes: zoom, tile x and tile y as 4-byte ints.
	private void loadTileList(byte[] data, int length)
	{
		this.tileList.clear();
		// Trailing bytes short of a full record are ignored: 30 bytes give two records.
		int n_tiles = length / 12;
		int limit = n_tiles * 12;
		int off = 0;

		while (off < limit) {
			TileKey tk = new TileKey();
			tk.zoom = CNMKCommon.byteToint(data[off], data[(off + 1)],
					data[(off + 2)], data[(off + 3)]);
			off += 4;
			tk.tileX = CNMKCommon.byteToint(data[off], data[(off + 1)],
					data[(off + 2)], data[(off + 3)]);
			off += 4;
			tk.tileY = CNMKCommon.byteToint(data[off], data[(off + 1)],
					data[(off + 2)], data[(off + 3)]);
			off += 4;
			if ((!CNMKIsPassEngine.mapStyle.equals(""))
					|| (!CNMKIsPassEngine.useVersionedPath)) {
				// Each record is appended, so the list keeps the file order, most recent first.
				this.tileList.add(tk);
			}
		}
	}

	/**
	 * Deletes each named file from the cache directory; names with no file are skipped.
	 */
	private void deleteCachedFiles(String[] filenames)
	{
		for (int i = 0; i < filenames.length; i++) {
			String path = String.format("%s/%s/%s", new Object[] {
					this.cacheRoot, "passdatacache", filenames[i] });
			File file = new File(path);
			if (file.exists())
				file.delete();
		}
	}

	/**
	 * Makes tileList agree with the directory listing: entries without a file are dropped, then
	 * .map files not yet listed are appended at the tail while the list is under 512, and deleted
	 * otherwise.
	 */
	private void reconcileTileList(String[] filenames)
	{
		int size = this.tileList.size();
		int i = 0;
		while (i < size) {
			String name = tileFileName((TileKey) this.tileList.get(i));
			int j = 0;
			while (j < filenames.length) {
				if (filenames[j].equals(name))
					break;
				j++;
			}

			if (j == filenames.length) {
				this.tileList.remove(i);
				size--;
				// Stepping i back keeps it on the element that shifted into slot i.
				i--;
			}
			i++;
		}
		// Only entries that survived the first pass are searched below, so appended keys are not
		// compared with each other.
		size = this.tileList.size();
		for (i = 0; i < filenames.length; i++) {
			// Any name containing .map qualifies, so the list file itself is never appended.
			if (filenames[i].indexOf(".map") == -1) {
				continue;
			}
			try {
				String path = String.format("%s/%s/%s", new Object[] {
						this.cacheRoot, "passdatacache", filenames[i] });
				File file = new File(path);
				if (file.isFile()) {
					// Opening and closing the file checks it can be read; a failure is caught
					// below, and that file is neither listed nor deleted.
					FileInputStream input = new FileInputStream(path);
					input.available();
					input.close();
					TileKey key = parseTileName(filenames[i]);
					int j;
					for (j = 0; j < size; j++) {
						if (key.equals(this.tileList.get(j))) {
							break;
						}
					}
					if (j == size) {
						if (this.tileList.size() < 512) {
							if ((!CNMKIsPassEngine.mapStyle.equals(""))
									|| (!CNMKIsPassEngine.useVersionedPath)) {
								this.tileList.add(this.tileList.size(), key);
							}
						} else
							file.delete();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Splits a name of the form zoom_x_y.ext: "12_3371_1552.map" gives zoom 12, x 3371, y 1552.
	 * Returns null when either underscore or the dot after the second one is missing; non-numeric
	 * parts throw NumberFormatException.
	 */
	private TileKey parseTileName(String name)
	{
		TileKey key = null;

		int i = name.indexOf("_");
		if (i != -1) {
			int j = name.indexOf("_", i + 1);
			if (j != -1) {
				int k = name.indexOf(".", j);
				if (k != -1) {
					String zStr = name.substring(0, i);
					String xStr = name.substring(i + 1, j);
					String yStr = name.substring(j + 1, k);

					key = new TileKey();
					key.zoom = Integer.parseInt(zStr);
					key.tileX = Integer.parseInt(xStr);
					key.tileY = Integer.parseInt(yStr);
				}
			}
		}
		return key;
	}

	/**
	 * Inverse of parseTileName: zoom 12, x 3371, y 1552 gives "12_3371_1552.map".
	 */
	private String tileFileName(TileKey tk)
	{
		return String.format("%d_%d_%d", new Object[] {tk.zoom, tk.tileX, tk.tileY }) + ".map";
	}

	/**
	 * Moves tk to index 0 of recentTiles by shifting the entries before it one place right, or
	 * inserts it at the front if absent. Example: [A, B, C] with C gives [C, A, B].
	 */
	private void promoteRecent(TileKey tk)
	{
		int i;
		for (i = 0; i < this.recentTiles.size(); i++) {
			if (((TileKey) this.recentTiles.get(i)).equals(tk))
				break;
		}
		if (i < this.recentTiles.size())
											for (int j = i - 1; ; j--) {
											if (j < 0) {
											this.recentTiles.set(0, tk);
											break;
											}

											this.recentTiles.set(j + 1, this.recentTiles.get(j));
										} else if ((!CNMKIsPassEngine.mapStyle.equals(""))
											|| (!CNMKIsPassEngine.useVersionedPath))
											this.recentTiles.add(0, tk);
										}

	/**
	 * Same move-to-front as promoteRecent, applied to the disk order: [A, B, C] with B gives [B,
	 * A, C].
	 */
	private void promoteTile(TileKey tk)
										{
										int i;
										for (i = 0; i < this.tileList.size(); i++) {
											if (((TileKey)this.tileList.get(i)).equals(tk)) break;
										}
										if (i < this.tileList.size()) {
											for (int j = i - 1; ; j--) {
												if (j < 0) {
													if ((CNMKIsPassEngine.mapStyle.equals("")) && (CNMKIsPassEngine.useVersionedPath))
														break;
													this.tileList.set(0, tk);
													break;
												}
												TileKey prev = (TileKey)this.tileList.get(j);
												if (j + 1 < this.tileList.size())
													this.tileList.set(j + 1, prev);
											}
										}
										else if ((!CNMKIsPassEngine.mapStyle.equals("")) || (!CNMKIsPassEngine.useVersionedPath)) {
											this.tileList.add(0, tk);
										}
										}

	/**
	 * Only tiles whose file already exists are promoted; at 512 entries the tail tile is first
	 * dropped from the list and its file deleted, keeping the list within its cap.
	 */
	private void promoteDiskTile(TileKey tk)
										{
										String path = String.format("%s/%s/", new Object[] { this.cacheRoot, "passdatacache" });
										path = path + tileFileName(tk);
										File file = new File(path);
										if (!file.exists())
											return;
										if (this.tileList.size() >= 512) {
											int lastEntry = this.tileList.size() - 1;
											TileKey deadTile = (TileKey)this.tileList.get(lastEntry);
											this.tileList.remove(lastEntry);
											file = new File(String.format("%s/%s/", new Object[] { this.cacheRoot, "passdatacache" }) + tileFileName(deadTile));
											file.delete();
										}
										promoteTile(tk);
										}

	/**
	 * Serialises tileList as 12-byte records in list order. Above 131072 bytes (10922 tiles) a
	 * fresh array is used, otherwise the shared read buffer. Any exception stops serialisation; the records then go to passdatatileaccess.info.
	 */
	private void saveTileList()
										{
										int tileCount = this.tileList.size();
										int totalSize = tileCount * 12;
										byte[] save = null;

										if (totalSize > 131072)
											save = new byte[totalSize];
										else if (this.buffer != null) {
											this.buffer.clear();
											save = this.buffer.array();
										}
										int index, off;
										for (index = 0; index < totalSize; ) {
											try {
												// Byte offset to list position: index 24 is the
												// third tile.
												TileKey key = (TileKey)this.tileList.get(index / 12);
												off = index;
												CNMKCommon.intTobyte(key.zoom, save, off);
												off += 4;
												CNMKCommon.intTobyte(key.tileX, save, off);
												off += 4;
												CNMKCommon.intTobyte(key.tileY, save, off);
												index += 12;
											} catch (Exception e) {
												e.printStackTrace();
												return;
											}
										}
										try {
											FileOutputStream output = new FileOutputStream(String.format("%s/%s/%s", new Object[] { this.cacheRoot, "passdatacache", "passdatatileaccess.info" }));
											// Only totalSize bytes are written, since the shared
											// buffer may be longer than the records.
											output.write(save, 0, totalSize);
											output.close();
										} catch (Exception e) {
											e.printStackTrace();
										}
										}

	private void loadTileRequests()
										{
										MapTileCache renderer = this.mapView.mMgr.getMapMgr().mapEngine;
										// A negative zoom means there is no view yet, so no
										// requests are made.
										if (renderer.zoom < 0)
											return;
										ArrayList<Point> tiles = MapTileCache.tilesInRange(MapTileCache.geoToDegrees(renderer.center), renderer.zoom, renderer.viewWidth, renderer.viewHeight, renderer.originX, renderer.originY);
										int count = tiles.size();

										for (int i = 0; i < count; i++) {
											Point tile = tiles.get(i);
											TileKey key = new TileKey();
											TileEntry entry = new TileEntry();
											key.zoom = renderer.zoom;
											key.tileX = tile.x;
											key.tileY = tile.y;
											// A null bitmap marks the entry unfilled for
											// attachCachedBitmaps and loadBitmapsFromDisk.
											entry.bitmap = null;

											// The tile's screen position comes from pixelOffset
											// with the same center, zoom and origin used for the
											// tile range.
											entry.tilePoint = MapTileCache.pixelOffset(MapTileCache.geoToDegrees(renderer.center), tile, renderer.zoom, renderer.originX, renderer.originY);
											if ((!CNMKIsPassEngine.mapStyle.equals("")) || (!CNMKIsPassEngine.useVersionedPath)) {
												this.tileRequests.put(key, entry);
											}
										}
										}

	/**
	 * Fills requests from the memory cache. Every hit is promoted in the memory order, and in the
	 * disk order when the tile is on disk.
	 */
	private void attachCachedBitmaps()
										{
										if (this.tileRequests.size() >= 0) {
											Set<TileKey> keys = this.tileRequests.keySet();
											for (Iterator i = keys.iterator(); i.hasNext(); ) {
												TileKey key = (TileKey) i.next();
												TileEntry entry = (TileEntry)this.tileRequests.get(key);
												if ((entry != null) && (key != null))
												{
													// A miss sets null, leaving the entry for
													// loadBitmapsFromDisk.
													entry.bitmap = ((Bitmap)this.bitmapCache.get(key));
													if ((entry.bitmap != null) && ((!CNMKIsPassEngine.mapStyle.equals("")) || (!CNMKIsPassEngine.useVersionedPath))) {
														promoteRecent(key);
														if (this.tileList.contains(key))
															promoteTile(key);
                                                    }
                                                }
                                            }
                                        }
                                        }

	/**
	 * For requests still without a bitmap, reads the tile's file only if its key is in tileList,
	 * decodes it and copies it into a square tile bitmap. That bitmap then enters the memory cache
	 * at the front and is promoted in the disk order.
	 */
	private void loadBitmapsFromDisk()
                                        {
                                        Bitmap bmp = null;
                                        Bitmap tmp = null;
                                        String path = null;

                                        Set<TileKey> keys = this.tileRequests.keySet();
                                        for (Iterator i = keys.iterator(); i.hasNext(); ) {
                                            TileKey key = (TileKey) i.next();
                                            TileEntry entry = (TileEntry)this.tileRequests.get(key);
                                            // Entries already filled from memory are skipped.
                                            if ((entry == null) || (entry.bitmap != null))
                                                continue;
                                            bmp = null;
                                            for (int j = 0; j < this.tileList.size(); j++) {
                                                if (!((TileKey)this.tileList.get(j)).equals(key)) {
                                                    continue;
                                                }
                                                path = String.format("%s/%s/", new Object[] { this.cacheRoot, "passdatacache" });
                                                path = path + tileFileName(key);
                                                try {
                                                    this.buffer.clear();
                                                    File file = new File(path);
                                                    if (file.exists()) {
                                                        FileInputStream input = new FileInputStream(path);
                                                        // The whole file is read into the shared buffer in
                                                        // one call, using available() as its size.
                                                        int length = input.available();
                                                        input.read(this.buffer.array(), 0, length);
                                                        input.close();

                                                        // Reuse the least recently used bitmap once the cache is full.
                                                        if (this.bitmapCache.size() >= CNMKIsPassEngine.maxCachedTiles) {
                                                            int lastIndex = this.recentTiles.size() - 1;
                                                            TileKey recent = (TileKey)this.recentTiles.get(lastIndex);
                                                            tmp = (Bitmap)this.bitmapCache.get(recent);

                                                            this.bitmapCache.remove(recent);
                                                            this.recentTiles.remove(lastIndex);
                                                        } else {
                                                            // The side is 256 pixels times MapScale.scale,
                                                            // truncated: a scale of 1.5 gives 384 by 384.
                                                            tmp = Bitmap.createBitmap((int)(256.0D * MapScale.scale), (int)(256.0D * MapScale.scale), Bitmap.Config.ARGB_4444);
                                                        }
                                                        // Clearing to transparent keeps a reused bitmap's
                                                        // old pixels from showing through.
                                                        tmp.eraseColor(Color.argb(0, 0, 0, 0));
                                                        // clear only resets the buffer's position and limit;
                                                        // the file bytes stay in the array for decoding.
                                                        this.buffer.clear();
                                                        Bitmap b = BitmapFactory.decodeByteArray(this.buffer.array(), 0, length);
                                                        Canvas cnv = new Canvas(tmp);
                                                        // Drawn at the origin without scaling, so a larger
                                                        // source is clipped and a smaller one leaves
                                                        // transparent margins.
                                                        cnv.drawBitmap(b, 0.0F, 0.0F, null);

                                                        b.recycle();

                                                        System.gc();

                                                        bmp = tmp;
                                                        // The entry gets the bitmap even when the guard
                                                        // below keeps it out of the cache.
                                                        entry.bitmap = bmp;

                                                        if ((!CNMKIsPassEngine.mapStyle.equals("")) || (!CNMKIsPassEngine.useVersionedPath)) {
                                                            this.bitmapCache.put(key, bmp);
                                                            this.recentTiles.add(0, key);
                                                            promoteTile(key);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // The scan stops at the first matching key whether
                                                // or not the read succeeded.
                                                break;
                                            }
                                        }
                                        }

	/**
	 * The list must be saved before recycleAll, which clears tileList.
	 */
	int saveAndRelease()
    {
    saveTileList();

    recycleAll();

    return 0;
    }

	/**
	 * Takes in a downloaded tile. A key already in the disk order returns RET_NO_PROC with nothing
	 * changed; otherwise the bitmap enters the memory cache and, if its file exists, the disk
	 * order. A visible request then gets the cached bitmap.
	 */
	int addTile(TileKey key, Bitmap bitmap, String downloadTime)
    {
    int i;
    for (i = 0; i < this.tileList.size(); i++) {
	    if (key.equals(this.tileList.get(i))) {
		    break;
	    }
    }

    if (i != this.tileList.size()) {
	    return CNMKCommon.RET_NO_PROC;
    }

    if ((!CNMKIsPassEngine.mapStyle.equals("")) || (!CNMKIsPassEngine.useVersionedPath)) {
        cacheBitmap(key, bitmap);
        promoteDiskTile(key);
    }

    TileEntry entry = (TileEntry)this.tileRequests.get(key);
    if (entry != null) {
        // Read back from the cache rather than taken from the argument, so this is null when the
        // guard kept the tile out.
        entry.bitmap = ((Bitmap)this.bitmapCache.get(key));
        return 0;
    }

    return 0;
    }

	/**
	 * Decodes downloaded image bytes into a transparent square tile bitmap of 256 times
	 * MapScale.scale per side, optionally saving the raw bytes first. Returns null when decoding
	 * throws, yields no image, or drawing fails; synchronised on the engine.
	 */
	Bitmap decodeTile(TileKey key, byte[] data, int length, String downloadTime)
    {
    synchronized (this) {
    	Bitmap bm = null;
    	Bitmap result = null;
    	try {
    		bm = BitmapFactory.decodeByteArray(data, 0, length);
    	} catch (Exception e) {
    		System.gc();
    		return null;
    	}
	    if (bm == null) {
		    return null;
	    }
    	try {
		    if (CNMKIsPassEngine.SAVEPASSFLAG) {
			    String path = String.format("%s/%s/", new Object[] { this.cacheRoot, "passdatacache" });
			    String filename = tileFileName(key);
			    // Raw bytes go to passdatacache, where the list and the reads look. An existing file is
			    // never overwritten, and write errors are ignored.
			    path = path + filename;
			    File file = new File(path);

			    try {
				    if (!file.exists()) {
					    file.createNewFile();
					    FileOutputStream output = new FileOutputStream(file);
					    output.write(data, 0, length);
					    output.close();
				    }
			    }
			    catch (Exception localException1) {
			    }
		    }
		    result = Bitmap.createBitmap((int)(256.0D * MapScale.scale), (int)(256.0D * MapScale.scale), Bitmap.Config.ARGB_4444);
		    result.eraseColor(Color.argb(0, 0, 0, 0));
		    Canvas cnv = new Canvas(result);
		    cnv.drawBitmap(bm, 0.0F, 0.0F, null);
    	} catch (Exception e) {
		    if (result != null) {
			    result.recycle();
    		}
		    result = null;
		    System.gc();
	    }

    // The decoded source is recycled whether or not the copy succeeded.
    bm.recycle();

    System.gc();

    return result;
    }
    }

	TileEntry getTileRequest(TileKey key)
    {
    return (TileEntry)this.tileRequests.get(key);
    }

	int getStatus()
    {
    return 0;
    }

	/**
	 * Must run before any tile load: it binds the shared buffer those loads read into, sets the
	 * cache root and restores the disk order. Returns 0 on every path.
	 */
	int initCacheDir(String SDPath)
    {
    this.buffer = manager.getMapMgr().mapEngine.getReadBuffer();

    this.codeLoader = new CNMKIsPassEngine$GetCode(this);
    this.codeLoader.parseCodeAreas(CNMKAnnoteCoreEngine.areaConfig);

    // The update task first runs one hour after setup and then every hour after that (3600000 ms).
    new Timer().schedule(new IsPassUpdateTask(this), 3600000L, 3600000L);

    this.cacheRoot = SDPath;

    String path = String.format("%s/%s/", new Object[] { this.cacheRoot, "passdatacache" });
    File file = new File(path);
    if (!file.exists())
    {
	    // A new directory has no files and no list, so there is nothing to load.
	    file.mkdir();
	    return 0;
    }
    path = String.format("%s/%s/%s", new Object[] { this.cacheRoot, "passdatacache", "passdatatileaccess.info" });
    try {
	    if (new File(path).exists()) {
		    FileInputStream stream = new FileInputStream(path);
		    int length = stream.available();

		    byte[] save = null;
		    // Lists above 131072 bytes get their own array; smaller ones use the shared buffer,
		    // matching saveTileList.
		    if (length > 131072) {
			    save = new byte[stream.available()];
		    } else {
			    this.buffer.clear();
			    save = this.buffer.array();
		    }
		    stream.read(save, 0, length);
		    stream.close();

		    loadTileList(save, length);
	    }
    } catch (Exception e) {
	    e.printStackTrace();
    }

    // Runs even if reading the list failed, so the order is then rebuilt from the directory
    // listing alone.
    reconcileTileList(file.list());

    return 0;
    }

	/**
	 * True only when the tile is visible and its entry has a bitmap.
	 */
	boolean hasBitmap(TileKey key)
    {
    TileEntry entry = (TileEntry)this.tileRequests.get(key);
    if ((entry != null) && (entry.bitmap != null)) {
	    return true;
    }
    return false;
    }

    int clearCache()
    {
    // The disk list is kept: its files stay on disk, and saveAndRelease saves it.
    ArrayList keptList = new ArrayList(this.tileList);
    recycleAll();
    this.tileList.addAll(keptList);

    return 0;
    }

	/**
	 * Builds the download URL from PASS_API_URL, adding mapVersion/mapStyle/ when useVersionedPath
	 * is set. Up to zoom 6 the path is zoom/zoom-x-y.png; above it, tiles are grouped into row and
	 * column folders.
	 */
	String buildTileUrl(TileKey key)
    {
    String url;
    int scale;
    if (key.zoom <= 6) {
	    if (CNMKIsPassEngine.useVersionedPath) {
		    url = CNMKIsPassEngine.PASS_API_URL + CNMKIsPassEngine.mapVersion + "/" + CNMKIsPassEngine.mapStyle + "/" + String.format("%d/%d-%d-%d.png", new Object[] { Integer.valueOf(key.zoom), Integer.valueOf(key.zoom), Integer.valueOf(key.tileX), Integer.valueOf(key.tileY) });
	    }
	    else {
		    url = CNMKIsPassEngine.PASS_API_URL + String.format("%d/%d-%d-%d.png", new Object[] { Integer.valueOf(key.zoom), Integer.valueOf(key.zoom), Integer.valueOf(key.tileX), Integer.valueOf(key.tileY) });
	    }

    }
    else
    {
	    // Folder size is 2^(zoom-5) tiles: zoom 8, x 200, y 97 gives scale 8, R12 and C25, so
	    // 8/R12/C25/8-200-97.png.
	    scale = (int)Math.pow(2.0D, key.zoom - 5);

	    if (CNMKIsPassEngine.useVersionedPath)
		    url = CNMKIsPassEngine.PASS_API_URL + CNMKIsPassEngine.mapVersion + "/" + CNMKIsPassEngine.mapStyle + "/" + String.format("%d/R%d/C%d/%d-%d-%d.png", new Object[] { Integer.valueOf(key.zoom), Integer.valueOf(key.tileY / scale), Integer.valueOf(key.tileX / scale), Integer.valueOf(key.zoom), Integer.valueOf(key.tileX), Integer.valueOf(key.tileY) });
    	else
		    url = CNMKIsPassEngine.PASS_API_URL + String.format("%d/R%d/C%d/%d-%d-%d.png", new Object[] { Integer.valueOf(key.zoom), Integer.valueOf(key.tileY / scale), Integer.valueOf(key.tileX / scale), Integer.valueOf(key.zoom), Integer.valueOf(key.tileX), Integer.valueOf(key.tileY) });
	}

    return url;
    }

	/**
	 * Empties the requests, both orders and the memory cache without recycling bitmaps or touching
	 * disk files.
	 */
	public void clearpassPoint()
	{
		this.tileRequests.clear();
		this.tileList.clear();
		this.recentTiles.clear();
		this.bitmapCache.clear();
	}

	/**
	 * Deletes every file in the cache directory, including the list file, then rebuilds the
	 * requests; with the files gone, only memory-cache hits get bitmaps.
	 */
	void refreshTiles()
                                    {
                                    String path = String.format("%s/%s/", new Object[] { this.cacheRoot, "passdatacache" });
                                    File dir = new File(path);
                                    if (dir.exists()) {
                                        deleteCachedFiles(dir.list());
                                    }
                                    this.tileRequests.clear();
                                    loadTileRequests();
                                    attachCachedBitmaps();
                                    loadBitmapsFromDisk();
                                    }

	/**
	 * Recycles the bitmaps held by requests and by the cache, then empties every collection; disk
	 * files and the list file are left as they are.
	 */
	int recycleAll()
                                {
                                Bitmap bmp = null;

                                Set<TileKey> keyset = this.tileRequests.keySet();
                                for (Iterator i = keyset.iterator(); i.hasNext(); ) {
                                    TileKey key2 = (TileKey) i.next();
                                    TileEntry entry = (TileEntry)this.tileRequests.get(key2);
                                    if (entry.bitmap != null) {
                                        entry.bitmap.recycle();
                                        entry.bitmap = null;
                                    }
                                }
                                this.tileRequests.clear();
                                this.pendingIterator = null;

                                this.tileList.clear();
                                this.recentTiles.clear();

                                Set keyset2 = this.bitmapCache.keySet();
                                for (Iterator i2 = keyset2.iterator(); i2.hasNext(); ) {
                                    Object key2 = i2.next();
                                    bmp = (Bitmap)this.bitmapCache.get(key2);
                                    this.bitmapCache.remove(bmp);
                                    if (bmp != null) {
                                        bmp.recycle();
                                    }
                                }
                                this.bitmapCache.clear();

                                System.gc();

                                return 0;
                                }

	int reloadPassTiles()
                                    {
                                    this.tileRequests.clear();

                                    // Without a pass layer the requests stay empty, so hasBitmap
                                    // is false for every tile.
                                    if (CNMKIsPassEngine.manager.getMapMgr().hasPASS()) {
                                        loadTileRequests();
                                        attachCachedBitmaps();
                                        loadBitmapsFromDisk();
                                    }
                                    return 0;
                                    }

	static
	{
		// Cache capacity scales with the screen, truncated: a screenScale of 1.5 gives 36 bitmaps.
		maxCachedTiles = (int)(24.0F * CNMKAPImgr.screenScale);
		CNMKIsPassEngine.PASS_API_URL = "";

		CNMKIsPassEngine.SAVEPASSFLAG = false;

		CNMKIsPassEngine.pathPrefix = "";
		CNMKIsPassEngine.mapVersion = "";
		CNMKIsPassEngine.mapStyle = "";
		// With useVersionedPath off, the mapStyle guard never blocks an add.
		CNMKIsPassEngine.useVersionedPath = false;
	}
}
