package com.belbefen.apps.chrome.utils;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Makes app bar flings follow the direction of the last nested pre-scroll. For a RecyclerView it
 * also recomputes the consumed flag on upward flings.
 */
public final class FlingBehavior extends AppBarLayout.Behavior {
    private static final int MAX_FLING_CHILD_POSITION = 3;
    private boolean scrollingDown;

    public FlingBehavior() {
    }

    public FlingBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout, View view, float f, float f2, boolean z) {
        return handleNestedFling(coordinatorLayout, appBarLayout, view, f, f2, z);
    }

    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout, View view, int i, int i2, int[] iArr) {
        handleNestedPreScroll(coordinatorLayout, appBarLayout, view, i, i2, iArr);
    }

    public boolean handleNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout, View view, float f, float f2, boolean z) {
        // Make the fling direction follow the last pre-scroll direction
        if ((f2 > 0.0f && !this.scrollingDown) || (f2 < 0.0f && this.scrollingDown)) {
            // A zero velocity never enters this branch and stays zero.
            f2 *= -1.0f;
        }
        if (view instanceof RecyclerView) {
            if (f2 < 0.0f) {
                // For a negative velocity, the caller's consumed flag is replaced by comparing getChildAdapterPosition
                // of the first child with MAX_FLING_CHILD_POSITION.
                z = ((RecyclerView) view).getChildAdapterPosition(((RecyclerView) view).getChildAt(0)) > MAX_FLING_CHILD_POSITION;
            }
        }
        return super.onNestedFling(coordinatorLayout, appBarLayout, view, f, f2, z);
    }

    public void handleNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout, View view, int i, int i2, int[] iArr) {
        super.onNestedPreScroll(coordinatorLayout, appBarLayout, view, i, i2, iArr);
        // Recorded after the base handling. A dy of zero counts as not scrolling down.
        this.scrollingDown = i2 > 0;
    }
}
