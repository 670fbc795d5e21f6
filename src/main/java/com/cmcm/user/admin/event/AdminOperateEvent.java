package com.cmcm.user.admin.event;

/**
 * The result of setting (operation 1) or removing (operation 2) a room admin; result 1 is success.
 */
public class AdminOperateEvent {
    public int result;
    public int operation;
    public String uid;

    public AdminOperateEvent(int result, int operation, String uid) {
        this.result = result;
        this.operation = operation;
        this.uid = uid;
    }
}
