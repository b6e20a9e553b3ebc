package vallavia.cenmapsdk.android.control;

/**
 * Plain holder of parallel start, end and weight arrays tied to one cache.
 */
class SegmentBuffer
{
    final DtmTileCache engine;
    int segmentCount;
    int[] startIndices;
    int[] endIndices;
    int[] weights;

    SegmentBuffer(DtmTileCache c)
    {
        engine = c;
    }
}
