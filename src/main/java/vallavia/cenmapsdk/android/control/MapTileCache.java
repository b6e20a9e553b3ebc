/*
 * Keeps the map tiles for the current view and converts positions between E6 geo points, Mercator
 * radians, world pixels and screen pixels. setCenterAndZoom lists the tile grid that covers the
 * viewport, gives each tile its screen offset, and fills bitmaps first from an in-memory cache and
 * then from tile files in the cache directory. The memory cache evicts its least recently used
 * bitmap, and the disk list holds up to 2048 keys and is saved as an index file by saveAndClear.
 * setCacheRoot and setViewport must run first, because every file path uses cacheRoot and the tile
 * range uses the viewport fields. firstTile, nextTile, getCurrentTile, hasCurrentBitmap and
 * getTileUrl then walk the current tiles, and saveTileData and putTile take in new tile data.
 */
package vallavia.cenmapsdk.android.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import vallavia.cenmapsdk.android.AA;
import vallavia.cenmapsdk.android.CNMKCommon;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.GeoRect;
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

class MapTileCache {
    CNMKMapView mapView;
    int viewWidth;
    int viewHeight;
    int originX;
    int originY;
    int zoom;
    int minZoom;
    int maxZoom;
    GeoPoint center;
    /**
     * Keys of tile files known to be in the cache directory, most recently used at index 0.
     * scanTileFiles and registerDiskTile cap it at 2048 entries, and saveTileIndex writes it out
     * in this order.
     */
    private ArrayList diskTiles;
    /**
     * Keys of memoryCache in recency order: index 0 is the newest, and the last element is the one
     * evicted when the cache is full.
     */
    private ArrayList memoryOrder;
    private Map memoryCache;
    /**
     * Tiles of the current view, keyed by tile, each with a screen offset and a bitmap that stays
     * null until one is found in memory or on disk.
     */
    private Map tileEntries;
    /**
     * Iterator over tileEntries keys that firstTile creates and nextTile advances; clear sets it
     * back to null.
     */
    private Iterator tileIterator;
    private TileKey currentTile;
    /**
     * 128 KiB scratch array shared by file reads, index writes and callers of getReadBuffer. Its
     * contents are only valid until the next method that reads into it.
     */
    private ByteBuffer readBuffer;
    private String cacheRoot;
    /**
     * Memory cache size in bitmaps, truncated: with a screenScale of 1.5 it is 24 * 1.5 = 36.
     */
    private static int memoryCapacity = (int) (((float) 24) * CNMKAPImgr.screenScale);
    public static int defaultMaxZoom = 14;
    public static int defaultMinZoom = 3;

    MapTileCache(CNMKMapView mapview) {
        this.diskTiles = new ArrayList(2048);
        this.memoryOrder = new ArrayList(memoryCapacity);
        this.memoryCache = new HashMap();
        this.tileEntries = new HashMap();
        this.tileIterator = null;
        this.currentTile = null;
        this.readBuffer = ByteBuffer.allocate(131072);
        this.cacheRoot = null;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.originX = 0;
        this.originY = 0;
        // Starts at zoom 10, inside the default range 3 to 14, and the center starts at latitude
        // and longitude 0.
        this.zoom = 10;
        this.minZoom = defaultMinZoom;
        this.maxZoom = defaultMaxZoom;
        this.center = new GeoPoint(0, 0);
        this.mapView = mapview;
    }

    /**
     * Looks up a fixed scale value for zooms 3 to 17, each multiplied by AA.LV and truncated. For
     * example, zoom 10 with AA.LV of 1 gives 40000. Any other zoom returns 1000 without the AA.LV
     * factor.
     */
    public static int zoomToScale(int zoom) {

        switch (zoom) {
            case 3:
                return (int) (10000000.0d * AA.LV);
            case 4:
                return (int) (4000000.0d * AA.LV);
            case 5:
                return (int) (2000000.0d * AA.LV);
            case 6:
                return (int) (1000000.0d * AA.LV);
            case 7:
                return (int) (400000.0d * AA.LV);
            case 8:
                return (int) (200000.0d * AA.LV);
            case 9:
                return (int) (100000.0d * AA.LV);
            case 10:
                return (int) (40000.0d * AA.LV);
            case 11:
                return (int) (20000.0d * AA.LV);
            case 12:
                return (int) (10000.0d * AA.LV);
            case 13:
                return (int) (4000.0d * AA.LV);
            case 14:
                return (int) (2000.0d * AA.LV);
            case 15:
                return (int) (1000.0d * AA.LV);
            case 16:
                return (int) (400.0d * AA.LV);
            case 17:
                return (int) (200.0d * AA.LV);
            default:
                return 1000;
        }
    }

    /**
     * Tries each zoom from min to max and projects both corners of the rectangle at that zoom. For
     * each axis it takes |pixel span / view size - 1|, which is how far that span is from exactly
     * filling the view, and keeps the smaller of the two. lastRatio carries the best value so far,
     * and best changes only on a strict improvement. The result is one level below the best zoom:
     * if zoom 12 fits the width exactly, it returns 11. With a zero-size rectangle every ratio is
     * 1, so only the first zoom counts and the result is min - 1.
     */
    private int zoomForRect(GeoRect bounds, int width, int height) {
        int min = getMinZoom();
        int max = getMaxZoom();
        GeoPoint lt = new GeoPoint(bounds.topLat, bounds.leftLon);
        GeoPoint br = new GeoPoint(bounds.bottomLat, bounds.rightLon);
        int zoom = min;
        int best = min;
        // The first zoom always beats this start value, so best is set at least once for a finite
        // ratio.
        double lastRatio = Integer.MAX_VALUE;
        while (zoom <= max) {
            Point lt2 = mercatorToPixel(toMercator(geoToDegrees(lt)), zoom);
            Point br2 = mercatorToPixel(toMercator(geoToDegrees(br)), zoom);
            double xr = ((double) Math.abs(br2.x - lt2.x)) / ((double) width) - 1.0d;
            double yr = ((double) Math.abs(br2.y - lt2.y)) / ((double) height) - 1.0d;
            if (xr < 0.0d) {
                xr = -xr;
            }
            if (yr < 0.0d) {
                yr = -yr;
            }
            double minRatio = xr < yr ? xr : yr;
            if (minRatio < lastRatio) {
                best = zoom;
            } else {
                minRatio = lastRatio;
            }
            zoom++;
            lastRatio = minRatio;
        }
        return best - 1;
    }

