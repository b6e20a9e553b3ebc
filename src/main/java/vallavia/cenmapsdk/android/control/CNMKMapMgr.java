/*
 * Keeps the map's state (center, zoom scale, stage size and which layers are on) and turns it into
 * one task per visible tile, which it queues, collects and paints. loadTiles asks mapEngine to
 * walk the tiles around the center, reuses or creates a TileLayerTask per key, cancels tasks whose
 * keys left the view and queues tiles that still miss a layer. Finished work comes back through
 * handleMessage, which saves results, clears flags and notifies mapUpdateListener, and render then
 * paints the layers tile by tile. The expected order is constructor, initialize, start, then
 * setMapStageSize (ignored until started) before tiles load, with stop and release at the end. The
 * tiles, markers and overlays maps and the timers keyed by int id are shared by these paths.
 */
package vallavia.cenmapsdk.android.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import vallavia.cenmapsdk.android.CNMKCommon;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.map.CNMKMapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

public class CNMKMapMgr {
    static String apiBase = "";
    /**
     * Bounds used by isWithinBounds, in the same units as GeoPoint lat and lon. The check runs
     * only when all four are above zero, and the static block sets them to zero, so by default
     * every point is accepted.
     */
    public static int BOUND_MIN_LONGITUDE;
    public static int BOUND_MIN_LATITUDE;
    public static int BOUND_MAX_LONGITUDE;
    public static int BOUND_MAX_LATITUDE;
    /**
     * Traffic data tasks, keyed by the tile cache key they are removed under when they finish in
     * handleMessage. clearAll and refreshOverlays drop them from taskQueue and empty the map.
     */
    Map markers;
    /**
     * DtmTileTask overlays keyed by tileKey. handleMessage treats a finished overlay whose key is
     * no longer here as stale, and drawOverlays paints the ones present.
     */
    Map overlays;
    MapTileCache mapEngine;
    DtmTileCache layerEngine;
    CNMKAnnoteCoreEngine annoteEngine;
    CNMKHotPointEngine hotPointEngine;
    CNMKIsPassEngine isPassEngine;
    CNMKVectorCharEngine vectorCharEngine;
    /**
     * Queue for traffic queries, data tasks and overlays. It is started in initialize, resumed in
     * start, paused in stop and stopped in release. Tile layer tasks go to mapView.mMgr's queue
     * instead.
     */
    TrafficMessageManager taskQueue;
    /**
     * Gates convertMap2Scr, convertScr2Map, render and the layer setters. release sets it to
     * false, and initialize or markReady sets it back.
     */
    boolean ready;
    /**
     * Current zoom level. setZoom and moveMapCenterAndZoom keep it within mMinScale..mMaxScale,
     * and initialize starts it at their midpoint.
     */
    public int mCurScale;
    public int mMaxScale;
    public int mMinScale;
    /**
     * Placeholder bitmap loaded from the asset land.png in initialize. reInitMap never recycles
     * it, and release does.
     */
    Bitmap landBitmap;
    ICNMapUpdateListener mapUpdateListener;
    private int mapStageW;
    private int mapStageH;
    /**
     * Stage center in screen pixels. -1 in both means not yet set, so the first setMapStageSize
     * puts the center at half the stage size.
     */
    int mapStageCenterX;
    int mapStageCenterY;
    private boolean trafficEnabled;
    private boolean satelliteEnabled;
    private boolean hotPointEnabled;
    private boolean passEnabled;
    private boolean pendingRedraw;
    /**
     * Tile tasks currently in view, keyed by TileKey. loadTiles replaces the whole map on each
     * call.
     */
    private Map tiles;
    private MapHandler timerListener;
    /**
     * timers and timerTasks use the same int id and are always added and removed together. Id 1 is
     * the animation timer and id 2 is the periodic timer of the layer setters.
     */
    private Map timers;
    private Map timerTasks;
    /**
     * Non-null only while an animation runs, which is what isAnimate reports.
     */
    MapScroller animator;
    CNMKMapView mapView;
    GeoPoint mapCenter;
    private boolean started;
    /**
     * The latest traffic scheduler. Each startTrafficQuery marks it finished and replaces it.
     */
    DtmTaskScheduler trafficQuery;
    private static Paint paint;

    /**
     * Fills every field with defaults and builds each engine on the same map view. Traffic starts
     * on here, but initialize later switches traffic off and hot point and pass on.
     */
    CNMKMapMgr(CNMKMapView mapView, CNMKManager manager) {
        this.mapUpdateListener = null;
        this.ready = true;
        this.started = false;
        this.mapStageW = 0;
        this.mapStageH = 0;
        this.mapStageCenterX = -1;
        this.mapStageCenterY = -1;
        this.trafficEnabled = true;
        this.satelliteEnabled = false;
        this.hotPointEnabled = false;
        this.passEnabled = false;
        this.pendingRedraw = false;
        // Default center, the same values initialize writes back through the setters.
        this.mapCenter = new GeoPoint(28232320, 112957506);
        this.mCurScale = 0;
        this.mMaxScale = 0;
        this.mMinScale = 0;
        this.landBitmap = null;
        this.tiles = new HashMap();
        this.timers = new HashMap();
        this.timerTasks = new HashMap();
        this.timerListener = new MapHandler(this);
        this.animator = null;
        this.markers = new HashMap();
        this.overlays = new HashMap();
        this.trafficQuery = null;
        this.mapView = mapView;
        this.mapEngine = new MapTileCache(mapView);
        this.vectorCharEngine = new CNMKVectorCharEngine(mapView, manager);
        this.taskQueue = new TrafficMessageManager(mapView);
        this.layerEngine = new DtmTileCache(mapView);
        this.annoteEngine = new CNMKAnnoteCoreEngine(mapView, manager);
        this.hotPointEngine = new CNMKHotPointEngine(mapView, manager);
        this.isPassEngine = new CNMKIsPassEngine(mapView, manager);
    }

