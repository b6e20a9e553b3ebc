/*
 * Carries a keyword and paging settings for a keyword search, starting at page 1 with 10 results
 * per page. The key has no default and stays null until set, and none of the setters check their
 * input.
 */
package vallavia.cenmapsdk.android.search.poi;

/***
 * 新关键字查询参数
 * 
 *
 */
public class CNMKNewPoiKeyReqParam {

    private String key;
    private	int         pageSize;
    {
        this.pageSize=10;
    }

    private int pageNum;
    {
        this.pageNum=1;
    }

    public String getKey() {
        return key;
    }

    public int getPage_num() {
        return pageNum;
    }

    public int getPage_size() {
        return pageSize;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPage_num(int page_num) {
        this.pageNum = page_num;
    }

    public void setPage_size(int page_size) {
        this.pageSize = page_size;
    }
}
