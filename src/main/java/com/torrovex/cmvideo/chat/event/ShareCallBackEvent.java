/*
 * The constructor overrides both field initializers: state becomes 0 and resultCode holds the
 * given share type.
 */
package com.torrovex.cmvideo.chat.event;

public class ShareCallBackEvent {
    public int state = 1;
    public int resultCode = 0;

    public ShareCallBackEvent(int shareSdkType) {
        state = 0 ;
        resultCode = shareSdkType;
    }
}
