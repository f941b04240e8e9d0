/*
 * ScrollView that takes over a touch gesture once the finger has moved vertically by more than the
 * system touch slop since it went down, so children no longer receive that drag.
 */
package com.quarinix.tool.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * 竖向移动超过滑动阈值时拦截触摸事件的ScrollView
 */
class MyScrollView extends ScrollView {
    private int lastTouchY;
    private int touchSlop;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop(context);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTouchSlop(context);
    }

    /**
     * The slop comes from ViewConfiguration, already scaled to the screen density.
     */
    private void initTouchSlop(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw Y is in screen coordinates, so the distance does not change when the view
                // itself scrolls.
                lastTouchY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE://不能小于TouchSlop
                // With a slop of 24 and a down event at 500, a move to 530 (distance 30) is
                // intercepted, while a move to 520 (distance 20) goes to the ScrollView default.
                if (Math.abs((int) ev.getRawY() - lastTouchY) > touchSlop) {//物理像素
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
