/*
 * Decides which terrain tiles the current view needs and queues their work on mapMgr.taskQueue.
 * run() asks the layer engine to prepare tiles for the stored zoom, view size, origin and center.
 * It fills a new results map and queues a TileDataTask for each returned cache entry not yet in
 * mapMgr.markers, then posts MSG_TASK_DONE. updateDtmTiles() hands those results to the engine,
 * rebuilds mapMgr.overlays from the engine's current keys and submits each task still needing a
 * download. Both methods return 0 and do nothing once finished is set.
 */
package vallavia.cenmapsdk.android.control;

import android.util.Log;

import vallavia.cenmapsdk.android.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class DtmTaskScheduler implements Task {
	final CNMKMapMgr mapMgr;

	/**
	 * Filled by prepareTiles in run() and read by updateDtmTiles(); it stays null until run() has
	 * executed.
	 */
	Map results;
	boolean finished;
	GeoPoint center;
	int zoom;
	int viewWidth;
	int viewHeight;
	int originX;
	int originY;

	DtmTaskScheduler(CNMKMapMgr cnMapMgr) {
		mapMgr = cnMapMgr;

		zoom = 0;
		viewWidth = 0;
		viewHeight = 0;
		originX = 0;
		originY = 0;
		center = null;
		results = null;
		finished = false;
	}

	int updateDtmTiles() {
		if (finished) {
			return 0;
		}

		// Publishes the map from the last run() before iterating; if run() has not yet executed,
		// this is null.
		mapMgr.layerEngine.loadedTiles = results;

		// A new map replaces overlays, so tasks for keys the engine no longer yields are dropped,
		// while existing tasks are reused by key.
		Map newOverlays = new HashMap();
		TileKey tileKey;
		DtmTileTask tileTask;
		// the layer engine reports 0 while a current key is available
		int next = mapMgr.layerEngine.resetIterator();
		while (next == 0) {
			tileKey = mapMgr.layerEngine.getCurrentKey();
			tileTask = (DtmTileTask) mapMgr.overlays
					.get(tileKey);
			if (tileTask == null) {
				tileTask = new DtmTileTask(mapMgr);
				tileTask.url = mapMgr.layerEngine.getCurrentPath();
				tileTask.setTileKey(tileKey);
				// A tile whose bitmap the engine already has is marked loaded, so the loop below
				// never queues it.
				if (mapMgr.layerEngine.hasBitmap()) {
					tileTask.loaded = true;
				}
			}
			newOverlays.put(tileKey, tileTask);
			next = mapMgr.layerEngine.nextKey();
		}

		mapMgr.overlays = newOverlays;

		Iterator mIter = mapMgr.overlays.keySet()
				.iterator();
		Object mObj = null;
		while (mIter.hasNext()) {
			mObj = mIter.next();
			tileTask = (DtmTileTask) mapMgr.overlays
					.get(mObj);
			if (tileTask != null) {
				if (!tileTask.loaded) {
					// The downloading flag is set before submitting, so a task still in flight is
					// not queued a second time on the next update.
					if (!tileTask.downloading) {
						tileTask.downloading = true;
						mapMgr.taskQueue.submitTask(tileTask);
					} else {
						Log.e("MyDtmTileMsg", "DtmDownloadActioning");
					}
				}
			}
		}

		return 0;
	}

	@Override
	public int run() {
		if (finished) {
			return 0;
		}

		results = new HashMap();
		ArrayList staleEntries = mapMgr.layerEngine.prepareTiles(zoom,
				viewWidth, viewHeight, originX, originY, center, results);
		if (staleEntries != null && staleEntries.size() != 0) {
			for (int i = 0; i < staleEntries.size(); ++i) {
				// markers, keyed by cacheKey, removes duplicates: an entry is queued only while no
				// task for its key is registered.
				if (mapMgr.markers.get(((CacheEntry) staleEntries.get(i)).cacheKey) == null) {
					TileDataTask tileTask = new TileDataTask(
							mapMgr);
					tileTask.tile = (CacheEntry) staleEntries.get(i);
					mapMgr.markers.put(
							((CacheEntry) staleEntries.get(i)).cacheKey,
							tileTask);
					mapMgr.taskQueue.submitTask(tileTask);
				}
			}
		}

		mapMgr.mapView.mMgr
				.sendMessage(CNMKManager.MSG_TASK_DONE, this);
		return 0;
	}

}
