/*
 * Package-private abstract IntentService that only forwards its name to the superclass.
 */
package com.talderex.push.service;

import android.app.IntentService;

abstract class BaseIntentService extends IntentService {

    public BaseIntentService(String name) {
        super(name);
    }

}
