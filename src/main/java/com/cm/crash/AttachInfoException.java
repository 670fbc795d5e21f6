/*
 * Unchecked exception with a package-visible text field, mAttachInfo, for extra details.
 */
package com.cm.crash;

public class AttachInfoException extends RuntimeException {
    private static final long serialVersionUID = 1945355163434843403L;
    String mAttachInfo;
}