    /**
     * Tile positions in layerEngine are updated before any overlay is drawn, so overlays follow
     * the current view. Overlays are drawn in HashMap order, which is unspecified.
     */
    private void drawOverlays(Canvas canvas) {
        this.layerEngine.updateTilePositions();
        Iterator iterator = this.overlays.keySet().iterator();

        while (iterator.hasNext()) {
            Object key = iterator.next();
            DtmTileTask overlay = (DtmTileTask) this.overlays.get(key);
            if (overlay != null) {
                overlay.draw(canvas);
            }
        }

    }

    /**
     * Returns whether the point lies in the configured bounds, and shows a short toast when it
     * does not. It never changes state, so callers decide what to do with a rejected point.
     */
    private boolean isWithinBounds(GeoPoint point) {
        boolean inBounds = true;
        // A single bound at zero turns the whole check off and the point counts as inside.
        if (BOUND_MIN_LONGITUDE > 0 && BOUND_MIN_LATITUDE > 0 && BOUND_MAX_LONGITUDE > 0 && BOUND_MAX_LATITUDE > 0) {
            // Edges are inclusive: a latitude equal to BOUND_MAX_LATITUDE is still inside.
            if (point.lat < BOUND_MIN_LATITUDE || point.lat > BOUND_MAX_LATITUDE || point.lon < BOUND_MIN_LONGITUDE || point.lon > BOUND_MAX_LONGITUDE) {
                inBounds = false;
            }

            if (!inBounds && CNMKMapView.mContext != null) {
                Toast.makeText(CNMKMapView.mContext, "当前位置超出范围", Toast.LENGTH_SHORT).show();
            }
        }

        return inBounds;
    }

    /**
     * Returns -1 without doing anything when CNMKManager.TRFFIC_MODE is "1", otherwise 0. The new
     * scheduler gets a snapshot of the engine's zoom, view size, origin and a fresh copy of its
     * center, so later view changes do not alter a query already queued.
     */
    final int startTrafficQuery() {
        if (CNMKManager.TRFFIC_MODE.equals("1")) {
            return -1;
        } else {
            if (this.trafficQuery != null) {
                // The previous query is marked finished and its queued tasks for the visible layer
                // tiles are removed before the new one is submitted, so stale results are not
                // mixed in.
                this.trafficQuery.finished = true;
                ArrayList visibleTiles = this.mapView.mMapMgr.layerEngine.getVisibleTiles(this.mapEngine.zoom, this.mapEngine.viewWidth, this.mapEngine.viewHeight, this.mapEngine.originX, this.mapEngine.originY, new GeoPoint(this.mapEngine.center.lat, this.mapEngine.center.lon));
                this.mapView.mMapMgr.taskQueue.removeTasksFor(visibleTiles);
                this.trafficQuery = null;
            }

            this.trafficQuery = new DtmTaskScheduler(this);
            this.trafficQuery.zoom = this.mapEngine.zoom;
            this.trafficQuery.viewWidth = this.mapEngine.viewWidth;
            this.trafficQuery.viewHeight = this.mapEngine.viewHeight;
            this.trafficQuery.originX = this.mapEngine.originX;
            this.trafficQuery.originY = this.mapEngine.originY;
            this.trafficQuery.center = new GeoPoint(this.mapEngine.center.lat, this.mapEngine.center.lon);
            this.mapView.mMapMgr.taskQueue.submitTask(this.trafficQuery);
            return 0;
        }
    }

    /**
     * Empties all three task maps. Tile tasks are cancelled on the view manager's queue, and
     * marker and overlay tasks are removed from taskQueue. setZoom, setMapStageSize and stop call
     * it so no task from the old view survives.
     */
    private void clearAll() {
        Iterator iterator = this.tiles.keySet().iterator();

        Object key;
        TileLayerTask tileTask;
        while (iterator.hasNext()) {
            key = iterator.next();
            tileTask = (TileLayerTask) this.tiles.get(key);
            if (tileTask != null) {
                this.mapView.mMgr.getTaskQueue().cancelTask(tileTask);
            }
        }

        this.tiles.clear();
        iterator = this.markers.keySet().iterator();

        TileDataTask dataTask;
        while (iterator.hasNext()) {
            key = iterator.next();
            dataTask = (TileDataTask) this.markers.get(key);
            this.taskQueue.removeTask(dataTask);
        }

        this.markers.clear();
        iterator = this.overlays.keySet().iterator();

        while (iterator.hasNext()) {
            key = iterator.next();
            DtmTileTask overlay = (DtmTileTask) this.overlays.get(key);
            this.taskQueue.removeTask(overlay);
        }

        this.overlays.clear();
    }

    /**
     * Like clearAll for markers and overlays only, leaving tile tasks alone. An overlay gets its
     * downloading flag cleared only when removeTask reports it was actually removed from the
     * queue.
     */
    private void refreshOverlays() {
        Iterator iterator = this.markers.keySet().iterator();

        while (iterator.hasNext()) {
            Object key = iterator.next();
            TileDataTask dataTask = (TileDataTask) this.markers.get(key);
            this.taskQueue.removeTask(dataTask);
        }

        this.markers.clear();
        iterator = this.overlays.keySet().iterator();

        while (iterator.hasNext()) {
            Object overlayKey = iterator.next();
            DtmTileTask overlay = (DtmTileTask) this.overlays.get(overlayKey);
            if (this.taskQueue.removeTask(overlay)) {
                overlay.downloading = false;
            }
        }

        this.overlays.clear();
    }

