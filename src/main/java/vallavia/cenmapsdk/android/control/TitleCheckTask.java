package vallavia.cenmapsdk.android.control;

import android.util.Log;

class TitleCheckTask implements Task {
	final CNMKAnnoteCoreEngine engine;

	TitleCheckTask(CNMKAnnoteCoreEngine engine) {
		this.engine = engine;
	}

	public int run() {
		// In offline mode, the first 12 characters of the area's timestamp.txt are compared with
		// styleId. A change resets the engine and stores the new value.
		if (CNMKAnnoteCoreEngine.offlineMode == true) {
			HttpDownloader dw = new HttpDownloader();
			String titleTimeURL = CNMKAnnoteCoreEngine.baseUrl
					+ CNMKAnnoteCoreEngine.adcode + "/timestamp.txt";

			boolean readOpenResult = dw.open(titleTimeURL);

			if (readOpenResult == true) {
				readOpenResult = dw.connect(10000);
			}

			if (readOpenResult == true) {
				dw.readAll();

				byte buf[] = dw.getBuffer();
				// buf is the downloader's whole zero-filled array (at least 24 KB), so a reply of
				// fewer than 12 bytes is read padded with NULs. The bytes are decoded with the
				// platform default charset.
				String dtmTitleTime = new String(buf).substring(0, 12);

				if (CNMKAnnoteCoreEngine.styleId.equals(dtmTitleTime) != true
						|| CNMKAnnoteCoreEngine.offlineMode == false) {

					engine.reset();
					CNMKAnnoteCoreEngine.styleId = new String(buf).substring(0,
							12);
					CNMKAnnoteCoreEngine.manager.sendMessage(
							CNMKManager.MSG_ANNOTE_RESET,
							CNMKAnnoteCoreEngine.manager);
				}
			}
			dw.disconnect();
			Log.e("dtmTitleTime", "dtmTitleTimeDownloadFailed=" + titleTimeURL);

		} else {
			// Outside offline mode, the engine is reset on every check.
			engine.reset();
			CNMKAnnoteCoreEngine.manager.sendMessage(
					CNMKManager.MSG_ANNOTE_RESET,
					CNMKAnnoteCoreEngine.manager);
		}
		// Sent on every run, whatever the check found.
		CNMKAnnoteCoreEngine.manager.sendMessage(CNMKManager.MSG_LAYER_CHANGE,
				CNMKAnnoteCoreEngine.manager);

		return 0;
	}

}
