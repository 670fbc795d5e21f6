/*
 * Chat view callback: clears its messages and supplies its Context.
 */
package com.cmcm.live.callback;

import android.content.Context;

public interface IChatDisplay {
    void clearChat();
    Context getContext();
}
