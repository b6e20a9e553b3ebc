package vallavia.cenmapsdk.android.control;

class IsPassClearTask implements Task
{
    final CNMKIsPassEngine engine;

    IsPassClearTask(CNMKIsPassEngine engine)
    {
        this.engine = engine;
    }

    /**
     * Clears pass points, then sends MSG_PASS_CLEARED with the manager as the payload.
     */
    @Override
    public int run()
    {
        engine.clearpassPoint();
        CNMKIsPassEngine.manager.sendMessage(CNMKManager.MSG_PASS_CLEARED, CNMKIsPassEngine.manager);
        return 0;
    }

}
