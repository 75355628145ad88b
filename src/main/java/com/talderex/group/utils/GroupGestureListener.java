/*
 * Closes the hosting Activity when the user flings rightward and plays a slide-out exit animation.
 * onFling accepts only gestures that are mostly horizontal, long enough (scaled by screen density)
 * and fast enough. Anything else returns false, so the event is not consumed.
 */
package com.talderex.group.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.talderex.group.R;

public class GroupGestureListener extends GestureDetector.SimpleOnGestureListener{
    
    private final String TAG = "GroupGestureListener";

    private Activity context;//上下文
    private final int FLING_MIN_DISTANCE = 100;//移动最小距离
    private final int FLING_MIN_VELOCITY = 100;//移动最小速度
    private float scale;
    
    public GroupGestureListener(Activity context) {
        this.context = context;
        // density converts the distance threshold to pixels: at density 2.0 a fling must cover
        // more than 200 px. The velocity threshold of 100 is compared unscaled.
        scale = this.context.getResources().getDisplayMetrics().density;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        LogUtils.v(TAG, "onFling");
        LogUtils.v(TAG, "motionEvent null : "+ String.valueOf(e1 == null));
        LogUtils.v(TAG, "motionEvent1 null : "+ String.valueOf(e2 == null));
        // Either event can be null, so both are checked before their coordinates are read.
        if (null == e2 || null == e1) {
            return false;
        }
        float distanceX = e2.getX() - e1.getX();
        float distanceY = e2.getY() - e1.getY();
        // Gestures that are mostly vertical are ignored; equal distances count as horizontal.
        if (Math.abs(distanceX) < Math.abs(distanceY)) {
            return false;
        }
        // a rightward horizontal fling closes the activity
        if (distanceX > 0 && (Math.abs(distanceX) > FLING_MIN_DISTANCE * scale && Math.abs(velocityX) > FLING_MIN_VELOCITY)) {
        if (context != null) {
            context.finish();
            // Sets no enter animation (0) and right_out as the exit animation. It is called right
            // after finish() so it applies to that transition.
            context.overridePendingTransition(0, R.anim.right_out);
            return true;
        }
        }else if(distanceX <= 0 && (Math.abs(distanceX) > FLING_MIN_DISTANCE * scale && Math.abs(velocityX) > FLING_MIN_VELOCITY)) {
           
        }
        return false;
    }
}
