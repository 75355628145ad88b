/*
 * Lays out adapter items along one axis, chosen by the orientation attribute or setOrientation,
 * and keeps only the on-screen items as children. The whole scroll state is mFirstPosition and
 * mFirstOffset. Each layout pass scraps all children, normalizes those two values and refills from
 * them, so a drag or a fling scrolls by shifting mFirstOffset and laying out again. Touch handling
 * is split between onInterceptTouchEvent and onTouchEvent, which share the down point, the drag
 * flag and the velocity tracker.
 */
package com.talderex.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.talderex.group.view.Orientation;
import com.talderex.ui.R;

import java.util.ArrayList;

/**
 * A list of adapter rows laid out and scrolled either vertically, like a ListView, or
 * horizontally, one item beside the next. Only the items in view are attached; views scrolled out
 * are kept by view type and given back to the adapter as convertView. Drag and fling scroll the
 * list, a tap on an item goes to the OnItemClickListener, and the selector is drawn behind the
 * pressed item.
 */
public class TwoDirectionListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private final AdapterDataSetObserver mDataSetObserver = new AdapterDataSetObserver();
    /**
     * Cached adapter count, refreshed only in setAdapter and the data set observer; layout and
     * setSelection read this value instead of asking the adapter.
     */
    private int mItemCount;

    private Orientation mOrientation = Orientation.VERTICAL;
    private Drawable mSelector;
    private boolean mDrawSelectorOnTop;
    /**
     * Reused on every draw to set the selector bounds.
     */
    private final Rect mSelectorRect = new Rect();

    /** Adapter position of the first attached child. */
    private int mFirstPosition;
    /** Leading edge of the first child, relative to the start padding; 0 or less. */
    private int mFirstOffset;

    /**
     * Detached views keyed by adapter view type; obtainView takes from the end of each list, so
     * each list works as a stack.
     */
    private final SparseArray<ArrayList<View>> mScrapViews = new SparseArray<ArrayList<View>>();

    private final OverScroller mScroller;
    /**
     * Scroller value already turned into scrolling; computeScroll scrolls by the change since this
     * value. It is reset to 0 because each fling starts at 0.
     */
    private int mLastFlingPosition;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    /**
     * The down point is kept in both axes for the slop check and the hit test; mLastMotion holds
     * only the along-list coordinate, up to the last whole pixel applied.
     */
    private float mDownX;
    private float mDownY;
    private float mLastMotion;
    private boolean mDragging;
    /**
     * Adapter position under the finger at down. It is INVALID_POSITION when no item was hit or
     * once a drag has started, and a tap clicks only if the up lands on this same position.
     */
    private int mMotionPosition = INVALID_POSITION;
    /**
     * The child shown pressed, whose bounds place the selector.
     */
    private View mPressedChild;

    public TwoDirectionListView(Context context) {
        this(context, null);
    }

    public TwoDirectionListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoDirectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        // ViewGroups skip their own drawing by default; clearing the flag lets this view draw.
        setWillNotDraw(false);
        setFocusable(true);
        setClickable(true);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoDirectionListView,
                defStyle, 0);
        // The default 1 is vertical in the platform's orientation values; only 0 gives horizontal.
        int orientation = a.getInt(R.styleable.TwoDirectionListView_android_orientation, 1);
        mOrientation = orientation == 0 ? Orientation.HORIZONTAL : Orientation.VERTICAL;
        Drawable selector = a.getDrawable(R.styleable.TwoDirectionListView_android_listSelector);
        mDrawSelectorOnTop = a.getBoolean(
                R.styleable.TwoDirectionListView_android_drawSelectorOnTop, false);
        a.recycle();
        // With no selector from the style, the platform list selector is used.
        if (selector == null) {
            selector = context.getResources().getDrawable(android.R.drawable.list_selector_background);
        }
        setSelector(selector);
    }

    public void setOrientation(Orientation orientation) {
        if (mOrientation != orientation) {
            mOrientation = orientation;
            // The scroll is reset and the scrap dropped, not kept, since item sizes along the new
            // axis differ; the current children are simply removed.
            mFirstPosition = 0;
            mFirstOffset = 0;
            clearScrap();
            removeAllViewsInLayout();
            requestLayout();
        }
    }

    private boolean isHorizontal() {
        return mOrientation == Orientation.HORIZONTAL;
    }

    public void setSelector(Drawable selector) {
        // The old drawable loses its callback and pending schedules, so it can no longer
        // invalidate this view.
        if (mSelector != null) {
            mSelector.setCallback(null);
            unscheduleDrawable(mSelector);
        }
        mSelector = selector;
        if (mSelector != null) {
            mSelector.setCallback(this);
        }
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets invalidations and animation from the selector reach this view.
        return who == mSelector || super.verifyDrawable(who);
    }

    // ---- adapter ----

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        // A null adapter gives a count of 0, so layout and setSelection do nothing.
        mItemCount = adapter != null ? adapter.getCount() : 0;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        mFirstPosition = 0;
        mFirstOffset = 0;
        // Stops a running fling so it does not keep scrolling the new data.
        mScroller.forceFinished(true);
        // Old views belong to the old adapter's view types, so they are dropped rather than
        // scrapped.
        clearScrap();
        removeAllViewsInLayout();
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        // No selection is tracked; setSelection only scrolls.
        return null;
    }

    /**
     * Scrolls so that the item at position is the first one shown.
     */
    @Override
    public void setSelection(int position) {
        // Out-of-range positions are ignored; on an empty list every call returns here.
        if (position < 0 || position >= mItemCount) {
            return;
        }
        mScroller.forceFinished(true);
        int count = getChildCount();
        // Children are scrapped under their current positions before mFirstPosition changes, so
        // the types still match.
        for (int i = 0; i < count; i++) {
            addScrap(getChildAt(i), mFirstPosition + i);
        }
        removeAllViewsInLayout();
        mFirstPosition = position;
        mFirstOffset = 0;
        // Lays out now instead of waiting for requestLayout. Near the end the list may shift back:
        // with 10 items and room for 3, setSelection(9) leaves items 7 to 9 shown.
        layoutChildren();
        invalidate();
    }

    @Override
    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        // With no children this gives mFirstPosition - 1.
        return mFirstPosition + getChildCount() - 1;
    }

    private class AdapterDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // Attached views stay as they are; the next layout scraps them and has the adapter
            // rebind them.
            mItemCount = mAdapter.getCount();
            if (mFirstPosition >= mItemCount) {
                // Clamps the first item to the new last item, or to 0 when empty. If the count
                // drops from 20 to 5 while the first item is 12, it becomes 4, and layout then
                // shifts back to fill the view.
                mFirstPosition = Math.max(0, mItemCount - 1);
                mFirstOffset = 0;
            }
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Everything is dropped, and the count is not read again until onChanged or
            // setAdapter.
            mItemCount = 0;
            mFirstPosition = 0;
            mFirstOffset = 0;
            clearScrap();
            removeAllViewsInLayout();
            requestLayout();
            invalidate();
        }
    }

    // ---- recycling ----

    private void clearScrap() {
        mScrapViews.clear();
    }

    private void addScrap(View view, int position) {
        int type = mAdapter.getItemViewType(position);
        // Views of a negative type, such as the adapter's ignore type, are not pooled and are
        // simply dropped.
        if (type < 0) {
            return;
        }
        ArrayList<View> scrap = mScrapViews.get(type);
        if (scrap == null) {
            scrap = new ArrayList<View>();
            mScrapViews.put(type, scrap);
        }
        scrap.add(view);
    }

    private View obtainView(int position) {
        int type = mAdapter.getItemViewType(position);
        View convertView = null;
        if (type >= 0) {
            ArrayList<View> scrap = mScrapViews.get(type);
            if (scrap != null && !scrap.isEmpty()) {
                // The last scrap view of this position's type is offered as convertView.
                convertView = scrap.remove(scrap.size() - 1);
            }
        }
        View child = mAdapter.getView(position, convertView, this);
        // If the adapter built a new view instead, the offered one goes back into the pool.
        if (child != convertView && convertView != null) {
            addScrap(convertView, position);
        }
        return child;
    }

    // ---- measure and layout ----

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // The defaults fill across the list and wrap along it.
        if (isHorizontal()) {
            return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Any non-null params pass, so params that adapters set on their views are kept as they
        // are.
        return p != null;
    }

    private int getCrossSize() {
        // Both sizes come from the current size minus padding, so they are meaningful only once a
        // layout has given this view a size.
        return isHorizontal() ? getHeight() - getPaddingTop() - getPaddingBottom()
                : getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getMainSize() {
        return isHorizontal() ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private void measureItem(View child, int crossSize, int crossMode) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
            child.setLayoutParams(lp);
        }
        // MATCH_PARENT and WRAP_CONTENT are negative, so a value of 0 or more is a fixed pixel
        // size.
        int mainDimension = isHorizontal() ? lp.width : lp.height;
        int crossDimension = isHorizontal() ? lp.height : lp.width;
        // Along the list, any non-fixed size is measured UNSPECIFIED, so items take their natural
        // length.
        int mainSpec = mainDimension >= 0
                ? MeasureSpec.makeMeasureSpec(mainDimension, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int crossSpec;
        // Across the list, in a vertical list 300 px wide with 10 px padding on each side,
        // MATCH_PARENT measures at 280 EXACTLY and WRAP_CONTENT at 280 AT_MOST.
        if (crossDimension >= 0) {
            crossSpec = MeasureSpec.makeMeasureSpec(crossDimension, MeasureSpec.EXACTLY);
        } else if (crossMode == MeasureSpec.UNSPECIFIED) {
            crossSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else if (crossDimension == ViewGroup.LayoutParams.MATCH_PARENT
                && crossMode == MeasureSpec.EXACTLY) {
            crossSpec = MeasureSpec.makeMeasureSpec(crossSize, MeasureSpec.EXACTLY);
        } else {
            crossSpec = MeasureSpec.makeMeasureSpec(crossSize, MeasureSpec.AT_MOST);
        }
        if (isHorizontal()) {
            child.measure(mainSpec, crossSpec);
        } else {
            child.measure(crossSpec, mainSpec);
        }
    }

    private int mainSizeOf(View child) {
        return isHorizontal() ? child.getMeasuredWidth() : child.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Without a size from the parent, the first item gives the size.
        int childWidth = 0;
        int childHeight = 0;
        // The first item is measured only when a side is not exact; it is scrapped afterwards so
        // the first layout can reuse it.
        if (mAdapter != null && mItemCount > 0
                && (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY)) {
            View child = obtainView(0);
            int crossSize = isHorizontal() ? heightSize - getPaddingTop() - getPaddingBottom()
                    : widthSize - getPaddingLeft() - getPaddingRight();
            // The size is clamped at 0 because the padding can exceed the offered size, for
            // example an UNSPECIFIED size of 0.
            measureItem(child, Math.max(0, crossSize), isHorizontal() ? heightMode : widthMode);
            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
            addScrap(child, 0);
        }

        int width = measureSide(widthMode, widthSize,
                childWidth + getPaddingLeft() + getPaddingRight(), isHorizontal());
        int height = measureSide(heightMode, heightSize,
                childHeight + getPaddingTop() + getPaddingBottom(), !isHorizontal());
        setMeasuredDimension(width, height);
    }

    /**
     * Along the list an AT_MOST side takes all the room offered, as a ListView does; across it,
     * and without a limit, the side wraps the first item.
     */
    private int measureSide(int mode, int size, int wrapSize, boolean alongList) {
        // In a vertical list, a height AT_MOST 800 gives 800, while a width AT_MOST 400 with a 250
        // px wrap size gives 250.
        if (mode == MeasureSpec.EXACTLY) {
            return size;
        }
        if (mode == MeasureSpec.AT_MOST) {
            return alongList ? size : Math.min(wrapSize, size);
        }
        return wrapSize;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    /**
     * Lays out the items from mFirstPosition at mFirstOffset until the view is full, keeping the
     * list within its ends: no space before the first item nor after the last one while there is
     * more to show.
     */
    private void layoutChildren() {
        // Children are scrapped with their positions first, so fill can rebind the same views.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            addScrap(getChildAt(i), mFirstPosition + i);
        }
        removeAllViewsInLayout();
        // The old children are detached, so no press stays recorded.
        mPressedChild = null;
        // && binds tighter than ||, so this returns for a missing or empty adapter, or only when
        // both sides are 0.
        if (mAdapter == null || mItemCount == 0 || getWidth() == 0 && getHeight() == 0) {
            return;
        }

        int mainSize = getMainSize();
        int crossSize = getCrossSize();
        // Normalizing first lets fill start with the first child covering the start edge, at an
        // offset of 0 or less.
        normalizeFirst(crossSize);

        // Example: mainSize 500, eight items of 100 each, first 6 at offset 0. fill ends at 200,
        // the offset grows by 300, normalizeFirst walks back to first 3 at offset 0, and the
        // second fill ends at 500.
        int end = fill(mainSize, crossSize);
        // Space left after the last item: move the items toward it as far as the first allows.
        if (mFirstPosition + getChildCount() >= mItemCount && end < mainSize
                && (mFirstPosition > 0 || mFirstOffset < 0)) {
            count = getChildCount();
            for (int i = 0; i < count; i++) {
                addScrap(getChildAt(i), mFirstPosition + i);
            }
            removeAllViewsInLayout();
            mFirstOffset += mainSize - end;
            normalizeFirst(crossSize);
            fill(mainSize, crossSize);
        }
    }

    /**
     * Moves mFirstPosition back while there is space before the first item, and forward past
     * items scrolled wholly out; the first item never starts after the start edge.
     */
    private void normalizeFirst(int crossSize) {
        // Exact cross mode matches fill, so the sizes measured here equal the laid-out sizes.
        int crossMode = MeasureSpec.EXACTLY;
        // While there is a gap before the first item, earlier items are pulled in one by one and
        // each is scrapped for reuse by fill.
        while (mFirstOffset > 0 && mFirstPosition > 0) {
            View child = obtainView(mFirstPosition - 1);
            measureItem(child, crossSize, crossMode);
            mFirstOffset -= mainSizeOf(child);
            mFirstPosition--;
            addScrap(child, mFirstPosition);
        }
        // Clamping a positive offset at position 0 is what stops scrolling past the start.
        if (mFirstPosition == 0 && mFirstOffset > 0) {
            mFirstOffset = 0;
        }
        // Skips items that end at or before the start edge, but never passes the last item.
        // Example with 100 px items: offset -250 moves to first 2 at offset -50.
        while (mFirstPosition < mItemCount - 1) {
            View child = obtainView(mFirstPosition);
            measureItem(child, crossSize, crossMode);
            int size = mainSizeOf(child);
            addScrap(child, mFirstPosition);
            if (mFirstOffset + size > 0) {
                break;
            }
            mFirstOffset += size;
            mFirstPosition++;
        }
    }

    /**
     * Attaches items from mFirstPosition until the view is full; returns the end of the last one.
     */
    private int fill(int mainSize, int crossSize) {
        int offset = mFirstOffset;
        int position = mFirstPosition;
        // Items go back to back from the start padding until the last item or until the main size
        // is reached.
        while (position < mItemCount && offset < mainSize) {
            View child = obtainView(position);
            measureItem(child, crossSize, MeasureSpec.EXACTLY);
            // The last argument keeps this add from requesting another layout during layout.
            addViewInLayout(child, -1, child.getLayoutParams(), true);
            int size = mainSizeOf(child);
            if (isHorizontal()) {
                // Across the list each child sits at the start padding with its measured size.
                int left = getPaddingLeft() + offset;
                child.layout(left, getPaddingTop(), left + size,
                        getPaddingTop() + child.getMeasuredHeight());
            } else {
                int top = getPaddingTop() + offset;
                child.layout(getPaddingLeft(), top,
                        getPaddingLeft() + child.getMeasuredWidth(), top + size);
            }
            offset += size;
            position++;
        }
        // End of the last item relative to the start padding, or mFirstOffset when nothing was
        // attached.
        return offset;
    }

    /**
     * Scrolls the content by delta pixels along the list (positive moves the items toward the
     * end, showing earlier ones). Returns false when an end of the list stopped the move.
     */
    private boolean scrollByDelta(int delta) {
        // With no children (no adapter, no items or no size yet) the method returns false, which
        // also ends a fling.
        if (getChildCount() == 0) {
            return false;
        }
        int oldPosition = mFirstPosition;
        int oldOffset = mFirstOffset;
        mFirstOffset += delta;
        layoutChildren();
        invalidate();
        // Compares the normalized pair. At the top, delta +30 is clamped back to position 0 at
        // offset 0, giving false; a move that was only partly stopped still returns true.
        return !(mFirstPosition == oldPosition && mFirstOffset == oldOffset);
    }

    // ---- drawing ----

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The selector is shown only while an item is pressed.
        boolean drawSelector = mSelector != null && mPressedChild != null;
        if (drawSelector) {
            // Child bounds are already in this view's coordinates.
            mSelectorRect.set(mPressedChild.getLeft(), mPressedChild.getTop(),
                    mPressedChild.getRight(), mPressedChild.getBottom());
            mSelector.setBounds(mSelectorRect);
            // Forcing the pressed and enabled states makes a state-list selector show its pressed
            // look.
            mSelector.setState(new int[] { android.R.attr.state_pressed,
                    android.R.attr.state_enabled });
        }
        // Drawn before the children, and so behind them, unless drawSelectorOnTop is set.
        if (drawSelector && !mDrawSelectorOnTop) {
            mSelector.draw(canvas);
        }
        super.dispatchDraw(canvas);
        if (drawSelector && mDrawSelectorOnTop) {
            mSelector.draw(canvas);
        }
    }

    // ---- touch ----

    private float motionOf(MotionEvent ev) {
        return isHorizontal() ? ev.getX() : ev.getY();
    }

    private int positionAt(float x, float y) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Hit test against the attached children; the child index plus mFirstPosition gives
            // the adapter position.
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop()
                    && y < child.getBottom()) {
                return mFirstPosition + i;
            }
        }
        return INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                // A fling in progress is stopped by the touch, which then belongs to the list.
                return mDragging;
            case MotionEvent.ACTION_MOVE:
                // Returns true once a drag starts, taking the rest of the gesture from the child
                // under the finger.
                return checkStartDrag(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reset so the next gesture starts without a drag.
                mDragging = false;
                break;
        }
        return false;
    }

    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mLastMotion = motionOf(ev);
        // A fling running at the down turns the gesture into a drag from the start, and then no
        // item is hit-tested.
        mDragging = !mScroller.isFinished();
        mScroller.forceFinished(true);
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // One tracker is reused across the gestures of a touch sequence, cleared at each down.
        mVelocityTracker.clear();
        mVelocityTracker.addMovement(ev);
        mMotionPosition = mDragging ? INVALID_POSITION : positionAt(mDownX, mDownY);
    }

    private boolean checkStartDrag(MotionEvent ev) {
        if (mDragging) {
            return true;
        }
        float main = isHorizontal() ? Math.abs(ev.getX() - mDownX) : Math.abs(ev.getY() - mDownY);
        float cross = isHorizontal() ? Math.abs(ev.getY() - mDownY) : Math.abs(ev.getX() - mDownX);
        // A drag needs movement along the list beyond the touch slop and greater than the cross
        // movement: in a vertical list, dy 20 with dx 5 and a slop of 16 starts one.
        if (main > mTouchSlop && main > cross) {
            mDragging = true;
            // Restarts the reference at the current point so the slop distance is not applied as a
            // jump.
            mLastMotion = motionOf(ev);
            setPressedChild(null);
            mMotionPosition = INVALID_POSITION;
            if (getParent() != null) {
                // Keeps parents from intercepting the rest of this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    private void setPressedChild(View child) {
        if (mPressedChild != null) {
            mPressedChild.setPressed(false);
        }
        mPressedChild = child;
        if (child != null) {
            child.setPressed(true);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            // When disabled, the event is consumed if the view is clickable, with no reaction.
            return isClickable();
        }
        // endTouch recycles the tracker, so a new one is obtained if a gesture reaches here first.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // If the intercept already stopped a fling, onDown is not repeated: the scroller
                // is finished by then, so a second call would clear mDragging and hit-test an
                // item.
                if (!mDragging) {
                    onDown(ev);
                }
                if (mMotionPosition != INVALID_POSITION) {
                    // The adapter position minus the first position gives the child index.
                    setPressedChild(getChildAt(mMotionPosition - mFirstPosition));
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                mVelocityTracker.addMovement(ev);
                if (checkStartDrag(ev)) {
                    float motion = motionOf(ev);
                    // Only whole pixels are applied and mLastMotion advances by those alone, so
                    // fractions carry over: a move from 0 to 10.7 scrolls 10 and keeps 0.7.
                    int delta = (int) (motion - mLastMotion);
                    if (delta != 0) {
                        scrollByDelta(delta);
                        mLastMotion += delta;
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                mVelocityTracker.addMovement(ev);
                if (mDragging) {
                    // Pixels per second, capped at the platform's maximum fling speed; its sign
                    // matches the scroll direction of scrollByDelta.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocity = (int) (isHorizontal() ? mVelocityTracker.getXVelocity()
                            : mVelocityTracker.getYVelocity());
                    if (Math.abs(velocity) > mMinimumVelocity) {
                        fling(velocity);
                    }
                } else if (mMotionPosition != INVALID_POSITION
                        && mMotionPosition == positionAt(ev.getX(), ev.getY())) {
                    View child = getChildAt(mMotionPosition - mFirstPosition);
                    // performItemClick notifies the OnItemClickListener.
                    performItemClick(child, mMotionPosition,
                            mAdapter.getItemId(mMotionPosition));
                }
                endTouch();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return true;
        }
        return true;
    }

    private void endTouch() {
        // Runs on both up and cancel, clearing the press and releasing the tracker.
        mDragging = false;
        mMotionPosition = INVALID_POSITION;
        setPressedChild(null);
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void fling(int velocity) {
        mLastFlingPosition = 0;
        if (isHorizontal()) {
            // The scroller starts at 0 with no limits along the list; the list's own ends stop it
            // in computeScroll.
            mScroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
        } else {
            mScroller.fling(0, 0, 0, velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }
        // The redraw makes computeScroll run and advance the fling.
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int position = isHorizontal() ? mScroller.getCurrX() : mScroller.getCurrY();
            // Scrolls by the change since the previous frame, not by the absolute scroller value.
            int delta = position - mLastFlingPosition;
            mLastFlingPosition = position;
            if (delta != 0 && !scrollByDelta(delta)) {
                // An end of the list was reached.
                mScroller.forceFinished(true);
                return;
            }
            // Asks for another frame until the scroller finishes.
            postInvalidate();
        }
    }
}
