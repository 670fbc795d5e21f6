/*
 * An HttpException for network-level failures that carries only a message.
 */
package com.cm.common.http;

public class NetException extends HttpException {
    private static final long serialVersionUID = 7647139445058291438L;

    public NetException(String s) {
        super(s);
    }
}
