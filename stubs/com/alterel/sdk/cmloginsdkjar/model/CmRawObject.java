// Stand-in for the account login SDK (com.alterel.sdk.cmloginsdkjar, vendor jar, not served by any registry): an answer of the account service: result code
// and data.
package com.alterel.sdk.cmloginsdkjar.model;

public class CmRawObject {
    private final int ret;
    private final CmObject data;

    public CmRawObject(int ret, CmObject data) {
        this.ret = ret;
        this.data = data;
    }

    public int getRet() {
        return ret;
    }

    public CmObject getData() {
        return data;
    }
}
