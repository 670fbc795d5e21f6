// Stand-in for the account login SDK (com.alterel.sdk.cmloginsdkjar, vendor jar, not served by any registry): the data part of an answer.
package com.alterel.sdk.cmloginsdkjar.model;

public class CmObject {
    public <T extends CmObject> T cast(Class<T> type) {
        return type.isInstance(this) ? type.cast(this) : null;
    }
}
