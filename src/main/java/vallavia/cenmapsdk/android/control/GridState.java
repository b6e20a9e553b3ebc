package vallavia.cenmapsdk.android.control;

class GridState
{
  GridState(CNMKLocationMgr mgr)
  {
    this.mgr = mgr;
    // The matrix is created and lastUpdate is set to 0 before any use.
    this.grid = new GridCellMatrix(mgr);
    this.lastUpdate = 0L;
  }

  final CNMKLocationMgr mgr;
  GridCellMatrix grid;
  long lastUpdate;
}
