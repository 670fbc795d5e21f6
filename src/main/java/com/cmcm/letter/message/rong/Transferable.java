/*
 * Sendable message that also takes a state and user info and can be released.
 */
package com.cmcm.letter.message.rong;

import com.cmcm.letter.data.UserInfo;

public interface Transferable extends Sendable {
    public void setState(int state);

    public void setUserInfo(UserInfo userInfo);

    public void release();
}
