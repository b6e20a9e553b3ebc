/*
 * A route step taken by public transport, adding to CNMKStep the boarding and alighting stations,
 * a title, a via-station count and a subway-or-bus kind.
 */
package vallavia.cenmapsdk.android.search;

public class CNMKTransitStep extends CNMKStep {
	
	public static final int TRANSIT_TYPE_SUBWAY = 1;
	public static final int TRANSIT_TYPE_BUS = 2;
	
	private int numViaStations = 0;
	private CNMKPoiInfo offStation;
	private CNMKPoiInfo onStation;
	private String title;
	/**
	 * Separate from the inherited mType: mType marks this as a transit step, while transitType
	 * holds subway (1) or bus (2) and defaults to bus.
	 */
	private int transitType = TRANSIT_TYPE_BUS;
	
	public CNMKTransitStep() {
		super();
		// Runs after super(), so it overwrites the driving default that CNMKStep's field
		// initializer gave mType.
		mType = CNMKStep.STEP_TYPE_TRANSIT;
	}

	public int getNumViaStations() {
		return numViaStations;
	}

	public CNMKPoiInfo getOffStation() {
		return offStation;
	}

	public CNMKPoiInfo getOnStation() {
		return onStation;
	}

	public String getTitle() {
		return title;
	}

	public int getTransitType() {
		return transitType;
	}

	public void setNumViaStations(int numViaStations) {
		this.numViaStations = numViaStations;
	}

	public void setOffStation(CNMKPoiInfo offStation) {
		this.offStation = offStation;
	}

	public void setOnStation(CNMKPoiInfo onStation) {
		this.onStation = onStation;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTransitType(int transitType) {
		this.transitType = transitType;
	}

}