    /**
     * Maps a zoom level to a scale by delegating to MapTileCache.zoomToScale.
     */
    public static int getFactScale(int zoom) {
        return MapTileCache.zoomToScale(zoom);
    }

    /**
     * A null or empty URL leaves that engine's current URL unchanged. Only the annote, hot point
     * and pass engines are set here.
     */
    public static void setAPIURL(String mapUrl, String trafficUrl, String annoteUrl, String hotPointUrl, String passUrl) {
        if (annoteUrl != null && !annoteUrl.equals("")) {
            CNMKAnnoteCoreEngine.setBaseUrl(annoteUrl);
        }

        if (hotPointUrl != null && !hotPointUrl.equals("")) {
            CNMKHotPointEngine.setHotPointApiUrl(hotPointUrl);
        }

        if (passUrl != null && !passUrl.equals("")) {
            CNMKIsPassEngine.setPassApiUrl(passUrl);
        }

    }

    /**
     * Stops everything, marks the manager not ready so conversions and render return early, then
     * flushes or saves each engine and stops taskQueue. Tile bitmaps are recycled and their fields
     * set to null because a recycled bitmap cannot be drawn again. The result is the hot point
     * engine's shutdown value. initialize must run before the manager is used again, since it
     * restarts taskQueue and reloads landBitmap.
     */
    int release() {
        this.stop();
        this.ready = false;
        this.mapEngine.saveAndClear();
        this.vectorCharEngine.flushTiles();
        this.layerEngine.release();
        this.annoteEngine.flush();
        this.isPassEngine.saveAndRelease();
        int result = this.hotPointEngine.shutdown();
        this.taskQueue.stop();
        Iterator iterator = this.tiles.keySet().iterator();

        while (iterator.hasNext()) {
            Object key = iterator.next();
            TileLayerTask tile = (TileLayerTask) this.tiles.get(key);
            if (tile.mapBitmap != null) {
                tile.mapBitmap.recycle();
                tile.mapBitmap = null;
            }

            if (tile.satelliteBitmap != null) {
                tile.satelliteBitmap.recycle();
                tile.satelliteBitmap = null;
            }

            if (tile.hotPointBitmap != null) {
                tile.hotPointBitmap.recycle();
                tile.hotPointBitmap = null;
            }

            if (tile.passBitmap != null) {
                tile.passBitmap.recycle();
                tile.passBitmap = null;
            }

            if (tile.vectorBitmap != null) {
                tile.vectorBitmap.recycle();
                tile.vectorBitmap = null;
            }
        }

        this.tiles.clear();
        if (this.landBitmap != null) {
            this.landBitmap.recycle();
        }

        this.landBitmap = null;
        System.gc();
        this.started = false;
        return result;
    }

    /**
     * Resets the view state, points every engine at the cache path from CNMKAPImgr and reads the
     * zoom range from mapEngine. It returns the hot point engine's initCache result.
     */
    int initialize(CNMKMapView mapView) {
        this.mapView = mapView;
        this.taskQueue.start();
        this.ready = true;
        this.started = false;
        this.mapStageCenterX = -1;
        this.mapStageCenterY = -1;
        this.mapStageW = 0;
        this.mapStageH = 0;
        // These defaults differ from the constructor: traffic off, hot point and pass on.
        this.trafficEnabled = false;
        this.hotPointEnabled = true;
        this.passEnabled = true;
        this.mapCenter.setLongitudeE6(112957506);
        this.mapCenter.setLatitudeE6(28232320);
        this.mCurScale = 0;
        this.mMaxScale = 0;
        this.mMinScale = 0;
        this.mapEngine.setCacheRoot(CNMKAPImgr.getMgr().getAbsolutePath());
        this.vectorCharEngine.init(CNMKAPImgr.getMgr().getAbsolutePath());
        this.layerEngine.init(CNMKAPImgr.getMgr().getAbsolutePath());
        this.annoteEngine.init(CNMKAPImgr.getMgr().getAbsolutePath());
        this.isPassEngine.initCacheDir(CNMKAPImgr.getMgr().getAbsolutePath());
        int result = this.hotPointEngine.initCache(CNMKAPImgr.getMgr().getAbsolutePath());
        this.mMinScale = this.mapEngine.getMinZoom();
        this.mMaxScale = this.mapEngine.getMaxZoom();
        // Integer midpoint of the zoom range. For example, min 3 and max 18 give (3 + 18) / 2 =
        // 10.
        this.mCurScale = (this.mMinScale + this.mMaxScale) / 2;
        this.landBitmap = CNMKCommon.loadBmpFromAsset(CNMKAPImgr.getMgr().getContext(), "land.png");
        return result;
    }

