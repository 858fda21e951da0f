package com.rallelix.diodict.five.view.control.favorite;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.ItemTouchUIUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe helper for the favourites lists. It works like ItemTouchHelper, except that a row swiped
 * past its threshold stays open (its callback decides how far the row's parts slide) instead of
 * being swiped away. One row is open at a time: a touch on another row or closeOpened() slides it
 * back. Dragging rows is not supported.
 */
public class ItemTouchHelperExtension extends RecyclerView.ItemDecoration
        implements RecyclerView.OnChildAttachStateChangeListener {

    private static final long RECOVER_ANIMATION_DURATION = 250;

    private final Callback mCallback;
    private RecyclerView mRecyclerView;
    private int mSlop;

    private float mInitialX;
    private float mInitialY;
    // The row under the finger before a swipe starts, the row being swiped, and the open row.
    private RecyclerView.ViewHolder mCandidate;
    private Row mSelected;
    private Row mOpened;
    private final List<Row> mRecovers = new ArrayList<>();

    public ItemTouchHelperExtension(Callback callback) {
        mCallback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        // Attaching to the same list again would register the decoration and both listeners twice.
        if (mRecyclerView == recyclerView) {
            return;
        }
        // The old list loses all three registrations before the new one gets them.
        if (mRecyclerView != null) {
            mRecyclerView.removeItemDecoration(this);
            mRecyclerView.removeOnItemTouchListener(mOnItemTouchListener);
            mRecyclerView.removeOnChildAttachStateChangeListener(this);
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            mSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
            recyclerView.addItemDecoration(this);
            recyclerView.addOnItemTouchListener(mOnItemTouchListener);
            recyclerView.addOnChildAttachStateChangeListener(this);
        }
    }

    /**
     * Time an open row takes to slide back, in milliseconds.
     */
    public long getDelayTime() {
        return RECOVER_ANIMATION_DURATION;
    }

    /**
     * Slides the open row, if any, back to its place.
     */
    public void closeOpened() {
        if (mOpened != null) {
            Row opened = mOpened;
            mOpened = null;
            opened.animateTo(0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Finished rows are collected and removed after the loop, because removing them while
        // iterating the ArrayList would throw.
        List<Row> ended = new ArrayList<>();
        for (Row row : mRecovers) {
            row.draw(c, false);
            if (row.mEnded) {
                ended.add(row);
            }
        }
        mRecovers.removeAll(ended);
        for (Row row : ended) {
            // Only a row that came to rest at 0 is cleared; one that ended open keeps its offset
            // and is drawn below as mOpened.
            if (row.mDx == 0) {
                mCallback.clearView(parent, row.mHolder);
            }
        }
        // An open row that is still animating was drawn in the loop above, and drawing it here too
        // would paint it twice.
        if (mOpened != null && !mRecovers.contains(mOpened)) {
            mOpened.draw(c, false);
        }
        // The swiped row is drawn last, as the active one.
        if (mSelected != null) {
            mSelected.draw(c, true);
        }
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
    }

    /**
     * A recycled open row no longer shows its item, so it stops being the open one.
     */
    @Override
    public void onChildViewDetachedFromWindow(View view) {
        if (mOpened != null && mOpened.mHolder.itemView == view) {
            closeOpened();
        }
    }

    private void select(RecyclerView.ViewHolder holder, MotionEvent event) {
        // A row grabbed while open or sliding continues from where it stands.
        Row row = new Row(holder);
        // Rows are equal by holder, so this fresh Row finds the one already sliding back and takes
        // it over at its offset.
        int index = mRecovers.indexOf(row);
        if (index >= 0) {
            row = mRecovers.remove(index);
            row.stop();
        } else if (row.equals(mOpened)) {
            row = mOpened;
        }
        // While the finger holds it the row is not open; release decides again.
        if (row == mOpened) {
            mOpened = null;
        }
        // The offset is carried over so the row does not jump: open at -200 with the finger 10 px
        // left of the down point gives mStartDx -190.
        row.mStartDx = row.mDx - (event.getX() - mInitialX);
        mSelected = row;
        Callback.UI_UTIL.onSelected(holder.itemView);
        // This keeps the list's parent from intercepting the rest of the swipe.
        if (mRecyclerView.getParent() != null) {
            mRecyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * The swiped row opens when it went past its threshold in a direction its callback allows,
     * and slides back otherwise.
     */
    private void release(boolean byUser) {
        Row row = mSelected;
        mSelected = null;
        // mDx != 0 keeps a zero threshold from opening a row that never moved; a cancelled gesture
        // always slides back.
        if (byUser && row.mDx != 0 && Math.abs(row.mDx) >= row.getThreshold()) {
            mOpened = row;
            // On a 1000-px row a 0.5 threshold opens 1000 px, the full width; a 0.1 threshold
            // opens 200.
            row.animateTo(Math.signum(row.mDx) * row.getOpenWidth());
            mCallback.onSwiped(row.mHolder, row.mDx < 0 ? ItemTouchHelper.LEFT : ItemTouchHelper.RIGHT);
        } else {
            row.animateTo(0);
        }
    }

    private final RecyclerView.OnItemTouchListener mOnItemTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mInitialX = event.getX();
                    mInitialY = event.getY();
                    View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
                    mCandidate = child == null ? null : recyclerView.getChildViewHolder(child);
                    // A tap on the open row itself reaches its buttons; a touch elsewhere closes it.
                    if (mOpened != null && mOpened.mHolder != mCandidate) {
                        closeOpened();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only before a swipe starts, and only on a row under the finger.
                    if (mSelected == null && mCandidate != null && mCallback.isItemViewSwipeEnabled()) {
                        float dx = event.getX() - mInitialX;
                        float dy = event.getY() - mInitialY;
                        int directions = mCallback.getSwipeDirections(recyclerView, mCandidate);
                        int direction = dx < 0 ? ItemTouchHelper.LEFT : ItemTouchHelper.RIGHT;
                        // The open row may be grabbed in a direction its callback forbids, so it
                        // can be dragged back toward 0.
                        boolean closing = mOpened != null && mOpened.mHolder == mCandidate;
                        // The swipe starts only once horizontal travel passes the touch slop and
                        // outweighs vertical travel, so vertical scrolls stay with the list.
                        if (Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(dy)
                                && ((directions & direction) != 0 || closing)) {
                            select(mCandidate, event);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mCandidate = null;
                    break;
                default:
                    break;
            }
            // Once a row is selected, true sends the rest of the gesture to onTouchEvent instead
            // of to the children.
            return mSelected != null;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            if (mSelected == null) {
                return;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    mSelected.moveTo(mSelected.mStartDx + event.getX() - mInitialX);
                    recyclerView.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mCandidate = null;
                    // Only a lifted finger can open the row; a cancel slides it back.
                    release(event.getActionMasked() == MotionEvent.ACTION_UP);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            // When a child takes the gesture, the swipe ends as a cancel and the row slides back.
            if (disallowIntercept && mSelected != null) {
                release(false);
            }
        }
    };

    /**
     * A row being swiped, sliding back or standing open, with its current offset.
     */
    private class Row implements SwipeThresholdProvider {
        final RecyclerView.ViewHolder mHolder;
        float mDx;
        float mStartDx;
        boolean mEnded;
        private ValueAnimator mAnimator;

        Row(RecyclerView.ViewHolder holder) {
            mHolder = holder;
        }

        /**
         * Distance past which a released row opens, in pixels.
         */
        @Override
        public float getThreshold() {
            // The default 0.5 on a 1000-px row gives 500.
            return mCallback.getSwipeThreshold(mHolder) * mHolder.itemView.getWidth();
        }

        /**
         * An open row stands twice its threshold aside, at most its width: a half-row threshold
         * swipes the row fully aside, a threshold of half an action button shows that button.
         */
        float getOpenWidth() {
            return Math.min(mHolder.itemView.getWidth(), 2 * getThreshold());
        }

        /**
         * Follows the finger only in the directions the callback allows, and back to 0.
         */
        void moveTo(float dx) {
            int directions = mCallback.getSwipeDirections(mRecyclerView, mHolder);
            // A forbidden direction is clamped away, so the row can return to 0 but not pass it.
            if ((directions & ItemTouchHelper.LEFT) == 0) {
                dx = Math.max(0, dx);
            }
            if ((directions & ItemTouchHelper.RIGHT) == 0) {
                dx = Math.min(0, dx);
            }
            mDx = dx;
        }

        void stop() {
            if (mAnimator != null) {
                // Listeners go first, because cancel would otherwise run onAnimationEnd and snap
                // the row to its old target.
                mAnimator.removeAllListeners();
                mAnimator.cancel();
            }
        }

        void animateTo(float target) {
            stop();
            mEnded = false;
            // The animation starts from the present offset, so a row grabbed mid-slide and
            // released moves on smoothly.
            mAnimator = ValueAnimator.ofFloat(mDx, target).setDuration(RECOVER_ANIMATION_DURATION);
            mAnimator.addUpdateListener(animation -> {
                mDx = (float) animation.getAnimatedValue();
                mRecyclerView.invalidate();
            });
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The row ends exactly on its target, and mEnded lets onDraw take it out of
                    // mRecovers.
                    mDx = target;
                    mEnded = true;
                    mRecyclerView.invalidate();
                }
            });
            // Equality by holder keeps one entry per row.
            if (!mRecovers.contains(this)) {
                mRecovers.add(this);
            }
            mAnimator.start();
        }

        void draw(Canvas c, boolean isCurrentlyActive) {
            mCallback.onChildDraw(c, mRecyclerView, mHolder, mDx, 0, ItemTouchHelper.ACTION_STATE_SWIPE, isCurrentlyActive);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Row && ((Row) o).mHolder == mHolder;
        }

        @Override
        public int hashCode() {
            return mHolder.hashCode();
        }
    }

    /**
     * What a list tells the helper: which rows swipe in which directions, how far a swipe must go,
     * and how a swiped row is drawn. Written like ItemTouchHelper.Callback.
     */
    public abstract static class Callback {
        private static final int DIRECTION_FLAG_COUNT = 8;
        // Android 3.0 and later move the row by its translation; older ones draw it shifted.
        static final ItemTouchUIUtil UI_UTIL = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? new ItemTouchTranslationUtil() : new ItemTouchOverlayUtil();

        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            // Swipe flags go in bits 8-15 and drag flags in bits 16-23; swiping LEFT (4) alone
            // gives 0x400.
            return (swipeFlags << DIRECTION_FLAG_COUNT) | (dragFlags << 2 * DIRECTION_FLAG_COUNT);
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                       RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public boolean isLongPressDragEnabled() {
            return true;
        }

        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        /**
         * Fraction of the row's width a swipe must pass.
         */
        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            return .5f;
        }

        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            UI_UTIL.onDraw(c, recyclerView, viewHolder.itemView, dX, dY, actionState, isCurrentlyActive);
        }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            UI_UTIL.clearView(viewHolder.itemView);
        }

        /**
         * The swipe flags as LEFT and RIGHT, START and END read by the list's layout direction.
         */
        int getSwipeDirections(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // This reads back the swipe byte that makeMovementFlags put in bits 8-15.
            int flags = (getMovementFlags(recyclerView, viewHolder) >> DIRECTION_FLAG_COUNT) & 0xff;
            boolean rtl = ViewCompat.getLayoutDirection(recyclerView) == ViewCompat.LAYOUT_DIRECTION_RTL;
            int directions = flags & (ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            // START means LEFT in a left-to-right list and RIGHT in a right-to-left one; END is
            // the reverse.
            if ((flags & ItemTouchHelper.START) != 0) {
                directions |= rtl ? ItemTouchHelper.RIGHT : ItemTouchHelper.LEFT;
            }
            if ((flags & ItemTouchHelper.END) != 0) {
                directions |= rtl ? ItemTouchHelper.LEFT : ItemTouchHelper.RIGHT;
            }
            return directions;
        }
    }
}
