/*
 * Lays out a horizontally scrolling row of a content view one screen wide followed by a right-hand
 * menu, and snaps the menu fully open or shut when the finger lifts. Each measure pass counts the
 * menu's non-GONE children into num and sizes the menu to num times mMenuWidth. show, the touch
 * handler and the open threshold all reuse that count. The view expects one LinearLayout child
 * whose first child is the content and whose second is the menu. An open or close is reported
 * through ShowListener before the scroll animation starts.
 */
package com.meltavan.zhly.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 滑动菜单
 */
public class SlidingMenu extends HorizontalScrollView {

    /**
     * 屏幕宽度
     */
    private final int mScreenWidth;
    /**
     * menu的宽度
     */
    private final int mMenuWidth;
    private boolean once = true;
    /**
     * Visible menu item count from the last measure. It starts at 1 and keeps its old value when
     * the menu child is not a ViewGroup, so a single plain view gets one item's width.
     */
    private int num = 1;

    public interface ShowListener {
        void showListener(boolean show);
    }

    private ShowListener showListener;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity, since it is cast to read the display width; any other
        // Context throws ClassCastException here.
        mScreenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        // 每个菜单项的宽度
        mMenuWidth = 100;
        //OVER_SCROLL_ALWAYS默认效果 <====>其他界面滚动到一定的位置会有一个褪色边框提示
        //OVER_SCROLL_IF_CONTENT_SCROLLS  当视图可以被滚动时 <===>这里为一定图片，无论内容显示多少都需要有褪色效果
        //OVER_SCROLL_NEVER 从来没有<===>滚动到底部时不显示任何效果

        setOverScrollMode(OVER_SCROLL_NEVER);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * 内容区宽度设为屏幕宽度，右侧菜单宽度按可见菜单项个数计算
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LinearLayout wrapper = (LinearLayout) getChildAt(0);
        View menu = wrapper.getChildAt(0);
        ViewGroup.LayoutParams lp = menu.getLayoutParams();
        // The content fills exactly one screen width, so at scrollX 0 the menu lies just off the
        // right edge.
        lp.width = mScreenWidth;

        if (wrapper.getChildAt(1) instanceof ViewGroup) {
            ViewGroup menus = (ViewGroup) wrapper.getChildAt(1);
            num = 0;
            for (int i = 0; i < menus.getChildCount(); i++) {
                if (menus.getChildAt(i).getVisibility() != View.GONE) {
                    num++;
                }
            }

        }

        View menuRight = wrapper.getChildAt(1);
        ViewGroup.LayoutParams lp2 = menuRight.getLayoutParams();
        // For example, three visible items give a 300-pixel menu. The layout params are changed
        // before super.onMeasure, so this same pass already uses them.
        lp2.width = num * mMenuWidth;

        //加载子view
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Recounts num the same way as onMeasure and sets the content width, but leaves the menu's
     * width unchanged.
     */
    private void getCount() {
        LinearLayout wrapper = (LinearLayout) getChildAt(0);
        View menu = wrapper.getChildAt(0);
        ViewGroup.LayoutParams lp = menu.getLayoutParams();
        lp.width = mScreenWidth;

        if (wrapper.getChildAt(1) instanceof ViewGroup) {
            ViewGroup menus = (ViewGroup) wrapper.getChildAt(1);
            num = 0;
            for (int i = 0; i < menus.getChildCount(); i++) {
                if (menus.getChildAt(i).getVisibility() != View.GONE) {
                    num++;
                }
            }

        }
    }

    /**
     * 回复到滑动前的初始状态
     */
    public void reset() {
        smoothScrollTo(0, 0);
    }

    public void hide() {
        // Unlike reset, jumps to the closed position without animation and without notifying the
        // listener.
        scrollTo(0, 0);
    }

    public void show() {
        // Opens to the menu width from the last measure, so items hidden since then are not
        // reflected until the next layout.
        smoothScrollTo(mMenuWidth * num, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
                // Up时，进行判断，如果显示区域大于菜单宽度一半则完全显示，否者隐藏
                int scrollX = getScrollX();
                // Snaps open once more than half the menu is showing. With num 3 the threshold is
                // 150, so a release at scrollX 160 opens to 300 and one at 150 closes. Integer
                // division rounds down, giving 50 for one item.
                if (Math.abs(scrollX) > mMenuWidth * num / 2) {
                    if (showListener != null) {
                        showListener.showListener(true);
                    }
                    this.smoothScrollTo(mMenuWidth * num, 0);

                } else {
                    if (showListener != null) {
                        showListener.showListener(false);
                    }
                    this.smoothScrollTo(0, 0);
                }
                // Consuming ACTION_UP keeps the base class from starting its own fling, so only
                // the snap scroll runs; all other actions go to the base class for normal
                // dragging.
                return true;
        }
        return super.onTouchEvent(ev);
    }

    public void setShowListener(ShowListener showListener) {
        this.showListener = showListener;
    }
}
