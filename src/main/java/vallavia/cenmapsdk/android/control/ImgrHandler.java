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
        // Each message is offered to the manager, then its message handler, then the fallback,
        // stopping at the first that handles it.
        boolean handled = this.imgr.handleMessage(msg);
        if (!handled)
            handled = this.imgr.messageHandler.handleMessage(msg);
        if (!handled)
            this.imgr.fallbackHandler.handleMessage(msg);
    }
    
  final CNMKAPImgr imgr;
}
