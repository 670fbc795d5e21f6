/*
 * An HttpException that also records a server error code and appends it to the message.
 */
package com.cm.common.http;

public class RespErrCodeException extends HttpException {
    private static final long serialVersionUID = 5534878268376282140L;
    private int mErrCode;

    public RespErrCodeException(int errCode, String message) {
        super(message);
        this.mErrCode = errCode;
    }

    @Override
    public String getMessage() {
        // For example, code 500 with message "busy" gives "busy   mErrCode = 500"; a null message
        // gives just "mErrCode = 500".
        if (super.getMessage() != null) {
            return super.getMessage() + "   mErrCode = " + this.mErrCode;
        }
        return "mErrCode = " + this.mErrCode;
    }
}
