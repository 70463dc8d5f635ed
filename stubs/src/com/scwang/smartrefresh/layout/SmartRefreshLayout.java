/*
 * Stand-in for SmartRefreshLayout (com.scwang.smartrefresh, not served by any registry here): the
 * members that the app calls. It holds one scrolling child; pulling down when the child is at its top
 * refreshes, pulling up when it is at its bottom loads more. A text shows while either is under way,
 * until finishRefresh.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Refreshes or loads more only when a drag of over 60 dp ends, and shows just a status text; the
 * library's header and footer move with the finger as it drags.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private final TextView status;
    private float downY;
    private final float threshold;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = 60 * getResources().getDisplayMetrics().density;
        status = new TextView(context);
        status.setVisibility(GONE);
        status.setPadding(16, 16, 16, 16);
        status.setBackgroundColor(0xFFEEEEEE);
    }

    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) if (getChildAt(i) != status) return getChildAt(i);
        return null;
    }

    private void show(String text, int gravity) {
        if (status.getParent() == null) addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) status.getLayoutParams()).gravity = gravity;
        status.setText(text);
        status.setGravity(Gravity.CENTER);
        status.setVisibility(VISIBLE);
        status.requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) downY = event.getY();
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            View content = content();
            float dy = event.getY() - downY;
            if (dy > 0 && (content == null || !content.canScrollVertically(-1))) return true;
            if (dy < 0 && (content == null || !content.canScrollVertically(1))) return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float dy = event.getY() - downY;
            if (dy > threshold && refreshListener != null) {
                show("正在刷新…", Gravity.TOP);
                refreshListener.onRefresh(this);
            } else if (dy < -threshold && loadMoreListener != null) {
                show("正在加载…", Gravity.BOTTOM);
                loadMoreListener.onLoadMore(this);
            }
        }
        return true;
    }

    @Override
    public RefreshLayout finishRefresh(int delayed) {
        // Hides the status text whether a refresh or a load-more showed it, whereas in the library
        // finishRefresh ends only a refresh and finishLoadMore ends a load-more.
        postDelayed(() -> status.setVisibility(GONE), delayed);
        return this;
    }
}
