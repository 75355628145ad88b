/*
 * Stream adapter whose helper is a plain StreamHelper built from the context and placement, with
 * this adapter registered as its ad listener. Each getAD overload forwards unchanged to the helper
 * overload with the same signature, creating the helper on first use.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.view.View;

public abstract class DeferStreamAdapter extends CrystalExpressStreamAdapter {

    public DeferStreamAdapter(Context context, String placement) {
        super(context, placement);
        ;
    }

    @Override
    public StreamHelper getStreamHelper() {
        // Built lazily; once release clears the field, the next call creates a fresh helper and
        // registers the listener again.
        if (streamHelper == null) {
            streamHelper = new StreamHelper(context, placement);
            streamHelper.setListener(this);
        }
        return streamHelper;
    }

    @Override
    public View getAD(int originalPosition) {
        return getStreamHelper().getAD(originalPosition);
    }

    @Override
    public View getAD(int originalPosition, long timeToFindAD) {
        return getStreamHelper().getAD(originalPosition, timeToFindAD);
    }

    @Override
    public View getAD(int originalPosition, int delta) {
        return getStreamHelper().getAD(originalPosition, delta);
    }

    @Override
    public View getAD(int originalPosition, int delta, long timeToFindAD) {
        return getStreamHelper().getAD(originalPosition, delta, timeToFindAD);
    }

    @Override
    public View getAD(int originalPosition, boolean preload) {
        return getStreamHelper().getAD(originalPosition, preload);
    }

    @Override
    public View getAD(int originalPosition, boolean preload, long timeToFindAD) {
        return getStreamHelper().getAD(originalPosition, preload, timeToFindAD);
    }

    public abstract int getDefaultMinPosition(int servingFrequency);
}
