package vallavia.cenmapsdk.android.control;

import android.graphics.Bitmap;
import android.graphics.Point;

class MapTileEntry
{
    final DtmTileCache engine;
    long timestamp;
    short roadCount;
    NamedLinkEntry[] roads;
    Bitmap image;
    Point anchor;
    
    /**
     * roadCount starts at -1, unlike the zero defaults elsewhere; anchor is left null.
     */
    MapTileEntry(DtmTileCache c)
    {
        engine = c;
        timestamp = 0L;
        roadCount = -1;
        roads = null;
        image = null;
    }
}
