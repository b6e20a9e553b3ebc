package vallavia.cenmapsdk.android.control;

class IsPassClearTask implements Task
{
    final CNMKIsPassEngine engine;

    IsPassClearTask(CNMKIsPassEngine engine)
    {
        this.engine = engine;
    }

    /**
     * Clears pass points, then sends MSG_TIMEOUT with the manager as the payload.
     */
    @Override
    public int run()
    {
        engine.clearpassPoint();
        CNMKIsPassEngine.manager.sendMessage(CNMKManager.MSG_TIMEOUT, CNMKIsPassEngine.manager);
        return 0;
    }

}
