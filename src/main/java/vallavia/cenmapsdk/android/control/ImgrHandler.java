package vallavia.cenmapsdk.android.control;

import android.os.Handler;
import android.os.Message;

class ImgrHandler extends Handler
{
  ImgrHandler(CNMKAPImgr mgr)
  {
    this.imgr = mgr;
  }
    @Override
    public void handleMessage(Message msg){
        // Each message is offered to the manager, then its search manager, then its location
        // manager, stopping at the first that handles it.
        boolean handled = this.imgr.handleMessage(msg);
        if (!handled)
            handled = this.imgr.searchMgr.dispatchResult(msg);
        if (!handled)
            this.imgr.locationMgr.handleMessage(msg);
    }
    
  final CNMKAPImgr imgr;
}
