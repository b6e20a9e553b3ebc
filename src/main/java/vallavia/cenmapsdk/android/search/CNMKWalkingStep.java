/*
 * A route step whose type is set to walking at construction, with nothing else added.
 */
package vallavia.cenmapsdk.android.search;

public class CNMKWalkingStep extends CNMKStep {

	public CNMKWalkingStep() {
		super();
		mType = STEP_TYPE_WALKING;
	}
	
}
