package vallavia.cenmapsdk.android.control;

/**
 * Holds a position both as lat/lon doubles and as integer x/y, plus an accuracy value.
 */
class LocationFix
{
  LocationFix(CNMKLocationMgr mgr)
  {
    this.mgr = mgr;
  }

  final CNMKLocationMgr mgr;
  double lat;
  double lon;
  int x;
  int y;
  int accuracy;
}
