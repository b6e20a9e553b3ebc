/*
 * Record tied to its owning DtmTileCache, with a key, bounds, a zero-initialized timestamp and an
 * empty map.
 */
package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.GeoRect;

import java.util.HashMap;
import java.util.Map;

class CacheEntry {

	CacheEntry(DtmTileCache owner) {
		this.owner = owner;
		timestamp = 0L;
		entries = new HashMap();
	}

	final DtmTileCache owner;
	String cacheKey;
	GeoRect bounds;
	long timestamp;
	Map entries;
}
