package vallavia.cenmapsdk.android.control;

/**
 * Name, segment count and region groups of one link; all start empty.
 */
class NamedLinkEntry
{
    final DtmTileCache engine;
    String name;
    short segmentCount;
    RegionGroup[] segments;

    NamedLinkEntry(DtmTileCache c)
    {
        engine = c;
        name = null;
        segmentCount = 0;
        segments = null;
    }
}
