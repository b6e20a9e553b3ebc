package vallavia.cenmapsdk.android.control;

class HotPointClearTask implements Task
{
    final CNMKHotPointEngine engine;
    
    HotPointClearTask(CNMKHotPointEngine engine)
    {
        this.engine = engine;
    }

    /**
     * Clears hot points, then sends MSG_HOTPOINT_CLEARED with the manager itself as the payload.
     */
    @Override
    public int run() 
    {
        engine.clearHotPoint();
        CNMKHotPointEngine.mapManager.sendMessage(CNMKManager.MSG_HOTPOINT_CLEARED, CNMKHotPointEngine.mapManager);
        return 0;
    }

}
