package com.talderex.push.service;

import android.content.Intent;

import com.talderex.push.internal.IntentHandler;
import com.talderex.push.internal.Logger;

/**
 * Receives the action intents that IntentHandler.sendAction wraps in "extra_intent" (the path
 * PushClient takes on systems where broadcasts do not reach the SDK) and handles them like
 * IntentActionReceiver does.
 */
public class IntentActionService extends BaseIntentService {

    private static final String TAG = "DPush-v201:" + IntentActionService.class.getSimpleName();

    public IntentActionService() {
        super("IntentActionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Intent actionIntent = intent.getParcelableExtra("extra_intent");
        boolean handled = IntentHandler.handle(this, actionIntent);
        Logger.v(TAG, "onHandleIntent() action=" + (actionIntent == null ? null : actionIntent.getAction())
                + " handled=" + handled);
    }
}
