package vallavia.cenmapsdk.android.control;

/**
 * Name, kind and region groups of one link; all start empty.
 */
class NamedLinkEntry
{
    final DtmTileCache engine;
    String name;
    short kind;
    RegionGroup[] segments;

    NamedLinkEntry(DtmTileCache c)
    {
        engine = c;
        name = null;
        kind = 0;
        segments = null;
    }
}
