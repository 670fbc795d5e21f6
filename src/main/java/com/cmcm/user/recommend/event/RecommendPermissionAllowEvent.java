package com.cmcm.user.recommend.event;

public class RecommendPermissionAllowEvent {
    public boolean allowed = false;
    /**
     * With this constructor, allowed stays false.
     */
    public RecommendPermissionAllowEvent(){

    }
    // the argument only selects this constructor; the event is always marked as allowed
    public RecommendPermissionAllowEvent(byte marker){
        allowed = true;
    }
}
