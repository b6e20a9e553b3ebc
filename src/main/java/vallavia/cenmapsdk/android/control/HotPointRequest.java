package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.GeoPoint;

/**
 * Adcode and corner points of a hot-point query, plus its callback.
 */
class HotPointRequest
{
    final CNMKHotPointEngine$GetCode callback;
    int adcode;
    GeoPoint startPoint;
    GeoPoint endPoint;
    
    HotPointRequest(CNMKHotPointEngine$GetCode codecallback)
    {
        this.callback = codecallback;
    }

}
