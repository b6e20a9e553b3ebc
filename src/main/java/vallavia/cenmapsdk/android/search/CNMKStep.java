/*
 * One segment of a route: distance, time, guidance text, type and shape points, with the start and
 * end positions read from the first and last shape point. Subclasses set their own type in their
 * constructors.
 */
package vallavia.cenmapsdk.android.search;

import vallavia.cenmapsdk.android.GeoPoint;

import java.util.ArrayList;

public class CNMKStep {
	public static final int STEP_TYPE_DRIVING = 1;
	public static final int STEP_TYPE_TRANSIT = 2;
	public static final int STEP_TYPE_WALKING = 3;
	
	protected int mDistance;
	protected String mGuideInfo = null;
	protected ArrayList mShapePoints;
	protected int mTime = 0;
	/**
	 * Defaults to driving; CNMKTransitStep and CNMKWalkingStep overwrite it after super().
	 */
	protected int mType= STEP_TYPE_DRIVING;
	
	
	public CNMKStep() {
		super();
		this.mDistance = 0;
	}

	public int getDistance() {
		return mDistance;
	}

	/**
	 * Returns null when no points were set; an empty list throws IndexOutOfBoundsException because
	 * get(size()-1) becomes get(-1). With 3 points it returns the one at index 2.
	 */
	public GeoPoint getEndPos() {
		if(mShapePoints==null) {
			return null;
		}
		return (GeoPoint) mShapePoints.get(mShapePoints.size()-1);
	}

	public String getGuideInfo() {
		return mGuideInfo;
	}

	public ArrayList getShapePoints() {
		return mShapePoints;
	}

	public GeoPoint getStartPos() {
		if(mShapePoints==null) {
			return null;
		}
		return (GeoPoint) mShapePoints.get(0);
	}

	public int getTime() {
		return mTime;
	}

	public int getType() {
		return mType;
	}

	public void setDistance(int mDistance) {
		this.mDistance = mDistance;
	}

	public void setGuideInfo(String mGuideInfo) {
		this.mGuideInfo = mGuideInfo;
	}

	public void setShapePoints(ArrayList mShapePoints) {
		this.mShapePoints = mShapePoints;
	}

	public void setTime(int mTime) {
		this.mTime = mTime;
	}

	public void setType(int mType) {
		this.mType = mType;
	}

}