    /**
     * Converts a tile index to the world pixel of its top-left corner. The tile side is truncated
     * to an int before multiplying: with AA.LV of 1, tile (3, 5) maps to (768, 1280).
     */
    static Point toWorldPixel(Point pix) {
        Point ret = new Point();
        ret.x = pix.x * ((int) (256.0d * AA.LV));
        ret.y = pix.y * ((int) (256.0d * AA.LV));
        return ret;
    }

    /**
     * Maps Mercator radians to world pixels. The range from -pi to pi on each axis spans 2 * Sx
     * pixels, which is 256 * AA.LV * 2^zoom. x grows eastward from the left edge and y grows
     * downward from the top edge. At zoom 1 with AA.LV of 1, Sx is 256, so longitude 0 lands at x
     * = 256. Results are truncated toward zero.
     */
    static Point mercatorToPixel(GeoCoordinate point, int zoom) {
        Point ret = new Point();
        GeoCoordinate ul = new GeoCoordinate();
        GeoCoordinate offset = new GeoCoordinate();
        double Sx = (256.0d * AA.LV) * Math.pow(2.0d, (double) (zoom - 1));
        ul.lon = -3.1415926d;
        ul.lat = 3.1415926d;
        offset.lon = point.lon - ul.lon;
        offset.lat = ul.lat - point.lat;
        ret.x = (int) ((Sx / 3.1415926d) * offset.lon);
        ret.y = (int) ((Sx / 3.1415926d) * offset.lat);
        return ret;
    }

    /**
     * Returns the screen position of a tile's top-left corner. The center's world pixel minus the
     * origin gives the world pixel shown at screen (0, 0), and that is subtracted from the tile's
     * world pixel. Example: center (1000, 800) and origin (240, 400) give (760, 400), so tile (3,
     * 1) with side 256 starts at (768 - 760, 256 - 400) = (8, -144).
     */
    static Point pixelOffset(GeoCoordinate center, Point tile, int zoom, int originX, int originY) {
        Point centerPixel = mercatorToPixel(toMercator(center), zoom);
        Point origin = new Point();
        origin.x = centerPixel.x - originX;
        origin.y = centerPixel.y - originY;
        Point tilePixel = toWorldPixel(tile);
        Point diff = new Point();
        diff.x = tilePixel.x - origin.x;
        diff.y = tilePixel.y - origin.y;
        return diff;
    }

    /**
     * Computes the world pixel at screen (0, 0) when b is drawn at (originX, originY), then
     * returns a's world pixel minus that, which is a's screen position.
     */
    private Point pixelDelta(GeoCoordinate a, GeoCoordinate b, int zoom, int originX, int originY) {
        Point bPixel = mercatorToPixel(toMercator(b), zoom);
        Point p2 = new Point();
        p2.x = bPixel.x - originX;
        p2.y = bPixel.y - originY;
        Point aPixel = mercatorToPixel(toMercator(a), zoom);
        Point p1 = new Point();
        p1.x = aPixel.x - p2.x;
        p1.y = aPixel.y - p2.y;
        return p1;
    }

    /**
     * Moves a geo point by (toX - fromX, toY - fromY) screen pixels at the given zoom, going
     * through degrees, Mercator, pixels and back.
     */
    static GeoPoint shiftGeoPoint(GeoPoint from, int zoom, int fromX, int fromY, int toX, int toY) {
        return toGeoPoint(shiftMercator(geoToDegrees(from), zoom, fromX, fromY, toX, toY));
    }

    /**
     * Exact inverse of mercatorToPixel apart from truncation: the pixel is divided by Sx / pi and
     * measured from the top-left corner at (-pi, pi).
     */
    static GeoCoordinate pixelToMercator(Point pixel, int zoom) {
        GeoCoordinate ret = new GeoCoordinate();
        GeoCoordinate ul = new GeoCoordinate();
        GeoCoordinate pos = new GeoCoordinate();
        double Sx = (256.0d * AA.LV) * Math.pow(2.0d, (double) (zoom - 1));
        ul.lon = -3.1415926d;
        ul.lat = 3.1415926d;
        pos.lon = ((double) pixel.x) / (Sx / 3.1415926d);
        pos.lat = ((double) pixel.y) / (Sx / 3.1415926d);
        ret.lon = ul.lon + pos.lon;
        ret.lat = ul.lat - pos.lat;
        return ret;
    }

    /**
     * Divides the E6 values by 1e6 * AA.LV. toGeoPoint multiplies by the same factor, so a round
     * trip restores the point apart from int truncation.
     */
    static GeoCoordinate geoToDegrees(GeoPoint pos) {
        GeoCoordinate ret = new GeoCoordinate();
        ret.lon = ((double) pos.getLongitudeE6()) / (1000000.0d * AA.LV);
        ret.lat = ((double) pos.getLatitudeE6()) / (1000000.0d * AA.LV);
        return ret;
    }

