// Stand-in for the account login SDK (com.alterel.sdk.cmloginsdkjar, vendor jar, not served by any registry): a failed call and its result code.
package com.alterel.sdk.cmloginsdkjar;

public class CmLoginSdkException extends Exception {
    /** The call got no answer from the account service. */
    public static final int RET_NO_SERVICE = -1;

    private final int exceptionRet;

    public CmLoginSdkException(int exceptionRet, String message) {
        super(message);
        this.exceptionRet = exceptionRet;
    }

    public int getExceptionRet() {
        return exceptionRet;
    }
}
