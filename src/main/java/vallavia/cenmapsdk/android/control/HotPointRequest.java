package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.GeoPoint;

/**
 * Level and corner points of a hot-point query, plus its callback.
 */
class HotPointRequest
{
    final CNMKHotPointEngine$GetCode callback;
    int level;
    GeoPoint topLeft;
    GeoPoint bottomRight;
    
    HotPointRequest(CNMKHotPointEngine$GetCode codecallback)
    {
        this.callback = codecallback;
    }

}