    /**
     * Converts degrees to radians with a fixed constant. The latitude uses the Mercator y formula
     * 0.5 * ln((1 + sin) / (1 - sin)), so y is 0 at the equator and grows without bound toward the
     * poles.
     */
    static GeoCoordinate toMercator(GeoCoordinate degrees) {
        GeoCoordinate pos = new GeoCoordinate();
        pos.lon = 0.017453293d * degrees.lon;
        double lat = 0.017453293d * degrees.lat;
        pos.lat = 0.5d * Math.log((1.0d + Math.sin(lat)) / (1.0d - Math.sin(lat)));
        return pos;
    }

    /**
     * Lists every tile index whose square meets the viewport. The world pixels of the screen's
     * top-left corner and of that corner plus width and height are turned into tile indices, and
     * the grid between them, with both ends included, is returned with x in the outer loop.
     * Because both ends are included, a viewport that ends exactly on a tile edge adds one more
     * column or row.
     */
    static ArrayList tilesInRange(GeoCoordinate center, int zoom, int width, int height, int toX, int toY) {
        ArrayList ret = new ArrayList();
        Point centerPixel = mercatorToPixel(toMercator(center), zoom);
        Point ul = new Point();
        ul.x = centerPixel.x - toX;
        ul.y = centerPixel.y - toY;
        Point br = new Point();
        br.x = ul.x + width;
        br.y = ul.y + height;
        Point l1 = fromWorldPixel(ul);
        Point l2 = fromWorldPixel(br);
        int cnt = (1 + (l2.y - l1.y)) * (1 + (l2.x - l1.x));
        for (int i = l1.x; i <= l2.x; i++) {
            for (int j = l1.y; j <= l2.y; j++) {
                int n = i + (j - l1.y) * (1 + (l2.x - l1.x)) - l1.x;
                ret.add(new Point(i, j));
            }
        }
        return ret;
    }

    /**
     * When the cache is full, the last key in memoryOrder, the least recent, is dropped from both
     * structures before the new bitmap is stored and moved to the front.
     */
    private void putMemoryTile(TileKey key, Bitmap bitmap) {
        if (this.memoryCache.size() >= memoryCapacity) {
            TileKey expiredKey = (TileKey) this.memoryOrder.get(this.memoryOrder.size() - 1);
            this.memoryOrder.remove(this.memoryOrder.size() - 1);
            this.memoryCache.remove(expiredKey);
        }
        this.memoryCache.put(key, bitmap);
        touchMemoryOrder(key);
    }

    /**
     * Each record is 12 bytes: zoom, x and y. A trailing partial record is ignored, so 30 bytes
     * give 2 tiles. Records keep the order saveTileIndex wrote them in, most recent first.
     */
    private void loadTileIndex(byte[] accessBuf, int accessSize) {
        // The index replaces the list rather than adding to it.
        this.diskTiles.clear();
        for (int i = 0; i < (accessSize / 12) * 12; i += 12) {
            TileKey diskTile = new TileKey();
            diskTile.zoom = CNMKCommon.byteToint(accessBuf[i], accessBuf[i + 1], accessBuf[i + 2], accessBuf[i + 3]);
            diskTile.tileX = CNMKCommon.byteToint(accessBuf[i + 4], accessBuf[i + 4 + 1], accessBuf[i + 4 + 2], accessBuf[i + 4 + 3]);
            diskTile.tileY = CNMKCommon.byteToint(accessBuf[i + 8], accessBuf[i + 8 + 1], accessBuf[i + 8 + 2], accessBuf[i + 8 + 3]);
            this.diskTiles.add(diskTile);
        }
    }

    /**
     * Deletes each named file that exists in the cache directory and skips names that are absent.
     * The result of delete is not checked.
     */
    private void deleteTiles(String[] fileNames) {
        int i = 0;
        while (i < fileNames.length) {
            Object[] objArr = new Object[3];
            objArr[0] = this.cacheRoot;
            objArr[1] = this.mapView.mMgr.MAP_CACHE_DIR_NAME;
            objArr[2] = fileNames[i];
            File tileFile = new File(String.format("%s/%s/%s", objArr));
            if (tileFile.exists()) {
                tileFile.delete();
                i++;
            } else {
                i++;
            }
        }
    }

    /**
     * Integer division truncates toward zero, so with a tile side of 256, world pixel 767 falls in
     * tile 2.
     */
    static Point fromWorldPixel(Point pixel) {
        Point ret = new Point();
        ret.x = pixel.x / ((int) (256.0d * AA.LV));
        ret.y = pixel.y / ((int) (256.0d * AA.LV));
        return ret;
    }

    /**
     * Inverse of toMercator: atan(sinh(y)) recovers the latitude in radians before it is converted
     * back to degrees.
     */
    static GeoCoordinate fromMercator(GeoCoordinate mercator) {
        GeoCoordinate pos = new GeoCoordinate();
        pos.lon = mercator.lon / 0.017453293d;
        pos.lat = Math.atan(Math.sinh(mercator.lat)) / 0.017453293d;
        return pos;
    }

    /**
     * The parameters fromX and fromY are reused to hold the pixel shift. Moving from (100, 100) to
     * (130, 90) shifts the point's world pixel by (+30, -10) before converting it back.
     */
    private static GeoCoordinate shiftMercator(GeoCoordinate from, int zoom, int fromX, int fromY, int toX, int toY) {
        fromX = toX - fromX;
        fromY = toY - fromY;
        GeoCoordinate ret = new GeoCoordinate();
        Point center = mercatorToPixel(toMercator(from), zoom);
        Point p = new Point();
        p.x = fromX + center.x;
        p.y = fromY + center.y;
        return fromMercator(pixelToMercator(p, zoom));
    }

