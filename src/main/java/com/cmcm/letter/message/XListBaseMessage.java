/*
 * Abstract session HTTP message, generic over a Parcelable item type, adding no behavior of its
 * own.
 */
package com.cmcm.letter.message;

import android.os.Parcelable;

import com.cmcm.user.account.SessionManager;

public abstract class XListBaseMessage
<T extends Parcelable> extends SessionManager.BaseSessionHttpMsg2
{
    public XListBaseMessage()
    {
    }
}
