/*
 * Reports whether an initialization step succeeded or failed.
 */
package com.cmcm.match.agora;

public interface MatchInitCallBack {
    void onInitSuccess();
    void onInitFailure();
}
