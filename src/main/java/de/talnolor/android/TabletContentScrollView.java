/*
 * Wraps HorizontalScrollView with a one-shot callback tied to a scroll position and with a switch
 * that turns off touch scrolling. scrollTo resolves -1 to the right end, scrolls, and fires the
 * callback at once if the position is already reached; otherwise onScrollChanged fires it when a
 * scroll lands exactly on the target.
 */
package de.talnolor.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * The tablet's horizontally scrolling row of page columns. A listener given for a scroll target
 * runs once when that position is reached; x = -1 means the right end.
 */
public class TabletContentScrollView extends HorizontalScrollView
{
    private Runnable scrollDoneListener;
    private int scrollTarget;
    private boolean scrollable = true;

    public TabletContentScrollView(Context context)
    {
        super(context);
    }

    public TabletContentScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setScrollDoneListener(Runnable listener, int scrollX)
    {
        scrollDoneListener = listener;
        scrollTarget = scrollX;
    }

    /** Drops a pending scroll-done listener. */
    public void reset()
    {
        scrollDoneListener = null;
    }

    public void setScrollable(boolean scrollable)
    {
        this.scrollable = scrollable;
    }

    public void scrollTo(int x, int y, boolean animated)
    {
        if (x == -1)
        {
            // The right end is the child's width less the view's width, never below 0: a 3000 px
            // row in a 1000 px view gives 2000.
            x = getChildCount() > 0 ? Math.max(0, getChildAt(0).getWidth() - getWidth()) : 0;
            // A listener registered for -1 gets the resolved position as its target, so
            // onScrollChanged can match it.
            if (scrollTarget == -1)
                scrollTarget = x;
        }
        if (animated)
            smoothScrollTo(x, y);
        else
            scrollTo(x, y);
        // Covers the case where the view is already at the position and no scroll change follows.
        // With a smooth scroll, the position is reached later and is reported through
        // onScrollChanged.
        if (getScrollX() == x)
            scrollDone();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollDoneListener != null && l == scrollTarget)
            scrollDone();
    }

    private void scrollDone()
    {
        Runnable r = scrollDoneListener;
        // The listener is cleared before it runs, so it fires only once even if it starts another
        // scroll.
        scrollDoneListener = null;
        if (r != null)
            r.run();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return scrollable && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return scrollable && super.onInterceptTouchEvent(ev);
    }
}
