/*
 * Pull-to-refresh layout that gives a gesture up to its children once the finger drifts sideways
 * past the touch slop. Pull refresh can also be switched off. A decision made on ACTION_DOWN is
 * kept through the gesture's moves.
 */
package com.dorravia.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class VerticalSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * This is the system's density-scaled touch slop in pixels, read once at construction.
     */
    public final int touchSlop;
    public boolean pullRefreshEnabled = true;
    public float startX;
    /**
     * Once set within a gesture, this stays true until the next ACTION_DOWN resets it. It starts
     * as true.
     */
    public boolean declined;

    public final boolean getPullRefreshEnabled() {
        return this.pullRefreshEnabled;
    }

    public final void setPullRefreshEnabled(boolean enabled) {
        this.pullRefreshEnabled = enabled;
    }

    public VerticalSwipeRefreshLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        this.touchSlop = viewConfiguration.getScaledTouchSlop();
        this.declined = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // On ACTION_DOWN, record the start X and decide, per gesture, whether pull-to-refresh may
        // take it.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.startX = motionEvent.getX();
            this.declined = !this.pullRefreshEnabled;
            return super.onInterceptTouchEvent(motionEvent);
        } else if (motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
            // Up, cancel and other actions go straight to the base layout.
            return super.onInterceptTouchEvent(motionEvent);
        } else {
            // A move that goes sideways past the touch slop is left to the child views.
            float distanceX = Math.abs(motionEvent.getX() - this.startX);
            // For example, with a slop of 16 and a start x of 100, a move to 120 gives 20 > 16.
            // The gesture is then declined for its remaining moves, even if the finger comes back.
            if (this.declined || !this.pullRefreshEnabled || distanceX > this.touchSlop) {
                this.declined = true;
                // Returning false leaves the events with the child views.
                return false;
            }
            return super.onInterceptTouchEvent(motionEvent);
        }
    }
}
