package vallavia.cenmapsdk.android.control;

/**
 * Holds a position both as fracX/fracY doubles and as integer x/y, plus a grid key.
 */
class LocationFix
{
  LocationFix(CNMKLocationMgr mgr)
  {
    this.mgr = mgr;
  }

  final CNMKLocationMgr mgr;
  double fracX;
  double fracY;
  int x;
  int y;
  int gridKey;
}
