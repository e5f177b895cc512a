/*
 * Stands in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry
 * serves. Written from the app's calls only: a side panel laid over the content from the left,
 * shown and hidden by toggle or by a swipe, the swipe governed by the touch mode above.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private View menu;
    private OnOpenListener openListener;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private final int touchSlop;
    private float downX;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setContent(View content) {
        addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The behind view: the panel the menu shows. */
    public void setMenu(View view) {
        menu = view;
        menu.setVisibility(GONE);
        int width = getResources().getDisplayMetrics().widthPixels * 4 / 5;
        addView(menu, new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.LEFT));
    }

    public boolean isMenuShowing() {
        return menu.getVisibility() == VISIBLE;
    }

    public void showMenu() {
        if (!isMenuShowing() && openListener != null) {
            openListener.onOpen();
        }
        menu.setVisibility(VISIBLE);
    }

    /** Told each time the menu starts to open. */
    public interface OnOpenListener {
        void onOpen();
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void showContent() {
        menu.setVisibility(GONE);
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public int getTouchModeAbove() {
        return touchModeAbove;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchModeAbove == TOUCHMODE_NONE) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                return false;
            case MotionEvent.ACTION_MOVE:
                // In margin mode only a swipe from the left edge opens the menu
                boolean fromEdge = touchModeAbove == TOUCHMODE_FULLSCREEN || downX < getWidth() / 10f;
                float dx = ev.getX() - downX;
                return (dx > touchSlop && fromEdge && !isMenuShowing()) || (dx < -touchSlop && isMenuShowing());
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchModeAbove != TOUCHMODE_NONE && ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (ev.getX() > downX) {
                showMenu();
            } else {
                showContent();
            }
        }
        return true;
    }
}
