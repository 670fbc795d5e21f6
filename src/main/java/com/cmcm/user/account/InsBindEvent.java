/*
 * An event object holding a single public success flag, set by its constructor.
 */
package com.cmcm.user.account;

public class InsBindEvent {
    public boolean success;

    public InsBindEvent(boolean success) {
        this.success = success;
    }
}
