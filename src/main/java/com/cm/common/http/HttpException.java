package com.cm.common.http;

/**
 * A request that failed: NetException for the network, RespErrCodeException for an answer with an
 * error code.
 */
public class HttpException extends Exception {
    private static final long serialVersionUID = -2413629666163901633L;

    public HttpException(String message) {
        super(message);
    }
}
