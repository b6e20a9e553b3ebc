/*
 * Owns a background HandlerThread and the MessageQueueHandler bound to its looper, and forwards
 * task submission and removal to that handler. start must be called before the other methods,
 * since handler is null until then. pause and resume do nothing and return 0.
 */
package vallavia.cenmapsdk.android.control;

import android.os.HandlerThread;

import vallavia.cenmapsdk.android.map.CNMKMapView;

import java.util.ArrayList;

class TrafficMessageManager
{
    CNMKMapView                 mapView;
    private HandlerThread       thread = null;
    private MessageQueueHandler handler = null;
   
    TrafficMessageManager(CNMKMapView mapView)
    {
        this.mapView = mapView;
    }
    
    public int start() 
    {
        thread = new HandlerThread("vallavia_msgmgrthread");
        thread.start();
        handler = new MessageQueueHandler(this,thread.getLooper());
        return 0;
    }
    
    public void removeTasksFor(ArrayList activeTiles)
    {
        handler.removeTasksFor(activeTiles);
    }
    public boolean removeTask(Task task)
    {
        return handler.removeTask(task);
    }
    
    public int stop() 
    {
        try
        {
            // Any exception is swallowed, including the one raised when start never ran and thread
            // is null.
            thread.quit();
            thread = null;
        }
        catch (Exception ex)
        {
            // Ignore if already stopped or not started yet
        }
        return 0;
    }
    
    public void submitTask(Task task)
    {
    	// Tasks are queued only when CNMKManager.TRFFIC_MODE is "2"; otherwise they are dropped
    	// and never run. The empty message wakes the handler so that it drains the queue.
    	if(CNMKManager.TRFFIC_MODE.equals("2")){
    		handler.addTask(task);
            handler.obtainMessage().sendToTarget();
    	}
        
    }
    
    public int pause() 
    {
        return 0;
    }
    
    public int resume() 
    {
        return 0;
    }
}
