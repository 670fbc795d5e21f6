/*
 * The checked error Base64.decode throws for input it cannot decode.
 */
package com.torrovex.money.util;

public class Base64DecoderException extends Exception {
    public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String s) {
        super(s);
    }
}
