/*
 * Turns off all touch handling of the pager, so its page changes only when code selects one and a
 * swipe never moves it.
 */
package de.ralteto.rgbled.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that ignores swipes, so pages change only through the tabs.
 */
public class NonSwipePager extends ViewPager {

    public NonSwipePager(Context context) {
        super(context);
    }

    public NonSwipePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepting leaves each touch to the views inside the page, so their own controls
        // still respond.
        return false;
    }
}
