/*
 * Holds one point of a step walk with its distance, tied to its owning walk.
 */
package vallavia.cenmapsdk.android.map;

import vallavia.cenmapsdk.android.GeoPoint;

class StepWalkNode {
	public GeoPoint point;
	public int distance;
	
	final CNMKOverlayStepWalk walk;
	
	public StepWalkNode(CNMKOverlayStepWalk stepWalk) {
		this.walk = stepWalk;
	}

}
