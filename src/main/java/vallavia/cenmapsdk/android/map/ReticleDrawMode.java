/*
 * Three drawing modes, distinguished only by number.
 */
package vallavia.cenmapsdk.android.map;

enum ReticleDrawMode {
	ReticleDrawMode0, ReticleDrawMode1, ReticleDrawMode2
}
