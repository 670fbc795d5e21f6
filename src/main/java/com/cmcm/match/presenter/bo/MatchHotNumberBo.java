/*
 * Plain data holder that pairs a rank with a count and has no behavior.
 */
package com.cmcm.match.presenter.bo;

public class MatchHotNumberBo {

    public int rank;
    public int count;

}
