/*
 * Each message goes to the manager first, and to the map manager only when the manager declines
 * it.
 */
package vallavia.cenmapsdk.android.control;

import android.os.Handler;
import android.os.Message;

class ManagerHandler extends Handler
{
  ManagerHandler(CNMKManager ref)
  {
    this.manager = ref;
  }

  @Override
  public void handleMessage(Message msg)
  {
    if (!this.manager.handleMessage(msg))
      this.manager.mapMgr.handleMessage(msg);
  }

  final CNMKManager manager;
}
