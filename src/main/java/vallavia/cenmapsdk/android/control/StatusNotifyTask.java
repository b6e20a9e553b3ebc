/*
 * A task whose run only posts MSG_PERMISSION_STATE with argument 0 through the given manager, then
 * returns 0.
 */
package vallavia.cenmapsdk.android.control;

class StatusNotifyTask implements Task {

    final CNMKAPImgr apiManager;

    StatusNotifyTask(CNMKAPImgr apiManager) {
        this.apiManager = apiManager;
    }

    public int run() {
        apiManager.sendMessage(
            CNMKManager.MSG_PERMISSION_STATE, 0);
        return 0;
    }

}
