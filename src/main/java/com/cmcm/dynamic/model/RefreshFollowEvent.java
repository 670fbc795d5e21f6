package com.cmcm.dynamic.model;

/**
 * Posted when the follow feed should reload, e.g. after following recommended users.
 */
public class RefreshFollowEvent {

    public boolean shouldRefresh = true;
}
