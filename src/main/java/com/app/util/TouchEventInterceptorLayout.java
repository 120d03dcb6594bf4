/*
 * A FrameLayout that, after dispatching each touch event to its children normally, asks its
 * ancestors to stop intercepting. An enclosing scrolling parent then does not take over gestures
 * that start inside it.
 */
package com.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchEventInterceptorLayout extends FrameLayout {
    public TouchEventInterceptorLayout(Context context) {
        super(context);
    }

    public TouchEventInterceptorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchEventInterceptorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children see the event first. The request is repeated on every event because a parent
        // clears it when a new gesture begins.
        boolean handled = super.dispatchTouchEvent(ev);
        // tell parent not to intercept touch
        requestDisallowInterceptTouchEvent(true);
        return handled;
    }
}
