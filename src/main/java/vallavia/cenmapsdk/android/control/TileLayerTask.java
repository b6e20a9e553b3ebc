/*
 * Fetches and holds up to five image layers for one tile key: satellite, vector, annotation, hot
 * point and pass. run() always attempts the satellite image, then each other layer whose switch is
 * on in mapMgr. Each layer method skips if its done flag is set, builds its URL from its own
 * engine, tries to connect up to four times with a 3000 timeout, decodes through the engine, and
 * rescales when MapScale.LV_flag is set. A layer is marked done only after a successful decode,
 * and a bitmap is recycled if mapMgr.ready turned false during the download. saveTiles() later
 * stores the finished layers in their engines. The draw methods paint from each engine's cache at
 * the tile's tilePoint.
 */
package vallavia.cenmapsdk.android.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import vallavia.cenmapsdk.android.MapScale;

import java.text.SimpleDateFormat;
import java.util.Date;

class TileLayerTask implements Task {
	final CNMKMapMgr mapMgr;

	/**
	 * Each done flag is set only after a non-null decode; it stops a second download of that layer
	 * and decides what saveTiles() stores.
	 */
	boolean mapDone;
	boolean satelliteDone;
	boolean passDone;
	boolean vectorDone;
	boolean hotPointDone;
	boolean pending;

	/**
	 * Shared by all layers and overwritten by each download, so saveTiles() passes the time of the
	 * last layer fetched to every engine.
	 */
	String downloadTime;
	Bitmap mapBitmap;
	Bitmap satelliteBitmap;
	Bitmap passBitmap;
	Bitmap vectorBitmap;
	Bitmap hotPointBitmap;

	String tileUrl;
	TileKey key;

	public TileLayerTask(CNMKMapMgr cnMapMgr) {
		mapMgr = cnMapMgr;
		key = null;
		satelliteDone = false;
		mapDone = false;
		hotPointDone = false;
		vectorDone = false;
		passDone = false;
		pending = false;
		mapBitmap = null;
		passBitmap = null;
		hotPointBitmap = null;
		vectorBitmap = null;
		// Starts as the manager's land placeholder, so drawSatellite() has a fallback before the
		// satellite image arrives.
		satelliteBitmap = cnMapMgr.landBitmap;
	}

	private int downloadMap() {
		if (!mapDone) {
			String apiUrl = mapMgr.mapView.mMapMgr.annoteEngine
					.buildTileUrl(key);
			// When the manager is not ready, the method returns without downloading and without
			// posting MSG_TASK_DONE.
			if (!mapMgr.ready) {
				return 0;
			} else {
				HttpDownloader downloader = new HttpDownloader();
				boolean opened = downloader.open(apiUrl);
				boolean connected = false;
				if (opened) {
					int count = 0;
					// Up to four connect attempts, stopping at the first success.
					do {
						if (connected) {
							break;
						}
						connected = downloader.connect(3000);
						count++;
					} while (count <= 3);
				}

				if (connected) {
					downloader.readAll();
					byte[] responseBytes = downloader.getBuffer();
					int responseLen = downloader.getLength();
					downloadTime = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss").format(new Date());
					mapBitmap = mapMgr.mapView.mMapMgr.annoteEngine
							.decodeTile(key, responseBytes, responseLen,
									downloadTime);
					if (mapBitmap != null) {
						// Rescales the 256x256 tile by MapScale.LV, e.g. LV 2 yields a 512x512
						// bitmap.
						if (MapScale.LV_flag == true) {
							Matrix matrix = new Matrix();
							matrix.postScale((float) MapScale.LV,
									(float) MapScale.LV);
							mapBitmap = Bitmap.createBitmap(mapBitmap, 0, 0,
									256, 256, matrix, true);
						}
						mapDone = true;
					}
				}
				downloader.disconnect();

				// ready may have dropped while the network call ran, so the decoded bitmap is
				// released instead of being kept.
				if (!mapMgr.ready && mapBitmap != null) {
					mapBitmap.recycle();
					mapBitmap = null;
					return 0;
				}

				// Logged only when the connection worked but decoding failed; a connection failure
				// is not logged here.
				if (!mapDone && connected) {
					Log.e("cenmapapi", " AnnoDownloadFailed="
							+ tileUrl);
				}

				mapMgr.mapView.mMgr.sendMessage(
						CNMKManager.MSG_TASK_DONE, this);
				return 0;
			}
		} else {
			return 0;
		}
	}

