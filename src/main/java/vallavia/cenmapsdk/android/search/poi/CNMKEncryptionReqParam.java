/*
 * Holds a point list and an integer type for a point-encryption request; both are plain get/set
 * pairs, and type starts at 0.
 */
package vallavia.cenmapsdk.android.search.poi;

import java.util.ArrayList;

/***
 * 点列加密参数
 * 
 *
 */
public class CNMKEncryptionReqParam {

    private  ArrayList pt;

    public ArrayList getPt() {
        return pt;
    }

    public int getType() {
        return type;
    }

    public void setPt(ArrayList pt) {
        this.pt = pt;
    }

    public void setType(int type) {
        this.type = type;
    }

    private int type;
    {
        type=0;
    }

}