    /**
     * Parses names of the form zoom_x_y followed by a dot, for example "12_3370_1552.map" gives
     * zoom 12, x 3370, y 1552. It returns null when an underscore or the dot after the second
     * underscore is missing. A part that is not a number makes Integer.parseInt throw.
     */
    private TileKey parseTileName(String fileName) {
        int p1 = fileName.indexOf("_");
        if (p1 != -1) {
            int p2 = fileName.indexOf("_", p1 + 1);
            if (p2 != -1) {
                int p3 = fileName.indexOf(".", p2);
                if (p3 != -1) {
                    String zoom = fileName.substring(0, p1);
                    String x = fileName.substring(p1 + 1, p2);
                    String y = fileName.substring(p2 + 1, p3);
                    TileKey tile = new TileKey();
                    tile.zoom = Integer.parseInt(zoom);
                    tile.tileX = Integer.parseInt(x);
                    tile.tileY = Integer.parseInt(y);
                    return tile;
                }
            }
        }
        return null;
    }

    /**
     * Reconciles the loaded index with the directory listing in two passes. The first pass drops
     * index entries whose file is not listed, keeping the recency order of the rest. The second
     * pass appends, as least recent, each ".map" file that can be opened and is not already
     * indexed, until 2048 entries are held.
     */
    private void scanTileFiles(String[] fileNames) {
        boolean done;
        int i;
        int oldSize = this.diskTiles.size();
        for (i = 0; i < oldSize; i++) {
            String fileName = tileFileName((TileKey) this.diskTiles.get(i));
            done = false;
            int j = 0;
            while (j < fileNames.length) {
                if (fileNames[j].equals(fileName)) {
                    done = true;
                    j = fileNames.length;
                } else {
                    j++;
                }
            }
            if (!done) {
                // After a removal the next entry has shifted into index i, so i and the bound both
                // step back to check it next.
                this.diskTiles.remove(i);
                i--;
                oldSize--;
            }
        }
        int newSize = this.diskTiles.size();
        for (i = 0; i < fileNames.length; i++) {
            // The test matches ".map" anywhere in the name, not only at the end.
            if (fileNames[i].indexOf(".map") != -1) {
                try {
                    Object[] objArr = new Object[3];
                    objArr[0] = this.cacheRoot;
                    objArr[1] = this.mapView.mMgr.MAP_CACHE_DIR_NAME;
                    objArr[2] = fileNames[i];
                    String tilePath = String.format("%s/%s/%s", objArr);
                    if (new File(tilePath).isFile()) {
                        // Opening the stream checks that the file can be read: a failure lands in
                        // the catch below and the file is not added.
                        FileInputStream fin = new FileInputStream(tilePath);
                        fin.available();
                        fin.close();
                        TileKey tile = parseTileName(fileNames[i]);
                        int j2 = 0;
                        // Compares only with the newSize entries that survived the first pass.
                        while (j2 < newSize && !tile.equals(this.diskTiles.get(j2))) {
                            j2++;
                        }
                        if (j2 == newSize && this.diskTiles.size() < 2048) {
                            this.diskTiles.add(this.diskTiles.size(), tile);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static GeoPoint toGeoPoint(GeoCoordinate degrees) {
        return new GeoPoint((int) ((degrees.lat * 1000000.0d) * AA.LV), (int) ((degrees.lon * 1000000.0d) * AA.LV));
    }

    /**
     * Produces "zoom_x_y.map", the form parseTileName reads, for example "12_3370_1552.map".
     */
    private String tileFileName(TileKey tile) {
        return new StringBuilder(String.valueOf(String.format("%d_%d_%d", new Object[]{Integer.valueOf(tile.zoom), Integer.valueOf(tile.tileX), Integer.valueOf(tile.tileY)}))).append(".map").toString();
    }

    // Moves the key to the front of the memory order, or inserts it there.
    private void touchMemoryOrder(TileKey key) {
        int i;
        // If the key is found, entries 0 to i-1 shift down one place over its old slot and the key
        // is placed at 0. The break leaves i below size, so the insert below happens only when the
        // key was absent.
        for (i = 0; i < this.memoryOrder.size(); i++) {
            if (((TileKey) this.memoryOrder.get(i)).equals(key)) {
                for (int cnt = i - 1; cnt >= 0; cnt--) {
                    this.memoryOrder.set(cnt + 1, (TileKey) this.memoryOrder.get(cnt));
                }
                this.memoryOrder.set(0, key);
                break;
            }
        }
        if (i == this.memoryOrder.size()) {
            this.memoryOrder.add(0, key);
        }
    }

    // Moves the key to the front of the disk order, or inserts it there.
    private void touchDiskOrder(TileKey key) {
        int i;
        // Same move-to-front as touchMemoryOrder, applied to the disk list.
        for (i = 0; i < this.diskTiles.size(); i++) {
            if (((TileKey) this.diskTiles.get(i)).equals(key)) {
                for (int cnt = i - 1; cnt >= 0; cnt--) {
                    this.diskTiles.set(cnt + 1, (TileKey) this.diskTiles.get(cnt));
                }
                this.diskTiles.set(0, key);
                break;
            }
        }
        if (i == this.diskTiles.size()) {
            this.diskTiles.add(0, key);
        }
    }

    /**
     * Records the tile only when its file already exists. If 2048 keys are held, the last one is
     * dropped before the key is moved or inserted at the front.
     */
    private void registerDiskTile(TileKey key) {
        Object[] objArr = new Object[2];
        objArr[0] = this.cacheRoot;
        objArr[1] = this.mapView.mMgr.MAP_CACHE_DIR_NAME;
        if (new File(new StringBuilder(String.valueOf(String.format("%s/%s/", objArr))).append(tileFileName(key)).toString()).exists()) {
            if (this.diskTiles.size() >= 2048) {
                this.diskTiles.remove(this.diskTiles.size() - 1);
            }
            touchDiskOrder(key);
        }
    }

    // Writes the disk tile order as zoom, x and y, each a 4-byte int.
    private void saveTileIndex() {
        // Does nothing until setCacheRoot has set a root. Each record is 12 bytes, so 3 tiles
        // write 36 bytes.
        if (this.cacheRoot != null) {
            int maxTile = this.diskTiles.size();
            byte[] accessBuf;
            // At the 2048-key cap the index needs 24576 bytes, so readBuffer is used unless the
            // list has grown past that cap.
            if (12 * maxTile > 65536) {
                accessBuf = new byte[12 * maxTile];
            } else {
                this.readBuffer.clear();
                accessBuf = this.readBuffer.array();
            }
            Object[] objArr = new Object[3];
            objArr[0] = this.cacheRoot;
            objArr[1] = this.mapView.mMgr.MAP_CACHE_DIR_NAME;
            objArr[2] = "maptileaccess.info";
            String accessPath = String.format("%s/%s/%s", objArr);
            try {
                File accessFile = new File(accessPath);
                try {
                    // A failure to create the file is only printed, and the write below is still
                    // tried.
                    accessFile.createNewFile();
                } catch (Exception e1) {
                    try {
                        e1.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        return;
                    }
                }
                FileOutputStream fout = new FileOutputStream(accessPath);
                int i = 0;
                while (i < 12 * maxTile) {
                    try {
                        // i / 12 is the record number, so bytes 0 to 11 hold tile 0, bytes 12 to
                        // 23 hold tile 1, and so on.
                        TileKey tile = (TileKey) this.diskTiles.get(i / 12);
                        CNMKCommon.intTobyte(tile.zoom, accessBuf, i);
                        CNMKCommon.intTobyte(tile.tileX, accessBuf, i + 4);
                        CNMKCommon.intTobyte(tile.tileY, accessBuf, i + 8);
                        i += 12;
                    } catch (Exception e3) {
                        e3.printStackTrace();
                        return;
                    }
                }
                fout.write(accessBuf, 0, 12 * maxTile);
                fout.close();
            } catch (Exception e4) {
                e4.printStackTrace();
            }
        }
    }

    /**
     * Adds one entry for each tile covering the viewport at the current center and zoom, each with
     * its screen offset and no bitmap yet.
     */
    private void buildTileEntries() {
        Iterator<Point> tiles = tilesInRange(geoToDegrees(this.center), this.zoom, this.viewWidth, this.viewHeight, this.originX, this.originY).iterator();
        while (tiles.hasNext()) {
            Point t = tiles.next();
            TileKey tile = new TileKey();
            TileEntry entry = new TileEntry();
            tile.zoom = this.zoom;
            tile.tileX = t.x;
            tile.tileY = t.y;
            entry.bitmap = null;
            entry.tilePoint = pixelOffset(geoToDegrees(this.center), t, this.zoom, this.originX, this.originY);
            this.tileEntries.put(tile, entry);
        }
    }

    /**
     * Takes bitmaps from the memory cache only. Each hit counts as a use in both the memory and
     * disk orders, so visible tiles are the last to be evicted.
     */
    private void loadCachedBitmaps() {
        Iterator keys = this.tileEntries.keySet().iterator();
        while (keys.hasNext()) {
            TileKey key = (TileKey) keys.next();
            TileEntry entry = (TileEntry) this.tileEntries.get(key);
            entry.bitmap = (Bitmap) this.memoryCache.get(key);
            if (entry.bitmap != null) {
                touchMemoryOrder(key);
                touchDiskOrder(key);
            }
        }
    }

    /**
     * For each entry still without a bitmap, looks its key up in diskTiles and, when the file
     * exists, decodes it into a bitmap. Unindexed files are not read here. The evicted bitmap's
     * memory is reused as the target when the cache is full, and otherwise a new RGB_565 bitmap
     * with a side of 256 * AA.LV is made.
     */
    private void loadTilesFromDisk() {
        Iterator<TileKey> keys = this.tileEntries.keySet().iterator();
        while (keys.hasNext()) {
            TileKey key = keys.next();
            TileEntry entry = (TileEntry) this.tileEntries.get(key);
            if (entry.bitmap == null) {
                int i = 0;
                while (i < this.diskTiles.size()) {
                    if (((TileKey) this.diskTiles.get(i)).equals(key)) {
                        Bitmap bitmap;
                        Object[] objArr = new Object[2];
                        objArr[0] = this.cacheRoot;
                        objArr[1] = this.mapView.mMgr.MAP_CACHE_DIR_NAME;
                        String accessPath = new StringBuilder(String.valueOf(String.format("%s/%s/", objArr))).append(tileFileName(key)).toString();
                        try {
                            this.readBuffer.clear();
                            if (new File(accessPath).exists()) {
                                int fileSize;
                                TileKey expiredKey;
                                FileInputStream fin = new FileInputStream(accessPath);
                                fileSize = fin.available();
                                // The whole file goes into the 128 KiB readBuffer, so a tile file
                                // must fit in it.
                                fin.read(this.readBuffer.array(), 0, fileSize);
                                fin.close();
                                if (this.memoryCache.size() >= memoryCapacity) {
                                    expiredKey = (TileKey) this.memoryOrder.get(this.memoryOrder.size() - 1);
                                    bitmap = (Bitmap) this.memoryCache.get(expiredKey);
                                    this.memoryCache.remove(expiredKey);
                                    this.memoryOrder.remove(this.memoryOrder.size() - 1);
                                } else {
                                    bitmap = Bitmap.createBitmap((int) (256.0d * AA.LV), (int) (256.0d * AA.LV), Bitmap.Config.RGB_565);
                                }
                                // clear only resets the position; the bytes just read stay in the
                                // array for the decode.
                                this.readBuffer.clear();
                                Bitmap decoded = BitmapFactory.decodeByteArray(this.readBuffer.array(), 0, fileSize);
                                // When AA.LV_flag is set, the 256-pixel decoded tile is scaled by
                                // AA.LV so it fills the target bitmap.
                                if (AA.LV_flag) {
                                    Matrix matrix = new Matrix();
                                    matrix.postScale((float) AA.LV, (float) AA.LV);
                                    decoded = Bitmap.createBitmap(decoded, 0, 0, 256, 256, matrix, true);
                                }
                                new Canvas(bitmap).drawBitmap(decoded, 0.0f, 0.0f, null);
                                decoded.recycle();
                                System.gc();
                                entry.bitmap = bitmap;
                                this.memoryCache.put(key, bitmap);
                                this.memoryOrder.add(0, key);
                                touchDiskOrder(key);
                            }
                            // Setting i to the size, followed by i++, ends the search after the
                            // first match whether or not the file was found.
                            i = this.diskTiles.size();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            // A failure ends the search for this key only; the outer loop goes on
                            // to the next entry.
                            break;
                        }
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Rebuilds the view from scratch: entries first, then memory hits, then disk reads, so files
     * are read only for tiles the memory cache lacks. It always returns 0.
     */
    synchronized int setCenterAndZoom(int longitude, int latitude, int zoom) {
        this.center.setLongitudeE6(longitude);
        this.center.setLatitudeE6(latitude);
        this.zoom = zoom;
        this.tileEntries.clear();
        buildTileEntries();
        loadCachedBitmaps();
        loadTilesFromDisk();
        return 0;
    }

    /**
     * Only stores the values; they take effect at the next setCenterAndZoom or refresh.
     */
    int setViewport(int width, int height, int originX, int originY) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.originX = originX;
        this.originY = originY;
        return 0;
    }

    /**
     * Returns RET_NO_PROC without changing anything if the tile is already in diskTiles. Otherwise
     * the bitmap goes into the memory cache, the key enters the disk list only if its file exists,
     * and a visible entry for the tile gets the bitmap.
     */
    synchronized int putTile(TileKey tile, Bitmap bitmap, String downloadTime) {
        for (int i = 0; i < this.diskTiles.size(); i++) {
            if (tile.equals(this.diskTiles.get(i))) {
                return CNMKCommon.RET_NO_PROC;
            }
        }
        putMemoryTile(tile, bitmap);
        registerDiskTile(tile);
        TileEntry entry = (TileEntry) this.tileEntries.get(tile);
        if (entry != null) {
            entry.bitmap = (Bitmap) this.memoryCache.get(tile);
        }
        return 0;
    }

    /**
     * When the cache directory exists, reads the index file if present and reconciles it with the
     * files on disk; otherwise it creates the directory and leaves diskTiles as it was. It always
     * returns 0.
     */
    synchronized int setCacheRoot(String root) {
        this.cacheRoot = root;
        Object[] objArr = new Object[2];
        objArr[0] = this.cacheRoot;
        objArr[1] = this.mapView.mMgr.MAP_CACHE_DIR_NAME;
        File cacheDir = new File(String.format("%s/%s/", objArr));
        if (cacheDir.exists()) {
            objArr = new Object[3];
            objArr[0] = this.cacheRoot;
            objArr[1] = this.mapView.mMgr.MAP_CACHE_DIR_NAME;
            objArr[2] = "maptileaccess.info";
            String accessPath = String.format("%s/%s/%s", objArr);
            try {
                File accessFile = new File(accessPath);
                if (accessFile.exists()) {
                    FileInputStream fin = new FileInputStream(accessPath);
                    int fileSize = fin.available();
                    byte[] accessBuf;
                    // Files above 64 KiB get their own array, and smaller ones are read into
                    // readBuffer.
                    if (fileSize > 65536) {
                        accessBuf = new byte[fin.available()];
                    } else {
                        this.readBuffer.clear();
                        accessBuf = this.readBuffer.array();
                    }
                    fin.read(accessBuf, 0, fileSize);
                    fin.close();
                    loadTileIndex(accessBuf, fileSize);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Runs even if reading the index failed, so the directory listing alone rebuilds the
            // list.
            scanTileFiles(cacheDir.list());
        } else {
            cacheDir.mkdir();
        }
        return 0;
    }

    /**
     * Decodes the downloaded bytes and copies them onto a new RGB_565 bitmap with a side of 256 *
     * AA.LV, drawn unscaled at (0, 0), which is returned. The compressed bytes, not the bitmap,
     * are written to the tile file, and only if no file exists yet. A failed write is ignored and
     * the bitmap is still returned. Data that fails to decode returns null without touching the
     * disk. The key is not added to diskTiles here.
     */
    Bitmap saveTileData(TileKey tile, byte[] tileData, int dataSize, String downloadTime) {
        synchronized (this) {
            Bitmap remote = null;
            Bitmap tileImage = null;
            try {
                remote = BitmapFactory.decodeByteArray(tileData, 0, dataSize);
            } catch (Exception e1) {
                System.gc();
                return null;
            }
            if (remote != null) {
                // done records that an earlier step failed, so the later steps are skipped while
                // the decoded bitmap is still recycled at the end.
                boolean done = false;
                File tileFile = null;
                try {
                    Object[] objArr = new Object[2];
                    objArr[0] = this.cacheRoot;
                    objArr[1] = this.mapView.mMgr.MAP_CACHE_DIR_NAME;
                    tileFile = new File(new StringBuilder(String.valueOf(String.format("%s/%s/", objArr))).append(tileFileName(tile)).toString());
                    tileImage = Bitmap.createBitmap((int) (256.0d * AA.LV), (int) (256.0d * AA.LV), Bitmap.Config.RGB_565);
                } catch (Exception e2) {
                    done = true;
                }
                if (!done) {
                    try {
                        new Canvas(tileImage).drawBitmap(remote, 0.0f, 0.0f, null);
                    } catch (Exception e3) {
                        if (tileImage != null) {
                            tileImage.recycle();
                            tileImage = null;
                        }
                        done = true;
                    }
                }
                if (!done) {
                    try {
                        if (!tileFile.exists()) {
                            tileFile.createNewFile();
                            FileOutputStream fout = new FileOutputStream(tileFile);
                            fout.write(tileData, 0, dataSize);
                            fout.close();
                        }
                    } catch (Exception e4) {
                    }
                }
                if (remote != null) {
                    remote.recycle();
                }
                System.gc();
            }
            return tileImage;
        }
    }

    /**
     * Returns the geo point under screen pixel (x, y) by shifting the center from its screen
     * position (originX, originY) to (x, y).
     */
    GeoPoint pixelToGeoPoint(int x, int y) {
        return toGeoPoint(shiftMercator(geoToDegrees(this.center), this.zoom, this.originX, this.originY, x, y));
    }

    /**
     * Returns null for a tile not in the current view.
     */
    TileEntry getTileEntry(TileKey key) {
        return (TileEntry) this.tileEntries.get(key);
    }

    /**
     * Returns the shared buffer itself, so its contents can be overwritten by this class's own
     * reads.
     */
    ByteBuffer getReadBuffer() {
        return this.readBuffer;
    }

    /**
     * The index must be saved before clear, because clear empties diskTiles.
     */
    synchronized int saveAndClear() {
        saveTileIndex();
        clear();
        return 0;
    }

    /**
     * zoomForRect reads topLat, leftLon, bottomLat and rightLon from the rectangle, and the bounds
     * are passed to GeoRect as t, b, l, r in that order.
     */
    int zoomForBounds(int t, int l, int b, int r) {
        return zoomForRect(new GeoRect(t, b, l, r), this.viewWidth, this.viewHeight);
    }

    /**
     * Unlike loadTilesFromDisk, this does not check diskTiles and does not touch tileEntries. It
     * returns null if the file is absent or reading fails. It runs on worker threads while the UI
     * thread's engines read into readBuffer, so the file is read into its own array.
     */
    Bitmap loadTileBitmap(TileKey key) {
        synchronized (this) {
            Bitmap bitmap = null;
            Object[] objArr = new Object[2];
            objArr[0] = this.cacheRoot;
            objArr[1] = this.mapView.mMgr.MAP_CACHE_DIR_NAME;
            String accessPath = new StringBuilder(String.valueOf(String.format("%s/%s/", objArr))).append(tileFileName(key)).toString();
            try {
                // clear resets only the buffer position; the file itself goes into tileData.
                this.readBuffer.clear();
                if (new File(accessPath).exists()) {
                    FileInputStream fin = new FileInputStream(accessPath);
                    int fileSize = fin.available();
                    byte[] tileData = new byte[fileSize];
                    fin.read(tileData, 0, fileSize);
                    fin.close();
                    if (this.memoryCache.size() >= memoryCapacity) {
                        TileKey expiredKey = (TileKey) this.memoryOrder.get(this.memoryOrder.size() - 1);
                        bitmap = (Bitmap) this.memoryCache.get(expiredKey);
                        this.memoryCache.remove(expiredKey);
                        this.memoryOrder.remove(this.memoryOrder.size() - 1);
                    } else {
                        bitmap = Bitmap.createBitmap((int) (256.0d * AA.LV), (int) (256.0d * AA.LV), Bitmap.Config.RGB_565);
                    }
                    this.readBuffer.clear();
                    Bitmap decoded = BitmapFactory.decodeByteArray(tileData, 0, fileSize);
                    if (AA.LV_flag) {
                        Matrix matrix = new Matrix();
                        matrix.postScale((float) AA.LV, (float) AA.LV);
                        decoded = Bitmap.createBitmap(decoded, 0, 0, 256, 256, matrix, true);
                    }
                    new Canvas(bitmap).drawBitmap(decoded, 0.0f, 0.0f, null);
                    decoded.recycle();
                    System.gc();
                    this.readBuffer.clear();
                    this.memoryCache.put(key, bitmap);
                    this.memoryOrder.add(0, key);
                    // The disk order is updated although diskTiles was not checked first, so a key
                    // missing from it is inserted at the front.
                    touchDiskOrder(key);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return bitmap;
        }
    }

    /**
     * GeoPoint takes latitude first. The result is the point's world pixel minus the world pixel
     * at screen (0, 0).
     */
    Point geoToScreenPixel(int longitude, int latitude) {
        return pixelDelta(geoToDegrees(new GeoPoint(latitude, longitude)), geoToDegrees(this.center), this.zoom, this.originX, this.originY);
    }

    /**
     * The arguments are half-extents: the rectangle reaches latitude and longitude on each side of
     * the center, so latitude 1000 covers 2000 in E6 units.
     */
    int zoomForSpan(int latitude, int longitude) {
        return zoomForRect(new GeoRect(this.center.getLatitudeE6() + latitude, this.center.getLatitudeE6() - latitude, this.center.getLongitudeE6() - longitude, this.center.getLongitudeE6() + longitude), this.viewWidth, this.viewHeight);
    }

    /**
     * Always returns 0.
     */
    int ready() {
        return 0;
    }

    /**
     * Clears without saving, but keeps diskTiles: its files stay on disk, and saveAndClear saves it.
     */
    int releaseTiles() {
        // A copy is taken because clear empties diskTiles.
        ArrayList keptTiles = new ArrayList(this.diskTiles);
        clear();
        this.diskTiles.addAll(keptTiles);
        return 0;
    }

    /**
     * Deletes every file in the cache directory, including the index file, then rebuilds the view.
     * diskTiles keeps its keys, but their files are gone, so only bitmaps still in the memory
     * cache reach the new entries.
     */
    synchronized void refresh() {
        Object[] objArr = new Object[2];
        objArr[0] = this.cacheRoot;
        objArr[1] = this.mapView.mMgr.MAP_CACHE_DIR_NAME;
        File cacheDir = new File(String.format("%s/%s/", objArr));
        if (cacheDir.exists()) {
            deleteTiles(cacheDir.list());
        }
        this.tileEntries.clear();
        buildTileEntries();
        loadCachedBitmaps();
        loadTilesFromDisk();
    }

    /**
     * Recycles bitmaps held by the view entries and by the memory cache, then empties every
     * collection. A later saveTileIndex therefore writes an empty index unless the disk list is
     * refilled. It always returns 0.
     */
    synchronized int clear() {
        for (Object key : this.tileEntries.keySet()) {
            TileEntry entry = (TileEntry) this.tileEntries.get(key);
            if (entry.bitmap != null) {
                entry.bitmap.recycle();
                entry.bitmap = null;
                entry.tilePoint = null;
            }
        }
        this.readBuffer.clear();
        this.tileEntries.clear();
        this.tileIterator = null;
        this.diskTiles.clear();
        this.memoryOrder.clear();
        for (Object key2 : this.memoryCache.keySet()) {
            Bitmap bitmap = (Bitmap) this.memoryCache.get(key2);
            this.memoryCache.remove(bitmap);
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        this.memoryCache.clear();
        System.gc();
        return 0;
    }

    int getMaxZoom() {
        return this.maxZoom;
    }

    int getMinZoom() {
        return this.minZoom;
    }

    /**
     * Starts a new walk over the current tiles and returns 0 with currentTile set, or
     * RET_ITER_FINISH if there are none. It must be called before nextTile, since tileIterator is
     * null until then and after clear. The order follows the HashMap and is not fixed.
     */
    int firstTile() {
        int status = CNMKCommon.RET_ITER_FINISH;
        Set keys = this.tileEntries.keySet();
        if (keys != null) {
            this.tileIterator = keys.iterator();
            if (this.tileIterator.hasNext()) {
                this.currentTile = (TileKey) this.tileIterator.next();
                if (this.currentTile != null) {
                    status = 0;
                }
                return status;
            }
        }
        return CNMKCommon.RET_ITER_FINISH;
    }

    /**
     * Returns 0 and advances currentTile, or RET_ITER_FINISH at the end. Changing tileEntries
     * during a walk, as setCenterAndZoom does, makes the next call throw
     * ConcurrentModificationException.
     */
    int nextTile() {
        if (!this.tileIterator.hasNext()) {
            return CNMKCommon.RET_ITER_FINISH;
        }
        this.currentTile = (TileKey) this.tileIterator.next();
        return this.currentTile == null ? CNMKCommon.RET_ITER_FINISH : 0;
    }

    TileKey getCurrentTile() {
        return this.currentTile;
    }

    /**
     * False when the current tile is not in the view or has no bitmap yet.
     */
    boolean hasCurrentBitmap() {
        TileEntry entry = (TileEntry) this.tileEntries.get(this.currentTile);
        return entry != null && entry.bitmap != null;
    }

    /**
     * Builds the download URL for currentTile, which must be set. Zooms up to 6 give
     * "z/z-x-y.png". Deeper zooms add row and column folders of 2^(zoom-5) tiles: at zoom 10 the
     * folder size is 32, so tile x 700, y 400 gives "10/R12/C21/10-700-400.png".
     */
    String getTileUrl() {
        if (this.currentTile.zoom <= 6) {
            return new StringBuilder(String.valueOf(this.mapView.mMgr.MAP_API_URL)).append(String.format("%d/%d-%d-%d.png", new Object[]{Integer.valueOf(this.currentTile.zoom), Integer.valueOf(this.currentTile.zoom), Integer.valueOf(this.currentTile.tileX), Integer.valueOf(this.currentTile.tileY)})).toString();
        }
        int cnt = (int) Math.pow(2.0d, (double) (this.currentTile.zoom - 5));
        return new StringBuilder(String.valueOf(this.mapView.mMgr.MAP_API_URL)).append(String.format("%d/R%d/C%d/%d-%d-%d.png", new Object[]{Integer.valueOf(this.currentTile.zoom), Integer.valueOf(this.currentTile.tileY / cnt), Integer.valueOf(this.currentTile.tileX / cnt), Integer.valueOf(this.currentTile.zoom), Integer.valueOf(this.currentTile.tileX), Integer.valueOf(this.currentTile.tileY)})).toString();
    }
}