    /**
     * Returns false for an id of zero or less or for an unknown id. Otherwise both the Timer and
     * its task are cancelled and both map entries are removed.
     */
    boolean cancelTimer(int id) {
        if (id > 0 && this.timers.get(id) != null) {
            ((Timer) this.timers.get(id)).cancel();
            ((MessageTimerTask) this.timerTasks.get(id)).cancel();
            this.timers.remove(id);
            this.timerTasks.remove(id);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Refuses an id or period of zero or less, and refuses an id that already has a timer. To
     * change a period, cancel the timer first. java.util.Timer runs the task on its own background
     * thread, first after period milliseconds and then every period milliseconds. For example,
     * animateTo uses id 1 every 30 ms. The task carries the id, period and payload to
     * timerListener.
     */
    boolean scheduleTimer(int id, int period, Object payload) {
        boolean scheduled = false;
        if (id > 0 && period > 0 && this.timers.get(id) == null) {
            Timer timer = new Timer();
            MessageTimerTask task = new MessageTimerTask(this);
            task.handler = this.timerListener;
            task.what = id;
            task.arg = period;
            task.payload = payload;
            this.timers.put(id, timer);
            this.timerTasks.put(id, task);
            timer.schedule(task, (long) period, (long) period);
            scheduled = true;
        }

        return scheduled;
    }

    boolean handleMessage(Message message) {
        // The four reset branches clear one layer's done flag on every tile and call flashMap, so
        // loadTiles queues the tiles again. Only this branch also clears pending, so only here can
        // a tile that still has a task in flight be queued at once. In the other branches, a
        // pending tile waits until its MSG_TASK_DONE arrives.
        if (message.what == CNMKManager.MSG_ANNOTE_RESET) {
            Iterator iterator = this.mapView.mMapMgr.tiles.keySet().iterator();

            while (iterator.hasNext()) {
                Object key = iterator.next();
                TileLayerTask tile = (TileLayerTask) this.mapView.mMapMgr.tiles.get(key);
                tile.mapDone = false;
                tile.pending = false;
            }

            this.flashMap();
            return false;
        } else if (message.what == CNMKManager.MSG_PASS_CLEARED) {
            Iterator iterator = this.mapView.mMapMgr.tiles.keySet().iterator();

            while (iterator.hasNext()) {
                Object key = iterator.next();
                ((TileLayerTask) this.mapView.mMapMgr.tiles.get(key)).passDone = false;
            }

            this.flashMap();
            return false;
        } else if (message.what == CNMKManager.MSG_HOTPOINT_CLEARED) {
            Iterator iterator = this.mapView.mMapMgr.tiles.keySet().iterator();

            while (iterator.hasNext()) {
                Object key = iterator.next();
                ((TileLayerTask) this.mapView.mMapMgr.tiles.get(key)).hotPointDone = false;
            }

            this.flashMap();
            return false;
        } else if (message.what == CNMKManager.MSG_CLEAR) {
            Iterator iterator = this.mapView.mMapMgr.tiles.keySet().iterator();

            while (iterator.hasNext()) {
                Object key = iterator.next();
                ((TileLayerTask) this.mapView.mMapMgr.tiles.get(key)).vectorDone = false;
            }

            this.flashMap();
            return false;
        } else if (message.what == CNMKManager.MSG_LAYER_CHANGE) {
            if (this.mapUpdateListener != null) {
                this.mapView.mMapMgr.mapUpdateListener.onMapUpdated();
            }

            return false;
        } else if (message.what == CNMKManager.MSG_TASK_DONE) {
            if (message.obj instanceof TileLayerTask) {
                TileLayerTask tile = (TileLayerTask) message.obj;
                // A finished tile counts only if it is still the current task for its key. Results
                // of tasks dropped by a later loadTiles or reInitMap are ignored, even for a shown key.
                if (tile != null && this.mapView.mMapMgr.tiles.get(tile.key) == tile) {
                    // The results are saved before pending is cleared, so a later loadTiles sees
                    // the saved layers and queues the tile only if some layer is still missing.
                    // The listener hears about it only once the satellite layer is done.
                    tile.saveTiles();
                    tile.pending = false;
                    if (tile.satelliteDone && this.mapUpdateListener != null) {
                        this.mapView.mMapMgr.mapUpdateListener.onMapUpdated();
                    }
                }
            } else if (message.obj instanceof TileDataTask) {
                TileDataTask dataTask = (TileDataTask) message.obj;
                if (dataTask != null) {
                    // Data is applied only when the download succeeded, but the entry leaves
                    // markers either way so the tile is no longer seen as in flight.
                    if (dataTask.downloaded) {
                        this.mapView.mMapMgr.layerEngine.applyTrafficData(dataTask.tile.cacheKey, dataTask.data, null);
                    }

                    this.mapView.mMapMgr.markers.remove(dataTask.tile.cacheKey);
                    // once traffic data has arrived, queue the overlays that are not loading yet
                    if (dataTask.downloaded && this.trafficEnabled) {
                        Iterator overlayIterator = this.overlays.keySet().iterator();

                        while (overlayIterator.hasNext()) {
                            Object overlayKey = overlayIterator.next();
                            DtmTileTask overlay = (DtmTileTask) this.overlays.get(overlayKey);
                            if (overlay != null && !overlay.downloading) {
                                overlay.downloading = true;
                                this.mapView.mMapMgr.taskQueue.submitTask(overlay);
                            }
                        }
                    }
                }
            } else if (message.obj instanceof DtmTileTask) {
                DtmTileTask overlay = (DtmTileTask) message.obj;
                // A finished overlay still registered under its key saves its cache and clears
                // downloading. The listener is told only when traffic is on and the overlay
                // loaded.
                if (overlay != null && this.overlays.get(overlay.tileKey) != null) {
                    overlay.saveCache();
                    overlay.downloading = false;
                    if (this.trafficEnabled && overlay.loaded && this.mapView.mMapMgr.mapUpdateListener != null) {
                        this.mapView.mMapMgr.mapUpdateListener.onMapUpdated();
                    }
                } else if (overlay.cachedTile != null && overlay.cachedTile.image != null) {
                    overlay.cachedTile.image.recycle();
                    overlay.cachedTile.image = null;
                    System.gc();
                }
            } else if (message.obj instanceof DtmTaskScheduler) {
                ((DtmTaskScheduler) message.obj).updateDtmTiles();
                if (this.mapUpdateListener != null) {
                    this.mapUpdateListener.onMapUpdated();
                }
            }

            // Only MSG_TASK_DONE reports the message as handled. Every other type, including
            // unknown ones, returns false.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing when the center already equals the target. stopAnimate cancels timer 1 first,
     * so the scheduleTimer call that follows is not refused for a duplicate id. When the scroller
     * will not start, the map jumps to the target through setMapCenter.
     */
    public void animateTo(GeoPoint target) {
        if (!this.mapCenter.equals(target)) {
            this.stopAnimate();
            this.animator = new MapScroller(this);
            if (this.animator.start(target)) {
                this.scheduleTimer(1, 30, this.animator);
            } else {
                this.setMapCenter(target);
            }

        }
    }

    /**
     * The engine picks the zoom that fits the rectangle. setZoom then ignores it when it is out of
     * range or equal to the current zoom.
     */
    public void autoZoomLevel(int left, int top, int right, int bottom) {
        int zoom = this.mapEngine.zoomForBounds(left, top, right, bottom);
        this.setZoom(zoom);
    }

    int loadTiles() {
        long startTime = SystemClock.uptimeMillis();
        int result = -1;
        // When the engine rejects the center and zoom, nothing is reloaded and -1 is returned.
        // Otherwise the tile walk ends on 1, so a normal reload returns 1.
        if (this.mapView.mMapMgr.mapEngine.setCenterAndZoom(this.mapCenter.getLongitudeE6(), this.mapCenter.getLatitudeE6(), this.mCurScale) != 0) {
            return result;
        } else {
            long elapsed = 0L;
            elapsed += SystemClock.uptimeMillis() - startTime;
            startTime = SystemClock.uptimeMillis();
            // The layer engines update for the new view before the tile walk, so the hasBitmap
            // checks below see their current caches.
            this.mapView.mMapMgr.vectorCharEngine.updateTiles();
            this.mapView.mMapMgr.annoteEngine.refreshTraffic();
            this.mapView.mMapMgr.hotPointEngine.refreshHotPoints();
            this.mapView.mMapMgr.isPassEngine.reloadPassTiles();
            elapsed += SystemClock.uptimeMillis() - startTime;
            startTime = SystemClock.uptimeMillis();
            HashMap newTiles = new HashMap();
            result = this.mapView.mMapMgr.mapEngine.firstTile();

            // collect the visible tiles, reusing existing tasks where possible
            while (result == 0) {
                TileKey tileKey = this.mapView.mMapMgr.mapEngine.getCurrentTile();
                TileLayerTask tile = (TileLayerTask) this.mapView.mMapMgr.tiles.get(tileKey);
                // A new task starts with each layer marked done when that layer's engine already
                // holds it, so cached layers are not requested again.
                if (tile == null) {
                    tile = new TileLayerTask(this);
                    tile.tileUrl = this.mapView.mMapMgr.mapEngine.getTileUrl();
                    tile.setKey(tileKey);
                    if (this.mapView.mMapMgr.mapEngine.hasCurrentBitmap()) {
                        tile.satelliteDone = true;
                    }

                    if (this.mapView.mMapMgr.vectorCharEngine.hasBitmap(tileKey)) {
                        tile.vectorDone = true;
                    }

                    if (this.mapView.mMapMgr.annoteEngine.hasBitmap(tileKey)) {
                        tile.mapDone = true;
                    }

                    if (this.mapView.mMapMgr.hotPointEngine.hasTileBitmap(tileKey)) {
                        tile.hotPointDone = true;
                    }

                    if (this.mapView.mMapMgr.isPassEngine.hasBitmap(tileKey)) {
                        tile.passDone = true;
                    }
                }

                // Reusing the old task for a key keeps its done and pending flags across reloads.
                newTiles.put(tileKey, tile);
                result = this.mapView.mMapMgr.mapEngine.nextTile();
            }

            // drop queued work for tiles that are no longer visible
            Iterator iterator = this.mapView.mMapMgr.tiles.keySet().iterator();

            while (iterator.hasNext()) {
                Object key = iterator.next();
                TileLayerTask oldTile = (TileLayerTask) this.mapView.mMapMgr.tiles.get(key);
                // Keys that left the view lose their queued task. Keys still in view keep theirs.
                if (oldTile != null && newTiles.get(oldTile.key) == null) {
                    this.mapView.mMgr.getTaskQueue().cancelTask(oldTile);
                }
            }

            // Replacing the map drops tasks for keys that left the view. From here on, tiles holds
            // only keys in view.
            this.tiles = newTiles;
            iterator = this.mapView.mMapMgr.tiles.keySet().iterator();

            while (iterator.hasNext()) {
                Object key = iterator.next();
                TileLayerTask tile = (TileLayerTask) this.mapView.mMapMgr.tiles.get(key);
                // A tile is queued while its satellite or map layer, or a layer that is switched on,
                // is missing and it is not already pending. The pending flag stops the same task
                // from being submitted twice across repeated loadTiles calls. The
                // MSG_ANNOTE_RESET and MSG_TASK_DONE branches of handleMessage clear it again.
                if (tile != null && (!tile.satelliteDone || !tile.mapDone || this.satelliteEnabled && !tile.vectorDone
                        || this.hotPointEnabled && !tile.hotPointDone || this.passEnabled && !tile.passDone) && !tile.pending) {
                    // For example, with satellite off and hot point on, a tile with satelliteDone
                    // and mapDone true, hotPointDone false and not pending is queued, while
                    // vectorDone is ignored.
                    tile.pending = true;
                    this.mapView.mMapMgr.mapView.mMgr.getTaskQueue().addTask(tile);
                }
            }

            elapsed += SystemClock.uptimeMillis() - startTime;
            startTime = SystemClock.uptimeMillis();
            // The traffic query is started only after the tile set is final.
            if (this.trafficEnabled) {
                this.startTrafficQuery();
            }

            elapsed += SystemClock.uptimeMillis() - startTime;
            startTime = SystemClock.uptimeMillis();
            return result;
        }
    }

    /**
     * Besides initialize, the only way to set ready back to true.
     */
    void markReady() {
        this.ready = true;
    }

    /**
     * Returns null while not ready, so callers must check before use.
     */
    public Point convertMap2Scr(int mapX, int mapY) {
        Point screenPoint = null;
        if (this.ready) {
            screenPoint = this.mapEngine.geoToScreenPixel(mapX, mapY);
        }

        return screenPoint;
    }

    /**
     * Returns null while not ready. moveMapCenter and moveMapCenterAndZoom pass this result
     * straight to isWithinBounds.
     */
    public GeoPoint convertScr2Map(int screenX, int screenY) {
        GeoPoint geoPoint = null;
        if (this.ready) {
            geoPoint = this.mapEngine.pixelToGeoPoint(screenX, screenY);
        }

        return geoPoint;
    }

    /**
     * Unlike stopAnimate, this first moves the map to the animation's target, then drops the
     * scroller and cancels timer 1.
     */
    public void finishAnimate() {
        if (this.animator != null) {
            this.animator.moveToTarget();
            this.animator = null;
        }

        this.cancelTimer(1);
    }

    /**
     * Reloads tiles for the unchanged center and zoom, then notifies the listener.
     */
    public void flashMap() {
        this.loadTiles();
        if (this.mapUpdateListener != null) {
            this.mapUpdateListener.onMapUpdated();
        }

    }

    /**
     * Returns the managed instance, not a copy. Changing it moves the center without a tile
     * reload.
     */
    public GeoPoint getMapCenter() {
        return this.mapCenter;
    }

    public int getMapStageCenterX() {
        return this.mapStageCenterX;
    }

    public int getMapStageCenterY() {
        return this.mapStageCenterY;
    }

    public int getMapStageH() {
        return this.mapStageH;
    }

    public int getMapStageW() {
        return this.mapStageW;
    }

    public int getZoom() {
        return this.mCurScale;
    }

    public boolean hasHotPoint() {
        return this.hotPointEnabled;
    }

    public boolean hasPASS() {
        return this.passEnabled;
    }

    public boolean hasSatellite() {
        return this.satelliteEnabled;
    }

    public boolean hasTraffic() {
        return this.trafficEnabled;
    }

    public boolean isAnimate() {
        boolean animating = false;
        if (this.animator != null) {
            animating = true;
        }

        return animating;
    }

    /**
     * The offset is in screen pixels from the stage center, and the geo point under that position
     * becomes the new center. For example, with the stage center at (240, 400), dx 10 and dy -20
     * center the point under (250, 380). A point out of bounds keeps the old center, but tiles are
     * still reloaded and the listener notified.
     */
    public void moveMapCenter(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            this.stopAnimate();
            GeoPoint newCenter = this.convertScr2Map(this.mapStageCenterX + dx, this.mapStageCenterY + dy);
            if (this.isWithinBounds(newCenter)) {
                this.mapCenter.setLatitudeE6(newCenter.getLatitudeE6());
                this.mapCenter.setLongitudeE6(newCenter.getLongitudeE6());
            }

            this.loadTiles();
            if (this.mapUpdateListener != null) {
                this.mapUpdateListener.onMapUpdated();
            }

        }
    }

    /**
     * Acts when there is an offset or the zoom is in range. For example, with range 3..18, dx 5
     * and zoom 20 move the center and clamp the zoom to 18, while dx 0, dy 0 and zoom 20 do
     * nothing. Unlike setZoom, it does not call clearAll, so marker and overlay tasks are kept and
     * only tile keys that leave the view are cancelled.
     */
    public void moveMapCenterAndZoom(int dx, int dy, int zoom) {
        if (dx != 0 || dy != 0 || zoom >= this.mMinScale && zoom <= this.mMaxScale) {
            this.stopAnimate();
            if (dx != 0 || dy != 0) {
                GeoPoint newCenter = this.convertScr2Map(this.mapStageCenterX + dx, this.mapStageCenterY + dy);
                if (this.isWithinBounds(newCenter)) {
                    this.mapCenter.setLatitudeE6(newCenter.getLatitudeE6());
                    this.mapCenter.setLongitudeE6(newCenter.getLongitudeE6());
                }
            }

            if (zoom < this.mMinScale) {
                this.mCurScale = this.mMinScale;
            } else if (zoom > this.mMaxScale) {
                this.mCurScale = this.mMaxScale;
            } else {
                this.mCurScale = zoom;
            }

            this.loadTiles();
            if (this.mapUpdateListener != null) {
                this.mapUpdateListener.onMapUpdated();
            }

        }
    }

    /**
     * Recycles the base-map tile bitmaps and empties both the tile map and the engine cache. The
     * next loadTiles then builds every tile task from scratch. The shared land placeholder is kept,
     * since the new tasks show it, and the traffic, hot point and pass bitmaps are only dropped:
     * their engines keep and still draw them.
     */
    public void reInitMap() {
        Iterator iterator = this.tiles.keySet().iterator();

        while (iterator.hasNext()) {
            Object key = iterator.next();
            TileLayerTask tile = (TileLayerTask) this.tiles.get(key);
            if (tile.mapBitmap != null) {
                tile.mapBitmap = null;
            }

            if (tile.satelliteBitmap != null && tile.satelliteBitmap != this.landBitmap) {
                tile.satelliteBitmap.recycle();
                tile.satelliteBitmap = null;
            }

            if (tile.hotPointBitmap != null) {
                tile.hotPointBitmap = null;
            }

            if (tile.passBitmap != null) {
                tile.passBitmap = null;
            }
        }

        this.tiles.clear();
        this.mapEngine.clear();
        // the engine takes the cache of the language now set, creating its directory if missing
        this.mapEngine.setCacheRoot(CNMKAPImgr.getMgr().getAbsolutePath());
    }

    /**
     * Paints nothing while not ready. Each layer is a separate pass over all tiles, so a layer is
     * never drawn over a higher layer of a neighboring tile. The order is satellite, vector,
     * traffic overlays, map, pass, then hot point.
     */
    public void render(Canvas canvas) {
        if (this.ready) {
            boolean hasBaseTile = false;
            Iterator iterator = this.tiles.keySet().iterator();

            TileLayerTask tile;
            while (iterator.hasNext()) {
                Object key = iterator.next();
                tile = (TileLayerTask) this.tiles.get(key);
                // Tile layers are drawn only when at least one tile has its satellite layer. Until
                // then only the background and, with traffic on, the overlays appear.
                if (tile != null && tile.satelliteDone) {
                    hasBaseTile = true;
                    break;
                }
            }

            // Fills the whole canvas with light gray, which shows wherever no tile has been drawn.
            canvas.drawRGB(226, 226, 226);
            Iterator lowerIterator;
            if (hasBaseTile) {
                lowerIterator = this.tiles.keySet().iterator();

                while (lowerIterator.hasNext()) {
                    Object key = lowerIterator.next();
                    tile = (TileLayerTask) this.tiles.get(key);
                    if (tile != null) {
                        tile.drawSatellite(canvas);
                    }
                }
            }

            if (hasBaseTile) {
                lowerIterator = this.tiles.keySet().iterator();

                while (lowerIterator.hasNext()) {
                    Object key = lowerIterator.next();
                    tile = (TileLayerTask) this.tiles.get(key);
                    if (tile != null) {
                        tile.drawVector(canvas);
                    }
                }
            }

            if (this.hasTraffic()) {
                this.drawOverlays(canvas);
            }

            Iterator upperIterator;
            if (hasBaseTile) {
                upperIterator = this.tiles.keySet().iterator();

                while (upperIterator.hasNext()) {
                    Object key = upperIterator.next();
                    tile = (TileLayerTask) this.tiles.get(key);
                    if (tile != null) {
                        tile.drawMap(canvas);
                    }
                }
            }

            if (hasBaseTile) {
                upperIterator = this.tiles.keySet().iterator();

                while (upperIterator.hasNext()) {
                    Object key = upperIterator.next();
                    tile = (TileLayerTask) this.tiles.get(key);
                    if (tile != null) {
                        tile.drawPass(canvas);
                    }
                }
            }

            if (hasBaseTile) {
                upperIterator = this.tiles.keySet().iterator();

                while (upperIterator.hasNext()) {
                    Object key = upperIterator.next();
                    tile = (TileLayerTask) this.tiles.get(key);
                    if (tile != null) {
                        tile.drawHotPoint(canvas);
                    }
                }
            }

        }
    }

    /**
     * Acts only on a real change of the flag. Turning the layer on starts a traffic query and
     * timer 2 every 300000 ms, or five minutes. If timer 2 already runs, that call returns false
     * and the running timer stays. Turning it off cancels timer 2, which all four layer setters
     * share, and drops marker and overlay tasks. Tiles are not reloaded here, so the changed layer
     * takes effect on the next loadTiles.
     */
    public void setHotPoint(boolean enabled) {
        if (this.ready) {
            boolean wasEnabled = this.hotPointEnabled;
            this.hotPointEnabled = enabled;
            if (wasEnabled != enabled) {
                if (enabled) {
                    this.startTrafficQuery();
                    this.scheduleTimer(2, 300000, null);
                } else {
                    this.cancelTimer(2);
                    this.refreshOverlays();
                }

                if (this.mapUpdateListener != null) {
                    this.mapUpdateListener.onMapUpdated();
                }

            }
        }
    }

    /**
     * Also acts when no tiles exist yet, so a first call with the default center still loads the
     * map. The three engines are given the requested point's area code even when the bounds check
     * then keeps the old center.
     */
    public void setMapCenter(GeoPoint point) {
        if (!this.mapCenter.equals(point) || this.tiles.size() == 0) {
            this.stopAnimate();
            this.annoteEngine.areaFetcher.getCurAdcode(point);
            this.hotPointEngine.codeLoader.getCurAdcode(point);
            this.isPassEngine.codeLoader.getCurAdcode(point);
            if (this.isWithinBounds(point)) {
                this.mapCenter.setLatitudeE6(point.getLatitudeE6());
                this.mapCenter.setLongitudeE6(point.getLongitudeE6());
            }

            this.loadTiles();
            if (this.mapUpdateListener != null) {
                this.mapUpdateListener.onMapUpdated();
            }

        }
    }

    /**
     * Ignored until start, and when the position is unchanged. The viewport keeps the current
     * stage width and height.
     */
    public void setMapStageCenterPos(int centerX, int centerY) {
        if (this.started && (this.mapStageCenterX != centerX || this.mapStageCenterY != centerY)) {
            this.mapStageCenterX = centerX;
            this.mapStageCenterY = centerY;
            this.mapEngine.setViewport(this.mapStageW, this.mapStageH, this.mapStageCenterX, this.mapStageCenterY);
            this.loadTiles();
            if (this.mapUpdateListener != null) {
                this.mapUpdateListener.onMapUpdated();
            }

        }
    }

    /**
     * Ignored until start and when the size is unchanged. All tasks are cleared because the set of
     * visible tiles changes with the size.
     */
    public void setMapStageSize(int width, int height) {
        if (this.started && (this.mapStageW != width || this.mapStageH != height)) {
            this.stopAnimate();
            this.clearAll();
            if (this.mapStageCenterX == -1 && this.mapStageCenterY == -1) {
                this.mapStageCenterX = width / 2;
                this.mapStageCenterY = height / 2;
            } else {
                // keep the center at the same relative position in the resized stage
                this.mapStageCenterX = (int) ((double) this.mapStageCenterX / (double) this.mapStageW * (double) width);
                this.mapStageCenterY = (int) ((double) this.mapStageCenterY / (double) this.mapStageH * (double) height);
            }

            this.mapStageW = width;
            this.mapStageH = height;
            this.mapEngine.setViewport(width, height, this.mapStageCenterX, this.mapStageCenterY);
            this.loadTiles();
            if (this.mapUpdateListener != null) {
                this.mapUpdateListener.onMapUpdated();
            }

        }
    }

    public void setMapUpdateListener(ICNMapUpdateListener listener) {
        this.mapUpdateListener = listener;
    }

    public void setPass(boolean enabled) {
        if (this.ready) {
            boolean wasEnabled = this.passEnabled;
            this.passEnabled = enabled;
            if (wasEnabled != enabled) {
                if (enabled) {
                    this.startTrafficQuery();
                    this.scheduleTimer(2, 300000, null);
                } else {
                    this.cancelTimer(2);
                    this.refreshOverlays();
                }

                if (this.mapUpdateListener != null) {
                    this.mapUpdateListener.onMapUpdated();
                }

            }
        }
    }

    public void setSatellite(boolean enabled) {
        if (this.ready) {
            boolean wasEnabled = this.satelliteEnabled;
            this.satelliteEnabled = enabled;
            if (wasEnabled != enabled) {
                if (enabled) {
                    this.startTrafficQuery();
                    this.scheduleTimer(2, 300000, null);
                } else {
                    this.cancelTimer(2);
                    this.refreshOverlays();
                }

                if (this.mapUpdateListener != null) {
                    this.mapUpdateListener.onMapUpdated();
                }

            }
        }
    }

    public void setTraffic(boolean enabled) {
        if (this.ready) {
            boolean wasEnabled = this.trafficEnabled;
            this.trafficEnabled = enabled;
            if (wasEnabled != enabled) {
                if (enabled) {
                    this.startTrafficQuery();
                    this.scheduleTimer(2, 300000, null);
                } else {
                    this.cancelTimer(2);
                    this.refreshOverlays();
                }

                if (this.mapUpdateListener != null) {
                    this.mapUpdateListener.onMapUpdated();
                }

            }
        }
    }

    /**
     * Out-of-range or unchanged zoom does nothing. clearAll empties tiles, so loadTiles builds
     * fresh tasks for every key at the new zoom.
     */
    public void setZoom(int zoom) {
        if (zoom >= this.mMinScale && zoom <= this.mMaxScale && this.mCurScale != zoom) {
            this.stopAnimate();
            this.mCurScale = zoom;
            this.clearAll();
            this.loadTiles();
            if (this.mapUpdateListener != null) {
                this.mapUpdateListener.onMapUpdated();
            }

        }
    }

    /**
     * Calling it again while started returns 0 and does nothing. Otherwise it resumes taskQueue,
     * calls each engine's start hook and returns the hot point engine's status.
     */
    public int start() {
        if (this.started) {
            return 0;
        } else {
            this.taskQueue.resume();
            this.mapEngine.ready();
            this.vectorCharEngine.stop();
            this.layerEngine.getState();
            this.isPassEngine.getStatus();
            this.annoteEngine.stop();
            int result = this.hotPointEngine.getStatus();
            this.started = true;
            return result;
        }
    }

    /**
     * Returns 0 when not started. Otherwise it ends the animation, cancels every timer and its
     * task, clears all task maps, releases each engine's data and returns the result of pausing
     * taskQueue.
     */
    public int stop() {
        if (!this.started) {
            return 0;
        } else {
            this.stopAnimate();
            Iterator iterator = this.timers.keySet().iterator();

            while (iterator.hasNext()) {
                Object key = iterator.next();
                Timer timer = (Timer) this.timers.get(key);
                timer.cancel();
            }

            this.timers.clear();
            iterator = this.timerTasks.keySet().iterator();

            while (iterator.hasNext()) {
                Object key = iterator.next();
                MessageTimerTask task = (MessageTimerTask) this.timerTasks.get(key);
                task.cancel();
            }

            this.timerTasks.clear();
            this.clearAll();
            this.mapEngine.releaseTiles();
            this.vectorCharEngine.release();
            this.layerEngine.getCode();
            this.annoteEngine.release();
            this.isPassEngine.clearCache();
            this.hotPointEngine.reset();
            int result = this.taskQueue.pause();
            this.started = false;
            return result;
        }
    }

    /**
     * Leaves the center wherever the animation had reached, unlike finishAnimate.
     */
    public void stopAnimate() {
        this.animator = null;
        this.cancelTimer(1);
    }

    /**
     * The engine picks the zoom for the span, and setZoom applies it only when it is in range and
     * differs from the current zoom.
     */
    public void zoomToSpan(int spanWidth, int spanHeight) {
        int zoom = this.mapEngine.zoomForSpan(spanWidth, spanHeight);
        this.setZoom(zoom);
    }

    static {
        // Zero bounds turn off the isWithinBounds check until a caller sets all four above zero.
        BOUND_MIN_LONGITUDE = 0;
        BOUND_MIN_LATITUDE = 0;
        BOUND_MAX_LONGITUDE = 0;
        BOUND_MAX_LATITUDE = 0;
        paint = new Paint();
    }
}
