/*
 * Abstract marker type for AsyncActionCallback implementations; it adds no members.
 */
package com.cmcm.user.account;

public abstract class RankingListfollowCallback implements AsyncActionCallback {
}
