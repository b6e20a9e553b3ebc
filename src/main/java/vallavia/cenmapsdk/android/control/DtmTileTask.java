/*
 * Fetches and draws one terrain tile keyed by tileKey. run() first asks the layer engine for the
 * tile. If the engine has it, the tile is loaded from memory and marked loaded. Otherwise it is
 * downloaded from url, with a 5000 connect timeout, and saved through the engine; loaded is set
 * only if an entry comes back. Both paths post MSG_TASK_DONE. Later, saveCache() adds a downloaded
 * entry to the engine, and draw() paints whatever the engine holds for the key.
 */
package vallavia.cenmapsdk.android.control;

import android.graphics.Canvas;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

class DtmTileTask implements Task {
	String url;
	TileKey tileKey;
	boolean loaded;
	boolean downloading;
	final CNMKMapMgr mapMgr;

	MapTileEntry cachedTile;

	public DtmTileTask(CNMKMapMgr cnMapMgr) {
		mapMgr = cnMapMgr;
		tileKey = null;
		loaded = false;
		url = null;
		downloading = false;
		cachedTile = null;
	}

	private int downloadTile() {
		// Cleared first, so a failed open, connect or save leaves the task not loaded.
		loaded = false;

		HttpDownloader downloader = new HttpDownloader();
		boolean opened = downloader.open(url);
		if (opened) {
			opened = downloader.connect(5000);
		}

		if (opened) {
			downloader.readAll();
			byte[] responseBytes = downloader.getBuffer();
			int responseLen = downloader.getLength();
			String downloadTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new Date());
			cachedTile = mapMgr.layerEngine.saveTile(tileKey,
					responseBytes, responseLen, downloadTime);

			if (cachedTile != null) {
				loaded = true;
			}
		}
		// Called on every path, including when open or connect failed.
		downloader.disconnect();

		if (!loaded) {
			Log.e("MyDtmTileMsg", "TileDtmDownloadFailed="
					+ url);
		}

		mapMgr.mapView.mMgr
				.sendMessage(CNMKManager.MSG_TASK_DONE, this);
		return 0;
	}

	private void drawCached(Canvas canvas) {
		MapTileEntry tile = mapMgr.layerEngine.getTile(tileKey);
		// Nothing is drawn until the engine entry has both an image and an anchor.
		if (tile != null && tile.image != null && tile.anchor != null) {
			canvas.drawBitmap(tile.image, tile.anchor.x, tile.anchor.y, null);
		}
	}

	public void saveCache() {
		// The memory path in run() leaves cachedTile null, so only a fresh download is added here.
		if (loaded && cachedTile != null) {
			mapMgr.layerEngine.addTile(tileKey, cachedTile);
		}
	}

	public void draw(Canvas canvas) {
		drawCached(canvas);
	}

	public void setTileKey(TileKey tileKey) {
		this.tileKey = tileKey;
	}

	@Override
	public int run() {
		MapTileEntry tile = mapMgr.layerEngine.getTile(tileKey);
		if (tile == null) {
			downloadTile();
		} else {
			mapMgr.layerEngine.loadTileFromMemory(tileKey);
			loaded = true;
			mapMgr.mapView.mMgr.sendMessage(
					CNMKManager.MSG_TASK_DONE, this);
		}
		return 0;
	}

}
