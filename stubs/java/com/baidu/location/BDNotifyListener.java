/*
 * An abstract base with a single callback that subclasses must implement.
 */
package com.baidu.location;

/**
 * Local stand-in for the outside location SDK (not packaged into the SDK's jar): a listener told
 * the fix and distance when a watched position is reached. The stand-in client never notifies it.
 */
public abstract class BDNotifyListener {
	public abstract void onNotify(BDLocation location, float distance);
}
