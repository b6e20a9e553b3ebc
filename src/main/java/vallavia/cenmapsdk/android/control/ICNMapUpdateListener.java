/*
 * A callback whose only method takes no arguments and returns nothing.
 */
package vallavia.cenmapsdk.android.control;

/**
 * 监听mapview刷新消息
 */
public abstract interface ICNMapUpdateListener
{
  public abstract void onMapUpdated();
}