	private int downloadPass() {
		if (!passDone) {
			String apiUrl = mapMgr.mapView.mMapMgr.isPassEngine.buildTileUrl(key);
			// Only a URL containing "http" is fetched; any other value makes the method return 0
			// silently.
			if (apiUrl.indexOf("http") != -1) {
				if (!mapMgr.ready) {
					return 0;
				} else {
					HttpDownloader downloader = new HttpDownloader();
					boolean opened = downloader.open(apiUrl);
					boolean connected = false;
					if (opened) {
						int count = 0;
						do {
							if (connected) {
								break;
							}
							connected = downloader.connect(3000);
							count++;
						} while (count <= 3);
					}

					if (connected) {
						downloader.readAll();
						byte[] responseBytes = downloader.getBuffer();
						int responseLen = downloader.getLength();
						downloadTime = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(new Date());
						passBitmap = mapMgr.mapView.mMapMgr.isPassEngine
								.decodeTile(key, responseBytes, responseLen,
										downloadTime);
						if (passBitmap != null) {
							if (MapScale.LV_flag == true) {
								Matrix matrix = new Matrix();
								matrix.postScale((float) MapScale.LV,
										(float) MapScale.LV);
								passBitmap = Bitmap.createBitmap(passBitmap, 0,
										0, 256, 256, matrix, true);
							}
							passDone = true;
						}
					}
					downloader.disconnect();

					if (!mapMgr.ready && passBitmap != null) {
						passBitmap.recycle();
						passBitmap = null;
						return 0;
					}

					// Unlike the annotation, hot point and vector layers, this layer also logs
					// when the connection itself failed.
					if (!passDone) {
						Log.e("cenmapapi", "passDownloadFailed="
								+ tileUrl);
					}

					mapMgr.mapView.mMgr.sendMessage(
							CNMKManager.MSG_TASK_DONE, this);
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Works like downloadPass() for the hot point engine, but logs only when connected and the
	 * decode failed.
	 */
	private int downloadHotPoint() {
		if (!hotPointDone) {
			String apiUrl = mapMgr.mapView.mMapMgr.hotPointEngine
					.buildTileUrl(key);
			if (apiUrl.indexOf("http") != -1) {
				if (!mapMgr.ready) {
					return 0;
				} else {
					HttpDownloader downloader = new HttpDownloader();
					boolean opened = downloader.open(apiUrl);
					boolean connected = false;
					if (opened) {
						int count = 0;
						do {
							if (connected) {
								break;
							}
							connected = downloader.connect(3000);
							count++;
						} while (count <= 3);
					}

					if (connected) {
						downloader.readAll();
						byte[] responseBytes = downloader.getBuffer();
						int responseLen = downloader.getLength();
						downloadTime = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(new Date());
						hotPointBitmap = mapMgr.mapView.mMapMgr.hotPointEngine.decodeTile(key,
								responseBytes, responseLen, downloadTime);
						if (hotPointBitmap != null) {
							if (MapScale.LV_flag == true) {
								Matrix matrix = new Matrix();
								matrix.postScale((float) MapScale.LV,
										(float) MapScale.LV);
								hotPointBitmap = Bitmap.createBitmap(
										hotPointBitmap, 0, 0, 256, 256, matrix,
										true);
							}
							hotPointDone = true;
						}
					}
					downloader.disconnect();

					if (!mapMgr.ready && hotPointBitmap != null) {
						hotPointBitmap.recycle();
						hotPointBitmap = null;
						return 0;
					}

					if (!hotPointDone && connected) {
						Log.e("cenmapapi", "hotpointDownloadFailed="
								+ tileUrl);
					}

					mapMgr.mapView.mMgr.sendMessage(
							CNMKManager.MSG_TASK_DONE, this);
					return 0;
				}
			}
		}
		return 0;
	}

	private int downloadVector() {
		if (!vectorDone) {
			String apiUrl = mapMgr.vectorCharEngine.buildTileUrl(key);
			// Returns -1 when the URL holds no "http"; run() ignores the return value, so this is
			// silent to callers.
			if (apiUrl.indexOf("http") == -1) {
				return -1;
			} else {
				if (!mapMgr.ready) {
					return 0;
				} else {
					HttpDownloader downloader = new HttpDownloader();
					boolean opened = downloader.open(apiUrl);
					boolean connected = false;
					if (opened) {
						int count = 0;
						do {
							if (connected) {
								break;
							}
							connected = downloader.connect(3000);
							count++;
						} while (count <= 3);
					}

					if (connected) {
						downloader.readAll();
						byte[] responseBytes = downloader.getBuffer();
						int responseLen = downloader.getLength();
						downloadTime = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(new Date());
						vectorBitmap = mapMgr.vectorCharEngine.decodeAndStore(key,
								responseBytes, responseLen, downloadTime);
						if (vectorBitmap != null) {
							if (MapScale.LV_flag == true) {
								Matrix matrix = new Matrix();
								matrix.postScale((float) MapScale.LV,
										(float) MapScale.LV);
								vectorBitmap = Bitmap.createBitmap(vectorBitmap,
										0, 0, 256, 256, matrix, true);
							}
							vectorDone = true;
						}
					}
					downloader.disconnect();

					if (!mapMgr.ready && vectorBitmap != null) {
						vectorBitmap.recycle();
						vectorBitmap = null;
						return 0;
					}

					if (!vectorDone && connected) {
						Log.e("cenmapapi", "vertorcharDownloadFailed="
								+ tileUrl);
					}

					mapMgr.mapView.mMgr.sendMessage(
							CNMKManager.MSG_TASK_DONE, this);
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Satellite tiles come from mapEngine: a tile on disk is used directly, otherwise tileUrl is
	 * downloaded and saved through saveTileData.
	 */
	private int loadSatellite() {
		if (satelliteDone) {
			return 0;
		}

		if (!mapMgr.ready)
			return 0;

		// An image already on disk is used as is and counts as done; loadTileBitmap has indexed
		// it, so saveTiles' putTile does not store it again.
		Bitmap bitmap = mapMgr.mapEngine.loadTileBitmap(key);
		if (bitmap != null) {
			satelliteBitmap = bitmap;
			satelliteDone = true;
			// Rechecks ready, which may have changed during loadTileBitmap after the check above.
			if (!mapMgr.ready) {
				if (satelliteBitmap != null) {
					satelliteBitmap.recycle();
					satelliteBitmap = null;
					return 0;
				}
			}
			return 0;
		} else {
			// tileUrl is not set by the constructor and indexOf is called on it, so it must be
			// assigned before run() reaches this branch.
			HttpDownloader downloader = new HttpDownloader();
			// The satellite URL is taken from `tileUrl`.
			if (tileUrl.indexOf("http") != -1) {
				boolean opened = downloader.open(tileUrl);
				boolean connected = false;
				if (opened) {
					int count = 0;
					do {
						if (connected) {
							break;
						}
						connected = downloader.connect(3000);
						count++;
					} while (count <= 3);
				}
				if (connected) {
					downloader.readAll();
					byte[] responseBytes = downloader.getBuffer();
					int responseLen = downloader.getLength();
					downloadTime = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss").format(new Date());
					satelliteBitmap = mapMgr.mapEngine.saveTileData(key,
							responseBytes, responseLen, downloadTime);
					if (satelliteBitmap != null) {
						if (MapScale.LV_flag == true) {
							Matrix matrix = new Matrix();
							matrix.postScale((float) MapScale.LV,
									(float) MapScale.LV);
							satelliteBitmap = Bitmap.createBitmap(
									satelliteBitmap, 0, 0, 256, 256, matrix,
									true);
						}
						satelliteDone = true;
					} else {
						// On a failed decode with LV_flag, a scaled land placeholder is shown
						// instead; satelliteDone stays false, so saveTiles() skips it and a later
						// run retries. Without LV_flag the bitmap stays null.
						if (MapScale.LV_flag == true) {
							Matrix matrix = new Matrix();
							matrix.postScale((float) MapScale.LV,
									(float) MapScale.LV);
							satelliteBitmap = Bitmap.createBitmap(
									mapMgr.landBitmap, 0, 0, 256, 256, matrix, true);
						}
					}
				}
				downloader.disconnect();

				if (!mapMgr.ready && satelliteBitmap != null) {
					satelliteBitmap.recycle();
					satelliteBitmap = null;
					return 0;
				}

				// Both outcomes return 0; only the log line differs.
				if (!satelliteDone && connected) {
					Log.e("cenmapapi", " MapDownloadFailed="
							+ tileUrl);
					return 0;
				}
				return 0;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Stores each finished layer in its own engine; a layer that failed or was skipped is left
	 * out, as shown by its false flag.
	 */
	public void saveTiles() {
		if (satelliteDone) {
			mapMgr.mapView.mMapMgr.mapEngine
					.putTile(key, satelliteBitmap, downloadTime);
		}

		if (vectorDone) {
			mapMgr.mapView.mMapMgr.vectorCharEngine.putTile(key,
					vectorBitmap, downloadTime);
		}

		if (mapDone) {
			mapMgr.mapView.mMapMgr.annoteEngine.addTile(key,
					mapBitmap, downloadTime);
		}

		if (hotPointDone) {
			mapMgr.mapView.mMapMgr.hotPointEngine.cacheBitmapTile(key,
					hotPointBitmap, downloadTime);
		}

		if (passDone) {
			mapMgr.mapView.mMapMgr.isPassEngine.addTile(key,
					passBitmap, downloadTime);
		}
	}

	public void drawSatellite(Canvas canvas) {
		TileEntry tile = mapMgr.mapView.mMapMgr.mapEngine
				.getTileEntry(key);
		// Prefers the engine's cached bitmap and falls back to this task's own bitmap, but either
		// way needs an engine entry for tilePoint.
		if ((tile != null) && (tile.bitmap != null)) {
			canvas.drawBitmap(tile.bitmap,
					tile.tilePoint.x, tile.tilePoint.y, null);
		} else if ((tile != null) && (satelliteBitmap != null)) {
			canvas.drawBitmap(satelliteBitmap,
					tile.tilePoint.x, tile.tilePoint.y, null);
		}
	}

	public void setKey(TileKey key) {
		this.key = key;
	}

	/**
	 * Unlike drawSatellite(), this and the other layer draw methods have no fallback and draw
	 * nothing until the engine holds a bitmap.
	 */
	public void drawMap(Canvas canvas) {
		TileEntry tile = mapMgr.mapView.mMapMgr.annoteEngine
				.getTileHolder(key);
		if ((tile != null) && (tile.bitmap != null)) {
			canvas.drawBitmap(tile.bitmap, tile.tilePoint.x,
					tile.tilePoint.y, null);
		}
	}

	public void drawPass(Canvas canvas) {
		TileEntry tile = mapMgr.mapView.mMapMgr.isPassEngine
				.getTileRequest(key);
		if (tile != null && (tile.bitmap != null)) {
			canvas.drawBitmap(tile.bitmap, tile.tilePoint.x,
					tile.tilePoint.y, null);
		}
	}

	public void drawHotPoint(Canvas canvas) {
		TileEntry tile = mapMgr.mapView.mMapMgr.hotPointEngine
				.getTileEntry(key);
		if ((tile != null) && tile.bitmap != null) {
			canvas.drawBitmap(tile.bitmap, tile.tilePoint.x,
					tile.tilePoint.y, null);
		}
	}

	public void drawVector(Canvas canvas) {
		TileEntry tile = mapMgr.mapView.mMapMgr.vectorCharEngine.getTileEntry(key);
		if ((tile != null) && (tile.bitmap != null)) {
			canvas.drawBitmap(tile.bitmap, tile.tilePoint.x,
					tile.tilePoint.y, null);
		}
	}

	/**
	 * Runs the layers in a fixed order; since each download method also posts MSG_TASK_DONE, a
	 * single run can post several such messages.
	 */
	public int run() {
		loadSatellite();

		// The vector layer is fetched only while satellite mode is on.
		if (mapMgr.hasSatellite()) {
			downloadVector();
		}

		// The annotation layer needs traffic on and TRFFIC_MODE equal to "1".
		if (mapMgr.hasTraffic() && CNMKManager.TRFFIC_MODE.equals("1")) {
			downloadMap();
		}

		if (mapMgr.hasHotPoint()) {
			downloadHotPoint();
		}

		if (mapMgr.hasPASS()) {
			downloadPass();
		}

		// Posted after all layers, even if none of them downloaded anything.
		mapMgr.mapView.mMgr.sendMessage(CNMKManager.MSG_TASK_DONE, this);
		return 0;
	}

}
