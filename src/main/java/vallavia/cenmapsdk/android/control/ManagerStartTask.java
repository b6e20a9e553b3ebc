/*
 * A task whose run posts MSG_PERMISSION_STATE with value 0 through the manager, then returns 0.
 */
package vallavia.cenmapsdk.android.control;

class ManagerStartTask
  implements Task
{
  ManagerStartTask(CNMKManager mgr)
  {
    this.manager = mgr;
  }

  @Override
  public int run()
  {
    this.manager.sendMessage(CNMKManager.MSG_PERMISSION_STATE, Integer.valueOf(0));
    return 0;
  }

  final CNMKManager manager;
}
