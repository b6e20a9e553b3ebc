package vallavia.cenmapsdk.android.control;

import java.util.ArrayList;

/**
 * Keeps a list of unique int ids, in the order they were added.
 */
class LocationTask implements Task {
    /**
     * Reference to the location manager.
     */
    final CNMKLocationMgr mgr;
    ArrayList ids;
    boolean running;
    HttpDownloader downloader;
    int currentId;
    boolean enabled;

    /**
     * Constructor.
     */
    LocationTask(CNMKLocationMgr mgr) {
        super();
        this.mgr = mgr;
        this.ids = new ArrayList();
        this.running = false;
        this.downloader = new HttpDownloader();
        this.currentId = 0;
        this.enabled = false;
    }

    /**
     * Returns the first queued id.
     *
     * @return the first id, or 0 if none is queued.
     */
    int firstId() {
        // Returns 0 when the list is empty, so an id of 0 cannot be told apart from "none queued".
        if (this.ids.size() == 0)
            return 0;
        else
            return ((Integer) this.ids.get(0)).intValue();
    }

    /**
     * Adds an id unless it is already queued.
     *
     * @param id
     *            the id to add.
     */
    void addId(int id) {
        // A linear scan keeps the ids unique. A duplicate is ignored.
        int i = 0;
        int len = this.ids.size();
        for (i = 0; i < len; ++i) {
            if (id == ((Integer) this.ids.get(i)).intValue()) {
                break;
            }
        }
        if (i == len) {
            this.ids.add(Integer.valueOf(id));
        }
    }

    /**
     * Removes a queued id.
     *
     * @param id
     *            the id to remove.
     */
    void removeId(int id) {
        int i;
        int len = this.ids.size();
        for (i = 0; i < len; ++i) {
            if (id == ((Integer) this.ids.get(i)).intValue()) {
                break;
            }
        }
        if (i != len) {
            // i is an int, so this removes by index, not by Integer value. Because ids are unique,
            // at most one is removed.
            this.ids.remove(i);
        }
    }

    /**
     * Downloads the grid of id currentId from CNMKLocationMgr.prefix + currentId into downloader and posts
     * MSG_LOCATION_LOAD, whose handler reads the data and queues the next id. Until grantPermission()
     * enables it, nothing is fetched and the id stays pending.
     *
     * @return always 0.
     */
    @Override
    public int run() {
        if (!this.enabled)
            return 0;
        if (this.downloader.open(CNMKLocationMgr.prefix + this.currentId) && this.downloader.connect(5000))
            this.downloader.readAll();
        CNMKAPImgr.getMgr().sendMessage(CNMKManager.MSG_LOCATION_LOAD, this);
        return 0;
    }
}
