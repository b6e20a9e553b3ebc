package vallavia.cenmapsdk.android.control;

/**
 * Plain holder of parallel address, state and level arrays tied to one cache.
 */
class SegmentBuffer
{
    final DtmTileCache engine;
    int segmentIndex;
    int[] addresses;
    int[] states;
    int[] levels;

    SegmentBuffer(DtmTileCache c)
    {
        engine = c;
    }
}
