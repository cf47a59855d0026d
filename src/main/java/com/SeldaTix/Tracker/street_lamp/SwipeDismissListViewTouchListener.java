/*
 * Tracks one horizontal drag at a time on a ListView. ACTION_DOWN picks the row under the finger
 * only if canDismiss allows it. MOVE slides that row's view by the finger's offset once the drag
 * passes the touch slop. UP either reports the row to onDismiss or animates it back to zero. The
 * fields carry one gesture's state across events: a non-null mVelocityTracker marks a gesture in
 * progress, and reset clears everything after UP or CANCEL.
 */
package com.SeldaTix.Tracker.street_lamp;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Lets the user swipe a ListView row sideways to dismiss it. A row dragged past half the list's
 * width, or flung sideways fast enough, is dismissed when canDismiss allows it, and onDismiss gets
 * its position; a shorter swipe springs back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;

    private float mDownX;
    private boolean mSwiping;
    private int mDownPosition = ListView.INVALID_POSITION;
    private View mDownView;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // The platform minimum is multiplied by 16, so a fling must be sixteen times faster than
        // the usual minimum to count. The platform maximum still caps it.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != ListView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
                    mDownPosition = position;
                    // getChildAt takes an index among the visible children, not an adapter
                    // position. For example, position 12 with first visible position 10 gives
                    // child 2.
                    mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    mDownX = event.getRawX();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                // Returning false lets the ListView also receive the down event, so its own
                // scrolling and clicks still work.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                // A null tracker means the down event did not land on a dismissable row, so the
                // move is left to the list.
                if (mVelocityTracker == null) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                // Once the drag passes the slop, mSwiping stays true for the rest of the gesture,
                // even if the finger comes back near its start.
                if (Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // Consuming the move stops the list from scrolling while a row is being
                    // dragged.
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                float deltaX = event.getRawX() - mDownX;
                mVelocityTracker.addMovement(event);
                // Passing 1000 gives the velocity in pixels per second, the same unit as the min
                // and max fling values.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                // The fling must be in the drag's direction, so the signs must agree. For example,
                // a drag of +50 px with a velocity of -3000 px/s gives a negative product and no
                // fling.
                boolean fling = mSwiping && Math.abs(velocityX) >= mMinFlingVelocity
                        && Math.abs(velocityX) <= mMaxFlingVelocity && velocityX * deltaX > 0;
                // Read before reset clears mSwiping, so the return value reflects this gesture.
                boolean swiped = mSwiping;
                // The list width is halved with integer division. For a width of 1080, the drag
                // must exceed 540 px unless it is a fling.
                if (Math.abs(deltaX) > mListView.getWidth() / 2 || fling) {
                    mCallbacks.onDismiss(mListView, new int[]{mDownPosition});
                } else {
                    mDownView.animate().translationX(0);
                }
                reset();
                // A tap that never passed the slop returns false, so the list still handles it as
                // a click.
                return swiped;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker != null) {
                    mDownView.animate().translationX(0);
                    reset();
                }
                break;
            }
        }
        return false;
    }

    /**
     * Assumes a live tracker: it is called only from UP and CANCEL after their null checks.
     * Recycling a null tracker would throw.
     */
    private void reset() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownX = 0;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }
}
