/*
 * Stream adapter whose helper comes from StreamHelper.getFixPositionStreamHelper, built from the
 * context and the tag name held in the placement field, with this adapter as its listener. The
 * getAD overloads forward unchanged to the helper, creating it on first use.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.view.View;

public abstract class FixPositionStreamAdapter extends CrystalExpressStreamAdapter {

    public FixPositionStreamAdapter(Context context, String tagName) {
        super(context, tagName);
        ;
    }

    @Override
    public StreamHelper getStreamHelper() {
        // Built lazily; release clears the field, so the next call builds a new helper and
        // registers the listener again.
        if (streamHelper == null) {
            streamHelper = StreamHelper.getFixPositionStreamHelper(context, placement);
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
}
