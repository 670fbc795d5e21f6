/*
 * Dispatches each intent by its action, and IntentService runs them one at a time on its worker
 * thread. A registration intent does one of three things: it stores a new id in GCMRegistrar and
 * calls onRegistered, or it calls onUnregistered, or it calls onRecoverableError. A receive intent
 * goes to onMessage, and any other action is ignored.
 */
package com.torrovex.push.push.gcm.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's intents (stand-in of the push SDK's service): a registration gives
 * onRegistered / onUnregistered, a message gives onMessage.
 */
public abstract class GCMJobIntentService extends IntentService {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public GCMJobIntentService(String name) {
        super(name);
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            // The unregistered extra is tested first, so an intent that carries both extras counts
            // as an unregistration. The stored id is passed on but not cleared here.
            if (unregistered != null) {
                onUnregistered(context, GCMRegistrar.getRegistrationId(context));
            } else if (regId != null) {
                // The id is saved before the callback, so onRegistered already sees it through
                // GCMRegistrar.
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else {
                // An intent with neither extra is an error, whose id may be null, and the boolean
                // result is ignored.
                onRecoverableError(context, intent.getStringExtra("error"));
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }
}
