/*
 * Adjusts how a scrolling list's flings drive an app bar inside a CoordinatorLayout.
 * handleNestedPreScroll records whether the latest pre-scroll moved down, and handleNestedFling
 * uses that flag to fix the fling's sign before passing it to AppBarLayout.Behavior, so
 * pre-scrolls must come before the fling they affect. The two overridden callbacks only forward to
 * these handlers.
 */
package com.belbefen.apps.chrome.utils;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public final class FlingBehavior extends AppBarLayout.Behavior {
    private static final int MAX_FLING_CHILD_POSITION = 3;
    /**
     * Set on every pre-scroll and false until the first one, so an early positive fling is flipped
     * to negative.
     */
    private boolean scrollingDown;

    public FlingBehavior() {
    }

    public FlingBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        return handleNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
        handleNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
    }

    public boolean handleNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        // Make the fling direction follow the last pre-scroll direction
        if ((velocityY > 0.0f && !this.scrollingDown) || (velocityY < 0.0f && this.scrollingDown)) {
            // With scrollingDown false, a velocity of 1500 becomes -1500; a velocity of zero is
            // never flipped.
            velocityY *= -1.0f;
        }
        if (target instanceof RecyclerView) {
            if (velocityY < 0.0f) {
                // For a negative velocity, the caller's consumed flag is replaced by comparing getChildAdapterPosition
                // of the first child with MAX_FLING_CHILD_POSITION.
                consumed = ((RecyclerView) target).getChildAdapterPosition(((RecyclerView) target).getChildAt(0)) > MAX_FLING_CHILD_POSITION;
            }
        }
        // Example: a first child at adapter position 2 passes consumed as false, one at position 7
        // passes true.
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    public void handleNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        this.scrollingDown = dy > 0;
    }
}
