/*
 * Vertical LinearLayout that fills itself from the view_profile_footer layout as soon as it is
 * built.
 */
package com.talderex.group.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.talderex.group.R;

public class ProfileFooterView extends LinearLayout {

    private Context mContext;
    private LayoutInflater mInflater;

    public ProfileFooterView(Context context) {
        super(context);
        init(context);
    }

    public ProfileFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The three-argument LinearLayout constructor exists only from API level 11.
     */
    @TargetApi(11)
    public ProfileFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called by every constructor. The orientation is set before inflation, and attachToRoot true
     * adds the layout's children straight into this view.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.view_profile_footer, this, true);
    }

}
