/*
 * Downloads the binary data for one cache entry from apiBase, cacheKey and "/?format=bin". It
 * stores the buffer, its length and the downloaded flag, then posts MSG_TASK_DONE whether or not
 * the download succeeded.
 */
package vallavia.cenmapsdk.android.control;

class TileDataTask implements Task {
	byte[] data;
	int dataLength;
	boolean downloaded;
	final CNMKMapMgr mapMgr;

	CacheEntry tile;

	TileDataTask(CNMKMapMgr cnMapMgr) {
		mapMgr = cnMapMgr;
		downloaded = false;
	}

	public int run() {
		String apiUrl = CNMKMapMgr.apiBase + tile.cacheKey + "/?format=bin";

		HttpDownloader downloader = new HttpDownloader();
		boolean opened = downloader.open(apiUrl);
		boolean connected = false;
		if (opened) {
			int count = 0;
			// Tries to connect up to four times, each with a 5000 timeout, and stops at the first
			// success.
			do {
				if (connected) {
					break;
				}
				connected = downloader.connect(5000);
				count++;
			} while (count <= 3);
		}

		if (connected) {
			downloader.readAll();
			data = downloader.getBuffer();
			dataLength = downloader.getLength();
			downloaded = true;
		} else {
			downloaded = false;
		}
		downloader.disconnect();

		mapMgr.mapView.mMgr
				.sendMessage(CNMKManager.MSG_TASK_DONE, this);
		return 0;
	}

}
