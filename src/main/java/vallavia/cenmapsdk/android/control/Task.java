/*
 * A unit of work run on a MsgWorkerHandler thread, which discards the int that run returns.
 */
package vallavia.cenmapsdk.android.control;

interface Task {
    int run();
}
