/*
 * Starts the SDK manager with this activity as its general listener, then builds a text view above
 * a frame that receives the map fragment. When the key is accepted, onGetPermissionState sends
 * exactly one POI search for the word, with this activity registered as the search listener. The
 * answer fills the text view with the count and up to ten lettered names, and hands the POI list
 * to the fragment's overlay. onDestroy undoes the setup: it removes the search listener, then
 * stops the manager.
 */
package vallavia.cenmapsdk.example;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import vallavia.cenmapsdk.android.control.CNMKAPImgr;
import vallavia.cenmapsdk.android.control.ICNMKGeneralListener;
import vallavia.cenmapsdk.android.search.*;
import vallavia.cenmapsdk.android.search.driver.CNMKDriveRouteResult;
import vallavia.cenmapsdk.android.search.driver.CNMKNewDriveRouteResult;
import vallavia.cenmapsdk.android.search.poi.CNMKPoiKeyReqParam;

/**
 * Example app: starts the SDK, shows a map, searches POIs for a word (the Intent's extra "word")
 * and lists the names it found above the map (a, b, c ... as the markers icon_marka..j).
 */
public class ExampleActivity extends FragmentActivity implements ICNMKGeneralListener, ICNMKSearchListener {

	/**
	 * Intent extra holding the search word; when the extra is absent, DEFAULT_WORD is used.
	 */
	public static final String EXTRA_WORD = "word";
	/** Matches the POIs of Kaifu district, north-east of the map's default centre in Changsha. */
	public static final String DEFAULT_WORD = "开福";
	/**
	 * View id of the map's container; the fragment transaction in onCreate finds the frame by it.
	 */
	private static final int MAP_FRAME_ID = 1;

	private TextView text;
	private ExampleMapFragment mapFragment;
	private String word;
	/**
	 * Set on the first accepted key, so later permission callbacks do not send the search again.
	 */
	private boolean searched;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		word = getIntent().hasExtra(EXTRA_WORD) ? getIntent().getStringExtra(EXTRA_WORD) : DEFAULT_WORD;

		// The manager is set up before the views; init gets this activity as the listener whose
		// onGetPermissionState starts the search.
		CNMKAPImgr mgr = CNMKAPImgr.createMgr(getApplicationContext());
		mgr.init("example-key", this);
		mgr.start();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		text = new TextView(this);
		// ExampleRun waits for this text to stop starting with "Searching" to know that an answer
		// or a failure has arrived.
		text.setText("Searching \"" + word + "\"...");
		root.addView(text, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		FrameLayout frame = new FrameLayout(this);
		frame.setId(MAP_FRAME_ID);
		// Height 0 with weight 1 lets the map frame take all the height the text view leaves.
		root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		mapFragment = new ExampleMapFragment();
		// commit runs later on the main looper, so the fragment's view and overlay exist only
		// after that; showPois is reached only from the search answer.
		getSupportFragmentManager().beginTransaction().add(MAP_FRAME_ID, mapFragment).commit();
	}

	@Override
	protected void onDestroy() {
		// The search listener registered in onGetPermissionState is removed before the manager
		// stops, and both happen before the activity's own teardown.
		CNMKAPImgr.getMgr().getSearcher().unregListener(this);
		CNMKAPImgr.getMgr().stop();
		super.onDestroy();
	}

	public TextView getTextView() {
		return text;
	}

	public ExampleMapFragment getMapFragment() {
		return mapFragment;
	}

	/**
	 * Network changes are ignored here; a missing network shows up instead as the poiSearch return
	 * value of 3.
	 */
	public void onGetNetworkState(int iError) {
	}

	/** Searches once the key is accepted (0). */
	public void onGetPermissionState(int iError) {
		// Any non-zero code counts as a refused key, and nothing is searched.
		if (iError != 0) {
			text.setText("Key refused: " + iError);
			return;
		}
		if (searched)
			return;
		searched = true;
		// The listener is registered before poiSearch, so the answer has somewhere to go.
		CNMKSearch search = CNMKAPImgr.getMgr().getSearcher();
		search.regListener(this);
		CNMKPoiKeyReqParam param = new CNMKPoiKeyReqParam();
		param.setKey(word);
		int id = search.poiSearch(param);
		// poiSearch returns -1 or 3 when the request is not sent; any other value leaves the
		// "Searching" text in place until onGetPoiResult.
		if (id == -1 || id == 3)
			text.setText("Search not sent: " + (id == 3 ? "no network" : "no permission"));
	}

	public void onGetPoiResult(CNMKPoiResult result, int type, boolean isSuccess, String error) {
		// A failure or a null result shows the SDK's error text and leaves the map unchanged.
		if (!isSuccess || result == null) {
			text.setText("Search \"" + word + "\" failed: " + error);
			return;
		}
		ArrayList<CNMKPoiInfo> pois = result.getPois();
		// The header count is getNumPois, not the list's size, so 25 found with a 10-item list
		// still lists only a..j.
		StringBuilder sb = new StringBuilder().append(result.getNumPois()).append(" found for \"").append(word).append('"');
		// At most ten names, lettered 'a' + i, so the letters run a..j to match the overlay's
		// markers; a null list shows only the header.
		for (int i = 0; pois != null && i < pois.size() && i < 10; i++)
			sb.append('\n').append((char) ('a' + i)).append("  ").append(pois.get(i).getName());
		text.setText(sb);
		// The whole list, even null, goes to the map, and showPois passes it on to the overlay.
		mapFragment.showPois(pois);
	}

	/**
	 * The remaining callbacks belong to ICNMKSearchListener; this activity only sends a POI
	 * search, so they do nothing.
	 */
	public void onGetAdminResult(CNMKAdminResult result, int type, boolean isSuccess, String error) {
	}

	public void onGetCategorySearchResult(CNMKCategoryResult result, int type, boolean isSuccess, String error) {
	}

	public void onGetCityResult(CNMKCityResult result, int type, boolean isSuccess, String error) {
	}

	public void onGetDriverRouteResult(CNMKDriveRouteResult result, int type, boolean isSuccess, String error) {
	}

	public void onGetEncryptionResult(CNMKEncryptionResult result, int type, boolean isSuccess, String error) {
	}

	public void onGetGeoCodingResult(CNMKGeocodingResult result, int type, boolean isSuccess, String error) {
	}

	public void onGetNewDriverRouteResult(CNMKNewDriveRouteResult result, int type, boolean isSuccess, String error) {
	}

	public void onGetNewPoiResult(CNMKNewPoiResult result, int type, boolean isSuccess, String error) {
	}

	public void onGetPOIAroundResult(CNMKPOIAroundResult result, int type, boolean isSuccess, String error) {
	}

	public void onGetReverseGeoCodingResult(CNMKReverseGeocodingResult result, int type, boolean isSuccess, String error) {
	}

	public void onGetStepWalkResult(CNMKStepWalkResult result, int type, boolean isSuccess, String error) {
	}

	public void onGetTransitCityResult(CNMKCityResult result, int type, boolean isSuccess, String error) {
	}
}
