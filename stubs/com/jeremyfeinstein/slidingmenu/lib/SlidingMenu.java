/*
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu is not served here): the screen's content with
 * a menu laid over it from the left or the right, leaving the behind offset of the content uncovered, and
 * toggled open and shut without animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_NONE = 2;

    /** Whether the menu also covers the action bar; the content is attached below it. */
    public boolean actionbarOverlay;

    private View menu;
    private int mode = LEFT;
    private int behindOffset;
    private int touchModeAbove;
    private boolean slidingEnabled = true;
    private int shadowWidth;
    private Drawable shadow;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContent(View content) {
        addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        menu.setVisibility(GONE);
        addView(menu);
        placeMenu();
    }

    public void setMode(int mode) {
        this.mode = mode;
        placeMenu();
    }

    public void setBehindOffset(int offset) {
        behindOffset = offset;
        placeMenu();
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadow = getContext().getDrawable(resId);
    }

    /**
     * Whether the menu may be slid open by a swipe. This stand-in opens it by toggle() only, which the app
     * uses; the app's TOUCHMODE_NONE lets no swipe start anyway.
     */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isMenuShowing() {
        return menu != null && menu.getVisibility() == VISIBLE;
    }

    public void toggle(boolean animate) {
        if (menu != null) {
            menu.setVisibility(isMenuShowing() ? GONE : VISIBLE);
            menu.bringToFront();
            invalidate();
        }
    }

    private void placeMenu() {
        if (menu == null) {
            return;
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                mode == RIGHT ? Gravity.END : Gravity.START);
        if (mode == RIGHT) {
            params.leftMargin = behindOffset;
        } else {
            params.rightMargin = behindOffset;
        }
        menu.setLayoutParams(params);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (isMenuShowing() && shadow != null) {
            int edge = mode == RIGHT ? menu.getLeft() - shadowWidth : menu.getRight();
            shadow.setBounds(edge, 0, edge + shadowWidth, getHeight());
            shadow.draw(canvas);
        }
    }
}
